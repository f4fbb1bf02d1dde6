package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Host and queue manager are resolved through the session's "mqManCon" field.
 */
public class CAMQSESSION extends PlaceHolder{

	 private static IModuleFeedbackChannel logger	= MQPPLog.getLogger();

	//Returns the host name
	@Override
	public String getHostName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
		 	
			// "mqManCon" must be declared on the runtime class; a null result makes the property
			// lookup fail or return nothing.
			Object mqManConObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mqManCon");
			hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQSESSION:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQSESSION:getHostName:Host Name: "+hostname);
		}
		return hostname;
		
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			
			Object mqManConObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "mqManCon");
			
			// When the connection is null the name is not read, and qmname keeps its default, which
			// skips the fallback.
			if(mqManConObject != null){
				
				qmname = (String)ReflectionUtils.getFieldValueOfObject(mqManConObject.getClass(), mqManConObject, "qmgrName");
			}
			
			//Fall back to the connection details when the name field is empty
			if( qmname == null || (qmname = qmname.trim()).length() == 0){
				// Reached only with a connection, whose name field is blank.
				qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);
				
			}
								
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQSESSION:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQSESSION:getQueueManagerName:Queue Manager Name: "+qmname);
		}
		
		return qmname;
		
	}


}
