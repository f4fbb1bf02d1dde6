// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsSessionImpl, because no
// queue manager can run here and the real MQ JMS client needs one; this session works on the
// stand-in's in-memory queue manager (com.ibm.mq.InMemoryQueueManager).
package com.ibm.msg.client.jms.internal;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQQueue;
import com.ibm.msg.client.jms.admin.JmsDestinationImpl;
import com.ibm.msg.client.wmq.internal.WMQSession;

/**
 * A JMS session bound to one in-memory queue manager, chosen from its XMSC connection
 * properties, which getStringProperty returns:
 * <ul>
 * <li>XMSC_WMQ_CONNECTION_MODE "0" (bindings): the queue manager named XMSC_WMQ_QUEUE_MANAGER;</li>
 * <li>otherwise (client): the one listening at XMSC_WMQ_HOST_NAME and XMSC_WMQ_PORT (default 1414),
 * or at the "host(port)" of XMSC_WMQ_CONNECTION_NAME_LIST_INT ("host" alone: port 1414) when no
 * host is given; a non-blank XMSC_WMQ_QUEUE_MANAGER must be its name.</li>
 * </ul>
 * XMSC_WMQ_RESOLVED_QUEUE_MANAGER is set to the name of the queue manager found. Other XMSC
 * values (XMSC_WMQ_CHANNEL, XMSC_WMQ_SSL_CIPHER_SUITE, ...) are only kept and returned.
 */
public class JmsSessionImpl extends JmsPropertyContextImpl {

	private final InMemoryQueueManager queueManager;

	/** The WMQ-level session under this one. */
	final WMQSession providerSession;

	/** The session-wide listener (application server use), e.g. an MQSession$FacadeMessageListener. */
	private MessageListener messageListener;

	/**
	 * Connects to the queue manager the XMSC properties name.
	 *
	 * @throws JMSException error code "2059" when no queue manager listens there, "2058" when the
	 *             queue manager found has another name than XMSC_WMQ_QUEUE_MANAGER
	 */
	public JmsSessionImpl(Map<String, ?> xmscProperties) throws JMSException {
		super(null);
		for (Map.Entry<String, ?> property : xmscProperties.entrySet()) {
			store(property.getKey(), property.getValue());
		}
		String qmName = trimmed(getStringProperty("XMSC_WMQ_QUEUE_MANAGER"));
		InMemoryQueueManager qm;
		if ("0".equals(trimmed(getStringProperty("XMSC_WMQ_CONNECTION_MODE")))) {
			qm = InMemoryQueueManager.named(qmName);
			if (qm == null) {
				throw new JMSException("no queue manager named '" + qmName + "' for a bindings connection", "2058");
			}
		} else {
			String host = trimmed(getStringProperty("XMSC_WMQ_HOST_NAME"));
			String port = trimmed(getStringProperty("XMSC_WMQ_PORT"));
			String connectionName = trimmed(getStringProperty("XMSC_WMQ_CONNECTION_NAME_LIST_INT"));
			if (host.length() == 0 && connectionName.indexOf('(') > 0 && connectionName.endsWith(")")) {
				host = connectionName.substring(0, connectionName.indexOf('('));
				port = connectionName.substring(connectionName.indexOf('(') + 1, connectionName.length() - 1);
			} else if (host.length() == 0 && connectionName.indexOf('(') < 0) {
				host = connectionName;
			}
			int portNumber;
			try {
				portNumber = port.length() == 0 ? 1414 : Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new JMSException("XMSC_WMQ_PORT '" + port + "' is not a port number");
			}
			qm = InMemoryQueueManager.at(host, portNumber);
			if (qm == null) {
				throw new JMSException("no queue manager listens at " + host + "(" + portNumber + ")", "2059");
			}
			if (qmName.length() != 0 && !qmName.equals(qm.getName())) {
				throw new JMSException("the queue manager at " + host + "(" + portNumber + ") is " + qm.getName() + ", not " + qmName, "2058");
			}
		}
		queueManager = qm;
		store("XMSC_WMQ_RESOLVED_QUEUE_MANAGER", qm.getName());
		providerSession = new WMQSession(this);
	}

	/** A queue destination for "NAME" or "queue://QMGR/NAME". */
	public MQQueue createQueue(String queueName) {
		return new MQQueue(queueName);
	}

	public JmsTextMessageImpl createTextMessage() {
		return new JmsTextMessageImpl(this);
	}

	/** A producer for the destination; with a null destination each send names its own. */
	public JmsMessageProducerImpl createProducer(Destination destination) {
		return new JmsMessageProducerImpl(this, destination);
	}

	public JmsMessageConsumerImpl createConsumer(Destination destination) throws JMSException {
		return new JmsMessageConsumerImpl(this, destination);
	}

	public MessageListener getMessageListener() {
		return messageListener;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * Puts a copy of a sent message on its queue: on this session's queue manager, or on the one
	 * a queue://QMGR/NAME destination names.
	 */
	void put(JmsDestinationImpl destination, JmsMessageImpl copy) throws JMSException {
		InMemoryQueueManager target = queueManagerOf(destination);
		try {
			target.put(destination.getName(), copy);
		} catch (MQException e) {
			throw linked("cannot put to " + destination.getName() + " on " + target.getName(), e);
		}
	}

	/** Takes the first JMS message from the destination's queue, waiting up to waitMillis (negative: no limit). */
	JmsMessageImpl take(JmsDestinationImpl destination, long waitMillis) throws JMSException {
		InMemoryQueueManager source = queueManagerOf(destination);
		try {
			return (JmsMessageImpl) source.take(destination.getName(), m -> m instanceof JmsMessageImpl, waitMillis);
		} catch (MQException e) {
			throw linked("cannot get from " + destination.getName() + " on " + source.getName(), e);
		}
	}

	/** "ID:" and 48 hex digits. */
	static String newMessageID() {
		byte[] id = new byte[24];
		ThreadLocalRandom.current().nextBytes(id);
		StringBuilder text = new StringBuilder("ID:");
		for (byte b : id) {
			text.append(String.format("%02x", b & 0xff));
		}
		return text.toString();
	}

	private InMemoryQueueManager queueManagerOf(JmsDestinationImpl destination) throws JMSException {
		String qmName = destination instanceof MQQueue ? trimmed(((MQQueue) destination).getBaseQueueManagerName()) : "";
		if (qmName.length() == 0 || qmName.equals(queueManager.getName())) {
			return queueManager;
		}
		InMemoryQueueManager other = InMemoryQueueManager.named(qmName);
		if (other == null) {
			throw new JMSException("unknown queue manager " + qmName, "2087");
		}
		return other;
	}

	private static JMSException linked(String message, MQException cause) {
		JMSException e = new JMSException(message + ": reason " + cause.reasonCode, String.valueOf(cause.reasonCode));
		e.setLinkedException(cause);
		e.initCause(cause);
		return e;
	}

	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}
}
