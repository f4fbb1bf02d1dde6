// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQMessageTracker): no queue manager can run
// on these machines, so this stand-in carries the ids a distribution list put records on each of
// its items.
package com.ibm.mq;

/**
 * The ids of one message of a distribution list put, read by the extension as public fields on
 * MQDistributionListItem objects (24 bytes each, all zeros before a put).
 */
public class MQMessageTracker {

	public byte[] messageId = new byte[24];

	public byte[] correlationId = new byte[24];
}
