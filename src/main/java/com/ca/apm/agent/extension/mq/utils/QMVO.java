/*
 * Holds one queue manager's name, host, port, channel and CCSID. Only the name has a getter; the
 * other values can be seen only through toString.
 */
package com.ca.apm.agent.extension.mq.utils;

/**
 * Details of one queue manager, read once by QMRepository.
 */
public class QMVO {

	private String qmName;
	private String hostName;
	/**
	 * The port is an Integer, so it stays null until set and toString then prints null.
	 */
	private Integer port;
	private String channelName;
	// -1 while the CCSID is unknown.
	private int ccsid = -1;

	public String getQMName() {
		return qmName;
	}

	public void setQMName(String qmName) {
		this.qmName = qmName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public String toString() {
		return "QMVO[" + qmName + ", " + hostName + ":" + port + ", " + channelName + ", " + ccsid + "]";
	}
}
