// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQManagedConnectionJ11): no queue manager
// can run on these machines, so this stand-in only holds the details of a connection made by the
// stand-in MQQueueManager.
package com.ibm.mq;

import java.util.Hashtable;

/**
 * The details of a queue manager connection, read by the extension as fields declared on this
 * class: properties (hostname, port, channel, CCSID and transport "MQSeries Client" for a client
 * connection; CCSID and transport "MQSeries Bindings" for a bindings one), qmgrName (the name
 * the connection asked for, blank when it asked for none) and session (an MQSESSION for bindings,
 * an MQSESSIONClient for a client connection).
 */
public class MQManagedConnectionJ11 {

	private Hashtable<Object, Object> properties;

	private String qmgrName;

	private MQSESSION session;

	public MQManagedConnectionJ11(String qmgrName, Hashtable<?, ?> properties) {
		this.qmgrName = qmgrName;
		this.properties = new Hashtable<Object, Object>(properties);
		this.session = "MQSeries Bindings".equals(properties.get("transport")) ? new MQSESSION(this) : new MQSESSIONClient(this);
	}
}
