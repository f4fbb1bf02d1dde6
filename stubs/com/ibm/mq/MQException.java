// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQException): no queue manager can run on
// these machines, so the stand-in classes of com.ibm.mq, backed by InMemoryQueueManager, report
// their failures with this exception.
package com.ibm.mq;

/**
 * A failed MQ call. The extension tells failures apart by reasonCode and completionCode, which
 * it reads through getDeclaredField without setAccessible, so both are public fields declared
 * here.
 */
public class MQException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Why the call failed, e.g. 2033 no message, 2016 get inhibited, 2051 put inhibited. */
	public int reasonCode;

	/** 2 for a failed call. */
	public int completionCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQ call failed on " + (source == null ? "an MQ object" : source.getClass().getSimpleName())
				+ ": completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
