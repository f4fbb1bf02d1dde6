// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQSession, because no queue manager can run
// here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import javax.jms.Message;
import javax.jms.MessageListener;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/**
 * The application's session: a facade over a common-layer session, commonSess, whose XMSC
 * connection properties getStringProperty reports.
 */
public class MQSession extends MQRoot {

	private final JmsSessionImpl commonSess;

	public MQSession(JmsSessionImpl commonSess) {
		super(commonSess);
		this.commonSess = commonSess;
	}

	/**
	 * Sets the session-wide listener (application server use): the common session gets a
	 * FacadeMessageListener around it (JmsSessionImpl.getMessageListener returns that one).
	 */
	public void setMessageListener(MessageListener listener) {
		commonSess.setMessageListener(listener == null ? null : new FacadeMessageListener(listener));
	}

	/** Hands the common-layer messages of the session to the application's listener as facade messages. */
	public class FacadeMessageListener implements MessageListener {

		private final MessageListener listener;

		FacadeMessageListener(MessageListener listener) {
			this.listener = listener;
		}

		public void onMessage(Message message) {
			synchronized (MQSession.this) {
				listener.onMessage(received(message));
			}
		}
	}
}
