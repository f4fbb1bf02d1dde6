// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQTopic): no queue manager can run on these
// machines, so this stand-in topic only carries what the extension reads to name it.
package com.ibm.mq;

/**
 * A topic opened on a queue manager: its name (on MQManagedObject) and destination type 8 (on
 * MQDestination). The in-memory queue manager has no topics to publish to, so this stand-in
 * offers no put.
 */
public class MQTopic extends MQDestination {

	/** @throws MQException 2018 when the queue manager is disconnected */
	public MQTopic(MQQueueManager qMgr, String topicName, int openOptions) throws MQException {
		super(qMgr, topicName, openOptions, 8);
		qMgr.connection();
	}
}
