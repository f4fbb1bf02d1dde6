/*
 * Resolves the host, queue manager, queue name and destination type for a message delivered to a
 * monitored JMS message listener, using the message passed as the first invocation argument. Host
 * and queue manager are read as properties of the session that CAMQUtils finds from the message.
 * Queue name and type come from the destination name that MQTransactionTracerUtil extracts from
 * the same message. Each getter writes a field inherited from PlaceHolder and returns it, so a
 * failed lookup returns the field's earlier value.
 */
package com.ca.apm.agent.extension.mq.jms.MonitoredClasses;

import com.ca.apm.agent.extension.mq.MonitoredClasses.PlaceHolder;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQJMSFacadeMessageListener extends PlaceHolder {
	
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();
	
    @Override
    public String getHostName(InvocationData invocationdata)
    {
		Object sessionObject = null;

        try
        {
             // Argument 0 is the message; when it or its session is null, no lookup runs and
             // hostname is left unchanged.
             Object messageObject = invocationdata.getInvocationParameterAsObject(0);
             
             if(messageObject != null)
             {
            	 sessionObject = CAMQUtils.getMessageSessionObject(messageObject);	 
             }
             
             if(sessionObject != null)
             {
            	 hostname = CAMQUtils.getJMSObjectProperty(sessionObject, "XMSC_WMQ_HOST_NAME");
             }
        }
        catch(Exception e)
        {
            logger.warn(MQPPLog.getModule(), (new StringBuilder()).append("CAMQJMSFacadeMessageListener:getHostName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
        }
        
        if(logger.isDebugEnabled(MQPPLog.getModule()))
        {
			logger.debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getHostName:Host Name: ")).append(hostname).toString());
        }
        
        return hostname;
    }

    @Override
    public String getQueueManagerName(InvocationData invocationdata)
    {
		Object sessionObject = null;

		try
		{
			Object messageObject = invocationdata.getInvocationParameterAsObject(0);

			if(messageObject != null) {
				sessionObject = CAMQUtils.getMessageSessionObject(messageObject);
			}

			if(sessionObject != null) {
				qmname = CAMQUtils.getJMSObjectProperty(sessionObject, "XMSC_WMQ_QUEUE_MANAGER");
			}
		}
		catch(Exception e)
		{
			logger.warn(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getQueueManagerName:Exception: ")).append(e.getMessage()).toString());
			logger.debug(e);
		}

		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getQueueManagerName:Queue Manager Name: ")).append(qmname).toString());
		}

		return qmname;
    }
    
    @Override
    public String getQueueName(InvocationData invocationdata) {
    	
        try
        {
             Object messageObject = invocationdata.getInvocationParameterAsObject(0);

             // The session object only gates the lookup, and the name itself is taken from the
             // message; a null session leaves queuename unchanged.
             Object sessionObject = CAMQUtils.getMessageSessionObject(messageObject);

             if(sessionObject != null)
             {
            	queuename = MQTransactionTracerUtil.getDestinationQueueName(messageObject);
            	if(queuename != null) {
            		// Removes every queue_// marker, so a destination name of queue_//APP.IN is
            		// returned as APP.IN; any other text is kept as it is.
            		queuename= queuename.replace("queue_//", "");	
            	}
             }
        }
        catch(Exception e)
        {
			logger.warn(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getQueueName:Exception: ")).append(e.getMessage()).toString());
			logger.debug(e);
        }

		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getQueueName:Queue Name: ")).append(queuename).toString());
		}

        return queuename;
    }
    
    @Override
    public String getDestinationType (InvocationData invocationdata) {
  	  		Object messageObject = invocationdata.getInvocationParameterAsObject(0);
  	  		String destinationName = MQTransactionTracerUtil.getDestinationQueueName(messageObject);
  	  		// The queue test runs first, so a name that contains both queue and topic counts as
  	  		// Queues; a null name, or one matching neither, keeps the earlier
  	  		// destinationObjectType. Unlike the other getters, this method catches no exceptions,
  	  		// so they reach the caller.
  	  		if(destinationName!=null && destinationName.contains("queue")) {
  	  			destinationObjectType = "Queues";
  	  		} else if(destinationName!=null && destinationName.contains("topic")) {
  	  			destinationObjectType = "Topics";
  	  		}
  	  		if(logger.isDebugEnabled(MQPPLog.getModule()))
  			{
  				logger.debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSFacadeMessageListener:getDestinationType:Destination Type: ")).append(destinationObjectType).toString());
  			}
  	  		return destinationObjectType;		
    }
}
