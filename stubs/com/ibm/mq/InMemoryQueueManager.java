// Stand-in for the IBM MQ classes for Java: no queue manager can run on these machines, so this
// in-memory queue manager (one per host and port) backs the stand-in classes of com.ibm.mq and
// the JMS stand-in. It is the stand-in's own setup API for tests and the example; IBM MQ has no
// such class.
package com.ibm.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A queue manager held in memory and registered under a host and port, where the stand-in's
 * MQQueueManager connects to it.
 *
 * Queues carry a type (1 local, 3 alias, 6 remote, 7 cluster), a definition type (1 predefined,
 * 2 permanent dynamic, 3 temporary dynamic), a base queue for an alias, and get/put inhibit
 * flags. Messages are kept as Objects in arrival order: MQMessage copies from the MQ classes, the
 * JMS stand-in's own message objects from it. Puts and takes on an alias act on its base queue;
 * a remote or cluster queue keeps what is put to it, so a test can read it.
 *
 * Reason codes thrown (as MQException with completion code 2): 2085 unknown queue, 2051 put
 * inhibited, 2016 get inhibited, 2009 the queue manager was stopped (stopAll) while in use.
 */
public final class InMemoryQueueManager {

	/** Listening queue managers by "host:port" (host in lower case), in start order. */
	private static final Map<String, InMemoryQueueManager> LISTENING = new LinkedHashMap<String, InMemoryQueueManager>();

	private final String name;
	private final String host;
	private final int port;
	private final Set<String> channels = new HashSet<String>();
	/** Queues by name; guarded by this. */
	private final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
	/** Set by stopAll; guarded by this. */
	private boolean stopped;

	static final class Queue {
		int type;
		int definitionType;
		String baseQueueName;
		boolean getInhibited;
		boolean putInhibited;
		final LinkedList<Object> messages = new LinkedList<Object>();
	}

	private InMemoryQueueManager(String name, String host, int port, String[] acceptedChannels) {
		this.name = name;
		this.host = host;
		this.port = port;
		channels.add("SYSTEM.DEF.SVRCONN");
		if (acceptedChannels != null) {
			for (String channel : acceptedChannels) {
				if (channel != null) {
					channels.add(channel.trim());
				}
			}
		}
		defineQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1, 1, null);
	}

	/**
	 * Starts a queue manager listening at host and port. It accepts SYSTEM.DEF.SVRCONN and the
	 * channels given, and has SYSTEM.ADMIN.ACTIVITY.QUEUE defined as a local queue.
	 *
	 * @throws IllegalArgumentException for a blank name or host
	 * @throws IllegalStateException when a queue manager already listens there
	 */
	public static InMemoryQueueManager start(String qmName, String host, int port, String... acceptedChannels) {
		if (qmName == null || qmName.trim().length() == 0) {
			throw new IllegalArgumentException("a queue manager needs a name");
		}
		if (host == null || host.trim().length() == 0) {
			throw new IllegalArgumentException("a queue manager needs a host");
		}
		InMemoryQueueManager qm = new InMemoryQueueManager(qmName.trim(), host.trim(), port, acceptedChannels);
		synchronized (LISTENING) {
			String key = key(host, port);
			if (LISTENING.containsKey(key)) {
				throw new IllegalStateException("a queue manager already listens at " + host + ":" + port);
			}
			LISTENING.put(key, qm);
		}
		return qm;
	}

	/** The queue manager listening at host and port, or null when none listens there. */
	public static InMemoryQueueManager at(String host, int port) {
		if (host == null) {
			return null;
		}
		synchronized (LISTENING) {
			return LISTENING.get(key(host, port));
		}
	}

	/** The first started queue manager with this name, or null when none has it. */
	public static InMemoryQueueManager named(String qmName) {
		if (qmName == null) {
			return null;
		}
		synchronized (LISTENING) {
			for (InMemoryQueueManager qm : LISTENING.values()) {
				if (qm.name.equals(qmName.trim())) {
					return qm;
				}
			}
		}
		return null;
	}

	/**
	 * Forgets every queue manager. Connections made to them fail from then on, and gets waiting
	 * on them end with reason 2009.
	 */
	public static void stopAll() {
		List<InMemoryQueueManager> all;
		synchronized (LISTENING) {
			all = new ArrayList<InMemoryQueueManager>(LISTENING.values());
			LISTENING.clear();
		}
		for (InMemoryQueueManager qm : all) {
			synchronized (qm) {
				qm.stopped = true;
				qm.notifyAll();
			}
		}
	}

	/**
	 * Defines a queue, or redefines it keeping its messages.
	 *
	 * @param queueType 1 local, 3 alias, 6 remote, 7 cluster
	 * @param definitionType 1 predefined, 2 permanent dynamic, 3 temporary dynamic
	 * @param baseQueueName the base queue of an alias; null for other types
	 */
	public synchronized InMemoryQueueManager defineQueue(String name, int queueType, int definitionType, String baseQueueName) {
		if (name == null || name.trim().length() == 0) {
			throw new IllegalArgumentException("a queue needs a name");
		}
		if (queueType == 3 && (baseQueueName == null || baseQueueName.trim().length() == 0)) {
			throw new IllegalArgumentException("alias queue " + name + " needs a base queue");
		}
		Queue queue = queues.get(name.trim());
		if (queue == null) {
			queue = new Queue();
			queues.put(name.trim(), queue);
		}
		queue.type = queueType;
		queue.definitionType = definitionType;
		queue.baseQueueName = queueType == 3 ? baseQueueName.trim() : null;
		return this;
	}

	/** Sets the get and put inhibit flags of a defined queue. */
	public synchronized InMemoryQueueManager inhibit(String queueName, boolean get, boolean put) {
		Queue queue = queue(queueName);
		if (queue == null) {
			throw new IllegalArgumentException("queue " + queueName + " is not defined on " + name);
		}
		queue.getInhibited = get;
		queue.putInhibited = put;
		// a get waiting on the queue has to see the new flag
		notifyAll();
		return this;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The coded character set of the queue manager. */
	public int getCcsid() {
		// Always 819 here; a real queue manager's CCSID is an attribute set on it.
		return 819;
	}

	/** The queue type, or -1 for an unknown queue. */
	public synchronized int queueType(String q) {
		Queue queue = queue(q);
		return queue == null ? -1 : queue.type;
	}

	/** The definition type, or -1 for an unknown queue. */
	public synchronized int definitionType(String q) {
		Queue queue = queue(q);
		return queue == null ? -1 : queue.definitionType;
	}

	/** The base queue of an alias; null for other types and unknown queues. */
	public synchronized String baseQueueName(String q) {
		Queue queue = queue(q);
		return queue == null ? null : queue.baseQueueName;
	}

	public synchronized boolean hasQueue(String q) {
		return queue(q) != null;
	}

	/**
	 * Appends a message to a queue (to the base queue for an alias) and wakes waiting gets.
	 *
	 * @throws MQException 2085 unknown queue (or alias base), 2051 put inhibited, 2009 stopped
	 */
	public synchronized void put(String queueName, Object message) throws MQException {
		Queue target = target(queueName);
		Queue named = queue(queueName);
		if (named.putInhibited || target.putInhibited) {
			throw new MQException(2, 2051, this);
		}
		target.messages.addLast(message);
		notifyAll();
	}

	/**
	 * Removes and returns the first message that match accepts (any message for a null match),
	 * from the base queue for an alias. Waits up to waitMillis for one to arrive (a negative
	 * wait has no limit) and returns null when none came.
	 *
	 * @throws MQException 2085 unknown queue (or alias base), 2016 get inhibited, 2009 stopped
	 */
	public synchronized Object take(String queueName, Predicate<Object> match, long waitMillis) throws MQException {
		long deadline = waitMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + waitMillis;
		while (true) {
			Queue target = target(queueName);
			Queue named = queue(queueName);
			if (named.getInhibited || target.getInhibited) {
				throw new MQException(2, 2016, this);
			}
			for (java.util.Iterator<Object> it = target.messages.iterator(); it.hasNext();) {
				Object message = it.next();
				if (match == null || match.test(message)) {
					it.remove();
					return message;
				}
			}
			long left = deadline == Long.MAX_VALUE ? 0 : deadline - System.currentTimeMillis();
			if (deadline != Long.MAX_VALUE && left <= 0) {
				return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/** A snapshot of the messages on a queue (the base queue for an alias); empty when unknown. */
	public synchronized List<Object> messages(String queueName) {
		Queue queue = queue(queueName);
		if (queue != null && queue.type == 3) {
			queue = queue(queue.baseQueueName);
		}
		if (queue == null) {
			return Collections.emptyList();
		}
		return new ArrayList<Object>(queue.messages);
	}

	/** Whether the queue (or the base queue of an alias) is put-inhibited; for MQQueue.getInhibitPut. */
	synchronized boolean putInhibited(String queueName) throws MQException {
		return queue(queueName) != null && (queue(queueName).putInhibited || target(queueName).putInhibited);
	}

	/** Whether a client connecting on this channel is let in. */
	boolean accepts(String channel) {
		return channel != null && channels.contains(channel.trim());
	}

	public String toString() {
		return "InMemoryQueueManager[" + name + " at " + host + ":" + port + "]";
	}

	private static String key(String host, int port) {
		return host.trim().toLowerCase() + ":" + port;
	}

	private Queue queue(String queueName) {
		return queueName == null ? null : queues.get(queueName.trim());
	}

	/** The queue that holds the messages: the queue itself, or an alias's base queue. */
	private Queue target(String queueName) throws MQException {
		if (stopped) {
			throw new MQException(2, 2009, this);
		}
		Queue queue = queue(queueName);
		if (queue != null && queue.type == 3) {
			queue = queue(queue.baseQueueName);
		}
		if (queue == null) {
			throw new MQException(2, 2085, this);
		}
		return queue;
	}
}
