// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQQueueManager): no queue manager can run
// on these machines, so this stand-in connects to an InMemoryQueueManager instead.
package com.ibm.mq;

import java.util.Hashtable;

/**
 * A connection to an in-memory queue manager.
 *
 * Client mode (the Hashtable constructor): the queue manager listening at "hostname" and "port"
 * (an Integer; 1414 when absent), through a "channel" it accepts. Bindings mode (the String
 * constructor, or "transport" = "MQSeries Bindings" in the Hashtable): the queue manager of that
 * name on host localhost. A failed connection is MQException reason 2059.
 *
 * The extension reads mqManCon (the connection details) and reason (the reason code of the last
 * call, 0 after a success) as fields declared on this class. Calls after disconnect fail with
 * 2018.
 */
public class MQQueueManager extends MQManagedObject {

	private static final String CLIENT = "MQSeries Client";

	private static final String BINDINGS = "MQSeries Bindings";

	private MQManagedConnectionJ11 mqManCon;

	private Pint reason = new Pint();

	/** The queue manager connected to; null once disconnected. */
	private volatile InMemoryQueueManager qmgr;

	/**
	 * Connects as described by properties: "hostname", "port", "channel", optionally "CCSID" and
	 * "transport". A non-empty queueManagerName must be the name of the queue manager reached.
	 */
	public MQQueueManager(String queueManagerName, Hashtable<?, ?> properties) throws MQException {
		super(null, "", 32);
		parentQmgr = this;
		Hashtable<?, ?> props = properties == null ? new Hashtable<Object, Object>() : properties;
		if (BINDINGS.equals(props.get("transport"))) {
			connectBindings(queueManagerName, props.get("CCSID"));
			return;
		}
		Object host = props.get("hostname");
		String hostname = host == null ? "" : host.toString().trim();
		Object channel = props.get("channel");
		int port;
		try {
			Object p = props.get("port");
			port = p == null ? 1414 : p instanceof Number ? ((Number) p).intValue() : Integer.parseInt(p.toString().trim());
		} catch (NumberFormatException e) {
			throw failed(2059);
		}
		// Without a hostname this stub fails with 2059, unlike real MQ, which then makes a
		// bindings connection to the local queue manager.
		InMemoryQueueManager qm = hostname.length() == 0 ? null : InMemoryQueueManager.at(hostname, port);
		if (qm == null || !qm.accepts(channel == null ? null : channel.toString())) {
			throw failed(2059);
		}
		checkName(queueManagerName, qm);
		Hashtable<Object, Object> details = new Hashtable<Object, Object>();
		details.put("hostname", hostname);
		details.put("port", Integer.valueOf(port));
		details.put("channel", channel.toString().trim());
		details.put("CCSID", props.get("CCSID") instanceof Integer ? props.get("CCSID") : Integer.valueOf(qm.getCcsid()));
		details.put("transport", CLIENT);
		connected(queueManagerName, qm, details);
	}

	/** Connects in bindings mode to the queue manager of that name on host localhost. */
	public MQQueueManager(String queueManagerName) throws MQException {
		super(null, "", 32);
		parentQmgr = this;
		connectBindings(queueManagerName, null);
	}

	/**
	 * Opens a queue of this queue manager with the open options: 32 inquire, 16 output, 2 input
	 * (shared); 8192 and other bits are accepted and ignored.
	 *
	 * @throws MQException 2085 when the queue manager has no such queue
	 */
	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		try {
			if (!connection().hasQueue(queueName)) {
				throw new MQException(2, 2085, this);
			}
			MQQueue queue = new MQQueue(this, queueName.trim(), openOptions);
			reason.x = 0;
			return queue;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}

	/**
	 * Opens a topic on this queue manager, named topicName, or topicString when topicName is
	 * blank; openAs and options are accepted and ignored.
	 */
	public MQTopic accessTopic(String topicString, String topicName, int openAs, int options) throws MQException {
		try {
			// openAs is never read here, unlike real MQ, which opens the topic for publishing or
			// subscribing by it.
			MQTopic topic = new MQTopic(this, topicName == null || topicName.trim().length() == 0 ? topicString : topicName.trim(), options);
			reason.x = 0;
			return topic;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}

	/** 2015 is the queue manager's name, blank-padded (or cut) to length. */
	public String getAttributeString(int selector, int length) throws MQException {
		if (selector == 2015) {
			return pad(connection().getName(), length);
		}
		return super.getAttributeString(selector, length);
	}

	/** Same as disconnect. */
	public void close() {
		disconnect();
	}

	public void disconnect() {
		qmgr = null;
	}

	/** Puts a copy of the message to the queue (see MQQueue.put). */
	public void put(String queueName, MQMessage message) throws MQException {
		put(queueName, "", message, new MQPutMessageOptions());
	}

	public void put(String queueName, MQMessage message, MQPutMessageOptions pmo) throws MQException {
		put(queueName, "", message, pmo);
	}

	/**
	 * Puts to a queue of the queue manager named queueManagerName: this one when that is blank or
	 * its name, else the started in-memory queue manager of that name (2087 when there is none).
	 */
	public void put(String queueName, String queueManagerName, MQMessage message, MQPutMessageOptions pmo) throws MQException {
		try {
			InMemoryQueueManager local = connection();
			InMemoryQueueManager target = local;
			if (queueManagerName != null && queueManagerName.trim().length() != 0 && !queueManagerName.trim().equals(local.getName())) {
				// The message goes straight to that queue manager's queue, unlike real MQ, which
				// puts it on a transmission queue bound for it.
				target = InMemoryQueueManager.named(queueManagerName.trim());
			}
			if (target == null) {
				throw new MQException(2, 2087, this);
			}
			// pmo is never read here either, as in MQQueue.put.
			MQMessage stored = message.copyForPut();
			target.put(queueName, stored);
			message.afterPut(stored, true);
			reason.x = 0;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}

	/**
	 * Puts to a destination of a type: 1 is a queue. The in-memory queue manager has no other
	 * destinations, so any other type (8, a topic) fails with 2085.
	 */
	public void put(int destinationType, String destinationName, MQMessage message, MQPutMessageOptions pmo) throws MQException {
		put(destinationType, destinationName, "", "", message, pmo);
	}

	/** As above, on the queue manager named queueManagerName; topicString applies to topics only. */
	public void put(int destinationType, String destinationName, String queueManagerName, String topicString,
			MQMessage message, MQPutMessageOptions pmo) throws MQException {
		try {
			connection();
			if (destinationType != 1) {
				throw new MQException(2, 2085, this);
			}
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
		put(destinationName, queueManagerName, message, pmo);
	}

	/** The queue manager connected to, or 2018 when disconnected. */
	InMemoryQueueManager connection() throws MQException {
		InMemoryQueueManager qm = qmgr;
		if (qm == null) {
			throw new MQException(2, 2018, this);
		}
		return qm;
	}

	private void connectBindings(String queueManagerName, Object ccsid) throws MQException {
		InMemoryQueueManager qm = queueManagerName == null ? null : InMemoryQueueManager.named(queueManagerName);
		if (qm == null || !"localhost".equalsIgnoreCase(qm.getHost())) {
			throw failed(2059);
		}
		Hashtable<Object, Object> details = new Hashtable<Object, Object>();
		details.put("CCSID", ccsid instanceof Integer ? ccsid : Integer.valueOf(qm.getCcsid()));
		details.put("transport", BINDINGS);
		connected(queueManagerName, qm, details);
	}

	private void checkName(String queueManagerName, InMemoryQueueManager qm) throws MQException {
		if (queueManagerName != null && queueManagerName.trim().length() != 0 && !queueManagerName.trim().equals(qm.getName())) {
			throw failed(2059);
		}
	}

	private void connected(String queueManagerName, InMemoryQueueManager qm, Hashtable<Object, Object> details) {
		qmgr = qm;
		name = qm.getName();
		mqManCon = new MQManagedConnectionJ11(queueManagerName == null ? "" : queueManagerName.trim(), details);
		reason.x = 0;
	}

	private MQException failed(int reasonCode) {
		reason.x = reasonCode;
		return new MQException(2, reasonCode, this);
	}
}
