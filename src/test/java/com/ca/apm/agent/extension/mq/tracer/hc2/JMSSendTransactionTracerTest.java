/*
 * Checks JMSSendTransactionTracer by sending through IBM MQ JMS producers on in-memory queue
 * managers, with each send wrapped in the agent's start and finish calls by the send helper. A
 * traced send is expected to add one Cor trace parameter keyed on the message ID and put CA_APM
 * properties on the message. It should also leave a dummy on the activity queue whose correlation
 * ID is that message ID. A remote queue instead gets a report value and reply-to, and a queue
 * matching QM1's exclusion regex gets nothing. The agent, queue manager and session are static and
 * shared, so tests drain the queues they read to keep leftovers out of their counts; the last
 * tests check that a dropped session can be collected and that two threads on one session share
 * one activity producer.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.jms.MQMessageProducer;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueSender;
import com.ibm.msg.client.jms.internal.JmsMessageProducerImpl;
import com.ibm.msg.client.jms.internal.JmsQueueSenderImpl;
import com.ibm.msg.client.jms.internal.JmsSessionImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;
import javax.jms.Message;

import org.junit.BeforeClass;
import org.junit.Test;

public class JMSSendTransactionTracerTest {

	private static final String ACTIVITY = "SYSTEM.ADMIN.ACTIVITY.QUEUE";
	private static final AttributeListing PARAMETERS = new AttributeListing();
	private static Agent agent;
	private static InMemoryQueueManager qm;
	private static JmsSessionImpl session;
	/** The connection properties of a client session to QM1. */
	private static final Map<String, Object> XMSC = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		profile.setProperty("introscope.agent.mq.mqmonitor.mqagent.id.list", "");
		profile.setProperty("introscope.agent.mq.sysviewtracing.enabled", "true");
		// QM1 is on the exclusion list, yet sends to its APP queues are still marked in these
		// tests. Only queues matching the QM1 regex, PAYROLL.IN here, are left unmarked.
		profile.setProperty("introscope.agent.mq.tracing.exclude.queuemanager.list", "QM1");
		profile.setProperty("QM1.exclude.queues.regex", "PAYROLL\\..*");
		agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		XMSC.put("XMSC_WMQ_HOST_NAME", "mqhost");
		XMSC.put("XMSC_WMQ_PORT", "1414");
		XMSC.put("XMSC_WMQ_CHANNEL", "APP.SVRCONN");
		XMSC.put("XMSC_WMQ_QUEUE_MANAGER", "QM1");
		// APP.ALIAS is defined with APP.ORDERS as its last argument and APP.REMOTE with a
		// different second argument. The tests expect an alias send to keep the alias name and a
		// remote send to get the report value instead of a dummy.
		qm = InMemoryQueueManager.start("QM1", "mqhost", 1414, "APP.SVRCONN")
				.defineQueue("APP.ORDERS", 1, 1, null)
				.defineQueue("APP.ALIAS", 3, 1, "APP.ORDERS")
				.defineQueue("APP.REMOTE", 6, 1, null)
				.defineQueue("PAYROLL.IN", 1, 1, null);
		session = new JmsSessionImpl(XMSC);
		PARAMETERS.put("NameFormatter", MQNameFormatter.class.getName());
		PARAMETERS.put("MetricName", "JMS|{queue}|Send");
	}

	/** Sends as the agent traces producer.send with these arguments; returns the trace parameters. */
	private static Map<String, Object> send(MQMessageProducer producer, Object... args) throws Exception {
		// The producer is both the probe's class and the tracer's last argument, and the args
		// array doubles as the invocation's arguments, so the tracer sees the same objects the
		// send uses.
		JMSSendTransactionTracer tracer = new JMSSendTransactionTracer(agent, PARAMETERS,
				new ProbeIdentification(producer.getClass().getName(), "send"), producer);
		InvocationData data = new InvocationData(producer, args);
		// Tracing starts before the send so any marks land on the message before it is queued; the
		// parameters are read only after finishTrace.
		agent.startTrace(tracer, PARAMETERS, 0, data);
		// The send overload is picked by argument count: one, two or four. Any other count is
		// taken as the five-argument form and must supply five.
		if (args.length == 1) {
			producer.send((Message) args[0]);
		} else if (args.length == 2) {
			producer.send((Destination) args[0], (Message) args[1]);
		} else if (args.length == 4) {
			producer.send((Message) args[0], (Integer) args[1], (Integer) args[2], (Long) args[3]);
		} else {
			producer.send((Destination) args[0], (Message) args[1], (Integer) args[2], (Integer) args[3], (Long) args[4]);
		}
		tracer.ITracer_finishTrace(0, data);
		return data.getTraceParameters();
	}

	private static JmsTextMessageImpl text(String text) {
		JmsTextMessageImpl message = session.createTextMessage();
		message.setText(text);
		return message;
	}

	private static List<Object> drain(String queue) throws Exception {
		List<Object> messages = new ArrayList<Object>();
		// take is called until it returns null, which empties the queue, so later counts start
		// from what each test itself puts.
		for (Object message; (message = qm.take(queue, null, 0)) != null;) {
			messages.add(message);
		}
		return messages;
	}

	private static String corParameter(Message message) throws Exception {
		// JMS message IDs begin with "ID:", which substring(3) drops before uppercasing; for
		// example, an ID of "ID:ab12" gives the key "CorAB12".
		return "Cor" + message.getJMSMessageID().substring(3).toUpperCase();
	}

	@Test
	public void aSendIsMarkedCorrelatedAndLeavesADummyOnTheActivityQueue() throws Exception {
		MQQueue orders = session.createQueue("APP.ORDERS");
		JmsTextMessageImpl message = text("order 1");
		Map<String, Object> parameters = send(new MQQueueSender(new JmsQueueSenderImpl(session, orders)), message);

		assertEquals(Collections.singletonMap(corParameter(message), "IScopeMQID"), parameters);
		// The tracer is expected to leave mdWriteEnabled set on the destination, which is read
		// back from the same queue object the sender used.
		assertTrue(orders.getBooleanProperty("mdWriteEnabled"));
		// The queued copy is the message as sent: sysview marker on; the caller's object has it cleared.
		List<Object> onOrders = drain("APP.ORDERS");
		// The last message is taken because other tests send to APP.ORDERS without draining it.
		Message queued = (Message) onOrders.get(onOrders.size() - 1);
		assertEquals(99990001, queued.getIntProperty("JMS_IBM_MQMD_Feedback"));
		assertEquals(0, message.getIntProperty("JMS_IBM_MQMD_Feedback"));
		assertNotNull(queued.getStringProperty("CA_APM_CorID"));
		assertEquals("APP.ORDERS", queued.getStringProperty("CA_APM_Destination_Queue_Name"));

		JmsTextMessageImpl dummy = (JmsTextMessageImpl) drain(ACTIVITY).get(0);
		assertEquals(message.getJMSMessageID(), dummy.getJMSCorrelationID());
		// MESSAGE_EXPIRY=-1 is what a send with no time to live yields; PUT_DATE_TIME is only
		// checked to be digits.
		assertTrue(dummy.getText(), dummy.getText().matches("APPLICATION_NAME=CA_WILY_MQPP\\|\\|PUT_DATE_TIME=\\d+"
				+ "\\|\\|QUEUE_MANAGER_NAME=QM1\\|\\|QUEUE_NAME=APP.ORDERS\\|\\|MESSAGE_EXPIRY=-1"));
	}

	@Test
	public void everySendFormIsCorrelatedAndPassesItsTimeToLiveToTheDummy() throws Exception {
		MQQueue orders = session.createQueue("APP.ORDERS");
		MQMessageProducer own = new MQMessageProducer(session.createProducer(orders));
		// A producer made with a null destination takes its destination per send, as in the two-
		// and five-argument forms. The producer bound to orders serves the four-argument form.
		MQMessageProducer any = new MQMessageProducer(session.createProducer(null));
		JmsTextMessageImpl toAlias = text("2 args");
		JmsTextMessageImpl withTtl = text("4 args");
		JmsTextMessageImpl toOrders = text("5 args");
		Map<String, Object> two = send(any, session.createQueue("APP.ALIAS"), toAlias);
		Map<String, Object> four = send(own, withTtl, 1, 4, 60000L);
		Map<String, Object> five = send(any, orders, toOrders, 1, 4, 60000L);

		assertEquals(Collections.singleton(corParameter(toAlias)), two.keySet());
		assertEquals(Collections.singleton(corParameter(withTtl)), four.keySet());
		assertEquals(Collections.singleton(corParameter(toOrders)), five.keySet());
		// The message keeps the name it was addressed to, APP.ALIAS, not the APP.ORDERS the alias
		// was defined with.
		assertEquals("APP.ALIAS", toAlias.getStringProperty("CA_APM_Destination_Queue_Name"));
		for (JmsTextMessageImpl message : new JmsTextMessageImpl[] { toAlias, withTtl, toOrders }) {
			assertNotNull(message.getStringProperty("CA_APM_CorID"));
		}
		List<Object> dummies = drain(ACTIVITY);
		// The dummies come back in send order: alias, four-argument, then five-argument.
		assertEquals(3, dummies.size());
		assertTrue(((JmsTextMessageImpl) dummies.get(0)).getText().endsWith("QUEUE_NAME=APP.ALIAS||MESSAGE_EXPIRY=-1"));
		// 60000 ms to live are written as (60000 + 100) / 100.
		assertTrue(((JmsTextMessageImpl) dummies.get(1)).getText().endsWith("QUEUE_NAME=APP.ORDERS||MESSAGE_EXPIRY=601"));
		assertEquals(toOrders.getJMSMessageID(), ((Message) dummies.get(2)).getJMSCorrelationID());
	}

	@Test
	public void aRemoteQueueGetsTheReportBitAndReplyToAndAnExcludedQueueNoMarks() throws Exception {
		MQQueue remote = session.createQueue("APP.REMOTE");
		MQMessageProducer any = new MQMessageProducer(session.createProducer(null));
		JmsTextMessageImpl toRemote = text("remote");
		Map<String, Object> parameters = send(any, remote, toRemote);
		assertEquals(Collections.singleton(corParameter(toRemote)), parameters.keySet());
		// The remote send gets report value 4, and its reply-to is set to the very destination
		// object it was sent to.
		assertEquals(4, toRemote.getIntProperty("JMS_IBM_MQMD_Report"));
		assertSame(remote, toRemote.getJMSReplyTo());

		JmsTextMessageImpl payroll = text("excluded");
		// PAYROLL.IN matches QM1's exclusion regex, so the send returns no trace parameters and
		// the message is left with no report value or reply-to.
		assertTrue(send(any, session.createQueue("PAYROLL.IN"), payroll).isEmpty());
		assertEquals(0, payroll.getIntProperty("JMS_IBM_MQMD_Report"));
		assertEquals(null, payroll.getJMSReplyTo());
		// This drain also covers the remote send above, so it asserts that neither send left a
		// dummy.
		assertTrue(drain(ACTIVITY).isEmpty());
	}

	@Test
	public void aBindingsSessionWithNoHostOrPortIsMarkedOnItsLocalQueueManager() throws Exception {
		Map<String, Object> xmsc = new HashMap<String, Object>();
		// Connection mode "0" with an empty connection name list and no host or port. The dummy is
		// then expected on QMLOCAL, started on localhost, not on QM1.
		xmsc.put("XMSC_WMQ_CONNECTION_MODE", "0");
		xmsc.put("XMSC_WMQ_CONNECTION_NAME_LIST_INT", "");
		xmsc.put("XMSC_WMQ_QUEUE_MANAGER", "QMLOCAL");
		InMemoryQueueManager local = InMemoryQueueManager.start("QMLOCAL", "localhost", 1414).defineQueue("APP.LOCAL", 1, 1, null);
		JmsSessionImpl bindings = new JmsSessionImpl(xmsc);
		JmsTextMessageImpl message = bindings.createTextMessage();
		send(new MQMessageProducer(bindings.createProducer(bindings.createQueue("APP.LOCAL"))), message);
		// Taken from the local queue manager's own activity queue, which no other test reads.
		Message dummy = (Message) local.take(ACTIVITY, null, 0);
		assertNotNull(dummy);
		assertEquals(message.getJMSMessageID(), dummy.getJMSCorrelationID());
	}

	/** A send on a session of its own, which the application then drops with what it sent. */
	private static WeakReference<JmsSessionImpl> sendOnASessionDropped() throws Exception {
		// The session is a local of this helper, so once the helper returns only the weak
		// reference and whatever the tracer kept can reach it.
		JmsSessionImpl own = new JmsSessionImpl(XMSC);
		MQQueue orders = own.createQueue("APP.ORDERS");
		send(new MQMessageProducer(own.createProducer(orders)), own.createTextMessage());
		assertEquals(1, drain("APP.ORDERS").size());
		assertEquals(1, drain(ACTIVITY).size());
		return new WeakReference<JmsSessionImpl>(own);
	}

	@Test
	public void aDroppedSessionIsNotKeptByItsCachedActivityProducer() throws Exception {
		WeakReference<JmsSessionImpl> dropped = sendOnASessionDropped();
		// Up to 100 collection requests 10 ms apart, stopping as soon as the session is gone. The
		// assert fails if the cached activity producer still holds it.
		for (int i = 0; i < 100 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(dropped.get());
	}

	/** A session that counts the producers made for the activity queue, letting a second one come. */
	static class CountingSession extends JmsSessionImpl {
		/**
		 * Counts createProducer calls whose destination is the activity queue; the test expects it
		 * to stay at 1.
		 */
		final AtomicInteger activityProducers = new AtomicInteger();

		CountingSession(Map<String, ?> xmsc) throws Exception {
			super(xmsc);
		}

		@Override
		public JmsMessageProducerImpl createProducer(Destination destination) {
			// Only the first activity-queue request waits, for up to 50 sleeps of 10 ms. The wait
			// ends early once a second request raises the count, which widens the window in which
			// two threads could each create a producer.
			if (destination != null && ACTIVITY.equals(((MQQueue) destination).getQueueName())
					&& activityProducers.incrementAndGet() == 1) {
				for (int i = 0; i < 50 && activityProducers.get() == 1; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// An interrupt cuts the wait short, and the producer is still created.
						break;
					}
				}
			}
			return super.createProducer(destination);
		}
	}

	@Test
	public void twoThreadsSendingOnOneSessionShareOneActivityProducer() throws Exception {
		final CountingSession shared = new CountingSession(XMSC);
		final MQQueue orders = shared.createQueue("APP.ORDERS");
		// An exception here ends only this thread; a failed send shows up in the main thread as
		// fewer than two dummies.
		Thread other = new Thread() {
			public void run() {
				try {
					send(new MQMessageProducer(shared.createProducer(orders)), shared.createTextMessage());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		other.start();
		send(new MQMessageProducer(shared.createProducer(orders)), shared.createTextMessage());
		// join ensures both sends have finished before the dummies are counted.
		other.join();
		assertEquals(2, drain(ACTIVITY).size());
		// APP.ORDERS is drained so these two messages do not linger for other tests.
		drain("APP.ORDERS");
		assertEquals(1, shared.activityProducers.get());
	}
}
