/*
 * Instruments MQ put calls on queues, destinations, queue managers and distribution lists so that
 * each put can be correlated across processes. Before the call, ITracer_startTrace finds the
 * message among the parameters and tags its feedback field when SYSVIEW tracing is on. When
 * cross-process tracing is on and every queue manager is monitored, it also sets a report bit for
 * non-local queues, and it attaches a destination label to the invocation. After the call,
 * ITracer_finishTrace clears the tag, records message and correlation IDs per target, and for
 * successful local-queue puts writes a dummy message through the queue manager. queueStartTrace
 * and queueFinishTrace share one queue classification: aliases resolve to their base queue, and
 * the activity queue and dynamic queues are skipped.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerConstants;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.tracer.handshake.HandshakeManager;
import com.ca.apm.agent.extension.mq.tracer.handshake.HandshakeWriter;
import com.ca.apm.agent.extension.mq.tracer.handshake.MQMonitorAgentsMonitor;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class MQPutTransactionTracer extends ASingleMetricTracerFactory 
									implements MQTransactionTracerConstants{
	private IModuleFeedbackChannel logger = MQPPLog.getLogger();
	public static final Module kModule = new Module("MQPutTransactionTracer");
	
	public MQPutTransactionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		if(TraceProperties.shouldTraceMQCPT()) {
			// make sure the handshake manager is initialized
			HandshakeManager.getInstance();
		}
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String name) {
		// No accumulator is built; like getRepository, this tracer keeps no metric of its own.
		return null;
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// allQMMonitored is queried only when cross-process tracing is on; with tracing off it
		// stays false, so the whole report-bit branch below is skipped.
		boolean	allQMMonitored				= false;
		boolean mqCrossProcessFlag 			= TraceProperties.shouldTraceMQCPT();
		
		if(mqCrossProcessFlag)
			allQMMonitored = MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored();
		
		try {
			Object mqQueueObject = data.getInvocationObject();
			QueueVO queueVO =null;
			Object mqMessage = null;
			
			// The invocation object's class name decides below how the queue and message are read;
			// a null invocation object throws here and ends in the catch.
			String mqQueueObjectClassName = mqQueueObject.getClass().getName();
			
			if(logger.isDebugEnabled(kModule))
				logger.debug(kModule, new StringBuilder("Invocation object class name: ").append(mqQueueObjectClassName).toString());
			
			mqMessage = getMQMessageObject(data);
			
			// Tags the message feedback with 99990001 only when the feedback is still 0 and the
			// message type is not 4, so a nonzero feedback already on the message is left alone;
			// ITracer_finishTrace and the get tracer reset the tag to 0.
			if(TraceProperties.shouldTraceMQSYSVIEW()){
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				final int messageType = MQTransactionTracerUtil.getMQMessageType(mqMessage);
	            if (messageType != 4 &&
	            	feedback == 0 ) {
	            	MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 99990001);
	            }
			}
			
			String queueName = "";
			String queueManagerName = null;
			
			Object handshakeQueue = HandshakeWriter.getWriteQueue();
			// Report bits and queue classification need both flags; otherwise queueVO stays null
			// and only the custom-parameter step at the end runs.
			if(mqCrossProcessFlag && allQMMonitored) {
				if(mqQueueObjectClassName.equals("com.ibm.mq.MQDistributionList")){
					setReportBitForDistributionList(data, mqMessage);
				}else if( mqQueueObjectClassName.equals("com.ibm.mq.MQQueue") || mqQueueObjectClassName.equals("com.ibm.mq.MQDestination") ){
					queueVO = MQTransactionTracerUtil.getQueueVO(mqQueueObject, null, null, null);
					if(queueVO != null){
						queueName = queueVO.getQueueName();
						queueManagerName = queueVO.getQmName();
					}
					
					// queueVO may be null here, in which case the names stay "" and null;
					// queueStartTrace does nothing for a null queueVO.
					boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
					if(!isExclude){
						queueStartTrace(queueVO, mqMessage);
					}
				}else if(mqQueueObjectClassName.equals("com.ibm.mq.MQQueueManager")){
					queueManagerName = MQTransactionTracerUtil.getQMName(mqQueueObject);
					// For a put on a queue manager, a call with up to 5 parameters carries the queue
					// name first unless an Integer object type comes first; otherwise the name is the
					// second parameter.
					if(data.getInvocationParameterCount() <= 5 && !(data.getInvocationParameterAsObject(0) instanceof Integer)) {
						queueName = data.getInvocationParameterAsObject(0).toString().trim();
					}else {
						queueName = data.getInvocationParameterAsObject(1).toString().trim();
					}
					
					boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
					if(!isExclude){
						// A queue-manager put has no queue object, so the queue VO is built from
						// the manager and the parsed queue name.
						queueVO = MQTransactionTracerUtil.getQueueVO(null, mqQueueObject, queueName, null);
						queueStartTrace(queueVO, mqMessage);
					}	
				}
			}
			
			// Builds the destination label for the custom correlation parameter. For example, a
			// queue named ORDERS with queue type 1 or 6 gives "queue_//ORDERS", and a
			// topic-definition type gives "topic_//ORDERS". Any other type, or a missing queueVO
			// or name, leaves "".
			if(mqMessage != null) {
				String destQueueName ="";
				if(queueVO!= null && queueName != null && queueName.length() != 0 ) {
					int destType = queueVO.getQueueType();
					if(destType == 1 || destType == 6) {
						destQueueName = new StringBuilder("queue_//").append(queueName).toString();
					}
					else if(destType == QueueVO.TOPIC_DEF_TYPE) {
						destQueueName = new StringBuilder("topic_//").append(queueName).toString();
					}
				}
				// Puts to the handshake write queue, compared by reference, get no custom
				// parameter.
				if(mqQueueObject != handshakeQueue)
				MQTransactionTracerUtil.addCustomMQCorrelationParameter(mqMessage, data,destQueueName);
			}
		}catch(Exception e) {
			// The exception is dropped without its message or stack trace; only this warning is
			// written.
			logger.warn(kModule, "Failed to run MQputTransaction Tracer");
			return;
		}
	}
	
	/**
	 * Handles a distribution-list put at start. It updates the put-message options taken from
	 * parameter 1, then walks the list items and classifies each non-excluded item through
	 * queueStartTrace. If an item's queue VO cannot be built, the report bit and reply-to queue
	 * are set on the shared message and the method returns, so later items are not examined.
	 */
	private void setReportBitForDistributionList(InvocationData data, Object mqMessage){
		Object	mqDistributionList		= null;
		Object	mqPutMessageOptions		= null;
		
		mqDistributionList = data.getInvocationObject();
		String queueName = "";
		QueueVO		queueVO	= null;
		
		mqPutMessageOptions = data.getInvocationParameterAsObject(1);
		MQTransactionTracerUtil.updatePutMessageOptions(mqPutMessageOptions);
		
		String distributionListQMName;
		// The list's queue manager and its name are fetched once and reused for every item's queue
		// VO.
		Object distributionListQM = MQTransactionTracerUtil.getDistributionListQueueManager(mqDistributionList);
		
		distributionListQMName = MQTransactionTracerUtil.getDistributionListQueueManagerName(mqDistributionList);
	
		Object[] dlElements = MQTransactionTracerUtil.getDistributionListItems(mqDistributionList);
		String queueManagerName;
		for(int i = 0; i < dlElements.length; i++) {
			queueName = MQTransactionTracerUtil.getDistributionItemQueueName(mqDistributionList, dlElements[i]);
			queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(mqDistributionList, dlElements[i]);
			
			boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
			if(!isExclude) {
				queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(mqDistributionList, dlElements[i], distributionListQM,distributionListQMName);
				if(queueVO==null){
					MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
					return;
				}
				queueStartTrace(queueVO, mqMessage);
			}
		}
	}
	
	/**
	 * Decides what the start phase does for one target. An alias is replaced by its base queue's
	 * type, definition type and name. The definition type is read only for local queues and
	 * otherwise stays -1, so the dynamic check can match only local or alias-to-local queues. The
	 * activity queue and dynamic queues are left untouched, and local queues are left for
	 * queueFinishTrace to send a dummy message. Every other type gets the report bit and reply-to
	 * queue set on the message.
	 */
	private void queueStartTrace(QueueVO queueVO, Object mqMessage){
		try{
			if(queueVO != null) {
				int qType	= queueVO.getQueueType();
				int qDefinitionType = -1;
				
				if(qType == QueueVO.QUEUETYPE_LOCAL) {
					qDefinitionType = queueVO.getQueueDefinitionType();
				}
				
				String qName = queueVO.getQueueName();

				if(qType == QueueVO.QUEUETYPE_ALIAS) {
					qType = queueVO.getBaseQueueType();
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
					qName = queueVO.getBaseQueueName();
				}
				
				// The name match ignores case, so system.admin.activity.queue is skipped too.
				if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
					if(logger.isDebugEnabled(kModule)) {
						logger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
					}
				}else if(qDefinitionType == QueueVO.QUEUEDEFTYPE_PERMANENT_DYNAMIC || qDefinitionType == QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC) {
					   if(logger.isDebugEnabled(kModule)) {
						logger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
					   }
				} else {
					if(qType == QueueVO.QUEUETYPE_LOCAL) {
						if(logger.isDebugEnabled(kModule)) {
							logger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
						}
					} else {
						if(logger.isDebugEnabled(kModule)) {
							logger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
						}
						MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
					}
				} 
			}
		}catch (Exception e) {
			logger.warn(kModule, e.getMessage(), e);	
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Flags are read again with the same rule as in start: allQMMonitored stays false unless
		// cross-process tracing is on.
		boolean mqCrossProcessFlag 	= TraceProperties.shouldTraceMQCPT();
		boolean allQMMonitored		= false;
		
		if(mqCrossProcessFlag)
			allQMMonitored	= MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored();
		
		try{
			Object	object		= data.getInvocationObject();
			Object	queueManager		= null;
			QueueVO	queueVO 			= null;
			Object 	mqMessage 			= null;
			
			// The message is located again with getMQMessageObject, since nothing is carried over
			// from ITracer_startTrace.
			String objectClassName = object.getClass().getName();
			mqMessage 			= getMQMessageObject(data);
			
			// Removes either marker feedback value, including the 99990001 written in start, so
			// the message ends with feedback 0.
			if(TraceProperties.shouldTraceMQSYSVIEW()){
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				if (feedback == 99990001 || feedback == 99990000)
					MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
			}
			
			// A nonzero reason code is only logged; IDs are still recorded below, and only the
			// dummy-message step requires rc == 0.
			int rc = MQTransactionTracerUtil.getMQReasonCode(object);
			if( rc != 0 ){
				if(logger.isDebugEnabled(kModule)) {
					logger.debug(kModule, new StringBuilder("MQPUT is not successful, no MQ correlated traces. Reason code: ").append(rc).toString());
				}
			}
			
			
			if (objectClassName.equals("com.ibm.mq.MQQueue") || objectClassName.equals("com.ibm.mq.MQDestination")){
				queueVO = MQTransactionTracerUtil.getQueueVO(object, null, null, null);
				String queueName = "";
				String queueManagerName = "";
				if(queueVO != null){
					queueName = queueVO.getQueueName();
					queueManagerName = queueVO.getQmName();
				}
				
				boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
				if(!isExclude){
					String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
					String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
					// IDs are recorded for every non-excluded queue put, whatever the reason code.
					MQTransactionTracerUtil.addToCorrelation(this.getAgent(), messageID, correlationID, data);
					
					if(rc == 0 && mqCrossProcessFlag && allQMMonitored){
						queueManager = MQTransactionTracerUtil.getQueueManager(object);
						// queueVO may be null here if it could not be built; queueFinishTrace then
						// throws on it and logs the failure itself.
						queueFinishTrace(queueVO, queueManager, mqMessage, null);
					}
				}
			} else if (objectClassName.equals("com.ibm.mq.MQQueueManager")){
				String queueName = "";
				
				String queueManagerName = MQTransactionTracerUtil.getQMName(object);
				// The queue-name rule differs from start. With up to 5 parameters, the first
				// parameter's class decides: String means parameter 0 and Integer means parameter
				// 1, and any other class leaves the name "". With more than 5 parameters,
				// parameter 1 is used.
				if(data.getInvocationParameterCount() <= 5) {
					String parameterClassName = data.getInvocationParameterAsObject(0).getClass().getName();
					if( parameterClassName.equals("java.lang.String") )
						queueName = data.getInvocationParameterAsObject(0).toString().trim();
					else if( parameterClassName.equals("java.lang.Integer"))
						queueName = data.getInvocationParameterAsObject(1).toString().trim();
				}else {
					queueName = data.getInvocationParameterAsObject(1).toString().trim();
				}
				
				boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
				if(!isExclude){
					String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
					String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
					MQTransactionTracerUtil.addToCorrelation(this.getAgent(), messageID, correlationID, data);
					
					if(rc == 0 && mqCrossProcessFlag && allQMMonitored){
						queueVO = MQTransactionTracerUtil.getQueueVO(null, object, queueName, null);
						queueFinishTrace(queueVO, object, mqMessage, null);
					}	
				}else {
					if(logger.isDebugEnabled(kModule))
						logger.debug(kModule, new StringBuilder(String.valueOf(queueName)).append(" is in exclude list to avoid mq tracing").toString());
				}
				
			} else if (objectClassName.equals("com.ibm.mq.MQDistributionList")){
				queueManager 			= MQTransactionTracerUtil.getDistributionListQueueManager(object);
				
				String qmName 			= MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
				Object[] dlElements 	= MQTransactionTracerUtil.getDistributionListItems(object);
				Object messageID		= null;
				Object correlationID	= null;
				
				for(int i = 0; i < dlElements.length; i++)
				{
					// Null items are skipped. Each kept item supplies its own message and
					// correlation IDs, so one list put records one correlation per target queue.
					if(dlElements[i] != null) {					
						String queueName = MQTransactionTracerUtil.getDistributionItemQueueName(object, dlElements[i]);
						String queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(object, dlElements[i]);	
						boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
						if(!isExclude){
							messageID = MQTransactionTracerUtil.getDistributionItemMessageID(dlElements[i]);
							// IDs are hex-encoded and cut to their last 48 characters: for a
							// 56-character hex string, length is 8 and substring(8, 56) keeps the
							// final 48. A string shorter than 48 gives a negative start index,
							// which throws, and the catch below then ends the loop for the
							// remaining items.
							String msgID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(messageID));
							int length = msgID.length()-48;
							msgID = msgID.substring(length, msgID.length());
							
							if(logger.isDebugEnabled(kModule))
								logger.debug(kModule, new StringBuilder("MQDistributionList messageID: ").append(msgID).toString());
							
							correlationID = MQTransactionTracerUtil.getDistributionItemCorrelationID(dlElements[i]);
							String corrID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(correlationID));
							length = corrID.length()-48;
							corrID = corrID.substring(length, corrID.length());
							
							if(logger.isDebugEnabled(kModule))
								logger.debug(kModule, new StringBuilder("MQDistributionList correlationID: ").append(corrID).toString());
	
							MQTransactionTracerUtil.addToCorrelation(this.getAgent(), msgID, corrID, data);
														
							if(rc == 0 && mqCrossProcessFlag && allQMMonitored){
								queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object, dlElements[i], queueManager, qmName);
								if(queueVO!=null) {
									// The raw item message ID is passed so the dummy message is
									// built for this item; mqMessage is the same object for every
									// item.
									queueFinishTrace(queueVO, queueManager, mqMessage, messageID);
								}
							}	
						}else{
							if(logger.isDebugEnabled(kModule))
								logger.debug(kModule, new StringBuilder(String.valueOf(queueName)).append(" is in exclude list to avoid mq tracing").toString());
						}
					}
				}
			}
		}catch(Exception e) {
			logger.warn(kModule, e.getMessage(), e);
			return;
		}
	}
	
	/**
	 * Finish-phase counterpart of queueStartTrace, with the same alias resolution and skips. Only
	 * local targets act: a dummy message is built from the queue VO, the message and the optional
	 * item message ID, then put through the given queue manager. queueVO must be non-null; a null
	 * one throws at getQueueType and is only logged.
	 */
	private void queueFinishTrace(QueueVO queueVO, Object queueManager, Object mqMessage, Object messageID){
		try{
			int qType = queueVO.getQueueType();
			int qDefinitionType = -1;
			
			if(qType == QueueVO.QUEUETYPE_LOCAL) {
				qDefinitionType = queueVO.getQueueDefinitionType();
			}
			
			String qName = queueVO.getQueueName();

			if(qType == QueueVO.QUEUETYPE_ALIAS) {
				qType = queueVO.getBaseQueueType();
				qDefinitionType = queueVO.getBaseQueueDefinitionType();
				qName = queueVO.getBaseQueueName();
			}
						
			if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
			}else if(qDefinitionType == QueueVO.QUEUEDEFTYPE_PERMANENT_DYNAMIC || qDefinitionType == QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC) {
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
			} else {
				if(qType == QueueVO.QUEUETYPE_LOCAL) {
					Object dummyMessage = MQTransactionTracerUtil.createDummyMessage(queueVO, mqMessage, messageID);			
					MQTransactionTracerUtil.putDummyMessage(queueManager, dummyMessage);
					
					if(logger.isDebugEnabled(kModule))
						logger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
				}
			} 
		}catch (Exception e) {
			logger.warn(kModule, e.getMessage(), e);
		}
	}
	
	
	/**
	 * Finds the message among the parameters by the invocation object's class. Queue, topic,
	 * destination and distribution-list calls use parameter 0. For a queue manager, 2 parameters
	 * mean parameter 1. Other counts below 5 check index 2 and then index 1, so index 1 wins when
	 * both hold messages. Five or more prefer index 2, then index 4. Any other class, or an
	 * exception such as a null parameter at a checked index, yields null.
	 */
	private Object getMQMessageObject(InvocationData data) {
		Object mqMessage = null;
		String className = data.getInvocationObject().getClass().getName();
		if (className.equals("com.ibm.mq.MQDistributionList") || className.equals("com.ibm.mq.MQQueue") || className.equals("com.ibm.mq.MQTopic") || className.equals("com.ibm.mq.MQDestination")) {
			mqMessage =  data.getInvocationParameterAsObject(0);
		}
		else if ( className.equals("com.ibm.mq.MQQueueManager")){
			try {
				if (data.getInvocationParameterCount() == 2)
					mqMessage = data.getInvocationParameterAsObject(1);
				else if(data.getInvocationParameterCount() < 5)	{
					if(data.getInvocationParameterAsObject(2).getClass().getName().equals("com.ibm.mq.MQMessage")){
						mqMessage = data.getInvocationParameterAsObject(2);
					}
					if(data.getInvocationParameterAsObject(1).getClass().getName().equals("com.ibm.mq.MQMessage")){
						mqMessage = data.getInvocationParameterAsObject(1);
					}
				}else if(data.getInvocationParameterCount() >=5) {
					if(data.getInvocationParameterAsObject(2).getClass().getName().equals("com.ibm.mq.MQMessage")){
						mqMessage = data.getInvocationParameterAsObject(2);
					}else if(data.getInvocationParameterAsObject(4).getClass().getName().equals("com.ibm.mq.MQMessage")){
						mqMessage = data.getInvocationParameterAsObject(4);
					}
				}
			}catch (Exception e) {
				logger.warn(kModule, "Failed to get MQ Message Object for MQ Queue Manager");
			}
		}
		
		return mqMessage;
	}
	
	/**
	 * The per-metric hooks are empty; all work happens in ITracer_startTrace and
	 * ITracer_finishTrace.
	 */
	@Override
	protected void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder) {
		
	}

	@Override
	protected void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder) {
		
	}

	@Override
	protected IRepository getRepository(InvocationData data,
			ISharedMetricHolder sharedMetricHolder) {
		return null;
	}
}
