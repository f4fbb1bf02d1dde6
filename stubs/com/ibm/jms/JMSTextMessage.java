// Stands in for the IBM MQ JMS class com.ibm.jms.JMSTextMessage, because no queue manager can run
// here and the real MQ JMS client needs one.
package com.ibm.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;

/** The application's view of a common-layer text message. */
public class JMSTextMessage extends JMSMessage implements TextMessage {

	private final JmsTextMessageImpl textDelegate;

	public JMSTextMessage(JmsTextMessageImpl delegateMsg, boolean propertiesReadOnly) {
		super(delegateMsg, propertiesReadOnly);
		this.textDelegate = delegateMsg;
	}

	public void setText(String text) throws JMSException {
		textDelegate.setText(text);
	}

	public String getText() throws JMSException {
		return textDelegate.getText();
	}
}
