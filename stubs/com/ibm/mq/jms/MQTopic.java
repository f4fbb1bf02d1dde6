// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQTopic, because no queue manager can run
// here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import javax.jms.Topic;

/** A topic destination: "NAME" or "topic://NAME". */
public class MQTopic extends MQDestination implements Topic {

	public MQTopic(String topicName) {
		super(topicName, false);
	}

	/** The topic string. */
	public String getBaseTopicName() {
		return getName();
	}
}
