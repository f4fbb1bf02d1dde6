// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQDistributionListItem): no queue manager
// can run on these machines, so this stand-in names one destination of an MQDistributionList.
package com.ibm.mq;

/**
 * One destination of a distribution list: a queue, on the list's queue manager when
 * queueManagerName is blank or that queue manager's name, else on the queue manager of that
 * name. A put records the message's ids on it (inherited from MQMessageTracker).
 */
public class MQDistributionListItem extends MQMessageTracker {

	/**
	 * The real item also carries completionCode and reasonCode set by a put.
	 */
	public String queueName;

	public String queueManagerName;
}
