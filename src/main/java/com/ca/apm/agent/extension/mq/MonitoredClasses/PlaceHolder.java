/*
 * Base for the per-class MQ handlers: it holds the four names reported for an invocation as public
 * fields with Unknown defaults, and its getters return those fields unchanged. Subclasses override
 * the getters to compute a value, store it in the field and return it, so each handler instance
 * carries the names of one invocation. Host name resolution is shared here and reads a static
 * field of MQEnvironment through MQClassLoaderUtil.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.MQClassLoaderUtil;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.net.InetAddress;

public abstract class PlaceHolder implements MQClassConstants{
	
	public String qmname = "UnknownQueueManager";

	public String queuename = "UnknownQueue";

	public String hostname = "UnknownHost";
	
	public String destinationObjectType = "UnknownDestination";

	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	public String getHostName(InvocationData invocationdata){

		try{
			// If the MQEnvironment class was not resolved, hostname keeps its current value.
			if (MQClassLoaderUtil.CLS_MQEnvironment != null){
				// get(null) reads a static field, so no MQEnvironment instance is needed.
				hostname = (String) MQClassLoaderUtil.fMQEnvironment_hostname.get(null);
				if (logger.isDebugEnabled(MQPPLog.getModule()))
					logger.debug(MQPPLog.getModule(), new StringBuilder("PlaceHolder:gethostname:MQEnvironment hostname: ").append(hostname).toString());
				// Null or blank values fall back to "UnknownHost"; for example " MQHOST01 "
				// becomes "mqhost01".
				if(hostname != null && (hostname = hostname.trim()).length() != 0){ 
					if(hostname.equals("localhost") || hostname.equals("127.0.0.1")){ 
						// Replace the loopback name with this machine's host name
						if (logger.isDebugEnabled(MQPPLog.getModule()))
							logger.debug(MQPPLog.getModule(), "PlaceHolder:getHostName:hostname LOCALHOST getting localhost name");
						// If getLocalHost throws, the catch logs the error and the trimmed
						// "localhost" already stored is returned.
						hostname = InetAddress.getLocalHost().getHostName().trim().toLowerCase();
					}else { 
						hostname = hostname.trim().toLowerCase();
					}
				} else {
					if (logger.isDebugEnabled(MQPPLog.getModule()))
						logger.debug(MQPPLog.getModule(), new StringBuilder("Object: ").append(invocationdata.getInvocationObject().getClass().getName()).append(" missing host information").toString());
					hostname = "UnknownHost";
				}
			} else {
				if (logger.isDebugEnabled(MQPPLog.getModule()))
					logger.debug(MQPPLog.getModule(), "PlaceHolder:getHostName:Failed to load com.ibm.mq.MQEnvironment");
			}
		}catch(Exception e){
			logger.error(MQPPLog.getModule(), new StringBuilder("PlaceHolder:getHostName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
		return hostname;
	}

	public String getQueueManagerName(InvocationData invocationdata){
		return qmname;
	}

	public String getQueueName(InvocationData invocationdata){
		return queuename;
	}
	
	public String getDestinationType(InvocationData invocationdata){
		return destinationObjectType;
	}
}
