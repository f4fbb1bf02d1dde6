// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQSESSIONClient): no queue manager can run
// on these machines, so this stand-in session of a client connection only links back to its
// connection details.
package com.ibm.mq;

/**
 * The session of a client connection; its mqManCon is declared on the direct superclass,
 * MQSESSION, where the extension reads it.
 */
public class MQSESSIONClient extends MQSESSION {

	public MQSESSIONClient(MQManagedConnectionJ11 mqManCon) {
		super(mqManCon);
	}
}
