package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Facade class HandshakeQM to which interacts with majorly two classes, HandshakeReader and HandshakeWriter and in
 * turn delegates the task HandshakeConnector class.
 * 
 * @see HandshakeReader
 * @see HandshakeWriter
 * @see HandshakeConnector
 * 
 */
public final class HandshakeQM implements HandshakeConstants {

	private static IModuleFeedbackChannel logger = null;

	/**
	 * This is used to assign the Agent's FeedbackChannel to local logger variable; this logger object will be used
	 * for the entire class to log all message.
	 * 
	 * @param feedback
	 *            (IModuleFeedbackChannel) passes the IModuleFeedbackChannel object.
	 */
	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
		// Only the first channel set is used; it is passed on to HandshakeConnector, which keeps
		// its own first one as well.
		if (logger == null) {
			logger = feedback;
			HandshakeConnector.setIModuleFeedbackChannel(feedback);
		}
	}

	/**
	 * This is used to make connection to HandshakeQM. If unsuccessful then it will sleep for MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION
	 * milliseconds before making another attempt.
	 * 
	 * @return Object It returns Object reference of type MQQueueManager.
	 */
	public static synchronized Object establishHandshakeQM() {
		Object handshakeQM = null; // MQQueueManager
		long countQueueConnection = 0;
		// count of attempts made to get the connection to QueueManager.

		while (true)
		{
			countQueueConnection++;
			handshakeQM = HandshakeConnector.getQueueManager();
			
			if (null != handshakeQM)
			{
				countQueueConnection = 0;
				return handshakeQM;
			}
			
			try
			{
				// Attempts 1 to 9 are logged every time; after that, only attempts 70, 130, 190
				// and so on, about once an hour.
				if(countQueueConnection < 10)
				{
					logger.warn(handshakeModule,"Attempt #" + countQueueConnection + ". Problem in getting connection to queue manager for handshake;" + " host: "
							+ TraceProperties.handshakeQmHostValue + ", port: "
							+ TraceProperties.handshakeQmPortValue + ". Going to sleep for "
							+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again.");
				}else if((countQueueConnection % 60) == 10){
					logger.warn(handshakeModule,"******************** Attempt #" + countQueueConnection + ". Problem in getting connection to queue manager for handshake;" + " host: "
							+ TraceProperties.handshakeQmHostValue + ", port: "
							+ TraceProperties.handshakeQmPortValue + ". Going to sleep for "
							+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again."
							+ " Will not print this message for every attempt."
							+ " Message will be printed for every next 60th attempt ~ at 1 hour interval."
							+ "**********************");
				}
				
				Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION); //sleep for a minute before attempting making connection
			}
			catch (Exception e)
			{
				// do not log the message
			}
		}
	}

}
