// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQGetMessageOptions): no queue manager can
// run on these machines, so this stand-in carries the get options MQQueue.get acts on.
package com.ibm.mq;

/**
 * Options of a get. With bit 1 of options set, MQQueue.get waits up to waitInterval milliseconds
 * (a negative interval without limit) for a message; without it, it does not wait.
 */
public class MQGetMessageOptions {

	public int options;

	public int waitInterval;
}
