/*
 * Resolves the host, queue manager and queue name for a monitored MQ JMS queue session, reading
 * properties from the intercepted session object through CAMQUtils and CAQueueUtils. Each getter
 * stores its result in a field inherited from PlaceHolder, logs and swallows any exception, and
 * returns that field. The queue name comes from the session's listener destination when there is
 * one, and from its activation spec otherwise. It is returned bare, without the Queues| prefix
 * that the consumer classes add.
 */
package com.ca.apm.agent.extension.mq.jms.MonitoredClasses;

import com.ca.apm.agent.extension.mq.MonitoredClasses.PlaceHolder;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQJMSQueueSession extends PlaceHolder {
	
    private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	/** 
	 * This method gets the Host Name For MQ Extension
	 */
	@Override	
	public String getHostName(InvocationData invocationdata)
    {
        Object mqObject = invocationdata.getInvocationObject();
        
        try
        {
			hostname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_HOST_NAME");
        	
			// A missing host name is replaced by localhost only when the connection mode equals
			// CAMQUtils.MQCONN_BINDING_MODE; otherwise the null or empty value is returned.
			if(hostname == null || hostname.equals("")) {   
				if (CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals(CAMQUtils.MQCONN_BINDING_MODE)) {
					hostname = "localhost";   	
				}			
		   	}
        }
        catch(Exception e)
        {
			logger.warn(MQPPLog.getModule(),new StringBuilder().append("CAMQJMSQueueSession:getHostName:Exception:").append(e.getMessage()).toString());
			logger.debug(e);
        }
        if(logger.isDebugEnabled(MQPPLog.getModule()))
        {
			logger.debug(MQPPLog.getModule(), new StringBuilder().append("CAMQJMSQueueSession:getHostName:Host Name: ").append(hostname).toString());
        }
        return hostname;
    }

	/** 
	 * This method gets the QMName For MQ Extension
	 */
    @Override
    public String getQueueManagerName(InvocationData invocationdata)
    {
        Object mqObject = invocationdata.getInvocationObject();
        
        try
        {
			qmname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
        }
        catch(Exception e)
        {
			logger.warn(MQPPLog.getModule(),new StringBuilder().append("CAMQJMSQueueSession:getQueueManagerName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
        }
        if(logger.isDebugEnabled(MQPPLog.getModule()))
        {
			logger.debug(MQPPLog.getModule(), new StringBuilder().append("CAMQJMSQueueSession:getQueueManagerName:Queue Manager Name: ").append(qmname).toString());
        }
        
        return qmname;
    }

	/** 
	 * This method gets the Queue Name For MQ Extension
	 */
	@Override
    public String getQueueName(InvocationData invocationdata)
    {
        Object mqObject = invocationdata.getInvocationObject();
        
        try
        {
			Object listenerDestination = CAMQUtils.getMQJMSListenerDestination(mqObject);
			// A listener destination of any class other than the three matched below leaves
			// queuename at its earlier value.
			if(listenerDestination != null)
			{
				String listenerDestinationClassName = listenerDestination.getClass().getName();
				
				if(listenerDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") || listenerDestinationClassName.equals("com.ibm.mq.jms.MQDestination"))
				{
					queuename = CAQueueUtils.getDestinationQueueName(listenerDestination);
				}
				else if(listenerDestinationClassName.equals("com.ibm.mq.jms.MQQueue"))
				{
					queuename = CAQueueUtils.getJMSBaseQueueName(listenerDestination);
				}
			
			}
            else
			{
            	// With no listener destination, the name is looked up from the session object by
            	// getActivationSpecDestinationQueueName.
            	queuename = CAQueueUtils.getActivationSpecDestinationQueueName(mqObject);
            }
        }
        catch(Exception e)
        {
			logger.warn(MQPPLog.getModule(), new StringBuilder().append("CAMQJMSQueueSession:getQueueName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
        }
        if(logger.isDebugEnabled(MQPPLog.getModule()))
        {
			logger.debug(MQPPLog.getModule(), new StringBuilder().append("CAMQJMSQueueSession:getQueueName:Queue Name: ").append(queuename).toString());
        }
        
        return queuename;
    }
}
