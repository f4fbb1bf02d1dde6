// Stand-in for the IBM MQ classes for Java (com.ibm.mq.Pint): no queue manager can run on these
// machines, so the stand-in classes of com.ibm.mq keep the reason code of their last call in one
// of these.
package com.ibm.mq;

/**
 * A mutable int. The `reason` field of MQDestination, MQQueueManager and MQDistributionList holds
 * one, with the reason code of the object's last call in x (0 when it succeeded).
 */
public class Pint {

	public int x;
}
