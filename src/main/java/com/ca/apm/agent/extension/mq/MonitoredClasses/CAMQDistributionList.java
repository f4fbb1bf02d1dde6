/*
 * Reports monitoring attributes for a traced distribution-list call by reading the invoked object
 * through InvocationData. Host and queue-manager name both read the object's "mgr" field by
 * reflection and pass that queue manager to the shared utilities. Destination type and queue name
 * are fixed labels. Each result is stored in an inherited field and returned; when a lookup
 * throws, the exception is logged and the field's earlier value is returned instead.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQDistributionList extends PlaceHolder {
	
	 private static IModuleFeedbackChannel logger	= MQPPLog.getLogger();

	 //Returns the host name
	@Override
	public String getHostName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// The field is looked up on the object's own runtime class, so "mgr" must be declared
			// there rather than in a superclass.
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mgr");
			hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
			
		}catch(Exception e){
			
			logger.warn(MQPPLog.getModule(), "CAMQDistributionList:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(), "CAMQDistributionList:getHostName:Host Name: "+hostname);
		}
		
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mgr");
			// getQMName is given the queue manager object taken from "mgr", not the distribution
			// list itself.
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			
		}catch(Exception e){
			
			logger.warn(MQPPLog.getModule(), "CAMQDistributionList:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQDistributionList:getQueueManagerName:Queue Manager Name: "+qmname);
		}
		
		return qmname;
		
	}									  										
	
	@Override
	public String getDestinationType(InvocationData invocationdata){
		
		// Every distribution-list call is reported under the fixed type "Queues", with no lookup
		// on the invoked object.
		destinationObjectType = "Queues";	
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.info(MQPPLog.getModule(),"CAMQDistributionList:getDestinationType:Destination Type: "+ destinationObjectType );
		}
		return destinationObjectType;
	}
	
	@Override
	public String getQueueName(InvocationData invocationdata){
		
		// The individual member queues are not resolved; all traffic is grouped under the single
		// label "DistributionList".
		queuename = "DistributionList";
	
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.info(MQPPLog.getModule(),"CAMQDistributionList:getQueueName:Queue Name: "+ queuename);
		}
		
		return queuename;
	}

}
