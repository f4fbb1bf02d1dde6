/*
 * Resolves host and queue-manager name for a traced client-session call by first reading the
 * session's "mqManCon" managed connection from its superclass. The host is a property lookup on
 * that connection. The name is its "qmgrName" field, trimmed, with a fallback to the connection
 * details when it is null or blank. Errors are logged, and the inherited field's earlier value is
 * returned.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQSESSIONClient extends PlaceHolder{

	private static IModuleFeedbackChannel logger	= MQPPLog.getLogger();
			
	//Returns the host name
	@Override
	public String getHostName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
		 	
			// "mqManCon" is declared one level above the runtime class, so the lookup starts at
			// the superclass; the connection is then passed straight to the helper.
			Object mqManConObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass(), mqObject, "mqManCon");
			hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQSESSIONClient:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQSESSIONClient:getHostName:Host Name: "+hostname);
		}
		
		return hostname;
		
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		try{
			
			
			// Same superclass lookup as in getHostName; the connection is fetched again on each
			// call rather than kept between the two methods.
			Object mqManConObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass(), mqObject, "mqManCon");
			
			// Guards the reflective call; with a null connection, qmname keeps its default.
			if(mqManConObject != null){
				
				// The trim in the test below is stored back into qmname, so " QM1 " is returned as
				// "QM1".
				qmname = (String)ReflectionUtils.getFieldValueOfObject(mqManConObject.getClass(), mqManConObject, "qmgrName");
			}
			
			//Fall back to the connection details when the name field is empty
			if( qmname == null || (qmname = qmname.trim()).length() == 0){
				// Reached only with a connection, whose name field is blank.
				qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);
				
			}
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQSESSIONClient:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQSESSIONClient:getQueueManagerName:Queue Manager Name: " +qmname);
		}
		
		return qmname;
	
	}


}
