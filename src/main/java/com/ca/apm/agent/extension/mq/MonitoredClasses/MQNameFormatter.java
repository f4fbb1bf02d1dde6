package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * The name formatter through which the agent names each traced MQ and JMS call's metric. It fills
 * {hostname}, {queuemanager}, {destinationtype} and {queue} from the handler of the invoked
 * object's class, and leaves each value in the InvocationData under its placeholder for the
 * tracers.
 */
public class MQNameFormatter implements INameFormatter {

	/**
	 * One factory shared by every formatter instance.
	 */
	private static final MonitoredClassFactory factory = new MonitoredClassFactory();
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	public String INameFormatter_format(String metricName, InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		MonitoredClassFactory.loadMQClasses(invocationObject);
		PlaceHolder handler = factory.getInstance(invocationObject.getClass().getName());
		// Without a handler the name is returned unchanged and nothing is stored in the
		// InvocationData.
		if (handler == null) {
			return metricName;
		}
		String name = metricName;
		name = replace(name, invocationData, "{hostname}", handler.getHostName(invocationData));
		name = replace(name, invocationData, "{queuemanager}", handler.getQueueManagerName(invocationData));
		name = replace(name, invocationData, "{destinationtype}", handler.getDestinationType(invocationData));
		name = replace(name, invocationData, "{queue}", handler.getQueueName(invocationData));
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "MQNameFormatter: " + metricName + " -> " + name);
		}
		return name;
	}

	private static String replace(String name, InvocationData invocationData, String placeHolder, String value) {
		// The value is stored even when null, so the tracers find every placeholder key. A null
		// value leaves its placeholder in the name; with localhost, MQ|{hostname}|Put becomes
		// MQ|localhost|Put.
		invocationData.put(placeHolder, value);
		return value == null ? name : name.replace(placeHolder, value);
	}
}
