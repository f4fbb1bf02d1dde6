package com.ca.apm.agent.extension.mq.tracer;

/**
 * The queue manager of one distribution list, and its name, cached by MQTransactionTracerUtil.
 */
public class MQDistributionListVO {

	/**
	 * Held as Object, so this class names no MQ type. Neither field is checked; both start null.
	 */
	private Object queueManager;
	private String queueManagerName;

	public Object getQueueManager() {
		return queueManager;
	}

	public void setQueueManager(Object queueManager) {
		this.queueManager = queueManager;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}
}
