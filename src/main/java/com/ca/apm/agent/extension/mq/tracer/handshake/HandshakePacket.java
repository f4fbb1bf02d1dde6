package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.StringTokenizer;

/**
 * Handshake Packet is created and used by HandshakeReader and HandshakeWriter for all MQMonitor Agents.
 * 
 * @see HandshakeWriter
 * @see HandshakeReader
 * 
 */
public final class HandshakePacket implements HandshakeConstants {

	private IModuleFeedbackChannel logger = null;
	private static HandshakePacket instance = null;
	private String agentName = null;
	public static int MQMONITOR_AGENTNAME = 0;
	public static int MQMONITOR_MESSAGE = 1;

	/**
	 * Private constructor to ensure only one instance of this class.
	 * 
	 * @param agentName
	 *            (String) the agent name for the MQMonitor Agent.
	 * @param feedback
	 *            (IModuleFeedbackChannel) FeedbackChannel for logging in MQMonitor class loader.
	 */
	private HandshakePacket(String agentName, IModuleFeedbackChannel feedback) {
		this.agentName = agentName;
		logger = feedback;
	}

	/**
	 * This will ensure that only one instance of this class is used per MQMonitor Agent.
	 * 
	 * @param agentName
	 *            (String) agent name for the MQMonitor Agent.
	 * @param feedback
	 *            (IModuleFeedbackChannel) FeedbackChannel for logging in MQMonitor class loader.
	 * @return HandshakePacket It returns the instance of this class.
	 */
	public static synchronized HandshakePacket getInstance(String agentName, IModuleFeedbackChannel feedback) {
		if (instance == null) {
			instance = new HandshakePacket(agentName, feedback);
		}
		return instance;
	}

	/**
	 * Set the agent name.
	 * 
	 * @param agentName
	 *            (String) String parameter that contains Agent name
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * 1. Create a MQMonitor Agent packet. 2. This return Object of type MQMessage.
	 * 
	 * @param mqMonitorAgentName
	 *            (String)
	 * @return Object Object of type MQMessage.
	 */
	public Object createMessageForMQMonitorAgent(String mqMonitorAgentName) {
		Object msg = null;

		try {
			msg = Reflection.createMessageForMQMonitorAgent(mqMonitorAgentName, agentName);
		} catch (Exception e) {
			if (logger.isDebugEnabled(handshakeModule)) {
				logger.debug(e);
			}
			logger.warn(handshakeModule, e.getMessage());
		}

		return msg;
	}

	/**
	 * Message text starts with MQMONITOR_AGENT_START_STRING, followed by the MQMonitor Agent name and the
	 * monitoring status, separated by DELIMETER. Returns array of String. In array String[0] will contain the
	 * MQMonitor Agent name, String[1] will contain the status i.e. *NOT_ALL_QM_MONITORED* or *ALL_QM_MONITORED*.
	 * Returns null if the message is not from a MQMonitor Agent.
	 * 
	 * @param text
	 *            (String) String parameter
	 * @return String[] It returns the array of String.
	 */
	public String[] extractMQMonitorInformation(String text) {
		if(logger.isDebugEnabled(handshakeModule))
		{
			logger.debug(handshakeModule, "Received message text: " + text);
		}
		boolean messageFromMQMonitorAgentFlag = text.startsWith(MQMONITOR_AGENT_START_STRING);

		if (messageFromMQMonitorAgentFlag) { // if the message is from MQMonitor Agent then only perform following
												// section of code
			String[] s = new String[2];
			StringTokenizer st = new StringTokenizer(text, DELIMETER);
			// Any '-' or '|' inside the agent name changes the token count, and the fields are
			// then left null.
			if (null != st && st.countTokens() == 3) {
				st.nextToken();
				s[MQMONITOR_AGENTNAME] = st.nextToken();
				s[MQMONITOR_MESSAGE] = st.nextToken();
			}

			return s;
		}
		return null;
	}
}
