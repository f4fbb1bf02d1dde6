/*
 * Resolves the names reported for an MQ topic or destination object being traced, reading private
 * fields of the invocation object's ancestor classes by reflection. Each getter stores its result
 * in a field inherited from PlaceHolder and returns it. On any exception that field keeps its
 * earlier value, which is the PlaceHolder default on a fresh handler. The queue manager name comes
 * through the CAMQUtils and CAQueueManagerUtils helpers.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQTopic extends PlaceHolder {

	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	@Override
	public String getDestinationType(InvocationData invocationdata){
		Object mqObject = invocationdata.getInvocationObject();
		try {
			// The field is read from the direct superclass, since that class is the one that
			// declares it, not the object's own class; a null value fails the Integer unboxing and
			// lands in the catch.
			int type = (Integer) ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass(), mqObject, "destinationType");
			  // Any other type code leaves destinationObjectType unchanged, which is
			  // "UnknownDestination" on a new handler.
			  if ( type == QueueVO.QUEUETYPE_PREDEFINED) 
				  destinationObjectType = "Queues";							  
			  else if ( type == QueueVO.TOPIC_DEF_TYPE) 
				  destinationObjectType = "Topics";
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getDestinationType:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
		// The message is written at info level, but only when debug is enabled for the module.
		if (logger.isDebugEnabled(MQPPLog.getModule()))
			logger.info(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getDestinationType:Destination Type: ").append(destinationObjectType).toString());
		return destinationObjectType;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		Object mqObject = invocationdata.getInvocationObject();
		try {
			Object mqQueueManagerObject = CAMQUtils.getDestinationInfoFromSession(mqObject);
			// If either helper throws, qmname stays at its default "UnknownQueueManager".
			qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getQueueManagerName:Exception: ").append(e.getMessage()).toString());
			logger.debug(MQPPLog.getModule(), "CAMQTopic:getQueueManagerName:Exception: ", e);
		}
		if (logger.isDebugEnabled(MQPPLog.getModule()))
			logger.debug(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getQueueManagerName:Queue Manager name: ").append(qmname).toString());
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata){
		Object mqObject = invocationdata.getInvocationObject();
		try {
			// The name is read only when the direct superclass is MQDestination, and it is taken
			// from one level above that; for any other class queuename keeps its default.
			if (mqObject.getClass().getSuperclass().getCanonicalName().equals("com.ibm.mq.MQDestination")) 
				queuename = (String) ReflectionUtils.getFieldValueOfObject(mqObject.getClass().getSuperclass().getSuperclass(), mqObject, "name");
			// Dynamic queue names are replaced by one fixed label so all dynamic queues report
			// under the same name; the null check skips this test when the field held null.
			if(queuename != null && CAQueueUtils.isDynamicQueue(mqObject, queuename))
				queuename = "Dynamic Queues";
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getQueueName:Exception: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
		if (logger.isDebugEnabled(MQPPLog.getModule()))
			logger.debug(MQPPLog.getModule(), new StringBuilder("CAMQTopic:getQueueName:Queue Name: ").append(queuename).toString());
		return queuename;
	}

}
