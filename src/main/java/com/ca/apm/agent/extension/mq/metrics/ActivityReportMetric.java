/*
 * Records the activity report as two agent metrics through one shared instance. setMetric writes a
 * number and a status message, for which the constants below give the texts, to the repositories
 * of the agent AgentShim returns at the time of the call. Any failure to reach the agent or record
 * a value is logged as a warning and does not reach the caller.
 */
package com.ca.apm.agent.extension.mq.metrics;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Reports whether every MQMonitor agent monitors all its queue managers: value 0 when they do, 1
 * when not, with a status message saying why. Both are agent metrics.
 */
public final class ActivityReportMetric {

	/**
	 * Both names share the resource MQ|Activity Report; the part after the colon is the metric.
	 */
	public static final String METRIC_VALUE = "MQ|Activity Report:All Queue Managers Monitored";
	public static final String METRIC_STATUS_MESSAGE = "MQ|Activity Report:Status Message";

	public static final String VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET = "The MQMonitor agent list (introscope.agent.mq.mqmonitor.mqagent.id.list) is not set";
	public static final String VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING = "All MQMonitor agents are running and monitor all their queue managers";
	public static final String VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED = "Not all queue managers are monitored by the MQMonitor agents";
	public static final String VALUE_STATUS_MESSAGE_CONNECTION_FAILURE = "The connection to the handshake queue manager failed";
	public static final String VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET = "The handshake agent id (introscope.agent.mq.handshake.mqagent.id) is not set";

	private static final ActivityReportMetric instance = new ActivityReportMetric();
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	private ActivityReportMetric() {
	}

	public static ActivityReportMetric getInstance() {
		return instance;
	}

	public void setMetric(int value, String statusMessage) {
		try {
			// The agent is fetched on every call, not kept in a field.
			IAgent agent = AgentShim.getAgent();
			// The value is recorded before the message, so when this fails the status message is
			// not recorded either.
			agent.IAgent_getRepository(METRIC_VALUE).IRepository_record(Integer.valueOf(value));
			agent.IAgent_getRepository(METRIC_STATUS_MESSAGE).IRepository_record(statusMessage);
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), "ActivityReportMetric: unable to report the metric value " + value);
			logger.debug(e);
		}
		// This debug line is written whether or not the recording succeeded.
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "ActivityReportMetric set to " + value + ": " + statusMessage);
		}
	}
}
