/*
 * Checks what happens when the handshake with MQMonitor agents cannot start. With a non-numeric
 * handshake agent id, constructing the put tracer records an activity metric of 1 with the
 * agent-id-not-set status, and no thread named MQAgentsHandshake is started. Emptying the
 * MQMonitor agent id list then counts as all monitored: the metric becomes 0 with the list-not-set
 * status. A second test shows that the connector returns null when no queue manager listens at the
 * configured port 1499.
 */
package com.ca.apm.agent.extension.mq.tracer.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQPutTransactionTracer;
import com.ibm.mq.MQMessage;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class HandshakeNotStartedTest {

	private static Agent agent;

	@BeforeClass
	public static void startService() throws Exception {
		// Cross-process tracing is on, the agent id is invalid on purpose, MON1 is the only
		// monitor, and nothing is started at port 1499.
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		profile.setProperty("introscope.agent.mq.handshake.mqagent.id", "not a number");
		profile.setProperty("introscope.agent.mq.mqmonitor.mqagent.id.list", "MON1");
		profile.setProperty("introscope.agent.mq.handshake.qm.port", "1499");
		agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		// Initialises the MQ classes as the formatter's first call does.
		com.ca.apm.agent.extension.mq.MonitoredClasses.MonitoredClassFactory.loadMQClasses(new MQMessage());
	}

	/**
	 * Returns the last value recorded in the agent repository under this name, or null before
	 * anything has been recorded.
	 */
	private static Object metric(String name) {
		return agent.IAgent_getRepository(name).IRepository_getLastValue();
	}

	@Test
	public void anInvalidIdStartsNothingAndAnEmptyListCountsAsAllMonitored() throws Exception {
		// Constructing the tracer is what sets up the handshake; the tracer itself is not used
		// again.
		new MQPutTransactionTracer(agent, new AttributeListing(), new ProbeIdentification("com.ibm.mq.MQQueue", "put"), null);
		// Polls up to 100 times at 20 ms, about two seconds, because the metric may be recorded
		// only after the constructor returns.
		for (int i = 0; i < 100 && metric(ActivityReportMetric.METRIC_VALUE) == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(Integer.valueOf(1), metric(ActivityReportMetric.METRIC_VALUE));
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET, metric(ActivityReportMetric.METRIC_STATUS_MESSAGE));
		// Any thread whose name starts with MQAgentsHandshake would show that a handshake was
		// started despite the invalid id.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName(), thread.getName().startsWith("MQAgentsHandshake"));
		}

		// Emptying the list takes effect at once, so the metrics below are read without polling.
		agent.IAgent_getConfigurationManager().setProperty("introscope.agent.mq.mqmonitor.mqagent.id.list", "");
		assertTrue(MQMonitorAgentsMonitor.getInstance(null).isAllMQMonitored());
		assertEquals(Integer.valueOf(0), metric(ActivityReportMetric.METRIC_VALUE));
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET, metric(ActivityReportMetric.METRIC_STATUS_MESSAGE));
	}

	@Test
	public void noQueueManagerAtTheHostAndPortGivesNoConnection() {
		// The connector gets the extension's logger before it is asked for a queue manager that
		// nothing serves at port 1499.
		HandshakeConnector.setIModuleFeedbackChannel(MQPPLog.getLogger());
		// With no listener, the result is null rather than an exception.
		assertNull(HandshakeConnector.getQueueManager());
	}
}
