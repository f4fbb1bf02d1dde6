/*
 * Checks how MQNameFormatter fills the {hostname}, {queuemanager}, {destinationtype} and {queue}
 * placeholders of a metric-name template from the object an MQ call was made on and from that
 * call's parameters. Class setup starts the agent service and an in-memory queue manager QM1 with
 * three queues, then connects one shared MQQueueManager to it. Each test wraps an MQ object in
 * InvocationData, formats the template and compares the string. The tests also check that resolved
 * values are kept in the invocation data, that naming stays isolated when one naming call runs
 * inside another, how the name caches behave at their size limit, and what happens with an object
 * that is not an MQ object.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQTopicTracer;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQDistributionListItem;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQManagedConnectionJ11;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQProcess;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSESSION;
import com.ibm.mq.MQSESSIONClient;
import com.ibm.mq.MQTopic;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class MQNameFormatterTest {

	/**
	 * Each placeholder appears once, so every expected string reads MQ|host|queue
	 * manager|destination type|queue; one test appends |Put to show that literal text after the
	 * placeholders is kept.
	 */
	private static final String TEMPLATE = "MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}";
	/**
	 * Shared by all tests through the static setup; the cache-limit test changes a setting on this
	 * agent's configuration.
	 */
	private static Agent agent;
	private static MQQueueManager qm;
	private final MQNameFormatter formatter = new MQNameFormatter();

	@BeforeClass
	public static void connect() throws Exception {
		// The service is started with an empty profile before any naming is done, so naming runs
		// on default settings.
		agent = new Agent(new Properties());
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		// QM1 listens as mqhost:1414 on channel APP.SVRCONN; APP.ALIAS refers to APP.IN, and
		// AMQ.TEMP.1 is the queue that the tests below expect to be named Dynamic Queues.
		InMemoryQueueManager.start("QM1", "mqhost", 1414, "APP.SVRCONN")
				.defineQueue("APP.IN", 1, 1, null)
				.defineQueue("APP.ALIAS", 3, 1, "APP.IN")
				.defineQueue("AMQ.TEMP.1", 1, 3, null);
		// These host, port and channel values match the in-memory listener, so the client
		// connection reaches QM1.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "mqhost");
		props.put("port", Integer.valueOf(1414));
		props.put("channel", "APP.SVRCONN");
		qm = new MQQueueManager("QM1", props);
	}

	/**
	 * Formats TEMPLATE for a call made on invocationObject with the given parameters, the way the
	 * agent does for an intercepted method.
	 */
	private String name(Object invocationObject, Object... parameters) {
		return formatter.INameFormatter_format(TEMPLATE, new InvocationData(invocationObject, parameters));
	}

	@Test
	public void queueIsNamedThroughItsHandlerAndValuesAreLeftForTheTracers() throws Exception {
		// The call is a put on an opened APP.IN queue object with a message and put options; the
		// open options value is passed in as given.
		InvocationData data = new InvocationData(qm.accessQueue("APP.IN", 8240 | 32), new MQMessage(),
				new MQPutMessageOptions());
		assertEquals("MQ|mqhost|QM1|Queues|APP.IN|Put", formatter.INameFormatter_format(TEMPLATE + "|Put", data));
		// Formatting also stores each resolved value in the invocation data under its placeholder,
		// braces included; {destinationtype} is not checked here.
		assertEquals("QM1", data.get("{queuemanager}"));
		assertEquals("mqhost", data.get("{hostname}"));
		assertEquals("APP.IN", data.get("{queue}"));
	}

	@Test
	public void queueManagerPutFormsDynamicAndUnknownQueues() throws Exception {
		MQMessage message = new MQMessage();
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// In a put on the queue manager itself, the first parameter names the queue; the alias is
		// reported under its own name, not under the APP.IN it refers to.
		assertEquals("MQ|mqhost|QM1|Queues|APP.ALIAS", name(qm, "APP.ALIAS", message));
		// When the parameters start with an Integer, the queue name is taken from the second
		// parameter, whether or not a queue manager name and a null follow it.
		assertEquals("MQ|mqhost|QM1|Queues|APP.IN", name(qm, Integer.valueOf(1), "APP.IN", message, pmo));
		assertEquals("MQ|mqhost|QM1|Queues|APP.IN", name(qm, Integer.valueOf(1), "APP.IN", "QM1", null, message, pmo));
		// AMQ.TEMP.1 becomes Dynamic Queues both when it is named through the queue manager and
		// when it is opened as a queue object.
		assertEquals("MQ|mqhost|QM1|Queues|Dynamic Queues", name(qm, "AMQ.TEMP.1", message));
		assertEquals("MQ|mqhost|QM1|Queues|Dynamic Queues", name(qm.accessQueue("AMQ.TEMP.1", 8240 | 32), message, pmo));
		// A queue the queue manager doesn't know keeps its name.
		assertEquals("MQ|mqhost|QM1|Queues|NO.SUCH", name(qm, "NO.SUCH", message));
	}

	@Test
	public void topicDistributionListProcessAndSessions() throws Exception {
		// The expected names below use lower-case mqhost although this global hostname is upper
		// case; the value is not reset, so tests that run later also see it.
		MQEnvironment.hostname = "MQHOST";
		// The agent's calls around the application's accessTopic record the topic's queue manager.
		AttributeListing parameters = new AttributeListing();
		MQTopicTracer tracer = new MQTopicTracer(agent, parameters, new ProbeIdentification("com.ibm.mq.MQQueueManager", "accessTopic"), qm);
		InvocationData open = new InvocationData(qm, "prices/all", "PRICES", 1, 8240);
		agent.startTrace(tracer, parameters, 0, open);
		MQTopic topic = qm.accessTopic("prices/all", "PRICES", 1, 8240);
		// The topic exists only after accessTopic returns, so it reaches the tracer as the
		// invocation's return value before finishTrace.
		open.setInvocationReturnValue(topic);
		tracer.ITracer_finishTrace(0, open);
		// The name uses the topic object name PRICES under Topics, not the topic string
		// prices/all.
		assertEquals("MQ|mqhost|QM1|Topics|PRICES", name(topic, new MQMessage(), null));
		// A distribution list is reported as one queue called DistributionList, even when it has
		// no items.
		assertEquals("MQ|mqhost|QM1|Queues|DistributionList",
				name(new MQDistributionList(qm, new MQDistributionListItem[0], 8240), new MQMessage(), null));
		// For a process object the destination type and queue fall back to UnknownDestination and
		// UnknownQueue, while host and queue manager still come from qm.
		assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(new MQProcess(qm, "PROC", 32)));

		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "mqhost");
		props.put("port", Integer.valueOf(1414));
		// This connection's properties have no channel, yet the connection and the MQSESSION and
		// MQSESSIONClient objects built on it are all named with mqhost and QM1.
		MQManagedConnectionJ11 connection = new MQManagedConnectionJ11("QM1", props);
		assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(connection));
		assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(new MQSESSION(connection)));
		assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(new MQSESSIONClient(connection)));
	}

	@Test
	public void aSessionNamedWhileAnotherIsBeingNamedKeepsItsOwnQueueManager() throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "otherhost");
		props.put("port", Integer.valueOf(1415));
		// The test expects this connection to keep otherhost and 1415, even though props is
		// overwritten on the next lines.
		final MQSESSION other = new MQSESSION(new MQManagedConnectionJ11("QM2", props));
		props.put("hostname", "mqhost");
		props.put("port", Integer.valueOf(1414));
		MQSESSION session = new MQSESSION(new MQManagedConnectionJ11("QM1", props));
		// Another application thread names its session between this call's resolving QM1 and its
		// return: the debug line in between is where it is let in.
		PrintStream out = System.out;
		// This System.out wrapper names other as soon as the debug line reporting QM1 for session
		// is printed, so the nested call runs in the middle of the outer one.
		System.setOut(new PrintStream(out) {
			// The flag is set before the nested call, so only the first matching line starts a
			// nested call, even if more matching lines are printed later.
			private boolean inside;

			@Override
			public void println(Object line) {
				super.println(line);
				if (!inside && String.valueOf(line).contains("Queue Manager Name: QM1")) {
					inside = true;
					assertEquals("MQ|otherhost|QM2|UnknownDestination|UnknownQueue", name(other));
				}
			}
		});
		// This property turns the formatter's debug lines on; if the line were never printed, the
		// nested assertion would never run.
		System.setProperty("feedback.debug", "true");
		try {
			// The outer call must still return mqhost and QM1 after the nested call has named QM2
			// on otherhost.
			assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(session));
		} finally {
			// Both the property and System.out are restored even if an assertion fails, so no
			// later test inherits the wrapper.
			System.clearProperty("feedback.debug");
			System.setOut(out);
		}
	}

	@Test
	public void probesLeaveTheNameCachesAndNamesMissedOnceTheyAreFullAreDefault() throws Exception {
		// This agent setting bounds the name caches; the test lowers it and sets it back to 100 in
		// finally.
		String limit = "introscope.agent.mq.queuemanager.connection.size";
		// The one queue manager named so far.
		name(qm, "APP.IN", new MQMessage());
		// Limit 2 with qm already cached leaves room for one more queue manager object.
		agent.IAgent_getConfigurationManager().setProperty(limit, "2");
		try {
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put("hostname", "mqhost");
			props.put("port", Integer.valueOf(1414));
			props.put("channel", "APP.SVRCONN");
			// A session that names no queue manager: a connection of the extension's own asks it.
			assertEquals("MQ|mqhost|QM1|UnknownDestination|UnknownQueue", name(new MQSESSION(new MQManagedConnectionJ11("", props))));
			MQQueueManager second = new MQQueueManager("QM1", props);
			MQQueueManager third = new MQQueueManager("QM1", props);
			// second takes the last place; third is a different object for the same QM1, finds the
			// cache full and is named Default, so entries are per object rather than per name.
			assertEquals("MQ|mqhost|QM1|Queues|APP.IN", name(second, "APP.IN", new MQMessage()));
			assertEquals("MQ|mqhost|Default|Queues|APP.IN", name(third, "APP.IN", new MQMessage()));
			// second is still found in the cache after third was turned away.
			assertEquals("MQ|mqhost|QM1|Queues|APP.IN", name(second, "APP.IN", new MQMessage()));
			// A session on a host and port not looked up yet, once that cache is full too.
			agent.IAgent_getConfigurationManager().setProperty(limit, "1");
			props.put("hostname", "newhost");
			// The host and port cache already holds mqhost:1414 from the earlier session, so at
			// limit 1 the new newhost:1414 is not looked up: the host is kept and the queue
			// manager becomes Default.
			assertEquals("MQ|newhost|Default|UnknownDestination|UnknownQueue",
					name(new MQSESSION(new MQManagedConnectionJ11("", props))));
		} finally {
			agent.IAgent_getConfigurationManager().setProperty(limit, "100");
		}
	}

	@Test
	public void anObjectWithNoHandlerKeepsTheTemplate() {
		// For an object that no handler recognises, every placeholder is left as written and
		// nothing is stored in the invocation data.
		InvocationData data = new InvocationData("not an MQ object");
		assertEquals(TEMPLATE, formatter.INameFormatter_format(TEMPLATE, data));
		assertNull(data.get("{queuemanager}"));
	}
}
