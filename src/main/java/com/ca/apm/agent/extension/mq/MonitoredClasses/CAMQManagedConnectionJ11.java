/*
 * Supplies host and queue-manager name for a traced managed-connection call, where the invoked
 * object is itself the connection. The host comes from a property lookup on the connection. The
 * name comes from the connection's "qmgrName" field, with a fallback to the connection details
 * when that field is null or blank. On any exception a warning is logged and the inherited field's
 * earlier value is returned.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQManagedConnectionJ11  extends PlaceHolder {
	
	private static IModuleFeedbackChannel logger	=	MQPPLog.getLogger();
	
	
	@Override
	public String getHostName(InvocationData invocationdata){

		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// No field walk is needed here because the invocation object is passed directly to the
			// helper.
			hostname = CAMQUtils.getPropertyMQManagedConnection(mqObject, "hostname");
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getHostName:Host Name: "+hostname);
		}
		
		return hostname;
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// The name is trimmed in the test below and stored back, so " QM1 " becomes "QM1";
			// only a null or all-space name reaches the fallback.
			qmname = (String) ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject , "qmgrName");
			
			//Fall back to the connection details when the name field is empty
			if( qmname == null || (qmname = qmname.trim()).length() == 0){
				qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqObject);
			}
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule())){
			logger.debug(MQPPLog.getModule(),"CAMQManagedConnectionJ11:getQueueManagerName:Queue Manager Name: "+qmname);
		}
		
		return qmname;
		
	}

}
