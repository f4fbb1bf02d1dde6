package com.ca.apm.agent.extension.mq.utils;

/**
 * Details of one queue: its type, definition type, base queue for an alias, and its queue
 * manager. The constants are MQ's values, compared with ==.
 */
public class QueueVO {

	/**
	 * Queue types, compared with getQueueType and getBaseQueueType.
	 */
	public static final int QUEUETYPE_LOCAL = 1;
	public static final int QUEUETYPE_ALIAS = 3;
	public static final int QUEUETYPE_CLUSTER = 7;
	// Compared with the definition type: 2 is a permanent dynamic queue.
	public static final int QUEUEDEFTYPE_PERMANENT_DYNAMIC = 2;
	/**
	 * Equals QUEUETYPE_ALIAS as a number, so it is meaningful only against a definition type.
	 */
	public static final int QUEUEDEFTYPE_TEMPORARY_DYNAMIC = 3;
	// Destination types of an MQ destination: a queue and a topic.
	public static final int QUEUETYPE_PREDEFINED = 1;
	public static final int TOPIC_DEF_TYPE = 8;

	private String queueName;
	private int queueType;
	private int queueDefinitionType;
	private int baseQueueType;
	private int baseQueueDefinitionType;
	private String baseQueueName;
	private boolean dynamic;
	private QMVO qmVO;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getQueueType() {
		return queueType;
	}

	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	public int getQueueDefinitionType() {
		return queueDefinitionType;
	}

	public void setQueueDefinitionType(int queueDefinitionType) {
		this.queueDefinitionType = queueDefinitionType;
	}

	public int getBaseQueueType() {
		return baseQueueType;
	}

	public void setBaseQueueType(int baseQueueType) {
		this.baseQueueType = baseQueueType;
	}

	public int getBaseQueueDefinitionType() {
		return baseQueueDefinitionType;
	}

	public void setBaseQueueDefinitionType(int baseQueueDefinitionType) {
		this.baseQueueDefinitionType = baseQueueDefinitionType;
	}

	public String getBaseQueueName() {
		return baseQueueName;
	}

	public void setBaseQueueName(String baseQueueName) {
		this.baseQueueName = baseQueueName;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public void setQMVO(QMVO qmVO) {
		this.qmVO = qmVO;
	}

	/**
	 * The queue manager's name, or null when its details are unknown.
	 */
	public String getQmName() {
		// A null qmVO gives null, not an exception.
		return qmVO == null ? null : qmVO.getQMName();
	}

	public String toString() {
		// The queue manager's details are printed through QMVO's own toString.
		return "QueueVO[" + queueName + ", type " + queueType + ", definition type " + queueDefinitionType
				+ ", base " + baseQueueName + " (" + baseQueueType + "/" + baseQueueDefinitionType + "), dynamic "
				+ dynamic + ", " + qmVO + "]";
	}
}
