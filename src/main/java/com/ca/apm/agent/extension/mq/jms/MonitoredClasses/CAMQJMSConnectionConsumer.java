/*
 * Resolves the host, queue manager and destination names of a monitored MQ JMS connection
 * consumer, reading them from the intercepted object by property name or by reflection. Each
 * getter stores its result in a field inherited from PlaceHolder and returns that field, so when a
 * lookup throws, the exception is logged and the field keeps its earlier value. getQueueName walks
 * from the wrapper to its delegate consumer and then to its destination, and uses the
 * destination's class to build a name prefixed with Queues| or Topics|.
 */
package com.ca.apm.agent.extension.mq.jms.MonitoredClasses;

import com.ca.apm.agent.extension.mq.MonitoredClasses.PlaceHolder;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQJMSConnectionConsumer extends PlaceHolder {

	/**
	 * Shared MQPPLog channel; every warning and debug line below is written under
	 * MQPPLog.getModule().
	 */
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	/**
	 * This method gets the Host Name For MQ Extension
	 */
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();

		try {
			hostname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_HOST_NAME");

			// When no host name is set and the connection mode equals
			// CAMQUtils.MQCONN_BINDING_MODE, the host is reported as localhost; a null host skips
			// the equals call on it by short-circuit.
			if ((hostname == null || hostname.equals("")) && (CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals(CAMQUtils.MQCONN_BINDING_MODE))) {
				hostname = "localhost";
			}
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getHostName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}

		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), new StringBuilder().append("CAMQJMSConnectionConsumer:getHostName:Host Name: ").append(hostname).toString());
		}
		return hostname;
	}

	/**
	 * This method gets the QMName For MQ Extension
	 */
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();

		try {
			qmname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getQueueManagerName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getQueueManagerName:Queue Manager Name: ").append(qmname).toString());
		}

		return qmname;
	}

	/**
	 * This method gets the Queue Name For MQ Extension
	 */
	@Override
	public String getQueueName(InvocationData invocationdata) {
		// Destination kind flags; if no destination class below matches, they stay queue and
		// non-temporary, so the result gets the Queues| prefix.
		boolean isQueue = true;
		boolean isTempQueue = false;

		Object mqObject = invocationdata.getInvocationObject();

		try {
			// The intercepted object is a wrapper. Its delegateConConsumer field holds the
			// consumer whose destination field is read, but only when that consumer is a
			// JmsConnectionConsumerImpl.
			Object jmsConnectionConsumerObject = ReflectionUtils.getFieldValueOfObject(mqObject.getClass(), mqObject, "delegateConConsumer");
			Object jmsDestinationObject = null;

			if (jmsConnectionConsumerObject.getClass().getName().equals("com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl")) {
				jmsDestinationObject = ReflectionUtils.getFieldValueOfObject(jmsConnectionConsumerObject.getClass(), jmsConnectionConsumerObject, "destination");
			}

			if (jmsDestinationObject != null) {

				String jmsDestinationClassName = jmsDestinationObject.getClass().getName();

				if (jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") || jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination")) {
					queuename = CAQueueUtils.getDestinationQueueName(jmsDestinationObject);

					// A JmsDestinationImpl or MQDestination with a blank queue name is treated as
					// a topic, and its topic name is fetched instead.
					if (queuename.trim().length() != 0) {
						isQueue = true;
					} else {
						isQueue = false;
						queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
					}
				} else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue")) {
					isQueue = true;
					queuename = CAQueueUtils.getJMSBaseQueueName(jmsDestinationObject);
				} else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTopic")) {
					isQueue = false;
					queuename = CAQueueUtils.getJMSBaseTopicName(jmsDestinationObject);
				} else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue")
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
					// Temporary queues are not named one by one; they all collapse into the single
					// Dynamic Queues entry.
					isTempQueue = true;
					isQueue = true;
				} else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic")
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl")) {
					// A temporary topic only clears isQueue, so the Topics| prefix goes in front
					// of whatever queuename already holds.
					isQueue = false;
				}

			}

			// Worked examples: an MQQueue named ORDERS gives Queues|ORDERS, an MQTopic named
			// PRICES gives Topics|PRICES, and a temporary queue gives Queues|Dynamic Queues.
			if (isQueue && isTempQueue) {
				queuename = "Queues|Dynamic Queues";
			} else if (isQueue) {
				queuename = new StringBuilder().append("Queues|").append(queuename).toString();
			} else {
				queuename = new StringBuilder().append("Topics|").append(queuename).toString();
			}

		} catch (NullPointerException npe) {
			// A NullPointerException from the reflective walk, such as one caused by a null
			// delegateConConsumer value, is warned about only when
			// TraceProperties.mqQueueManagerConnection is set, and its stack trace is not logged.
			if (TraceProperties.mqQueueManagerConnection) {
				logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getQueueName:Exception: ").append(npe.getMessage()).toString());
			}
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getQueueName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}

		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), new StringBuilder("CAMQJMSConnectionConsumer:getQueueName:Queue Name: ").append(queuename).toString());
		}

		return queuename;
	}

}
