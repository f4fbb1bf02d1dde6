// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQSESSION): no queue manager can run on
// these machines, so this stand-in session of a bindings connection only links back to its
// connection details.
package com.ibm.mq;

/**
 * The session of a bindings-mode connection. The extension reads mqManCon as a field declared on
 * this class (for an MQSESSIONClient, on its superclass, this class).
 */
public class MQSESSION {

	private MQManagedConnectionJ11 mqManCon;

	public MQSESSION(MQManagedConnectionJ11 mqManCon) {
		this.mqManCon = mqManCon;
	}
}
