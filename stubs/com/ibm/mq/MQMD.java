// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQMD): no queue manager can run on these
// machines, so this stand-in holds the message descriptor fields the extension reads and sets on
// an MQMessage, which extends it through MQMsg2.
package com.ibm.mq;

import java.util.GregorianCalendar;

/**
 * The message descriptor. The extension reads and writes these public fields on MQMessage
 * objects (through MQMD's own Field objects and through MQMessage's superclass), so they are
 * declared here and MQMessage inherits them.
 */
public class MQMD {

	/** 24 bytes; all zeros means none. A put keeps a set id and fills an unset one. */
	public byte[] messageId = new byte[24];

	/** 24 bytes; all zeros means none. */
	public byte[] correlationId = new byte[24];

	public String replyToQueueName = "";

	public int report;

	/** Blank until a put stamps the user running this process. */
	public String userId = "";

	/**
	 * Real MQMD defaults persistence and priority to as-queue-definition, not 0.
	 */
	public int persistence;

	public int priority;

	/** In tenths of a second; -1 is unlimited. */
	public int expiry = -1;

	/** Null until a put stamps the time of the put. */
	public GregorianCalendar putDateTime;

	public String format = "        ";

	public int feedback;

	/** 8 is a datagram, 4 a report. */
	public int messageType = 8;
}
