/*
 * Checks that MQNameFormatter names objects on the JMS side: an XA queue session whose listener is
 * an endpoint, consumer shadows from the provider layer, a connection consumer, and the listener a
 * JMS session holds. Each case builds a JmsSessionImpl from XMSC property maps against the
 * in-memory queue manager QM1, wraps the object in InvocationData and compares the formatted
 * template JMS|{hostname}|{queuemanager}|{queue}. For the shadows and the connection consumer, the
 * {queue} value itself carries a Queues| part.
 */
package com.ca.apm.agent.extension.mq.jms.MonitoredClasses;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.jms.MQConnectionConsumer;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQXAQueueSession;
import com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl;
import com.ibm.msg.client.jms.internal.JmsSessionImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;
import com.ibm.msg.client.wmq.internal.WMQConsumerShadow;
import com.ibm.msg.client.wmq.internal.WMQSession;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.Test;

public class JMSHandlersNamingTest {

	/** An application server's endpoint listener, which keeps its destination in jmsDest. */
	static class Endpoint implements MessageListener {
		/**
		 * Nothing else in this class refers to the destination, so the queue name expected for the
		 * session below can only come from this field.
		 */
		private final Object jmsDest;

		Endpoint(Object jmsDest) {
			this.jmsDest = jmsDest;
		}

		/**
		 * Does nothing; for naming, only the listener's type and its field matter.
		 */
		public void onMessage(Message message) {
		}
	}

	private final MQNameFormatter formatter = new MQNameFormatter();

	/**
	 * This template has no {destinationtype}, so any Queues part in a result comes from the
	 * {queue} value.
	 */
	private String name(Object invocationObject, Object... parameters) {
		return formatter.INameFormatter_format("JMS|{hostname}|{queuemanager}|{queue}",
				new InvocationData(invocationObject, parameters));
	}

	@Test
	public void sessionConsumerShadowsConnectionConsumerAndFacadeListenerAreNamed() throws Exception {
		// The agent service must be running before any naming; a new agent with an empty profile
		// is used.
		new MQAgentService().IAgentService_startService(new Agent(new Properties()), new HashMap<Object, Object>());
		// QM1 listens at mqhost:1414 and is started without a channel argument.
		InMemoryQueueManager.start("QM1", "mqhost", 1414).defineQueue("APP.ORDERS", 1, 1, null);
		// The XMSC map gives host, channel and queue manager name but no port.
		Map<String, Object> xmsc = new HashMap<String, Object>();
		xmsc.put("XMSC_WMQ_HOST_NAME", "mqhost");
		xmsc.put("XMSC_WMQ_CHANNEL", "SYSTEM.DEF.SVRCONN");
		xmsc.put("XMSC_WMQ_QUEUE_MANAGER", "QM1");
		JmsSessionImpl session = new JmsSessionImpl(xmsc);
		MQQueue orders = session.createQueue("APP.ORDERS");

		// A session (two levels below MQSession) whose session-wide listener is an endpoint.
		MQXAQueueSession xaSession = new MQXAQueueSession(session);
		xaSession.setMessageListener(new Endpoint(orders));
		// The queue comes from the endpoint listener's destination, and the name has no Queues
		// part.
		assertEquals("JMS|mqhost|QM1|APP.ORDERS", name(xaSession));

		// WMQSession$1 sits two levels below the class declaring jmsProps and destination.
		WMQSession provider = new WMQSession(session);
		// The ASF destination set here is what the shadow created from provider is expected to be
		// named after.
		provider.setAsfDestination(new WMQDestination(orders, false));
		assertEquals("JMS|mqhost|QM1|Queues|APP.ORDERS", name(provider.createAsfConsumerShadow()));
		// A destination built with true is named Dynamic Queues instead of APP.ORDERS.
		assertEquals("JMS|mqhost|QM1|Queues|Dynamic Queues",
				name(new WMQConsumerShadow(session, new WMQDestination(orders, true))));
		// A connection named in the list by its host alone, with no port.
		Map<String, Object> hostOnly = new HashMap<String, Object>();
		hostOnly.put("XMSC_WMQ_CONNECTION_NAME_LIST_INT", "mqhost");
		JmsSessionImpl listed = new JmsSessionImpl(hostOnly);
		// No queue manager name is given in this map, yet QM1 is still found from mqhost alone.
		assertEquals("JMS|mqhost|QM1|Queues|APP.ORDERS", name(new WMQConsumerShadow(listed, new WMQDestination(orders, false))));

		// The connection consumer wraps a JmsConnectionConsumerImpl built on session and orders.
		assertEquals("JMS|mqhost|QM1|Queues|APP.ORDERS",
				name(new MQConnectionConsumer(new JmsConnectionConsumerImpl(session, orders))));

		// The facade listener names its queue from the destination property a traced send sets.
		JmsTextMessageImpl message = session.createTextMessage();
		message.setStringProperty("CA_APM_Destination_Queue_Name", "APP.ORDERS");
		// The message is passed as the call's parameter, just as onMessage receives it; the result
		// has no Queues part.
		assertEquals("JMS|mqhost|QM1|APP.ORDERS", name(session.getMessageListener(), message));
	}
}
