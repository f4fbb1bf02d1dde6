package com.ca.apm.agent.extension.mq.tracer.handshake;

/**
 * HandshakeMQMonitorAgent class represents the Agent in which MQMonitor Extension is installed.
 * 
 * @see HandshakePacket
 * 
 */

public final class HandshakeMQMonitorAgent {
	private String agentName = null;
	/**
	 * Zero until a flag is set together with the timestamp.
	 */
	private long timestamp = 0; // System time in milliseconds.
	private boolean allQMMonitoredFlag = false;

	public HandshakeMQMonitorAgent(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * This returns the timestamp associated with the object.
	 * 
	 * @return long It returns the long value as time in millisecond associated to the object.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * This sets the timestamp associated with the object.
	 * 
	 * @param timestamp
	 *            (long) long time as parameter.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * This returns the Agent name associated with the object.
	 * 
	 * @return String It retuns the Agent Name work associated with the object.
	 */
	public String getAgentName() {
		return agentName;
	}

	/**
	 * This returns the flag value pertaining to whether all the messages put in this QueueManager has to be traced for
	 * MQ transaction trace.
	 * 
	 * @return boolean It restuns the flag - TRUE means that all the messages will be traced by MQMonitor Agent for MQ
	 *         transaction trace.
	 */
	public boolean isAllQMMonitored() {
		return allQMMonitoredFlag;
	}

	/**
	 * This sets the flag value pertaining to message traffic in the QueueManager and also upadates the timestamp
	 * attribute.
	 * 
	 * @param allQMMonitoredFlag
	 *            (boolean) boolean parameter.
	 */
	public void setAllQMMonitoredFlagAndTimestamp(boolean allQMMonitoredFlag) {
		this.allQMMonitoredFlag = allQMMonitoredFlag;
		setTimestamp(System.currentTimeMillis());
	}
	
	/**
	 * This sets the flag value pertaining to message traffic in the QueueManager.
	 * 
	 * @param allQMMonitoredFlag
	 *            (boolean) boolean parameter.
	 */
	public void setAllQMMonitoredFlag(boolean allQMMonitoredFlag) {
		this.allQMMonitoredFlag = allQMMonitoredFlag;
	}
}
