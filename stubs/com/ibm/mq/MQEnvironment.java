// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQEnvironment): no queue manager can run
// on these machines, so this stand-in only carries the process-wide value the extension reads.
package com.ibm.mq;

/**
 * Process-wide MQ settings. The extension reads hostname (statically) to name the host of
 * objects that carry no connection of their own, such as an MQTopic. It is null until the
 * application sets it.
 */
public class MQEnvironment {

	/**
	 * The real class also holds port, channel and other connection defaults.
	 */
	public static String hostname;
}
