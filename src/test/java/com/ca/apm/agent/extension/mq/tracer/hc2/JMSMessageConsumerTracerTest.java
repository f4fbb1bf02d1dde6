/*
 * Checks JMSMessageConsumerTracer on the listener a JMS consumer holds after an application
 * listener has been set through MQMessageConsumer. Setup connects a session to QM1 through a
 * connection name list, creates a consumer on APP.ORDERS, builds the tracer with MQNameFormatter
 * and a metric template, and sends one message. Each test runs startTrace, the listener's
 * onMessage and finishTrace in that order, then checks the trace parameters and the count of the
 * listener's frontend response-time metric. A message created locally gets queue manager
 * parameters and a frontend response, while a received message gets neither.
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
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class JMSMessageConsumerTracerTest {

	/**
	 * The same parameters are used to build the tracer and to start each trace, so both see the
	 * same formatter and metric name.
	 */
	private static final AttributeListing PARAMETERS = new AttributeListing();
	private static Agent agent;
	private static JmsSessionImpl session;
	private static JmsMessageConsumerImpl consumer;
	private static MessageListener facade;
	private static JMSMessageConsumerTracer tracer;
	/**
	 * Counts the frontend response times recorded for the listener's class, which shows whether
	 * the tracer acted as a frontend.
	 */
	private static IRepository responses;

	@BeforeClass
	public static void start() throws Exception {
		agent = new Agent(new Properties());
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		InMemoryQueueManager.start("QM1", "mqhost", 1414).defineQueue("APP.ORDERS", 1, 1, null);
		Map<String, Object> xmsc = new HashMap<String, Object>();
		// The list entry gives the host with its port in parentheses and no queue manager name,
		// yet QM1 is resolved.
		xmsc.put("XMSC_WMQ_CONNECTION_NAME_LIST_INT", "mqhost(1414)");
		xmsc.put("XMSC_WMQ_CHANNEL", "SYSTEM.DEF.SVRCONN");
		session = new JmsSessionImpl(xmsc);
		MQQueue orders = session.createQueue("APP.ORDERS");
		consumer = session.createConsumer(orders);
		new MQMessageConsumer(consumer).setMessageListener(message -> {
		});
		// The tracer and the frontend metric are keyed by the class of the listener the consumer
		// holds after the listener is set.
		facade = consumer.getMessageListener();
		PARAMETERS.put("NameFormatter", MQNameFormatter.class.getName());
		PARAMETERS.put("MetricName", "JMS|{hostname}|{queuemanager}|Consume");
		tracer = new JMSMessageConsumerTracer(agent, PARAMETERS,
				new ProbeIdentification(facade.getClass().getName(), "onMessage"), facade);
		responses = agent.IAgent_getRepository("Frontends|" + facade.getClass().getName() + ":Average Response Time (ms)");
		// One message is sent so that the receive in the second test has a message to return
		// within 1000 ms.
		session.createProducer(orders).send(session.createTextMessage());
	}

	/** The agent's calls around the listener's onMessage; returns the trace parameters. */
	private static Map<String, Object> onMessage(Message message) throws Exception {
		InvocationData data = new InvocationData(facade, message);
		// startTrace returns the formatted metric name, so every call also checks the naming.
		assertEquals("JMS|mqhost|QM1|Consume", agent.startTrace(tracer, PARAMETERS, 0, data));
		facade.onMessage(message);
		tracer.ITracer_finishTrace(0, data);
		return data.getTraceParameters();
	}

	@Test
	public void aMessageWithoutJmsDestinationIsAFrontendWithTheQueueManagerAsParameters() throws Exception {
		// A message created locally and never sent has no JMS destination, so the tracer records
		// the queue manager name and host as parameters and counts one frontend response.
		long before = responses.IRepository_getCount();
		Map<String, Object> parameters = onMessage(session.createTextMessage());
		assertEquals("QM1", parameters.get("ATTR_QueueManager Name"));
		assertEquals("mqhost", parameters.get("ATTR_QueueManager Hostname"));
		assertEquals(before + 1, responses.IRepository_getCount());
	}

	@Test
	public void aMessageWithItsJmsDestinationIsLeftToTheCoreFrontend() throws Exception {
		long before = responses.IRepository_getCount();
		// A received message carries its destination, so the tracer adds no parameters and the
		// response count stays the same.
		assertTrue(onMessage(consumer.receive(1000)).isEmpty());
		assertEquals(before, responses.IRepository_getCount());
	}
}
