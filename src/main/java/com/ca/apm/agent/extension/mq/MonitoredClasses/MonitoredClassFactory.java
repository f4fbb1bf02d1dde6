/*
 * Maps fully qualified IBM MQ and MQ JMS class names to the handler class that extracts queue
 * manager, queue, host and destination names for an invocation on that class. The map is filled
 * once in the static initializer and only serves as a lookup of prototypes, because getInstance
 * builds a new object of the stored handler's class rather than returning the stored one.
 * loadMQClasses runs one-time class loader setup for the MQ utilities and the handshake Reflection
 * helper, using the first traced object it is given.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.jms.MonitoredClasses.CAMQJMSConnectionConsumer;
import com.ca.apm.agent.extension.mq.jms.MonitoredClasses.CAMQJMSFacadeMessageListener;
import com.ca.apm.agent.extension.mq.jms.MonitoredClasses.CAMQJMSQueueSession;
import com.ca.apm.agent.extension.mq.jms.MonitoredClasses.CAMQJMSWMQConsumerShadow;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.handshake.Reflection;
import com.ca.apm.agent.extension.mq.utils.MQClassLoaderUtil;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.Map;

public class MonitoredClassFactory implements MQClassConstants {

	/**
	 * Set once loadMQClasses has run its setup; nothing in this class resets it.
	 */
	private static boolean classesLoaded = false;
	private static Map<String, PlaceHolder> mqClassInstances;
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	static {
		// One handler per class name, whose class getInstance makes anew for each invocation;
		// handlers keep the resolved names in their fields.
		mqClassInstances = new HashMap<String, PlaceHolder>();
		// Several session variants, including XA and topic sessions, share the same handler class.
		mqClassInstances.put("com.ibm.mq.jms.MQQueueSession", new CAMQJMSQueueSession());
		mqClassInstances.put("com.ibm.mq.jms.MQXASession", new CAMQJMSQueueSession());
		mqClassInstances.put("com.ibm.mq.jms.MQXATopicSession", new CAMQJMSQueueSession());
		mqClassInstances.put("com.ibm.mq.jms.MQXAQueueSession", new CAMQJMSQueueSession());
		mqClassInstances.put("com.ibm.mq.jms.MQTopicSession", new CAMQJMSQueueSession());
		mqClassInstances.put("com.ibm.mq.jms.MQSession", new CAMQJMSQueueSession());

		mqClassInstances.put("com.ibm.msg.client.wmq.internal.WMQConsumerShadow", new CAMQJMSWMQConsumerShadow());
		mqClassInstances.put("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow", new CAMQJMSWMQConsumerShadow());
		mqClassInstances.put("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow", new CAMQJMSWMQConsumerShadow());
		// Keys must equal the runtime class name exactly, including the $ of nested and anonymous
		// classes.
		mqClassInstances.put("com.ibm.msg.client.wmq.internal.WMQSession$1", new CAMQJMSWMQConsumerShadow());
		
		mqClassInstances.put("com.ibm.mq.jms.MQConnectionConsumer", new CAMQJMSConnectionConsumer());
		mqClassInstances.put("com.ibm.mq.MQQueueManager", new CAMQQueueManager());

		mqClassInstances.put("com.ibm.mq.MQQueue", new CAMQQueue());
		mqClassInstances.put("com.ibm.mq.MQDestination", new CAMQQueue());
		mqClassInstances.put("com.ibm.mq.MQTopic", new CAMQTopic());

		mqClassInstances.put("com.ibm.mq.MQDistributionList", new CAMQDistributionList());
		mqClassInstances.put("com.ibm.mq.MQProcess", new CAMQProcess());
		mqClassInstances.put("com.ibm.mq.MQManagedConnectionJ11", new CAMQManagedConnectionJ11());
		mqClassInstances.put("com.ibm.mq.MQSESSIONClient", new CAMQSESSIONClient());
		mqClassInstances.put("com.ibm.mq.MQSESSION", new CAMQSESSION());
		mqClassInstances.put("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener", new CAMQJMSFacadeMessageListener());
		mqClassInstances.put("com.ibm.mq.jms.MQSession$FacadeMessageListener", new CAMQJMSFacadeMessageListener());

	}

	/**
	 * Returns a new handler for each call, so calls on other threads never share its names; null
	 * for any class name not registered above, so callers must handle unmonitored classes.
	 */
	public PlaceHolder getInstance(String classTypeToCheck){
		PlaceHolder handler = mqClassInstances.get(classTypeToCheck);
		try {
			// newInstance needs an accessible no-argument constructor; if it throws, a warning is
			// logged and null is returned, the same result as for an unregistered name.
			return handler == null ? null : handler.getClass().newInstance();
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), "MonitoredClassFactory:getInstance:Exception: " + e.getMessage());
			return null;
		}
	}
	
	public static void loadMQClasses(Object invocationObject){
		if(!classesLoaded){
			// The traced object's own loader is used, so MQ classes are resolved through the
			// application's loader; once the flag is set, objects from other loaders do not repeat
			// the setup.
			ClassLoader classloader = invocationObject.getClass().getClassLoader();
			MQClassLoaderUtil.initialize(classloader);
			Reflection.initialise(classloader);        
			classesLoaded = true;
		}
	}
}
