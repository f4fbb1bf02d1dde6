// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsTextMessageImpl, because
// no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.TextMessage;

/** A JMS message with a text body; JmsSessionImpl.createTextMessage makes one. */
public class JmsTextMessageImpl extends JmsMessageImpl implements TextMessage {

	private String text;

	public JmsTextMessageImpl(JmsSessionImpl theSession) {
		super(theSession);
	}

	/**
	 * Never throws, unlike JMS, which rejects setText on a received message.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
