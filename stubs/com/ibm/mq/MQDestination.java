// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQDestination): no queue manager can run on
// these machines, so this stand-in base of MQQueue and MQTopic carries what the extension reads on
// it.
package com.ibm.mq;

/**
 * A queue or topic. The extension reads reason (the Pint holding the reason code of the last
 * call; 0 after a success) and destinationType (1 queue, 8 topic) as fields declared on this
 * class.
 */
public class MQDestination extends MQManagedObject {

	Pint reason = new Pint();

	private int destinationType;

	MQDestination(MQQueueManager qMgr, String name, int openOptions, int destinationType) {
		super(qMgr, name, openOptions);
		this.destinationType = destinationType;
	}
}
