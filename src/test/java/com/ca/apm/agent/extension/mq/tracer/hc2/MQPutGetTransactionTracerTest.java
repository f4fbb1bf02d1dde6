/*
 * Checks the classic-API put and get tracers against an in-memory QM1, reached through one shared
 * MQQueueManager client connection. tracedPut and tracedGet replay the agent's sequence around a
 * call, and tracedPut also asserts the sysview marker is on the message during the put and cleared
 * after finish. Puts to local and alias queues, whether by queue, by queue manager or by
 * distribution list, should leave one activity dummy per destination, correlated by message ID. A
 * remote queue gets a report bit and reply-to instead, a dynamic queue gets neither, and an
 * excluded queue gets no dummy and no parameters. The tests share the queue manager and never
 * drain the activity queue, so each compares counts against a before value.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQDistributionListItem;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cross-process tracing on, sysview on, and an empty MQMonitor list, so all queue managers count
 * as monitored. Each traced call goes as the agent makes it: formatter, start, call, finish.
 */
public class MQPutGetTransactionTracerTest {

	private static final String ACTIVITY_QUEUE = "SYSTEM.ADMIN.ACTIVITY.QUEUE";
	private static Agent agent;
	private static MQQueueManager qm;
	private static InMemoryQueueManager memoryQM;
	private static final AttributeListing parameters = new AttributeListing();

	@BeforeClass
	public static void start() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		profile.setProperty("introscope.agent.mq.sysviewtracing.enabled", "true");
		profile.setProperty("introscope.agent.mq.tracing.exclude.queuemanager.list", "QM1");
		profile.setProperty("QM1.exclude.queues.regex", "PAYROLL\\..*");
		agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		memoryQM = InMemoryQueueManager.start("QM1", "mqhost", 1414)
				.defineQueue("APP.IN", 1, 1, null)
				.defineQueue("APP.GET", 1, 1, null)
				.defineQueue("APP.ALIAS", 3, 1, "APP.IN")
				.defineQueue("APP.REMOTE", 6, 1, null)
				.defineQueue("AMQ.TEMP", 1, 3, null)
				.defineQueue("PAYROLL.IN", 1, 1, null);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "mqhost");
		props.put("port", Integer.valueOf(1414));
		props.put("channel", "SYSTEM.DEF.SVRCONN");
		// The one connection that every test except the dropped-connection test puts through.
		qm = new MQQueueManager("QM1", props);
		parameters.put("NameFormatter", "com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter");
		// The metric template has placeholders for host, queue manager, destination type and
		// queue, filled by the formatter class named just above.
		parameters.put("MetricName", "MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}");
	}

	/** A traced put: the invocation object and parameters as the application calls put. */
	private static InvocationData tracedPut(Object invocationObject, MQMessage message, Object... params) throws Exception {
		// The invocation object may be a queue, the queue manager or a distribution list. The
		// probe takes its class name and the tracer receives it as the target.
		MQPutTransactionTracer tracer = new MQPutTransactionTracer(agent, parameters,
				new ProbeIdentification(invocationObject.getClass().getName(), "put"), invocationObject);
		InvocationData data = new InvocationData(invocationObject, params);
		agent.startTrace(tracer, parameters, 0, data);
		// The marker must already be on the message after startTrace and before the put, so it
		// travels with the put. After finish, the caller's message reads 0 again.
		assertEquals(99990001, message.feedback);
		// put is looked up by reflection from the argument types, so one helper serves every put
		// overload.
		invocationObject.getClass().getMethod("put", parameterTypes(params)).invoke(invocationObject, params);
		tracer.ITracer_finishTrace(0, data);
		assertEquals(0, message.feedback);
		return data;
	}

	private static Class<?>[] parameterTypes(Object[] params) {
		Class<?>[] types = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++) {
			// An Integer maps to int and a null to String, which is how the six-argument form
			// passes its null. Any other argument must match the declared type by its exact
			// runtime class.
			types[i] = params[i] instanceof Integer ? int.class : params[i] == null ? String.class : params[i].getClass();
		}
		return types;
	}

	private static MQMessage message() throws Exception {
		MQMessage message = new MQMessage();
		message.writeString("order");
		return message;
	}

	private static InvocationData tracedGet(MQQueue queue, MQMessage message) throws Exception {
		MQGetTransactionTracer tracer = new MQGetTransactionTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueue", "get"), queue);
		InvocationData data = new InvocationData(queue, message, new MQGetMessageOptions());
		agent.startTrace(tracer, parameters, 0, data);
		try {
			// The invocation data and the real get use separate options objects. The no-message
			// reason is tolerated so that finish still runs, while any other reason fails the
			// assert.
			queue.get(message, new MQGetMessageOptions());
		} catch (MQException e) {
			assertEquals(2033, e.reasonCode);
		}
		tracer.ITracer_finishTrace(0, data);
		return data;
	}

	private static String hex(byte[] id) {
		StringBuilder hex = new StringBuilder();
		for (byte b : id) {
			// %02X writes a byte as two uppercase hex digits, treating a negative byte as
			// unsigned, so {0x0A, -1} gives "0AFF", the form used in the Cor keys.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static int activityCount() {
		// The activity queue is never drained in this class, so tests read this count before and
		// after and compare the difference.
		return memoryQM.messages(ACTIVITY_QUEUE).size();
	}

	@Test
	public void putToALocalQueueLeavesADummyActivityMessageAndCorrelation() throws Exception {
		int before = activityCount();
		MQMessage message = message();
		// The message is passed once for the helper's marker checks and again as put's first
		// argument.
		InvocationData data = tracedPut(qm.accessQueue("APP.IN", 8240), message, message, new MQPutMessageOptions());

		assertNotNull(message.getStringProperty("CA_APM_CorID"));
		// On the classic API the destination name property carries the queue_// prefix, unlike the
		// bare name the JMS send test expects.
		assertEquals("queue_//APP.IN", message.getStringProperty("CA_APM_Destination_Queue_Name"));
		assertEquals("IScopeMQID", data.getTraceParameters().get("Cor" + hex(message.messageId)));
		List<Object> activity = memoryQM.messages(ACTIVITY_QUEUE);
		assertEquals(before + 1, activity.size());
		MQMessage dummy = (MQMessage) activity.get(activity.size() - 1);
		assertArrayEquals(message.messageId, dummy.correlationId);
		String text = dummy.readLine();
		for (String field : new String[] { "APPLICATION_NAME=CA_WILY_MQPP", "PUT_DATE_TIME=", "QUEUE_MANAGER_NAME=QM1",
				"QUEUE_NAME=APP.IN", "USER_ID=", "MESSAGE_EXPIRY=" }) {
			assertTrue(text, text.contains(field));
		}
	}

	@Test
	public void getPicksUpThePutsCorrelationAndClearsTheSysviewMarker() throws Exception {
		MQMessage sent = message();
		// Sent to APP.GET, which only this test uses, so the get below returns exactly this
		// message.
		tracedPut(qm.accessQueue("APP.GET", 8240), sent, sent, new MQPutMessageOptions());

		MQMessage received = new MQMessage();
		InvocationData data = tracedGet(qm.accessQueue("APP.GET", 8226), received);
		// The received copy carries the same CA_APM_CorID as the sent one, and the get's trace
		// parameter is keyed on the sent message's ID.
		assertEquals(sent.getStringProperty("CA_APM_CorID"), received.getStringProperty("CA_APM_CorID"));
		assertEquals(0, received.feedback);
		assertEquals("IScopeMQID", data.getTraceParameters().get("Cor" + hex(sent.messageId)));

		// A get that found no message (2033) adds nothing.
		assertTrue(tracedGet(qm.accessQueue("APP.GET", 8226), new MQMessage()).getTraceParameters().isEmpty());
	}

	@Test
	public void aliasRemoteAndDynamicQueues() throws Exception {
		int before = activityCount();
		MQMessage alias = message();
		tracedPut(qm.accessQueue("APP.ALIAS", 8240), alias, alias, new MQPutMessageOptions());
		// An alias put counts like a local one: one more dummy.
		assertEquals(before + 1, activityCount());

		MQMessage remote = message();
		tracedPut(qm.accessQueue("APP.REMOTE", 8240), remote, remote, new MQPutMessageOptions());
		// The remote put sets report bit 4 and names the activity queue as reply-to, and it adds
		// no dummy, as the unchanged count after the dynamic put shows.
		assertEquals(4, remote.report & 4);
		assertEquals(ACTIVITY_QUEUE, remote.replyToQueueName);

		MQMessage dynamic = message();
		tracedPut(qm.accessQueue("AMQ.TEMP", 8240), dynamic, dynamic, new MQPutMessageOptions());
		// AMQ.TEMP, defined with a different third argument, gets no report bit and no dummy.
		assertEquals(0, dynamic.report);
		assertEquals(before + 1, activityCount());
	}

	@Test
	public void excludedQueueGetsNoMarksAndNoCorrelationParameters() throws Exception {
		int before = activityCount();
		MQMessage message = message();
		InvocationData data = tracedPut(qm.accessQueue("PAYROLL.IN", 8240), message, message, new MQPutMessageOptions());
		// PAYROLL.IN matches QM1.exclude.queues.regex, so neither trace parameters nor a dummy
		// appear.
		assertTrue(data.getTraceParameters().isEmpty());
		assertEquals(before, activityCount());
	}

	@Test
	public void queueManagerPutForms() throws Exception {
		int before = activityCount();
		MQMessage byName = message();
		// put(String, MQMessage) on the queue manager itself; the helper's Integer and null
		// mapping lets the later forms be found too.
		tracedPut(qm, byName, "APP.IN", byName);
		assertEquals(before + 1, activityCount());

		// An Integer object type first: the queue name is the second argument.
		MQMessage byType = message();
		tracedPut(qm, byType, Integer.valueOf(1), "APP.REMOTE", byType, new MQPutMessageOptions());
		assertEquals(4, byType.report & 4);
		assertEquals("queue_//APP.REMOTE", byType.getStringProperty("CA_APM_Destination_Queue_Name"));

		MQMessage sixArguments = message();
		// Six arguments, with the queue manager name QM1 and a null passed as a String. Its dummy
		// sits at index before + 1 because the remote put above added none.
		tracedPut(qm, sixArguments, Integer.valueOf(1), "APP.IN", "QM1", null, sixArguments, new MQPutMessageOptions());
		assertEquals(before + 2, activityCount());
		MQMessage dummy = (MQMessage) memoryQM.messages(ACTIVITY_QUEUE).get(before + 1);
		assertArrayEquals(sixArguments.messageId, dummy.correlationId);
	}

	@Test
	public void distributionListPutsOneDummyPerLocalItem() throws Exception {
		int before = activityCount();
		MQDistributionListItem local = new MQDistributionListItem();
		local.queueName = "APP.IN";
		MQDistributionListItem alias = new MQDistributionListItem();
		alias.queueName = "APP.ALIAS";
		// Each item gets its own message ID on put, and one dummy is expected per item, in item
		// order, correlated with that item's ID.
		MQDistributionList list = new MQDistributionList(qm, new MQDistributionListItem[] { local, alias }, 8240);
		MQMessage message = message();
		tracedPut(list, message, message, new MQPutMessageOptions());
		List<Object> activity = memoryQM.messages(ACTIVITY_QUEUE);
		assertEquals(before + 2, activity.size());
		assertArrayEquals(local.messageId, ((MQMessage) activity.get(before)).correlationId);
		assertArrayEquals(alias.messageId, ((MQMessage) activity.get(before + 1)).correlationId);
	}

	/** A put through a connection of its own, which the application then drops. */
	private static WeakReference<MQQueueManager> putThroughAConnectionDropped() throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "mqhost");
		props.put("channel", "SYSTEM.DEF.SVRCONN");
		// A second connection with no port property, kept local so that only the weak reference
		// outlives the helper.
		MQQueueManager connection = new MQQueueManager("QM1", props);
		MQMessage message = message();
		int before = activityCount();
		tracedPut(connection.accessQueue("APP.IN", 8240), message, message, new MQPutMessageOptions());
		assertEquals(before + 1, activityCount());
		return new WeakReference<MQQueueManager>(connection);
	}

	@Test
	public void aDroppedConnectionIsNotKeptByTheCaches() throws Exception {
		WeakReference<MQQueueManager> dropped = putThroughAConnectionDropped();
		// Up to 100 collection requests 10 ms apart; the assert fails if any tracer cache still
		// holds the connection.
		for (int i = 0; i < 100 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(dropped.get());
	}

	@Test
	public void crossProcessTracingOffLeavesNoActivityMarks() throws Exception {
		// The property is changed on the running agent that all tests share, so the finally block
		// sets it back to true for the rest.
		agent.IAgent_getConfigurationManager().setProperty("introscope.agent.mq.crossprocesstracing.enabled", "false");
		try {
			int before = activityCount();
			MQMessage local = message();
			Map<String, Object> parameters = tracedPut(qm.accessQueue("APP.IN", 8240), local, local, new MQPutMessageOptions())
					.getTraceParameters();
			MQMessage remote = message();
			tracedPut(qm.accessQueue("APP.REMOTE", 8240), remote, remote, new MQPutMessageOptions());
			assertEquals(before, activityCount());
			assertEquals(0, remote.report);
			// With cross-process tracing off, the correlation parameter is still added, but no
			// dummy is put and the remote message gets no report bit.
			assertEquals("IScopeMQID", parameters.get("Cor" + hex(local.messageId)));
		} finally {
			agent.IAgent_getConfigurationManager().setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		}
	}
}
