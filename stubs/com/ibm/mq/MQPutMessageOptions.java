// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQPutMessageOptions): no queue manager can
// run on these machines, so this stand-in carries the put options the extension reads and sets.
package com.ibm.mq;

/**
 * Options of a put. The extension ORs bits into options and recordFields before a distribution
 * list put; the in-memory queue manager does not act on them.
 */
public class MQPutMessageOptions {

	public int options;

	public int recordFields;
}
