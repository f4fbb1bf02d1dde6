/*
 * Runs the handshake between this agent, whose id 7 gives the client name MQClient-7, and the
 * MQMonitor agents MON1 and MON2, over an in-memory queue manager QMH at localhost:1420. Class
 * setup starts the service and QMH with the handshake queue, opens that queue through a separate
 * connection, makes one formatting call, constructs the put tracer, and waits until one message
 * per monitor is on the queue. The tests read those messages, reply as the monitors, and follow
 * the all-monitored flag and the activity metrics. A second test blocks puts on the queue and
 * checks that a put through the writer reports failure.
 */
package com.ca.apm.agent.extension.mq.tracer.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter;
import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQPutTransactionTracer;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handshake from the put tracer's construction, with the test playing the MQMonitor agents
 * MON1 and MON2 on the in-memory handshake queue manager.
 */
public class HandshakeTest {

	private static Agent agent;
	/**
	 * Kept so the tests can read the queue's messages and block puts without going through a
	 * client connection.
	 */
	private static InMemoryQueueManager memoryQM;
	/**
	 * The test's own handle on the handshake queue, used to get the agent's messages and to put
	 * the monitors' replies.
	 */
	private static MQQueue monitorQueue;

	@BeforeClass
	public static void startHandshake() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		profile.setProperty("introscope.agent.mq.handshake.mqagent.id", "7");
		profile.setProperty("introscope.agent.mq.mqmonitor.mqagent.id.list", "MON1,MON2");
		profile.setProperty("introscope.agent.mq.handshake.qm.host", "localhost");
		profile.setProperty("introscope.agent.mq.handshake.qm.port", "1420");
		// The queue manager refuses this channel, so the connector falls back to SYSTEM.DEF.SVRCONN.
		profile.setProperty("introscope.agent.mq.handshake.qm.channelname", "REFUSED.SVRCONN");
		agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		memoryQM = InMemoryQueueManager.start("QMH", "localhost", 1420).defineQueue("CA_WILY_HANDSHAKE", 1, 1, null);

		// The test's connection uses SYSTEM.DEF.SVRCONN, the channel QMH accepts; the open options
		// value is used as given.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "localhost");
		props.put("port", Integer.valueOf(1420));
		props.put("channel", "SYSTEM.DEF.SVRCONN");
		MQQueueManager monitor = new MQQueueManager("QMH", props);
		monitorQueue = monitor.accessQueue("CA_WILY_HANDSHAKE", 8226 | 8240);
		// The agent's first formatted call initialises the MQ classes, then the tracer is made.
		new MQNameFormatter().INameFormatter_format("MQ|{queue}", new InvocationData(monitorQueue));
		new MQPutTransactionTracer(agent, new AttributeListing(), new ProbeIdentification("com.ibm.mq.MQQueue", "put"), null);
		// The writer's first round puts one message for each MQMonitor agent.
		for (int i = 0; i < 100 && memoryQM.messages("CA_WILY_HANDSHAKE").size() < 2; i++) {
			// Up to 100 waits of 50 ms, about five seconds, for the two messages that the tests
			// then read.
			Thread.sleep(50);
		}
	}

	/**
	 * Reads the message addressed to monitorName, matched by message id, waiting up to 5000 ms,
	 * and returns its first line.
	 */
	private static String clientMessageFor(String monitorName) throws Exception {
		MQMessage message = new MQMessage();
		message.messageId = monitorName.getBytes();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = 1;
		gmo.waitInterval = 5000;
		monitorQueue.get(message, gmo);
		return message.readLine();
	}

	/**
	 * Puts text as a monitor's reply, with message id MQClient-7 so that it is addressed to this
	 * agent.
	 */
	private static void answer(String text) throws Exception {
		MQMessage message = new MQMessage();
		message.messageId = "MQClient-7".getBytes();
		message.writeString(text);
		monitorQueue.put(message);
	}

	/**
	 * Polls for up to about five seconds, then asserts the flag and the activity metric: 0 when
	 * all are monitored, 1 otherwise.
	 */
	private static void awaitAllMonitored(boolean expected) throws InterruptedException {
		MQMonitorAgentsMonitor monitor = MQMonitorAgentsMonitor.getInstance(null);
		for (int i = 0; i < 100 && monitor.isAllMQMonitored() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, monitor.isAllMQMonitored());
		assertEquals(Integer.valueOf(expected ? 0 : 1),
				agent.IAgent_getRepository(ActivityReportMetric.METRIC_VALUE).IRepository_getLastValue());
	}

	private static Object statusMessage() {
		return agent.IAgent_getRepository(ActivityReportMetric.METRIC_STATUS_MESSAGE).IRepository_getLastValue();
	}

	@Test
	public void everyListedMQMonitorAnsweringAllMonitoredTurnsTheFlagOn() throws Exception {
		// Each monitor's message holds the start string and this agent's client name, separated by
		// -|-.
		assertEquals("MQCLIENT_AGENT_START_STRING-|-MQClient-7", clientMessageFor("MON1"));
		assertEquals("MQCLIENT_AGENT_START_STRING-|-MQClient-7", clientMessageFor("MON2"));

		answer("MQMONITOR_AGENT_START_STRING-|-MON1-|-ALL_QM_MONITORED");
		// An answer from an agent not in the list, and a message that is no handshake message,
		// change nothing.
		answer("MQMONITOR_AGENT_START_STRING-|-MON9-|-ALL_QM_MONITORED");
		answer("hello");
		// Gives the agent time to process all three replies first, because
		// awaitAllMonitored(false) would pass at once while the flag is still false.
		Thread.sleep(300);
		awaitAllMonitored(false);

		answer("MQMONITOR_AGENT_START_STRING-|-MON2-|-ALL_QM_MONITORED");
		// MON2's reply completes the list, so the flag turns on and the metric goes to 0.
		awaitAllMonitored(true);
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING, statusMessage());

		// A later reply from one monitor replaces its earlier one, so the flag turns off again.
		answer("MQMONITOR_AGENT_START_STRING-|-MON2-|-NOT_ALL_QM_MONITORED");
		awaitAllMonitored(false);
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED, statusMessage());
	}

	@Test
	public void aPutInhibitedHandshakeQueueRefusesTheHandshakeMessage() throws Exception {
		// Puts are blocked for this test only; finally lifts the block so later puts can go
		// through.
		memoryQM.inhibit("CA_WILY_HANDSHAKE", false, true);
		try {
			Object message = Reflection.createMessageForMQMonitorAgent("MON1", "MQClient-7");
			// A refused put shows up as false, not as an exception.
			assertFalse(Reflection.putMessageToQueue(HandshakeWriter.getWriteQueue(), message, Reflection.getPMO()));
		} finally {
			memoryQM.inhibit("CA_WILY_HANDSHAKE", false, false);
		}
		// Once the block is lifted, the same put succeeds, so the refusal was caused by the block.
		assertTrue(Reflection.putMessageToQueue(HandshakeWriter.getWriteQueue(),
				Reflection.createMessageForMQMonitorAgent("MON1", "MQClient-7"), Reflection.getPMO()));
	}
}
