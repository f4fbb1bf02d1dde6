/*
 * Checks that JMSReceiveTransactionTracer, driven the way the agent drives it, clears the sysview
 * marker from a received message and resolves its queue and queue manager. It covers both a
 * synchronous receive and a listener's onMessage. One agent with sysview tracing on, an in-memory
 * QM1 holding APP.ORDERS and one client session are set up once and shared by both tests. Each
 * test sends a marked message, wraps the receive in trace, then searches the finish step's debug
 * output for the names the tracer resolved.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.jms.MQMessageConsumer;
import com.ibm.mq.jms.MQQueue;
import com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl;
import com.ibm.msg.client.jms.internal.JmsSessionImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.util.properties.AttributeListing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class JMSReceiveTransactionTracerTest {

	/**
	 * Tracer parameters shared by every trace in the class; the {queue} placeholder in MetricName
	 * is left for the NameFormatter class named beside it to fill.
	 */
	private static final AttributeListing PARAMETERS = new AttributeListing();
	private static Agent agent;
	private static JmsSessionImpl session;
	private static MQQueue orders;

	@BeforeClass
	public static void start() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.sysviewtracing.enabled", "true");
		agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		InMemoryQueueManager.start("QM1", "mqhost", 1414).defineQueue("APP.ORDERS", 1, 1, null);
		Map<String, Object> xmsc = new HashMap<String, Object>();
		xmsc.put("XMSC_WMQ_HOST_NAME", "mqhost");
		xmsc.put("XMSC_WMQ_CHANNEL", "SYSTEM.DEF.SVRCONN");
		// The connection properties name a host and a channel but no queue manager, which is why
		// both tests expect the resolved queue manager name QM1 in the log.
		session = new JmsSessionImpl(xmsc);
		orders = session.createQueue("APP.ORDERS");
		PARAMETERS.put("NameFormatter", MQNameFormatter.class.getName());
		PARAMETERS.put("MetricName", "JMS|{queue}|Receive");
	}

	/** A message carrying the send tracer's sysview marker. */
	private static JmsTextMessageImpl marked() throws Exception {
		JmsTextMessageImpl message = session.createTextMessage();
		message.setIntProperty("JMS_IBM_MQMD_Feedback", 99990001);
		return message;
	}

	/**
	 * Runs the agent's calls around a receive or onMessage (the invocation itself in between) and
	 * returns the debug log of the finish step, where the tracer reports the names it resolved.
	 */
	private static String trace(InvocationData data, String method, Callable<Object> invocation) throws Exception {
		// The probe is named after the invocation object's runtime class, so a consumer trace and
		// a listener trace carry different class names under the method name the caller passes.
		ProbeIdentification probe = new ProbeIdentification(data.getInvocationObject().getClass().getName(), method);
		data.setProbeInformation(new ProbeInformation(probe));
		JMSReceiveTransactionTracer tracer = new JMSReceiveTransactionTracer(agent, PARAMETERS, probe, null);
		// startTrace runs before the invocation and finishTrace after it, with the return value
		// recorded in between, so finish can see the message a receive returned.
		agent.startTrace(tracer, PARAMETERS, 0, data);
		data.setInvocationReturnValue(invocation.call());
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured and feedback.debug is set only around finishTrace, so the
		// returned log holds the finish step's output alone. The finally block restores both even
		// if finishing throws, so later output prints normally.
		System.setOut(new PrintStream(log, true));
		System.setProperty("feedback.debug", "true");
		try {
			tracer.ITracer_finishTrace(0, data);
		} finally {
			System.clearProperty("feedback.debug");
			System.setOut(out);
		}
		return log.toString();
	}

	@Test
	public void aReceivedMessageLosesTheSendMarkerAndItsQueueAndQueueManagerAreResolved() throws Exception {
		// This producer send is not traced, so the queue holds the message with the marker still
		// set for the traced receive to pick up.
		session.createProducer(orders).send(marked());
		MQMessageConsumer consumer = new MQMessageConsumer(session.createConsumer(orders));
		InvocationData data = new InvocationData(consumer, 1000L);
		String log = trace(data, "receive", () -> consumer.receive(1000));
		assertEquals(0, ((Message) data.getInvocationReturnValueAsObject()).getIntProperty("JMS_IBM_MQMD_Feedback"));
		assertTrue(log, log.contains("jmsDestinationName APP.ORDERS"));
		// No queue manager name in the connection properties: the resolved one.
		assertTrue(log, log.contains("PropertyName: XMSC_WMQ_RESOLVED_QUEUE_MANAGER PropertyValue: QM1"));
	}

	@Test
	public void aListenersMessageLosesTheMarkerAndIsResolvedThroughItsConsumer() throws Exception {
		JmsMessageConsumerImpl common = session.createConsumer(orders);
		// The listener read back from the common-layer consumer on the next line is the object the
		// agent traces here, with the delivered message as its argument. The queue has to be found
		// through the consumer behind it.
		new MQMessageConsumer(common).setMessageListener(message -> {
		});
		MessageListener facade = common.getMessageListener();
		JmsTextMessageImpl delivered = marked();
		String log = trace(new InvocationData(facade, delivered), "onMessage", () -> {
			facade.onMessage(delivered);
			return null;
		});
		assertEquals(0, delivered.getIntProperty("JMS_IBM_MQMD_Feedback"));
		assertTrue(log, log.contains("jmsDestinationName APP.ORDERS"));
		assertTrue(log, log.contains("PropertyName: XMSC_WMQ_RESOLVED_QUEUE_MANAGER PropertyValue: QM1"));
	}
}
