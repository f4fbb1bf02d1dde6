/*
 * Reports host, queue-manager name, queue name and destination type for a traced queue call. Host
 * and manager name come from the queue's "mgr" field, which is passed to the shared utilities. The
 * queue name is read from a field two superclasses up, and the type from an integer field one
 * superclass up. Dynamic queues are folded into the single label "Dynamic Queues". Exceptions are
 * logged and the inherited field's earlier value is returned.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQQueue extends PlaceHolder {
	
	 private static IModuleFeedbackChannel logger	= MQPPLog.getLogger();

	//Returns the host name
	@Override
	public String getHostName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// "mgr" is read on the runtime class itself, unlike the name and type fields below,
			// which are read on superclasses.
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mgr");
			hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQQueue:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(), "CAMQQueue:getHostName:Host Name: "+hostname);
		}
		
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mgr");
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:Exception: "+e.getMessage());
		}
		
		
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:Queue Manager name: "+qmname);
		}
		
		return qmname;
		
	}									  										
	
	
	@Override
	public String getQueueName(InvocationData invocationdata){

		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// The name is read only when the grandparent class is MQManagedObject; for any other
			// hierarchy queuename is left as it was, possibly holding the value from an earlier
			// call.
			if(mqObject.getClass().getSuperclass().getSuperclass().getCanonicalName().equals("com.ibm.mq.MQManagedObject"))
			{
				// The field is read on the grandparent class, the same class checked just above.
				queuename =(String) ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass().getSuperclass(), mqObject, "name");
			}
			
			//Dynamic queues are reported under one common name
			if(queuename != null && CAQueueUtils.isDynamicQueue(mqObject,queuename))
			{
				queuename = "Dynamic Queues";
			}
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueue:getQueueName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(), "CAMQQueue:getQueueName:Queue Name: "+queuename);
		}
		
		return queuename;		
	}
	

	//Returns the Destination Type
	@Override
	public String getDestinationType(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// The cast unboxes the reflected value, so a null field value throws, lands in the
			// catch, and leaves destinationObjectType unchanged.
			int type = (Integer)ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass(), mqObject, "destinationType");
			
			// A type matching neither QueueVO constant leaves destinationObjectType with its
			// previous value.
			if(type ==  QueueVO.QUEUETYPE_PREDEFINED)
			{
				destinationObjectType = "Queues";
			}
			else if(type == QueueVO.TOPIC_DEF_TYPE)
			{
				 destinationObjectType = "Topics";
				 
			}
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueue:getDestinationType:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(), "CAMQQueue:getDestinationType:Destination Type: "+destinationObjectType);
		}
		
		return destinationObjectType;

	}
	
}
