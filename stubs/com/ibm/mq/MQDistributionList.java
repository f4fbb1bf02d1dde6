// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQDistributionList): no queue manager can
// run on these machines, so this stand-in list puts one copy of a message to each item's queue on
// an InMemoryQueueManager.
package com.ibm.mq;

/**
 * A list of destinations opened on a queue manager for output (16). The extension reads mgr,
 * items and reason as fields declared on this class.
 */
public class MQDistributionList extends MQManagedObject {

	private MQQueueManager mgr;

	private MQDistributionListItem[] items;

	private Pint reason = new Pint();

	/** @throws MQException 2018 when the queue manager is disconnected */
	public MQDistributionList(MQQueueManager qMgr, MQDistributionListItem[] items, int openOptions) throws MQException {
		super(qMgr, "", openOptions);
		qMgr.connection();
		this.mgr = qMgr;
		this.items = items == null ? new MQDistributionListItem[0] : items.clone();
	}

	/**
	 * Puts one copy of the message to each item's queue and records each copy's message id and
	 * correlation id on the item. A message whose id is all zeros gets a new id per item. The
	 * items are all checked first, so an unknown queue (2085) or queue manager (2087) puts
	 * nothing.
	 */
	public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
		// The real list opens its queues when constructed, so unknown queues fail there, not here.
		try {
			InMemoryQueueManager local = backing(16, 2039);
			InMemoryQueueManager[] targets = new InMemoryQueueManager[items.length];
			for (int i = 0; i < items.length; i++) {
				String qmName = items[i].queueManagerName;
				if (qmName == null || qmName.trim().length() == 0 || qmName.trim().equals(local.getName())) {
					targets[i] = local;
				} else {
					targets[i] = InMemoryQueueManager.named(qmName.trim());
				}
				if (targets[i] == null) {
					throw new MQException(2, 2087, this);
				}
				if (!targets[i].hasQueue(items[i].queueName)) {
					throw new MQException(2, 2085, this);
				}
			}
			for (int i = 0; i < items.length; i++) {
				MQMessage stored = message.copyForPut();
				targets[i].put(items[i].queueName, stored);
				items[i].messageId = stored.messageId.clone();
				items[i].correlationId = stored.correlationId.clone();
				message.afterPut(stored, false);
			}
			reason.x = 0;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}
}
