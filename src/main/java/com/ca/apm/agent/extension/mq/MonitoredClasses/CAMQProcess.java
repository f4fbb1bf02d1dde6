/*
 * Resolves host and queue-manager name for a traced process-object call by reaching the owning
 * queue manager through its "parentQmgr" field. Both methods then pass that queue manager to the
 * same queue-manager utilities used by the other monitored classes. On failure each logs a warning
 * and returns the inherited field's earlier value.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQProcess extends PlaceHolder {

	private static IModuleFeedbackChannel logger	=	MQPPLog.getLogger();
	
	@Override
	public String getHostName(InvocationData invocationdata) {

		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			// The field is looked up on the immediate superclass, so "parentQmgr" must be declared
			// exactly one level above the runtime class of the invoked object.
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass() , mqObject, "parentQmgr");
			hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQProcess:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQProcess:getHostName:Host Name: "+hostname);
		}
		
		return hostname;

	}
	
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			// This is the same lookup as in getHostName; no queue-manager reference is cached
			// between the two methods, so each call repeats the reflection.
			Object mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass(), mqObject, "parentQmgr");
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQProcess:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug( MQPPLog.getModule(),"CAMQProcess:getQueueManagerName:Queue Manager Name: "+qmname);
		}	
		
		return qmname;	
		
	}

}
