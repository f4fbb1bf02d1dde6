// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQMsg2): no queue manager can run on these
// machines, so this stand-in gives MQMessage the descriptor accessors the extension invokes.
package com.ibm.mq;

/**
 * Accessors over the MQMD fields. MQMessage's superclass is this class, which the extension
 * checks by name before invoking these methods (looked up on this class) on a message.
 */
public class MQMsg2 extends MQMD {

	public byte[] getMessageId() {
		return messageId == null ? null : messageId.clone();
	}

	public byte[] getCorrelationId() {
		return correlationId == null ? null : correlationId.clone();
	}

	public String getReplyToQueueName() {
		return replyToQueueName;
	}

	public void setReplyToQueueName(String replyToQueueName) {
		this.replyToQueueName = replyToQueueName;
	}

	public int getReport() {
		return report;
	}

	public void setReport(int report) {
		this.report = report;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getPersistence() {
		return persistence;
	}

	public int getPriority() {
		return priority;
	}

	public int getExpiry() {
		return expiry;
	}

	/** The put time in epoch milliseconds; 0 before the message was put. */
	public long getPutTimeMillis() {
		return putDateTime == null ? 0L : putDateTime.getTimeInMillis();
	}

	public int getFeedback() {
		return feedback;
	}

	public void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	public int getMessageType() {
		return messageType;
	}
}
