package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.wily.util.feedback.Module;

/**
 * Constants for handshake.
 * 
 */
public interface HandshakeConstants {
	/**
	 * Wait of 60000 ms (one minute) between handshake connection attempts.
	 */
	int MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION = 60000;
	String ALL_QM_MONITORED = "ALL_QM_MONITORED";
	String NOT_ALL_QM_MONITORED = "NOT_ALL_QM_MONITORED";
	/**
	 * A multi-character delimiter: StringTokenizer treats each of '-' and '|' as a separator by
	 * itself.
	 */
	String DELIMETER = "-|-";

	String MQCLIENT_AGENT_START_STRING = "MQCLIENT_AGENT_START_STRING";
	String MQMONITOR_AGENT_START_STRING = "MQMONITOR_AGENT_START_STRING";

	int MESSAGE_EXPIRY = 3000;
	int MESSAGE_READ_WAIT = 300000; // this value is the time in milliseconds which MQMonitor Agent will wait
										// to get response from different MQMonitor Agent.
	int SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS = 360000; // this value is 6 minutes in milisec
	int HANDSHAKE_PROPERTIES_REALOAD_INTERVAL = 1800000; // this value is 30 minutes in milisec
	/**
	 * 82800000 ms = 23 hours.
	 */
	int HANDSHAKE_MQCLIENT_KEEPALIVE_SLEEP_INERVAL = 82800000; // this value is 23 Hour in milisec
	int KEEPALIVE_CYCLE_COUNT=230;
	Module handshakeModule = new Module("MQHandshake");
}
