package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.constants.MQConstants;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Hashtable;

/**
 * HandshakeConnector class is responsible for making the MQ handshake queue connection.
 * 
 * @see HandshakeQM
 * 
 */
public final class HandshakeConnector implements HandshakeConstants{

	private static IModuleFeedbackChannel logger = null;
	private static String hostName = TraceProperties.handshakeQmHostValue;
	private static String chlName = TraceProperties.handshakeQmChannelValue;
	private static Integer port = TraceProperties.handshakeQmPortValue;
	private static String ssl = TraceProperties.handshakeQmSslValue;
	private static String cipher = TraceProperties.handshakeQmChannelCipherSecValue;
	private static Integer characterSet = TraceProperties.handshakeQmCharacterSetValue;
	/**
	 * Holds the connection description for log messages; it is built only once, so later changes
	 * to host, port, cipher or character set are not shown in it.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static boolean sb_done = false;

	/**
	 * This is used to assign the Agent's FeedbackChannel to local logger variable; this logger object will be used
	 * for the entire class to log all message.
	 * 
	 * @param feedback
	 *            (IModuleFeedbackChannel) passes the IModuleFeedbackChannel object.
	 */
	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
		if (logger == null) {
			logger = feedback;
		}
	}

	/**
	 * This method is used to make the connection to Queue Manager for the handshake queue. It first tries the
	 * configured channel and then the SYSTEM.DEF.SVRCONN channel. If connection to Queue Manager fails then it
	 * returns null.
	 * 
	 * @return Object It returns Object of type MQQueueManager.
	 * 
	 */
	public static synchronized Object getQueueManager() {
		// Synchronized so that concurrent callers do not interleave updates to the shared static
		// fields and the description buffer.
		Object handshakeQM = null;
		Hashtable<String, Object> mqProps = new Hashtable<String, Object>();

		// Get the values from the TraceProperties and assign it to local variables.
		// If there are any change in these values then this will get reflected in these variables.
		hostName = TraceProperties.handshakeQmHostValue;
		port = TraceProperties.handshakeQmPortValue;
		chlName = TraceProperties.handshakeQmChannelValue;
		characterSet = TraceProperties.handshakeQmCharacterSetValue;
		cipher = TraceProperties.handshakeQmChannelCipherSecValue;
		ssl = TraceProperties.handshakeQmSslValue;

		// Set the properties for making the handshake queue connection.
		mqProps.put("hostname", hostName);
		mqProps.put("port", port);
		mqProps.put("channel", chlName);
		// A client transport is always used, so host, port and channel decide where the connection
		// goes.
		mqProps.put("transport", "MQSeries Client"); // value will always be MQSeries Client

		// Let us first try with CHANNEL as configured. If the connection fails then
		// try with SYSTEM.DEF.SVRCONN as default channel.
		// First, create the print statement.
		if (!sb_done) {
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
		}

		// If SSL is ENABLED then put the property for SSL.
		if ("enable".equals(ssl)) {
			// The cipher suite is added only when ssl is exactly "enable"; any other value,
			// including null, connects without SSL.
			mqProps.put("SSL Cipher Suite", cipher);
			if (!sb_done) {
				sb.append(" cipher: ").append(TraceProperties.handshake_qm_channel_cipherspec_prop_value);
			}
		}

		// A character set of -1 means none is configured, and then no CCSID property is sent.
		if (MQConstants.UNSET_CHAR_SET != characterSet) {
			mqProps.put("CCSID", characterSet);
			if (!sb_done) {
				sb.append(" characterSet: ").append(characterSet);
			}
		}

		if (!sb_done) {
			sb_done = true;
		}

		// The first attempt uses the configured channel; a null result or an exception both lead
		// on to the fallback channel.
		try {
			// After setting the properties for connection then try to connect to the Queue Manager.
			handshakeQM = Reflection.createMQQueueManager("", mqProps);
			if (null != handshakeQM) {
				logger.info(handshakeModule, "Successful connection to queue manager for handshake using "
						+ sb.toString() + " channel: " + chlName);
			} else if (null == handshakeQM) {
				logger.debug(handshakeModule, "Not able to create queue manager connection for handshake using "
						+ sb.toString() + " channel: " + chlName + ". Will try with another channel.");
			}
		} catch (Exception me) {
			// Try again with the SYSTEM.DEF.SVRCONN channel below.
			logger.warn(handshakeModule, "Not able to create queue manager connection for handshake using "
					+ sb.toString() + " channel: " + chlName + ". Will try with "
					+ "SYSTEM.DEF.SVRCONN" + " channel. ");
			if (logger.isDebugEnabled(handshakeModule)) {
					logger.debug(me);
				// let the control come out of the catch block and try with SYSTEM.DEF.SVRCONN
			}
		}

		// If we have not get queue connection then try with SYSTEM.DEF.SVRCONN channel.
		if (null == handshakeQM) {
			// The same properties are reused, and only the channel changes to SYSTEM.DEF.SVRCONN.
			mqProps.put("channel", "SYSTEM.DEF.SVRCONN");
			
			// After setting the properties for connection try to connect to the Queue Manager.
			try {
				handshakeQM = Reflection.createMQQueueManager("", mqProps);
				
				// If this is also not successful then there is some other problem either in communication side of
				// MQ infrastructure or the property setting.
				if (null == handshakeQM) { // still not able to create queue manager connection for handshake using the
										// different channel name
					if (logger.isDebugEnabled(handshakeModule)) {
						logger.debug(handshakeModule,
								"Not able to create queue manager connection for handshake using "
										+ sb.toString() + " using different default channel: "
										+ "SYSTEM.DEF.SVRCONN"
										+ ". Verify the handshake properties in MQMonitor.properties. "
										+ "Connection is important for MQ transaction trace to start");
					}
					// Returns null when both channels fail, so callers must check for null and
					// retry.
					return null;
				} else {
					// Connected using SYSTEM.DEF.SVRCONN, so update the variable chlName and print the message.
					chlName = "SYSTEM.DEF.SVRCONN";
					logger.info(handshakeModule, "Successful connection to queue manager for handshake using "
							+ sb.toString() + " channel: " + chlName);
				}
			} catch (Exception me) {
				logger.warn(handshakeModule,
						"Not able to create queue manager connection for handshake using different channel "
								+ sb.toString() + " channel: " + "SYSTEM.DEF.SVRCONN"
								+ ". Verify the handshake properties in MQMonitor.properties. "
								+ "Connection is important for MQ transaction trace to start. ");
				if (logger.isDebugEnabled(handshakeModule)) {
					logger.debug(me);
				}
				return null;
			}
		}
		return handshakeQM;
	}
}
