// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQProcess): no queue manager can run on
// these machines, so this stand-in process definition only carries what the extension reads to
// name it.
package com.ibm.mq;

/**
 * A process definition opened on a queue manager. The extension reads the queue manager from
 * the parentQmgr field declared on the direct superclass, MQManagedObject.
 */
public class MQProcess extends MQManagedObject {

	/** @throws MQException 2018 when the queue manager is disconnected */
	public MQProcess(MQQueueManager qMgr, String processName, int openOptions) throws MQException {
		super(qMgr, processName, openOptions);
		qMgr.connection();
	}
}
