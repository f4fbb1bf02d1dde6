package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class QueueRepository implements MQClassConstants {

	private static final String CLASS_NAME = "QueueRepository.";
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();
	// Weakly keyed, so an entry goes with its queue or destination.
	public static Map<Object,QueueVO> queueVOsMap = Collections.synchronizedMap(new WeakHashMap<Object,QueueVO>());
	
	
	/**
	 * Returns QueueVO instance if exists in the repository. If MQ queue details are not exists in
	 * repository, then it will connect to the MQ to collect the details and stores in repository.
	 * 
	 * @param mqQueue
	 * @param queueName
	 */
	public static QueueVO getQueueVO(Object mqQueue, String queueName){
		QueueVO vo=null;
		if(mqQueue!=null){
			if(queueName==null || queueName.trim().length()==0){
				queueName=MQTransactionTracerUtil.getQueueName(mqQueue);
			}
			vo=queueVOsMap.get(mqQueue);
			// A cached entry is reused only while its stored name still matches the requested one,
			// ignoring case and surrounding blanks; a different name for the same queue object
			// rebuilds the entry.
			if(vo==null||(!vo.getQueueName().trim().equalsIgnoreCase(queueName))){
				
				vo=createQueueVO(mqQueue, queueName);
				if(vo!=null){
					// Another thread may have stored an entry for this name while this one was
					// building; the first stored entry wins and is returned, so callers share one
					// instance per queue object. An entry under another name is replaced.
					QueueVO vo1=queueVOsMap.get(mqQueue);
					if(vo1==null||(!vo1.getQueueName().trim().equalsIgnoreCase(queueName))){
						queueVOsMap.put(mqQueue, vo);
					}else {
						vo=vo1;
					}
				}
			}
		}
		return vo;
	}
	
	/**
	 * Returns QueueVO instance if exists in the repository. If MQ queue details are not exists in
	 * repository, then it will connect to the MQ to collect the details and stores in repository.
	 * 
	 * @param mqQueue
	 * @param queueName
	 * @param properties
	 *            - Properties used to open the MQ connection
	 */
	public static QueueVO getQueueVO(Object mqQueue, String queueName,
			Map<Object, Object> properties) {
		QueueVO vo = null;
		Object qmgrObj = null;
		if (mqQueue != null) {
			vo = queueVOsMap.get(mqQueue);
			// Without a usable name and connection properties no queue manager can be opened, so
			// null is returned even when a cached entry exists.
			if (queueName == null || queueName.trim().length() == 0
					|| properties == null) {
				return null;
			}
			if (vo == null || !vo.getQueueName().equalsIgnoreCase(queueName)) {
				qmgrObj = CAQueueManagerUtils.getQueueManagerObject(mqQueue,
						properties, queueName);
				if (qmgrObj != null) {
					vo = createQueueVO(qmgrObj, queueName);
					// The queue manager is opened only to read the queue details and is
					// disconnected straight away; the built entry keeps no hold on it.
					CAQueueManagerUtils.disconnectQueueManager(qmgrObj);
					if (logger.isDebugEnabled(MQPPLog.getModule())) {
						logger.debug(
								MQPPLog.getModule(),
								new StringBuilder(
										CLASS_NAME)
										.append("getQueueVO(mqQueue,queueName,properties)")
										.append(" Successfully disconnected from MQ after retreving queueType for queue ")
										.append(queueName).toString());
					}
					if (vo != null) {
						QueueVO vo1 = queueVOsMap.get(mqQueue);
						if (vo1 == null || !vo1.getQueueName().equalsIgnoreCase(queueName)) {
							queueVOsMap.put(mqQueue, vo);
						} else {
							vo = vo1;
						}
					}
				}
			}
		}
		return vo;
	}
	
	/**
	 * Creates QueueVO instance for queue
	 * 
	 * @param mqObject
	 * @param queueName
	 */
	public static QueueVO createQueueVO(Object mqObject,String queueName){
	    if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "createQueueVO(queue) entry");
        }
		QueueVO vo=null;
		Object queue=null;
		boolean tempQueueCreated=false;
		// Details can be read from the caller's queue only if it was opened for inquiry; otherwise
		// a separate queue is opened and must be closed before returning.
		if(isQueueHasInquire(mqObject)){
		    queue=mqObject;
		}else{
			queue=MQTransactionTracerUtil.createTemporaryQueue(mqObject, queueName);
			if(queue!=null){
				tempQueueCreated=true;
			}
		}
		vo=generateQueueVO(queue,queueName);
		int queueType=CAQueueUtils.getQueueType(queue);
		if(queueType!=-1){
			vo.setQueueType(queueType);
		}
		int queueDefType=-1;
		if(queueType==QueueVO.QUEUETYPE_LOCAL){
			queueDefType=CAQueueUtils.getQueueDefinitionType(queue);
			if(queueDefType!=-1){
				vo.setQueueDefinitionType(queueDefType);
			}
			if(queueDefType==QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC||
					queueDefType==QueueVO.QUEUEDEFTYPE_PERMANENT_DYNAMIC){
				vo.setDynamic(true);
			}
		}else if(queueType==QueueVO.QUEUETYPE_ALIAS){
			String baseQName=CAQueueUtils.getBaseQueueName(queue);
			// The base queue is looked up only when the stored base name is missing, blank or
			// differs from the one reported by the alias.
			if(vo.getBaseQueueName()==null||(vo.getBaseQueueName().trim().length()==0||
				(!vo.getBaseQueueName().equals(baseQName)))){
				vo.setBaseQueueName(baseQName);
				Object baseQueue=MQTransactionTracerUtil.createTemporaryQueue(queue, baseQName);
				int baseQType=CAQueueUtils.getQueueType(baseQueue);
				vo.setBaseQueueType(baseQType);
				if(baseQType==QueueVO.QUEUETYPE_LOCAL){
					int baseQDefType=CAQueueUtils.getQueueDefinitionType(baseQueue);
					vo.setBaseQueueDefinitionType(baseQDefType);
				}
				// The queue opened just to read the base queue's type is closed here, whatever
				// type was found.
				MQTransactionTracerUtil.closeQueue(baseQueue);
			}
		}
		// Only a queue opened by this method is closed; the caller's own queue stays open.
		if(tempQueueCreated){
			MQTransactionTracerUtil.closeQueue(queue);
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "createQueueVO(queue) exit");
        }
		return vo;
	}
	
	/**
	 * Checks if the queue was opened with options that allow inquiring its type directly.
	 * 
	 * @param queue
	 */
	private static boolean isQueueHasInquire(Object queue) {
		boolean inquireFlag=false;
		String mqClassName = queue.getClass().getName();
		// Only com.ibm.mq.MQQueue instances are checked for open options; any other class is
		// treated as not inquirable.
		if (mqClassName.equals("com.ibm.mq.MQQueue")) {
			int queueOpenOptions = CAQueueUtils
					.getQueueOpenOptions(queue);
			// Both bits of 0x60 set (96) allow inquiry outright; with only 0x20 set (32), inquiry
			// is allowed unless the queue is a cluster queue.
			if ((queueOpenOptions & CAQueueUtils.QUEUE_INQUIRE_SET) == CAQueueUtils.QUEUE_INQUIRE_SET) {
				inquireFlag = true;
			} else if ((queueOpenOptions & CAQueueUtils.QUEUE_INQUIRE) == CAQueueUtils.QUEUE_INQUIRE) {
				int queueType = CAQueueUtils
						.getQueueType(queue);
				if (queueType != QueueVO.QUEUETYPE_CLUSTER) {
					inquireFlag = true;
				}
			}
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),
					new StringBuilder(CLASS_NAME)
							.append("isQueueHasInquire(queue) inquireFlag ")
							.append(inquireFlag).toString());
		}
		return inquireFlag;
	}
	
	/**
	 * Creates the QueueVO instance for the dynamic queue and stored in the repository .
	 * 
	 * @param invocationdata
	 * @param isDynamic
	 */
	public static void addQueueVO(InvocationData invocationdata,boolean isDynamic){
	    if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "addQueueVO(InvocationData,boolean) entry");
        }
		QueueVO vo=null;
		Object queueObj=invocationdata.getInvocationReturnValueAsObject();
		if(queueObj!=null){
			String queueName;
			try {
				queueName = MQTransactionTracerUtil
						.getQueueName(queueObj);
				vo=generateQueueVO(queueObj, queueName);	
				// The returned queue is recorded as a local temporary dynamic queue without asking
				// MQ, and replaces any earlier entry for the same object.
				vo.setQueueType(QueueVO.QUEUETYPE_LOCAL);
				vo.setQueueDefinitionType(QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC);
				vo.setDynamic(isDynamic);
				queueVOsMap.put(queueObj,vo);
			} catch (Exception ex) {
				logger.warn(MQPPLog.getModule(), CLASS_NAME
						+ "addQueueVO(InvocationData,boolean) ", ex);
			}
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(
					MQPPLog.getModule(),
					CLASS_NAME
							+ "addQueueVO(InvocationData,boolean) exit");
		}
	}
	
	/**
	 * Generates QueueVO Object for give queue
	 * 
	 * @param queueObj
	 * @param queueName
	 */
	private static QueueVO generateQueueVO(Object queueObj,String queueName){
		QueueVO vo=new QueueVO();		
		Object qmObj=MQTransactionTracerUtil.getQueueManager(queueObj);
		QMVO qmVO=QMRepository.getQMVO(qmObj);
		vo.setQMVO(qmVO);
		// A null or empty name leaves the name unset; otherwise it is stored trimmed, which the
		// name comparison in getQueueVO relies on.
		if(queueName!=null&&queueName.length()!=0){
			vo.setQueueName(queueName.trim());
		}
		return vo;
	}
	
}
