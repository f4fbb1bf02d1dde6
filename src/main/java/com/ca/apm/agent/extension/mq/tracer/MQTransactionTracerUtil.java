/*
 * Static reflection helpers that the MQ tracer calls on IBM MQ classic messages, JMS messages,
 * destinations, sessions and distribution lists, using method and field handles inherited from
 * MQClassLoaderUtil rather than direct calls. They read message and correlation ids as upper-case
 * hex strings, mark outgoing messages with report options, a reply-to queue or correlation
 * properties, and add the ids to transaction traces as "Cor"-prefixed parameters. For activity
 * tracking, createDummyMessage or createDummyJMSMessage builds a text record that putDummyMessage
 * or sendDummyMessage writes to SYSTEM.ADMIN.ACTIVITY.QUEUE through a queue or producer cached per
 * queue manager or session. Three synchronized weak maps hold those caches and distribution-list
 * lookups, and clearAllObjects closes and empties them. Most methods catch failures, log them and
 * return a default such as null, zero or the 48-zero id.
 */
package com.ca.apm.agent.extension.mq.tracer;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.ca.apm.agent.extension.mq.utils.MQClassLoaderUtil;
import com.ca.apm.agent.extension.mq.utils.QMRepository;
import com.ca.apm.agent.extension.mq.utils.QMVO;
import com.ca.apm.agent.extension.mq.utils.QueueManagerRepository;
import com.ca.apm.agent.extension.mq.utils.QueueRepository;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

@SuppressWarnings("rawtypes")
public class MQTransactionTracerUtil extends MQClassLoaderUtil implements MQTransactionTracerConstants {

	/**
	 * Weakly keyed by distribution list object and synchronized; each value caches the list's
	 * queue manager and its name once getDistributionListQueueManager or
	 * getDistributionListQueueManagerName has resolved them, so later calls skip the reflective
	 * field read. clearAllDistributionLists empties it.
	 */
	public static Map<Object, MQDistributionListVO> distributionListObjects = Collections.synchronizedMap(new WeakHashMap<Object, MQDistributionListVO>());
    /**
     * Both caches are weakly keyed, and hold their queue or producer weakly too, since it refers
     * to its queue manager or session (which holds it while it is open); so an entry disappears
     * once its queue manager or session is no longer referenced. The cached queue or producer is
     * not closed when that happens; only clearAllObjects closes them. Both are synchronized, and a
     * lookup that opens a missing queue or producer holds the map's lock until it is cached.
     */
    public static Map<Object, WeakReference<Object>> qmActivityQueues = Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<Object>>());
	public static Map<Object, WeakReference<Object>> sessionMessageProducers = Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<Object>>());
    private static final Module kModule = MQPPLog.getModule();
    /**
     * Prefix for log lines; the trailing dot makes them read as
     * "MQTransactionTracerUtil.method(...)".
     */
    private static final String CLASS_NAME = "MQTransactionTracerUtil."; //$NON-NLS-1$
	public static final String CORRELATION_ATTR_NAME = "CorID";

	/**
	 * Message property that carries the correlation id.
	 */
	public static final String MQ_CORRELATION_PROPERTY_NAME = "CA_APM_CorID";
	/**
	 * Message property holding the destination queue name; addCustomMQCorrelationParameter and
	 * updateDestinationQueueName write it and getDestinationQueueName reads it back.
	 */
	public static final String MQ_DESTINATION_PROPERTY_NAME = "CA_APM_Destination_Queue_Name";

    private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	/**
	 * Picks the accessor by matching com.ibm.jms.JMSMessage or
	 * com.ibm.msg.client.jms.internal.JmsMessageImpl against the message's class, its superclass
	 * or the class above that, so subclasses up to two levels down use the cached handles; any
	 * other class has getJMSCorrelationID looked up by name on each call. A null message, a null
	 * id or any failure yields the 48-zero default, and the result is upper-cased.
	 */
	public static String getJMSCorrelationID(Object jmsMessage)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSCorrelationID(jmsMessage) entry"); //$NON-NLS-1$
        }

		// The 48-zero string is the "no id" value; addToCorrelation and populateCorrelationID skip
		// it, so a failed read adds nothing to the trace.
		String correlationID = "000000000000000000000000000000000000000000000000";
		try {
			if( jmsMessage != null ) {
				Class<?> jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

				if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
				{
					correlationID = (String)mJMSMessage_getJMSCorrelationID.invoke(jmsMessage);
                }
				else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
					 	 jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
				{
					correlationID = (String)mJmsMessageImpl_getJMSCorrelationID.invoke(jmsMessage);
				}
				else
				{
					Method mMessage_getJMSCorrelationID = jmsMessageClass.getMethod("getJMSCorrelationID");
					correlationID = (String)mMessage_getJMSCorrelationID.invoke(jmsMessage);
				}
				
				// Values longer than 48 characters lose exactly their first three: a 51-character
				// value keeps 48, while a 60-character one would still keep 57. Values of 48 or
				// fewer are returned whole.
				if(correlationID != null && correlationID.length() > 48 ){
					correlationID = correlationID.substring(3);
				}
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getJMSCorrelationID(jmsMessage) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSCorrelationID(jmsMessage) correlationID " + correlationID); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getJMSCorrelationID(jmsMessage) exit"); //$NON-NLS-1$
        }

		return ( correlationID == null ? "000000000000000000000000000000000000000000000000" : correlationID.toUpperCase());
    }

    /**
     * Same class dispatch, defaults, trimming and upper-casing as getJMSCorrelationID, applied to
     * the JMS message id instead of the correlation id.
     */
    public static String getJMSMessageID(Object jmsMessage)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSMessageID(jmsMessage) entry"); //$NON-NLS-1$
        }
		String messageID = "000000000000000000000000000000000000000000000000";
		try {
			if( jmsMessage != null ) {
				Class<?> jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

				if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
				{
					messageID = (String)mJMSMessage_getJMSMessageID.invoke(jmsMessage);
                }
				else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
					 	 jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
				{
					messageID = (String)mJmsMessageImpl_getJMSMessageID.invoke(jmsMessage);
				}
				else
				{
					Method mMessage_getJMSMessageID = jmsMessageClass.getMethod("getJMSMessageID");
					messageID = (String)mMessage_getJMSMessageID.invoke(jmsMessage);
				}
				
				// A 51-character id keeps its last 48 characters; shorter ids pass through
				// unchanged.
				if(messageID != null && messageID.length() > 48 ){
					messageID = messageID.substring(3);
				}
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getJMSMessageID(jmsMessage) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSMessageID(jmsMessage) messageID " + messageID); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getJMSMessageID(jmsMessage) exit"); //$NON-NLS-1$
        }

		return ( messageID == null ? "000000000000000000000000000000000000000000000000" : messageID.toUpperCase());
    }
	
	/**
	 * Prepares an outgoing JMS message: sets its reply-to to jmsDestination only when the
	 * application left it null, and writes JMS_IBM_MQMD_Report as 4 ORed with whatever report
	 * value the message already carries. Dispatch is by class name as in getJMSCorrelationID.
	 * Nothing happens when either argument is null; any failure is logged and the message may be
	 * left partly updated.
	 */
	public static void setJMSReportbitAndReplyToQueue(Object jmsMessage, Object jmsDestination)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setJMSReportbitAndReplyToQueue(jmsMessage) entry"); //$NON-NLS-1$
        }
		Object replyToQueue = null;
		// Starting value ORed with the existing report value: existing 16 gives 20, existing 0 or
		// an unreadable property gives 4, and bits the application set are never cleared.
		int reportOpts = 4;
        try {
			if( jmsMessage != null && jmsDestination != null ) {
				Class<? extends Object> jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

				if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
				{
					replyToQueue = ReflectionUtils.invokeMethodOnObject(jmsMessage, "getJMSReplyTo", new Class[0], new Object[0]);
					// Reply-to is read first so that an application-supplied reply destination is
					// left alone.
					if(replyToQueue == null)
					{
						mJMSMessage_setJMSReplyTo.invoke(jmsMessage, jmsDestination);
					}
					
					// Reading the report property has its own try so that a missing or unreadable
					// property only drops the OR step; the value 4 is still written on the next
					// statement.
					try {
						Integer reportOptions = (Integer)mJMSMessage_getIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report"); 
						if(reportOptions != null && reportOptions.intValue() != 0)
						{
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch(Exception e) {
						logger.warn("Failed to get JMS report options");
						logger.debug(e);
					}
									
	                mJMSMessage_setIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report", new Integer(reportOpts));
                }
				else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
					 	 jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
				{
					replyToQueue = mJmsMessageImpl_getJMSReplyTo.invoke(jmsMessage);
					if(replyToQueue == null)
					{
						mJmsMessageImpl_setJMSReplyTo.invoke(jmsMessage, jmsDestination);
					}
	
					try {
						Integer reportOptions = (Integer)mJmsMessageImpl_getIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report"); 
						if(reportOptions != null && reportOptions.intValue() != 0)
						{
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch(Exception e) {
						logger.warn("Failed to get JMS report options for JMS Internal Classes");
						logger.debug(e);
					}
														
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report", new Integer(reportOpts));
				}
				else
				{
					// Fallback for other JMS implementations: getJMSReplyTo, setJMSReplyTo,
					// getIntProperty and setIntProperty are looked up by name on the runtime class
					// each call; a missing method throws NoSuchMethodException and ends the method
					// through the outer catch.
					Method mMessage_getJMSReplyTo = jmsMessageClass.getMethod("getJMSReplyTo");
					replyToQueue = mMessage_getJMSReplyTo.invoke(jmsMessage);
					if(replyToQueue == null)
					{
						Method mMessage_setJMSReplyTo = jmsMessageClass.getMethod("setJMSReplyTo", new Class[] {CLS_Destination});
						mMessage_setJMSReplyTo.invoke(jmsMessage, jmsDestination);
					}
					
					Method mMessage_getIntProperty = jmsMessageClass.getMethod("getIntProperty", new Class[] {String.class});
					try {
						Integer reportOptions = (Integer)mMessage_getIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report"); 
						if(reportOptions != null && reportOptions.intValue() != 0)
						{
							reportOpts = reportOpts | reportOptions.intValue();
						}
					} catch(Exception e) {
						logger.warn("Failed to get JMS report options");
						logger.debug(e);
					}
														
					Method mMessage_setIntProperty = jmsMessageClass.getMethod("setIntProperty", new Class[] {String.class, Integer.TYPE});
					mMessage_setIntProperty.invoke(jmsMessage, "JMS_IBM_MQMD_Report", new Integer(reportOpts));
				}
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "setJMSReportbitAndReplyToQueue(jmsMessage) " , e); //$NON-NLS-1$
			logger.debug(e);
		}
		
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setJMSReportbitAndReplyToQueue(jmsMessage) exit"); //$NON-NLS-1$
        }
    }

	/**
	 * Sets a boolean property on a JMS destination through the JmsPropertyContextImpl handle; a
	 * null destination is skipped and a failed call is only logged.
	 */
	public static void setJMSDestinationBooleanProperty(Object jmsDestination, String propertyName, boolean propertyValue)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) entry"); //$NON-NLS-1$
        }
		
		try {
			if( jmsDestination != null ) {
				mJmsPropertyContextImpl_setBooleanProperty.invoke(jmsDestination, propertyName, new Boolean(propertyValue));
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) " , e); //$NON-NLS-1$
		}
		
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) exit"); //$NON-NLS-1$
        }
	}

	/**
	 * Returns the destination's name through the JmsDestinationImpl handle when the exact runtime
	 * class is one of the four listed; every other class, including both temporary queue classes,
	 * leaves the result null.
	 */
	public static String getJMSDestinationName(Object jmsDestination)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSDestinationName(jmsDestination) entry"); //$NON-NLS-1$
        }

		String jmsDestinationName = null;
		try {
	        if( jmsDestination != null ) {
	        	Class<? extends Object> jmsDestinationClass = jmsDestination.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();

				if(	jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue") 						||
					jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination") 					||
					jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")||
					jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsJndiDestinationImpl") )
				{
					jmsDestinationName = (String)mJmsDestinationImpl_getName.invoke(jmsDestination);
                }
				else if( jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue"))
				{
					
				}
				else if(jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl"))
				{
					
				}
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getJMSDestinationName(jmsDestination) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSDestinationName(jmsDestination) jmsDestinationName " + jmsDestinationName); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getJMSDestinationName(jmsDestination) exit"); //$NON-NLS-1$
        }

		return jmsDestinationName;
    }

	/**
	 * Thin wrapper over CAMQUtils.getJMSObjectProperties that returns null for a null object or
	 * when that call throws.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> getJMSPropertiesObject(Object jmsObject, Object jmsDestination)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSPropertiesObject(jmsObject) entry"); //$NON-NLS-1$
        }

		Map<Object, Object> jmsProperties = null;
		try {
	        if( jmsObject != null ) {
				jmsProperties = CAMQUtils.getJMSObjectProperties(jmsObject, jmsDestination);
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getJMSPropertiesObject(jmsObject) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSPropertiesObject(jmsObject) jmsProperties " + jmsProperties); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getJMSPropertiesObject(jmsObject) exit"); //$NON-NLS-1$
        }

		return jmsProperties;
    }
	
	/**
	 * Walks from a wrapper producer or sender to its common producer object and then to that
	 * object's session field; consumers and receivers go through the common consumer the same way.
	 * Any other class name, or a failure, returns null.
	 */
	public static Object getJMSSessionObject(Object jmsObject)
    {    	
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSSessionObject(jmsObject) entry"); //$NON-NLS-1$
		}
		Object jmsSessionObject = null;
		try {
			if( jmsObject != null ) {

				String jmsObjectClassName = jmsObject.getClass().getName();
	
				if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageProducer") ||
				    jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueSender") )
				{
					/* Session */
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer.get(jmsObject);
					jmsSessionObject = fJmsMessageProducerImpl_session.get(jmsMessageProducerObject);
				}
				else if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer") ||
				    jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueReceiver") )
				{
					/* Session */
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer.get(jmsObject);
					jmsSessionObject = fJmsMessageConsumerImpl_session.get(jmsMessageConsumerObject);
				}
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getJMSSessionObject(jmsObject) " , e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSSessionObject(jmsObject) exit"); //$NON-NLS-1$
		}
		
		return jmsSessionObject;
    }
    
    /**
     * Resolves the destination of a producer, consumer or listener by reading private fields. For
     * producers and consumers the inner object's exact class decides which field holds the queue
     * or destination; an unmatched inner class leaves the result null. Listener wrappers are
     * handled in the later branches.
     */
    public static Object getJMSDestinationObject(Object jmsObject)
    {    	
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSDestinationObject(jmsObject) entry"); //$NON-NLS-1$
		}

		Object jmsDestinationObject = null;
		try {
	        if( jmsObject != null ) {
	        	String jmsObjectClassName = jmsObject.getClass().getName();

				if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageProducer") ||
					jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueSender") )
				{
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer.get(jmsObject);
					String jmsMessageProducerClassName = jmsMessageProducerObject.getClass().getName();
					if(jmsMessageProducerClassName.equals("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl"))
					{
						jmsDestinationObject = fJmsQueueSenderImpl_queue.get(jmsMessageProducerObject);
					}
					else if(jmsMessageProducerClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl"))
					{
						jmsDestinationObject = fJmsMessageProducerImpl_destination.get(jmsMessageProducerObject);
					}
				}
				else if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer") ||
					jmsObjectClassName.equals("com.ibm.mq.jms.MQQueueReceiver") )
				{
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer.get(jmsObject);
					String jmsMessageConsumerClassName = jmsMessageConsumerObject.getClass().getName();
					if(jmsMessageConsumerClassName.equals("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl"))
					{
						jmsDestinationObject = fJmsQueueReceiverImpl_queue.get(jmsMessageConsumerObject);
					}
					else if(jmsMessageConsumerClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl"))
					{
						jmsDestinationObject = fJmsMessageConsumerImpl_destination.get(jmsMessageConsumerObject);
					}
				}
				else if( jmsObjectClassName.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener") )
				{
					// The MQSession listener branch does nothing while the field handle is null;
					// otherwise it reads the wrapped listener and, unless that is a
					// MessageEndpointWrapper, reads a declared "jmsDest" field from the listener's
					// own class.
					if(fMQSession$FacadeMessageListener_listener != null)
					{
						Object mdbWrapperObject = fMQSession$FacadeMessageListener_listener.get(jmsObject);
						String mdbWrapperObjectClassName = mdbWrapperObject.getClass().getName();
						if(!mdbWrapperObjectClassName.equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper"))
						{
							Field mdbWrapperJmsDest = null;
							
							// getDeclaredField searches only the listener's own class, so a class
							// that inherits jmsDest or lacks it throws NoSuchFieldException, which
							// the catch below turns into a null result with a warning.
							mdbWrapperJmsDest = mdbWrapperObject.getClass().getDeclaredField("jmsDest");
							mdbWrapperJmsDest.setAccessible(true);
							jmsDestinationObject = mdbWrapperJmsDest.get(mdbWrapperObject);
						}
					}
				}
				else if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener"))
				{
					// This handle is filled lazily by getJMSListenerParent; while it is still null
					// this branch returns null.
					if(fMQMessageConsumer$FacadeMessageListener_this$0 != null)
					{
						Object jmsParentObject = fMQMessageConsumer$FacadeMessageListener_this$0.get(jmsObject);
					
						// Recurses with the enclosing consumer, which then matches the consumer
						// branch above; a null parent returns null immediately.
						jmsDestinationObject = getJMSDestinationObject(jmsParentObject);
					}
				}
	        }
		} catch (NoSuchFieldException nsfEx) {
			jmsDestinationObject = null;
			logger.warn(kModule, CLASS_NAME + "getJMSDestinationObject(jmsObject) " + nsfEx.getMessage()); //$NON-NLS-1$
		} catch (Exception e){
			logger.warn(kModule, CLASS_NAME + "getJMSDestinationObject(jmsObject) " , e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSDestinationObject(jmsObject) jmsDestinationObject " + jmsDestinationObject); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getJMSDestinationObject(jmsObject) exit"); //$NON-NLS-1$
		}
		
		return jmsDestinationObject;
    }	

	/**
	 * Returns the enclosing instance that an MQ listener wrapper holds in its this$0 field: an
	 * MQSession for the session listener or an MQMessageConsumer for the consumer listener. The
	 * field handle is looked up on first use and kept in the shared static, which
	 * getJMSDestinationObject also relies on. Other classes, null input or a missing field return
	 * null.
	 */
	public static Object getJMSListenerParent(Object jmsListenerObject)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSListenerParent(jmsObject) entry"); //$NON-NLS-1$
        }
		
		Object jmsListenerParent = null;
		try {
	        if( jmsListenerObject != null ) {
	        	String jmsObjectClassName = jmsListenerObject.getClass().getName();

				if( jmsObjectClassName.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener") )
				{
					// First call per listener type resolves and opens up the field; two threads
					// racing here both assign an equivalent Field, so the result is the same.
					if (fMQSession$FacadeMessageListener_this$0 == null)
					{
						fMQSession$FacadeMessageListener_this$0 = jmsListenerObject.getClass().getDeclaredField("this$0");
						fMQSession$FacadeMessageListener_this$0.setAccessible(true);
					}
					jmsListenerParent = fMQSession$FacadeMessageListener_this$0.get(jmsListenerObject);
				}
				else if( jmsObjectClassName.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener"))
				{
					if (fMQMessageConsumer$FacadeMessageListener_this$0 == null)
					{
						fMQMessageConsumer$FacadeMessageListener_this$0 = jmsListenerObject.getClass().getDeclaredField("this$0");
						fMQMessageConsumer$FacadeMessageListener_this$0.setAccessible(true);
					}
					jmsListenerParent = fMQMessageConsumer$FacadeMessageListener_this$0.get(jmsListenerObject);
				}
	        }
		} catch (NoSuchFieldException nsfEx) {
			jmsListenerParent = null;
			logger.warn(kModule, CLASS_NAME + "getJMSListenerParent(jmsObject) " + nsfEx.getMessage()); //$NON-NLS-1$
		} catch (Exception e){
			logger.warn(kModule, CLASS_NAME + "getJMSListenerParent(jmsObject) " , e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSListenerParent(jmsObject) jmsListenerParent " + jmsListenerParent); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getJMSListenerParent(jmsObject) exit"); //$NON-NLS-1$
		}
		
		return jmsListenerParent;
    }		
	
	/**
	 * Reads the MQMD correlation id of a classic MQ message and returns it as 48 upper-case hex
	 * characters, or the 48-zero default if the class is not recognized or reading fails. The
	 * message must not be null, because getClass is called before the try.
	 */
	public static String getMQCorrelationID(Object mqMessage)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQCorrelationID(mqMessage) entry"); //$NON-NLS-1$
        }

		String correlationID = "000000000000000000000000000000000000000000000000";
		Class<? extends Object> mqMessageClass = mqMessage.getClass();
		
		// Normalizes the class: com.ibm.mq.MQMessage, or any class whose superclass is
		// com.ibm.mq.MQMsg2, is replaced by its superclass, so the branches below see either
		// MQMsg2 (getter methods) or MQMD (fields).
		if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
		   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
		{
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		
		try {
				String corrID;
				if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
				{
					// The id object is Java-serialized and the whole stream is hex-encoded; the
					// array bytes are written last, so keeping the final 48 hex characters keeps
					// the last 24 bytes, which is the id itself for a 24-byte array.
					corrID = getHexId(getBytes(mMQMsg2_getCorrelationId.invoke(mqMessage)));
					int length = 0;
					if ( corrID != null )
					{
						// Example: a 102-character hex string gives length 54 and substring(54,
						// 102), the last 48 characters.
						length = corrID.length() - 48;
						correlationID = corrID.substring(length, corrID.length());
					}
					if( logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "MQMsg2 correlationID: " + correlationID); //$NON-NLS-1$
					}
				}
				else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
				{
					corrID = getHexId(getBytes(fMQMD_correlationId.get(mqMessage)));
					int length = corrID.length() - 48;
					correlationID = corrID.substring(length, corrID.length());
					if( logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "MQMessage correlationID: " + correlationID); //$NON-NLS-1$
					}
				}				
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getMQCorrelationID(mqMessage) " , e); //$NON-NLS-1$
		}
				
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQCorrelationID(mqMessage) exit"); //$NON-NLS-1$
        }
		return ( correlationID == null ? "000000000000000000000000000000000000000000000000" : correlationID.toUpperCase());
	}
	
	/**
	 * Mirror of getMQCorrelationID for the message id, with the same class normalization,
	 * serialization, last-48-character slice and 48-zero default; a null message throws before the
	 * try.
	 */
	public static String getMQMessageID(Object mqMessage)
    {
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageID(mqMessage) entry"); //$NON-NLS-1$
        }

		String messageID = "000000000000000000000000000000000000000000000000";
		Class<? extends Object> mqMessageClass = mqMessage.getClass();
		if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
		   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
		{
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		
		try {
				String msgID;
				if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
				{
					// getBytes returns null for a null id and getHexId passes null through, so a
					// missing id leaves the 48-zero default.
					msgID = getHexId(getBytes(mMQMsg2_getMessageId.invoke(mqMessage)));
					int length = 0;
					if ( msgID != null )
					{
						length = msgID.length() - 48;
						messageID = msgID.substring(length, msgID.length());
					}	
					if( logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "MQMsg2 messageID: " + messageID); //$NON-NLS-1$
					}
				}
				else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
				{
					msgID = getHexId(getBytes(fMQMD_messageId.get(mqMessage)));
					int length = msgID.length() - 48;
					messageID = msgID.substring(length, msgID.length());
					if( logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "MQMessage messageID: " + messageID); //$NON-NLS-1$
					}
				}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getMQMessageID(mqMessage) " , e); //$NON-NLS-1$
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageID(mqMessage) exit"); //$NON-NLS-1$
        }
		return ( messageID == null ? "000000000000000000000000000000000000000000000000" : messageID.toUpperCase());
    }

	/**
	 * Prepares an outgoing classic MQ message: points its reply-to queue at
	 * SYSTEM.ADMIN.ACTIVITY.QUEUE when the application left it unset, ORs 4 into the report field,
	 * and logs the user id at info level when TraceProperties.extractUserid is on. The message
	 * must not be null, since its class is read outside the try.
	 */
	public static void setReportbitAndReplyToQueue(Object mqMessage)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setReportbitAndReplyToQueue(mqMessage) entry"); //$NON-NLS-1$
        }
			
		String replyToQueue = null, sUserId;
		int reportOpts = 4;
		Class<?> mqMessageClass = mqMessage.getClass();
		if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
		   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
		{
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		try {
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
			{
				replyToQueue= (String)mMQMsg2_getReplyToQueueName.invoke(mqMessage);
				// Add reply to Queue only if it was not set by the application.
				if( replyToQueue == null || (replyToQueue=replyToQueue.trim()).length()==0 || "CA_WILY_REPLY_NONE".equals(replyToQueue))
					mMQMsg2_setReplyToQueueName.invoke(mqMessage, "SYSTEM.ADMIN.ACTIVITY.QUEUE");
				// Example: a report value of 16 becomes 20; existing bits are kept.
				reportOpts |= ((Integer)mMQMsg2_getReport.invoke(mqMessage)).intValue();
				mMQMsg2_setReport.invoke(mqMessage, new Integer(reportOpts));
				if (TraceProperties.extractUserid) {
	                sUserId = (String)mMQMsg2_getUserId.invoke(mqMessage);
                    if ( sUserId != null && (sUserId=sUserId.trim()).length() > 0 )
                        logger.info(kModule, "UserId: " + sUserId);
                }
	        }
			else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
			{
				// Unlike the MQMsg2 branch, this MQMD branch treats only null or blank as unset;
				// "CA_WILY_REPLY_NONE" is kept as the reply-to here.
				replyToQueue = (String)fMQMD_replyToQueueName.get(mqMessage);
				// Add reply to Queue only if it was not set by the application.
				if( replyToQueue == null || replyToQueue.trim().length()==0 )
					fMQMD_replyToQueueName.set(mqMessage, "SYSTEM.ADMIN.ACTIVITY.QUEUE");
				// Field access is used instead of getters; getInt and setInt need the report field
				// to be an int primitive.
				reportOpts |= fMQMD_report.getInt(mqMessage);
				fMQMD_report.setInt(mqMessage, reportOpts);
				if (TraceProperties.extractUserid) {
	                sUserId = (String)fMQMD_userId.get(mqMessage);
                    if ( sUserId != null && (sUserId=sUserId.trim()).length() > 0 )
                        logger.info(kModule, "UserId: " + sUserId);
                }
	        	
			}   		   	
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "setReportbitAndReplyToQueue(mqMessage) " , e); //$NON-NLS-1$
		}
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setReportbitAndReplyToQueue(mqMessage) exit"); //$NON-NLS-1$
        }
    }

	/**
	 * Overwrites the user id of a classic MQ message with "CA_WILY", via setUserId for MQMsg2 or
	 * the userId field for MQMD; other classes are left unchanged and a null message throws before
	 * the try.
	 */
	public static void setMessageUserID(Object mqMessage)
	{
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setMessageUserID(mqMessage) entry"); //$NON-NLS-1$
        }
		
		String userID = "CA_WILY";
	
		Class<?> mqMessageClass = mqMessage.getClass();
		
		if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
		   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
		{
			mqMessageClass = mqMessageClass.getSuperclass();
		}
		
		try {
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
			{
				mMQMsg2_setUserId.invoke(mqMessage, userID);
			}
			else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
			{
				fMQMD_userId.set(mqMessage, userID);
			}	
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "setMessageUserID(mqMessage) " , e); //$NON-NLS-1$
		}
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setMessageUserID(mqMessage) exit"); //$NON-NLS-1$
        }    
	}

	/**
	 * This and the following getters look up the QueueVO from QueueRepository on every call and
	 * return one attribute; they have no exception handling, so a failing lookup or a null QueueVO
	 * reaches the caller.
	 */
	public static int getAliasBaseQueueType(Object mqQueue, String qName)
    {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueType();
    }
	
	public static int getAliasBaseQueueDefinitionType(Object mqQueue, String qName)
	{
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueDefinitionType();
	}

	public static String getAliasBaseQueueName(Object mqQueue, String qName)
    {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueName();
    }

	public static int getQueueDefinitionType(Object mqQueue, String qName)
    {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueDefinitionType();
    }

	public static int getQueueType(Object mqQueue, String qName)
    {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueType();
    }

	/**
	 * Passes a null queue name, so QueueRepository has only the queue object to go on.
	 */
	public static String getQueueManagerName(Object mqQueue)
    {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, null);
		return queueVO.getQmName();
    }

	/**
	 * Source precedence is props, then mqQueue, then mqQueueManager: a non-null props map goes to
	 * QueueRepository with the properties even when mqQueue is null. With all three null the
	 * result is null.
	 */
	public static QueueVO getQueueVO(Object mqQueue, Object mqQueueManager, String queueName, Map<Object, Object> props)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueVO(mqQueue, mqQueueManager, queueName, props) entry"); //$NON-NLS-1$
        }

		QueueVO queueVO = null;
		if( props != null ) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName, props);
        }
		else if( mqQueue != null ) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName);
        }
		else if( mqQueueManager != null ) {		
			queueVO = QueueManagerRepository.getQueueVO(mqQueueManager, queueName);
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueVO(mqQueue, mqQueueManager, queueName, props) queueVO " + queueVO); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getQueueVO(mqQueue, mqQueueManager, queueName, props) exit"); //$NON-NLS-1$
        }

		return queueVO;
	}

    /**
     * Topics get their queue manager from CAMQUtils.getDestinationInfoFromSession; every other
     * object has its mgr field read through the MQQueue handle. Null input or a failure returns
     * null.
     */
    public static Object getQueueManager(Object mqQueue)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueManager(mqQueue) entry"); //$NON-NLS-1$
        }

		Object qm = null;
		if( mqQueue == null ) {
			return qm;
        }

		try {
			// Topics resolve their queue manager through the session
            if(mqQueue.getClass().getName().equals("com.ibm.mq.MQTopic"))
            	qm = CAMQUtils.getDestinationInfoFromSession(mqQueue);
            else
        		qm = fMQQueue_mgr.get(mqQueue);
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getQueueManager(mqQueue) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueManager(mqQueue) qm " + qm); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getQueueManager(mqQueue) exit"); //$NON-NLS-1$
        }

		return qm;
	}

    /**
     * Delegates to QMRepository with no exception handling here, so a failing lookup reaches the
     * caller.
     */
    public static String getQMName(Object mqQueueManager)
    {
		QMVO qmVO = QMRepository.getQMVO(mqQueueManager);
		return qmVO.getQMName();
	}

    /**
     * Reads the managed object's name field and trims it, since the stored name may carry trailing
     * blanks; a null queue, a null name or a failed read returns null with a warning.
     */
    public static String getQueueName(Object mqQueue)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueName(mqQueue) entry"); //$NON-NLS-1$
        }

		String qName = null;
		if( mqQueue == null ) {
			return qName;
		}

		try {
			qName = ((String)fMQManagedObject_name.get(mqQueue)).trim();
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getQueueName(mqQueue) " , e); //$NON-NLS-1$
		}

    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getQueueName(mqQueue) qName " + qName); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getQueueName(mqQueue) exit"); //$NON-NLS-1$
        }

		return qName;
    }

	/**
	 * Builds a new MQMessage that records one put for the activity queue: its correlation id is
	 * the original message id, it is non-persistent, has format "MQSTR   ", and its body is a
	 * "||"-separated key=value record. objMessageID, when given, overrides the id read from
	 * mqMessage. Any failure is logged and the result may be null.
	 */
	public static Object createDummyMessage(QueueVO queueVO, Object mqMessage, Object objMessageID)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createDummyMessage(queueVO, mqMessage, objMessageID) entry"); //$NON-NLS-1$
        }

		Object dummyMQMessage = null;
		Object arrMessageId = objMessageID;
		String sUserId = "";
		long lPutDateTime = 0;
		int expiryTime  = -1;
		
		// Resolves the reflective handles against the original message's class loader before any
		// of them is used below.
		MQClassLoaderUtil.initialize(mqMessage.getClass().getClassLoader());
		try {
			Class<? extends Object> mqMessageClass = mqMessage.getClass();
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
				mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
			{
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
			{
				if(arrMessageId == null)
					arrMessageId = mMQMsg2_getMessageId.invoke(mqMessage);
		    	
		    	// A null user id makes trim throw, which the catch logs; the dummy message is then
		    	// not built.
		    	sUserId = ((String)mMQMsg2_getUserId.invoke(mqMessage)).trim();
		    	
		    	expiryTime = (Integer)mMQMsg2_getExpiry.invoke(mqMessage);
		    	
		    	lPutDateTime = (Long)mMQMsg2_getPutTimeMillis.invoke(mqMessage);
				
			}
			else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
			{
				if(arrMessageId == null)
					arrMessageId = fMQMD_messageId.get(mqMessage);
		    	
		    	sUserId = ((String)fMQMD_userId.get(mqMessage)).trim();
		    	
		    	expiryTime = fMQMD_expiry.getInt(mqMessage);
		    	
		    	// The MQMD path takes the put time from its GregorianCalendar; the MQMsg2 path
		    	// gets milliseconds directly from getPutTimeMillis.
		    	lPutDateTime = ((GregorianCalendar)fMQMD_putDateTime.get(mqMessage)).getTimeInMillis();
			}
			
			dummyMQMessage = CLS_MQMessage.newInstance();
			// Carrying the original message id as correlation id is what links this activity
			// record back to the traced message.
			fMQMD_correlationId.set(dummyMQMessage, arrMessageId);
			fMQMD_persistence.setInt(dummyMQMessage, 0);
			// Format names are eight characters wide, hence the three trailing blanks after MQSTR.
			fMQMD_format.set(dummyMQMessage, "MQSTR   ");
			
			
			// Example body:
			// "APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=1700000000000||QUEUE_MANAGER_NAME=QM1||QUEUE_NAME=Q1||USER_ID=app||MESSAGE_EXPIRY=-1",
			// with the put time shifted by convertTimeinMillisToGMT.
			mMQMessage_writeString.invoke(dummyMQMessage, new StringBuilder("APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=").append(convertTimeinMillisToGMT(lPutDateTime)).toString() +
										  "||QUEUE_MANAGER_NAME=" + queueVO.getQmName() +
										  "||QUEUE_NAME=" + queueVO.getQueueName() +
										  "||USER_ID=" + sUserId +
			                              "||MESSAGE_EXPIRY=" + String.valueOf(expiryTime));
			
		} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "createDummyMessage(queueVO, mqMessage, objMessageID) ", e);
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createDummyMessage(queueVO, mqMessage, objMessageID) dummyMQMessage " + dummyMQMessage); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "createDummyMessage(queueVO, mqMessage, objMessageID) exit"); //$NON-NLS-1$
        }

		return dummyMQMessage;
	}

    /**
     * Writes the dummy message to SYSTEM.ADMIN.ACTIVITY.QUEUE on the given queue manager, opening
     * that queue on first use and caching it in qmActivityQueues. A null message returns at once;
     * failures to open or put are logged, not thrown.
     */
    public static void putDummyMessage(Object mqQueueManager, Object dummyMQMessage)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "putDummyMessage(mqQueueManager, dummyMQMessage) entry"); //$NON-NLS-1$
        }

		if(dummyMQMessage == null)
		{
			if(logger.isDebugEnabled(kModule))
			{
				logger.debug(kModule, CLASS_NAME + "putDummyMessage(mqQueueManager, dummyMQMessage) Input dummy MQ message is NULL");
			}
			return;
		}
		
		Object activityQueue = null;
		
		try {
			// The lookup and the open happen under one lock so two threads cannot open the queue
			// twice for the same queue manager.
			synchronized(qmActivityQueues)
			{
				WeakReference<Object> cachedQueue = qmActivityQueues.get(mqQueueManager);
				activityQueue = cachedQueue == null ? null : cachedQueue.get();
				if(activityQueue == null)
				{
					// If the open fails, a reference to null is cached; the next call sees null
					// from get() and tries to open again. 8240 is passed as the open options
					// unchanged.
					activityQueue = accessQueueOnQueueManager(mqQueueManager, "SYSTEM.ADMIN.ACTIVITY.QUEUE", 8240);
					qmActivityQueues.put(mqQueueManager, new WeakReference<Object>(activityQueue));
				}
			}
			
			// The put happens outside the lock, so concurrent puts to one cached queue are not
			// serialized here; a null queue makes invoke throw, which is logged.
			mMQQueue_put.invoke(activityQueue, dummyMQMessage);
			
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "putDummyMessage(mqQueueManager, dummyMQMessage) " , e); //$NON-NLS-1$
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "putDummyMessage(mqQueueManager, dummyMQMessage) exit"); //$NON-NLS-1$
        }
    }
	
	/**
	 * JMS counterpart of createDummyMessage: reads the original JMS message id and timestamp,
	 * creates a text message from jmsSessionObject, sets its correlation id to that message id and
	 * its delivery mode to non-persistent, and fills the same "||"-separated record without a
	 * USER_ID entry. Failures are logged and the result may be null.
	 */
	public static Object createDummyJMSMessage(QueueVO queueVO, Object jmsMessage, Object jmsSessionObject, long timeToLive)
	{
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) entry"); //$NON-NLS-1$
        }

		Object dummyJMSMessage = null;
		Object jmsMessageId = null;
		long lPutDateTime = 0;
		
		// Handles are resolved against the thread's context class loader here, unlike
		// createDummyMessage, which uses the message's loader.
		MQClassLoaderUtil.initialize(Thread.currentThread().getContextClassLoader());
		try {
			Class<? extends Object> jmsMessageClass = jmsMessage.getClass();
			String jmsMessageClassName = jmsMessageClass.getName();
			String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
			String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

			if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
				jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
				jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
			{
				jmsMessageId = (String)mJMSMessage_getJMSMessageID.invoke(jmsMessage);
				lPutDateTime = (Long)mJMSMessage_getJMSTimestamp.invoke(jmsMessage);
            }
			else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
				     jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
                   	 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
			{
				jmsMessageId = (String)mJmsMessageImpl_getJMSMessageID.invoke(jmsMessage);
                lPutDateTime = (Long)mJmsMessageImpl_getJMSTimestamp.invoke(jmsMessage);
			}
			else 
			{
				Method mMessage_getJMSMessageID = jmsMessageClass.getMethod("getJMSMessageID");
				jmsMessageId = (String)mMessage_getJMSMessageID.invoke(jmsMessage);
				
				Method mMessage_getJMSTimestamp = jmsMessageClass.getMethod("getJMSTimestamp");
	            lPutDateTime = (Long)mMessage_getJMSTimestamp.invoke(jmsMessage);
			}
			
			
			// Non-positive time-to-live is recorded as -1; otherwise integer division by 100 after
			// adding 100, e.g. 5000 gives 51, 1 gives 1 and 250 gives 3. The converted value is
			// used only in the text body.
			if(timeToLive <= 0)
			{
				timeToLive = -1;
			}
			else
			{
				timeToLive = (timeToLive + 100)/100;
			}
									
			// The session must be a JmsSessionImpl-compatible object, since createTextMessage goes
			// through that handle; a null session makes invoke throw, which is logged.
			dummyJMSMessage = mJmsSessionImpl_createTextMessage.invoke(jmsSessionObject);
			mJmsMessageImpl_setJMSCorrelationID.invoke(dummyJMSMessage, jmsMessageId);
			mJmsMessageImpl_setJMSDeliveryMode.invoke(dummyJMSMessage, new Integer(javax.jms.DeliveryMode.NON_PERSISTENT));		
			mJmsTextMessageImpl_setText.invoke(dummyJMSMessage, new StringBuilder("APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=").append(convertTimeinMillisToGMT(lPutDateTime)).toString() +
										  						"||QUEUE_MANAGER_NAME=" + queueVO.getQmName() +
										  						"||QUEUE_NAME=" + queueVO.getQueueName() +
										  						"||MESSAGE_EXPIRY=" + String.valueOf(timeToLive));
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) ", e);
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) exit"); //$NON-NLS-1$
        }

		return dummyJMSMessage;
	}
	
	/**
	 * Sends the dummy JMS message to SYSTEM.ADMIN.ACTIVITY.QUEUE through a producer cached per
	 * session in sessionMessageProducers, creating one on first use. A null message returns at
	 * once; failures are logged.
	 */
	public static void sendDummyMessage(Object jmsSession, Object dummyJMSMessage, long timeToLive)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) entry"); //$NON-NLS-1$
        }

		if(dummyJMSMessage == null)
		{
			if(logger.isDebugEnabled(kModule))
			{
				logger.debug(kModule, CLASS_NAME + "sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) Input dummy JMS message is NULL");
			}
			return;
		}
		
		Object activityMessageProducer = null;
		
		try {
			synchronized(sessionMessageProducers)
			{
				WeakReference<Object> cachedProducer = sessionMessageProducers.get(jmsSession);
				activityMessageProducer = cachedProducer == null ? null : cachedProducer.get();
				if(activityMessageProducer == null)
				{
					// A failed createMessageProducer returns null and a reference to null is
					// cached, so the next call retries the creation.
					activityMessageProducer = createMessageProducer(jmsSession, "SYSTEM.ADMIN.ACTIVITY.QUEUE");
					sessionMessageProducers.put(jmsSession, new WeakReference<Object>(activityMessageProducer));
				}
			}
			
			// A null producer skips the send instead of failing inside invoke.
			if(activityMessageProducer != null)
			{
				// Sent non-persistent at default priority; timeToLive is passed unchanged, not the
				// converted value that createDummyJMSMessage wrote into the body.
				mJmsMessageProducerImpl_send.invoke(activityMessageProducer,dummyJMSMessage,new Integer(javax.jms.DeliveryMode.NON_PERSISTENT), new Integer(javax.jms.Message.DEFAULT_PRIORITY),new Long(timeToLive));
			}
			
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) " , e); //$NON-NLS-1$
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) exit"); //$NON-NLS-1$
        }
    }

    /**
     * Calls accessQueue(String, int) by reflection on the queue manager; a failure is logged and
     * returns null, which putDummyMessage caches as a miss.
     */
    public static Object accessQueueOnQueueManager(Object mqQueueManager, String qName, int openOptions)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "accessQueueOnQueueManager(mqQueueManager, qName, openOptions) entry"); //$NON-NLS-1$
        }

		Object queue = null;
		try{
			queue = ReflectionUtils.invokeMethodOnObject(mqQueueManager, "accessQueue", new Class[]{String.class, int.class}, new Object[]{qName, new Integer(openOptions)});
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "accessQueueOnQueueManager(mqQueueManager, qName, openOptions) " , e); //$NON-NLS-1$
		}
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "accessQueueOnQueueManager(mqQueueManager, qName, openOptions) queue " + queue); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "accessQueueOnQueueManager(mqQueueManager, qName, openOptions) exit"); //$NON-NLS-1$
        }

		return queue;
    }
    
    
    /**
     * Creates a queue object for qName on the session and then a producer for it; if either step
     * fails the result is null.
     */
    public static Object createMessageProducer(Object jmsSession, String qName)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createMessageProducer(jmsSession, qName) entry"); //$NON-NLS-1$
        }

		Object messageProducer = null;
		try{
			Object jmsQueue = mJmsSessionImpl_createQueue.invoke(jmsSession, qName);
			messageProducer = mJmsSessionImpl_createProducer.invoke(jmsSession, jmsQueue);
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "createMessageProducer(jmsSession, qName) " , e); //$NON-NLS-1$
		}
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createMessageProducer(jmsSession, qName) exit"); //$NON-NLS-1$
        }

		return messageProducer;
    }

    /**
     * Opens queueName for inquiry on a queue manager: mqObject is used directly when it is an
     * MQQueueManager, otherwise its queue manager comes from getQueueManager. Null input, a blank
     * name or an unresolved queue manager returns null without opening anything.
     */
    public static Object createTemporaryQueue(Object mqObject, String queueName)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createTemporaryQueue(mqObject, queueName) entry for Queue : " + queueName); //$NON-NLS-1$
        }

		Object mqQueue = null;
		if(mqObject == null || queueName == null || queueName.trim().length() == 0)
		{
			return mqQueue;
		}
		
		Object queueManagerObject = null;
		
		String mqObjectClassName = mqObject.getClass().getName();
		if(mqObjectClassName.equals("com.ibm.mq.MQQueueManager"))
			queueManagerObject = mqObject;
		else
			queueManagerObject = getQueueManager(mqObject);
		
		if(queueManagerObject != null)
		{
			try {
				mqQueue = ReflectionUtils.invokeMethodOnObject(queueManagerObject, "accessQueue", new Class[]{String.class, int.class}, new Object[]{queueName,new Integer(CAQueueUtils.QUEUE_INQUIRE)});
			} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "createTemporaryQueue(mqObject, queueName) " , e); //$NON-NLS-1$
			}
		}
		
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "createTemporaryQueue(mqObject, queueName) mqQueue " + mqQueue); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "createTemporaryQueue(mqObject, queueName) exit"); //$NON-NLS-1$
        }

		return mqQueue;
    }

    /**
     * Closes a queue through the MQQueue handle; null is ignored and a failed close is only
     * logged, so callers can pass cleared weak references.
     */
    public static void closeQueue(Object mqQueue)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "closeQueue(mqQueue) entry"); //$NON-NLS-1$
        }

		if( mqQueue != null ) {
			try {
				mMQQueue_close.invoke(mqQueue);
			} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "closeQueue(mqQueue) ", e); //$NON-NLS-1$
			}
        }

        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "closeQueue(mqQueue) exit"); //$NON-NLS-1$
        }
    }

	 /**
	  * Closes a JMS producer through the JmsMessageProducerImpl handle; null is ignored and
	  * failures are only logged.
	  */
	 public static void closeMessageProducer(Object messageProducer)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "closeMessageProducer(messageProducer) entry"); //$NON-NLS-1$
        }

		if( messageProducer != null ) {
			try {
				mJmsMessageProducerImpl_close.invoke(messageProducer);
			} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "closeMessageProducer(messageProducer) ", e); //$NON-NLS-1$
			}
        }

        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "closeMessageProducer(messageProducer) exit"); //$NON-NLS-1$
        }
    }

    /**
     * ORs 0x400 into the put-message options field, keeping all bits already set; e.g. 0 becomes
     * 1024 and 0x40 becomes 0x440.
     */
    public static void updatePutMessageOptionsContext(Object mqPutMessageOptions)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "updatePutMessageOptionsContext(mqPutMessageOptions) entry"); //$NON-NLS-1$
        }

		try {
			int options = fMQPutMessageOptions_options.getInt(mqPutMessageOptions);
			fMQPutMessageOptions_options.setInt(mqPutMessageOptions, options|0x400);
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "updatePutMessageOptionsContext(mqPutMessageOptions) ", e); //$NON-NLS-1$
		}

  		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "updatePutMessageOptionsContext(mqPutMessageOptions) exit"); //$NON-NLS-1$
        }
    }

    /**
     * Makes sure bits 1 and 2 of the put options' recordFields are set, and when it has to change
     * them also ORs 0x40 into options if that bit is clear.
     */
    public static void updatePutMessageOptions(Object mqPutMessageOptions)
    {
        if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "updatePutMessageOptions(mqPutMessageOptions) entry"); //$NON-NLS-1$
        }

		try {
			int recordFields = fMQPutMessageOptions_recordFields.getInt(mqPutMessageOptions);
			int options = fMQPutMessageOptions_options.getInt(mqPutMessageOptions);
			// Example: recordFields 1 becomes 3 and options 0 becomes 0x40; recordFields already 3
			// leaves both fields untouched, even if options lacks 0x40.
			if((recordFields & 1) == 0 || (recordFields & 2) == 0)
			{
				fMQPutMessageOptions_recordFields.setInt(mqPutMessageOptions, recordFields|1|2);

				if((options & 0x40) == 0)
				{
					fMQPutMessageOptions_options.setInt(mqPutMessageOptions, options|0x40);
				}
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "updatePutMessageOptions(mqPutMessageOptions) " , e); //$NON-NLS-1$
		}

  		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "updatePutMessageOptions(mqPutMessageOptions) exit"); //$NON-NLS-1$
        }
    }

	/**
	 * Returns the queue manager of a distribution list, cached in distributionListObjects: a
	 * cached value is returned directly; otherwise the mgr field is read and stored in a fresh or
	 * existing VO, which is put back into the map. A failed read is logged and returns null.
	 */
	public static Object getDistributionListQueueManager(Object mqDistributionList)
	{
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManager(mqDistributionList) entry"); //$NON-NLS-1$
        }

		Object qm = null;
		MQDistributionListVO mqDistributionListVO = distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO != null)
		{
			qm = mqDistributionListVO.getQueueManager();
		}
		else
		{
			mqDistributionListVO = new MQDistributionListVO();
		}	

		try {
			if( qm == null ) {
				// The map entry is written even when the field read yields null, so a later call
				// reads the field again.
				qm = fMQDistributionList_mgr.get(mqDistributionList);
				mqDistributionListVO.setQueueManager(qm);
				distributionListObjects.put(mqDistributionList, mqDistributionListVO);
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListQueueManager(mqDistributionList) " , e); //$NON-NLS-1$
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManager(mqDistributionList) qm " + qm); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManager(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return qm;
	}

    /**
     * Same caching pattern for the queue manager's name: a null or blank cached name triggers
     * getDistributionListQueueManager plus getQMName, and the resulting name is stored in the VO.
     */
    public static String getDistributionListQueueManagerName(Object mqDistributionList)
	{
    	if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManagerName(mqDistributionList) entry"); //$NON-NLS-1$
        }

		String qmName = null;
		MQDistributionListVO mqDistributionListVO = distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO != null)
		{
			qmName = mqDistributionListVO.getQueueManagerName();
		}
		else
		{
			mqDistributionListVO = new MQDistributionListVO();
		}	
		try {
			if(qmName == null || qmName.trim().length() == 0)
			{
				Object mqQueueManager = MQTransactionTracerUtil.getDistributionListQueueManager(mqDistributionList);
				// The VO fetched above is updated and put back; it may be a different instance
				// from the one getDistributionListQueueManager just stored, so whichever put runs
				// last decides the cached entry.
				qmName = MQTransactionTracerUtil.getQMName(mqQueueManager);
				mqDistributionListVO.setQueueManagerName(qmName);
				distributionListObjects.put(mqDistributionList, mqDistributionListVO);
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListQueueManagerName(mqDistributionList) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManagerName(mqDistributionList) qmName " + qmName); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueManagerName(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return qmName;
	}

    /**
     * Builds one entry per distribution list item, in item order, by calling
     * getDistributionListItemQueueVO with the list's queue manager and name resolved once up
     * front. Items on another queue manager or with blank names add a null, e.g. items (Q1 on the
     * list's QM) and (Q2 on QM2) give [VO of Q1, null].
     */
    public static List<QueueVO> getDistributionListQueueVOs(Object mqDistributionList)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueVOs(mqDistributionList) entry"); //$NON-NLS-1$
        }

		List<QueueVO> distributionQueueVOs = new ArrayList<QueueVO>();
		try {
			Object[] items = getDistributionListItems(mqDistributionList);
			Object distributionListQM = getDistributionListQueueManager(mqDistributionList);
			String distributionListQMName = getDistributionListQueueManagerName(mqDistributionList);

			// A null or empty items array returns an empty list, never null.
			if( items != null && items.length > 0 ) {
				for( int i = 0; i < items.length; i++ ) {
					distributionQueueVOs.add(getDistributionListItemQueueVO(mqDistributionList, items[i], distributionListQM, distributionListQMName));
                }
            }
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListQueueVOs(mqDistributionList) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListQueueVOs(mqDistributionList) distributionQueueVOs "  + distributionQueueVOs); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getDistributionListQueueVOs(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return distributionQueueVOs;
    }

	/**
	 * Reads the list's "items" field by reflection; a missing field or failure returns null.
	 */
	public static Object[] getDistributionListItems(Object mqDistributionList)
    {
    	if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionListItems(mqDistributionList) entry"); //$NON-NLS-1$
        }

		Object[] items = null;
		try {
			items = (Object[]) ReflectionUtils.getFieldValueOfObject(mqDistributionList.getClass(), mqDistributionList, "items");
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListItems(mqDistributionList) " , e); //$NON-NLS-1$
		}
		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionListItems(mqDistributionList) items " + items); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionListItems(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return items;
    }

    /**
     * Reads the item's queue name field; mqDistributionList is not consulted here.
     */
    public static String getDistributionItemQueueName(Object mqDistributionList, Object mqDistributionListItem)
    {
    	if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) entry"); //$NON-NLS-1$
        }

		String queueName = null;
		try {
			queueName =	(String) fMQDistributionListItem_queueName.get(mqDistributionListItem);
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) queueName " + queueName ); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) exit"); //$NON-NLS-1$
        }

		return queueName;
	}
	
	/**
	 * Uses the item's own queue manager name when set; a null or blank value falls back to the
	 * list's queue manager name from getDistributionListQueueManagerName.
	 */
	public static String getDistributionItemQueueManagerName(Object mqDistributionList, Object mqDistributionListItem)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) entry"); //$NON-NLS-1$
        }

		String qmName = null;
		try {
			qmName = (String) fMQDistributionListItem_queueManagerName.get(mqDistributionListItem);

			if( qmName == null || qmName.trim().length() == 0 ) {
				qmName = getDistributionListQueueManagerName(mqDistributionList);
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) distributionItemQueueManagerName " + qmName); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) exit"); //$NON-NLS-1$
        }

		return qmName;
    }

	/**
	 * Collects one message id per item in item order via getDistributionItemMessageID; failed
	 * reads add null entries rather than shortening the list.
	 */
	public static List<Object> getDistributionListMessageIDs(Object mqDistributionList)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListMessageIDs(mqDistributionList) entry"); //$NON-NLS-1$
        }

		List<Object> messageIDs = new ArrayList<Object>();
		Object[] items = getDistributionListItems(mqDistributionList);
		try {
			if( items != null && items.length != 0 ) {
		   		for( int i = 0; i < items.length; i++ ) {
		   			messageIDs.add(getDistributionItemMessageID(items[i]));
		   		}
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListMessageIDs(mqDistributionList) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListMessageIDs(mqDistributionList) messageIDs " + messageIDs); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getDistributionListMessageIDs(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return messageIDs;
    }

    /**
     * Reads the item's message id through the MQMessageTracker field handle; returns null on
     * failure.
     */
    public static Object getDistributionItemMessageID(Object mqDistributionListItem)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionItemMessageID(mqDistributionListItem) entry"); //$NON-NLS-1$
        }

		Object messageID = null;
		try {
			messageID = fMQMessageTracker_messageId.get(mqDistributionListItem);
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionItemMessageID(mqDistributionListItem) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemMessageID(mqDistributionListItem) messageID " + messageID); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionItemMessageID(mqDistributionListItem) exit"); //$NON-NLS-1$
        }

		return messageID;
    }

	/**
	 * Collects one correlation id per item in item order; an empty or unreadable items array gives
	 * an empty list.
	 */
	public static List<Object> getDistributionListCorrelationIDs(Object mqDistributionList)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListCorrelationIDs(mqDistributionList) entry"); //$NON-NLS-1$
        }

		List<Object> correlationIDs = new ArrayList<Object>();
		Object[] items = getDistributionListItems(mqDistributionList);
		try {
			if( items != null && items.length != 0 ) {
		   		for( int i = 0; i < items.length; i++ ) {
		   			correlationIDs.add(getDistributionItemCorrelationID(items[i]));
		   		}
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListCorrelationIDs(mqDistributionList) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListCorrelationIDs(mqDistributionList) correlationIDs " + correlationIDs); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getDistributionListCorrelationIDs(mqDistributionList) exit"); //$NON-NLS-1$
        }

		return correlationIDs;
    }

    /**
     * Reads the item's correlation id through the MQMessageTracker handle; unlike the message id,
     * a failure here is logged only at debug level.
     */
    public static Object getDistributionItemCorrelationID(Object mqDistributionListItem)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionItemCorrelationID(mqDistributionListItem) entry"); //$NON-NLS-1$
        }

		Object correlationID = null;
		try {
			correlationID = fMQMessageTracker_correlationId.get(mqDistributionListItem);
		} catch (Exception e) {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemCorrelationID(mqDistributionListItem) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
        {
			logger.debug(kModule, CLASS_NAME + "getDistributionItemCorrelationID(mqDistributionListItem) correlationID " + correlationID); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getDistributionItemCorrelationID(mqDistributionListItem) exit"); //$NON-NLS-1$
        }

		return correlationID;
    }

    /**
     * Returns the QueueVO of an item only when the item targets the list's own queue manager,
     * judged by a case-insensitive match of trimmed names or a blank item name, and has a
     * non-blank queue name; the VO comes from QueueManagerRepository on distributionListQM.
     * Otherwise, or on failure, it returns null.
     */
    public static QueueVO getDistributionListItemQueueVO(Object mqDistributionList, Object mqDistributionListItem, Object distributionListQM, String distributionListQMName)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) entry"); //$NON-NLS-1$
        }

		QueueVO distributionItemQueueVO = null;
		try {
			String remoteQMName = getDistributionItemQueueManagerName(mqDistributionList,mqDistributionListItem);
			if( remoteQMName == null || remoteQMName.trim().length() == 0 || remoteQMName.trim().equalsIgnoreCase(distributionListQMName)) {
				String qName = getDistributionItemQueueName(mqDistributionList,mqDistributionListItem);
				if( qName != null && qName.trim().length() != 0 ) {
					distributionItemQueueVO = QueueManagerRepository.getQueueVO(distributionListQM, qName);
				}
			}
		} catch (Exception e) {
			logger.warn(kModule, CLASS_NAME + "getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) " , e); //$NON-NLS-1$
		}

		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) distributionItemQueueVO " + distributionItemQueueVO); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) exit"); //$NON-NLS-1$
        }

		return distributionItemQueueVO;
    }
    
    /**
     * Releases everything the static caches hold: cached producers are closed first, then activity
     * queues, then distribution-list entries are dropped. Each helper catches its own exceptions,
     * so a failure in one still lets the next run.
     */
    public static void clearAllObjects()
    {
    	if(logger.isDebugEnabled(kModule)) 
    	{
			logger.debug(kModule, CLASS_NAME + "clearAllObjects entry");
        }
    	
		try 
		{
			closeSessionMessageProducers();
			closeActivityQueues();
			clearAllDistributionLists();			
		}
		catch(Exception ex)
		{
			logger.warn(kModule, ex.getMessage(), ex);			
		}
		
		if(logger.isDebugEnabled(kModule)) 
    	{
			logger.debug(kModule, CLASS_NAME + "clearAllObjects exit");
        }
    }

	private static void clearAllDistributionLists() {
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "clearAllDistributionLists entry");
		}
		
		distributionListObjects.clear();
		
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "clearAllDistributionLists exit");
		}	
	}
    
	/**
	 * Closes every cached activity queue while holding the map's lock, then empties the map.
	 * References whose queue manager is already gone have disappeared from the weak map;
	 * references whose queue was collected yield null, which closeQueue ignores.
	 */
	private static void closeActivityQueues() {
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "closeActivityQueues entry");
		}
		
		try
		{
			synchronized(qmActivityQueues)
			{
				Collection<WeakReference<Object>> activityQueues = qmActivityQueues.values();
				Iterator<WeakReference<Object>> iter = activityQueues.iterator();
				while (iter.hasNext()) 
				{
					closeQueue(iter.next().get());
				}
				qmActivityQueues.clear();
			}
		}
		catch(Exception ex)
		{
			logger.warn(kModule, ex.getMessage(), ex);			
		}
		
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "closeActivityQueues exit");
		}
	}

	/**
	 * Same as closeActivityQueues for cached JMS producers: closed under the map's lock, then the
	 * map is cleared.
	 */
	private static void closeSessionMessageProducers() 
	{
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "closeSessionMessageProducers entry");
		}
		
		try
		{
			synchronized(sessionMessageProducers)
			{
				Collection<WeakReference<Object>> messageProducers = sessionMessageProducers.values();
				Iterator<WeakReference<Object>> iter = messageProducers.iterator();
				while (iter.hasNext()) 
				{
					closeMessageProducer(iter.next().get());
				}
				sessionMessageProducers.clear();
			}
		}
		catch(Exception ex)
		{
			logger.warn(kModule, ex.getMessage(), ex);			
		}
		
		if(logger.isDebugEnabled(kModule)) 
		{
			logger.debug(kModule, CLASS_NAME + "closeSessionMessageProducers exit");
		}
		
	}
	
	/**
	 * Reads the MQ reason code held in a private "reason" field. If the object's superclass is
	 * com.ibm.mq.MQDestination, the field is looked up on that superclass instead. The holder's
	 * class name decides which of the two Pint handles reads its int. Any failure, including a
	 * null object, returns 0.
	 */
	public static int getMQReasonCode(Object mqObject)
	{
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQReasonCode(mqObject) entry"); //$NON-NLS-1$
		}
		int reasonCode = 0;
		try
		{
			Class<? extends Object> mqObjectClass = mqObject.getClass();
		  		
	  		if(mqObjectClass.getSuperclass().getName().equals("com.ibm.mq.MQDestination"))
	  		{
	  			mqObjectClass = mqObjectClass.getSuperclass();
	  		}
	  		
	  		Field fReason = mqObjectClass.getDeclaredField("reason");
	  		fReason.setAccessible(true);
	  		Object reasonPint = fReason.get(mqObject);
	  		
	  		if(reasonPint.getClass().getName().equals("com.ibm.mq.jmqi.handles.Pint"))
	  		{
	  			reasonCode = fPint6_x.getInt(reasonPint);
	  		}
	  		else
	  		{
	  			reasonCode = fPint_x.getInt(reasonPint);
	  		}
	  			  		
		}
		catch(Exception e)
		{
			logger.warn(kModule, CLASS_NAME + "getMQReasonCode(mqObject) ", e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQReasonCode(mqObject) reasonCode " + reasonCode); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getMQReasonCode(mqObject) exit"); //$NON-NLS-1$
		}
		
		return reasonCode;
	}
	
	/**
	 * Looks for an MQException in the exception itself or, failing that, in its direct cause only;
	 * deeper causes are not searched. Returns the reasonCode field, or 0 when no MQException is
	 * found or reading fails.
	 */
	public static int getMQReasonCodeFromException(Exception inputException)
	{
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQReasonCodeFromException(mqObject) entry"); //$NON-NLS-1$
		}
		int reasonCode = 0;
		try
		{
			Throwable mqe = null;
			if (CLS_MQException.isInstance(inputException))
			{
				mqe = inputException;
			}
			else
			{
				mqe = inputException.getCause();
			}
			
			if(CLS_MQException.isInstance(mqe))
			{
				reasonCode = fMQException_reasonCode.getInt(mqe);
			}
		}
		catch(Exception e)
		{
			logger.debug(kModule, CLASS_NAME + "getMQReasonCodeFromException(mqObject) ", e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQReasonCodeFromException(mqObject) reasonCode " + reasonCode); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getMQReasonCodeFromException(mqObject) exit"); //$NON-NLS-1$
		}
		
		return reasonCode;
	}
	
	/**
	 * Java-serializes obj and returns the stream's bytes, including the serialization header and
	 * type data, not just the object's own bytes; null returns null. Callers hex-encode this and
	 * keep only the trailing characters.
	 */
	public static byte[] getBytes(Object obj) throws IOException
	{
		if(obj == null)
		{
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		return bos.toByteArray();
	}
	
	/**
	 * Hex-encodes each byte as two upper-case digits, padding values below 16 with a zero: {0x0A,
	 * -1} gives "0AFF". A null array throws.
	 */
	public static String dumpHexId(byte[] myId)
	{
		String msgID = "";
		for(int i=0; i<myId.length; i++){
			char b;
			b = (char)(myId[i] & 0xff);
			if(b< 16)
				msgID+="0";
			msgID+=Integer.toHexString(b).toUpperCase();
		}
		return msgID;
	}
	
	/**
	 * Same output as dumpHexId but null-tolerant; each byte is split into nibbles, e.g. -1 shifted
	 * right 4 and masked with 0x0f gives 15, so {0x0A, -1} yields "0AFF".
	 */
	public static String getHexId(byte[] bytes)
	{
		if (bytes == null)
			return null;
		// generate hex text from bytes
		StringBuffer sb = new StringBuffer(bytes.length*2);
		for (int i=0; i<bytes.length; i++) {
			byte b = bytes[i];
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return new String(sb).toUpperCase();
	}

	/**
	 * Subtracts the default time zone's zone and DST offsets in effect now, not at putTime.
	 * Example: with a one-hour zone offset and one hour of DST, 10,000,000 becomes 2,800,000; a
	 * zone west of GMT adds instead.
	 */
	public static long convertTimeinMillisToGMT(long putTime)
	{

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(putTime - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
		return cal.getTimeInMillis();

	}
		
	/**
	 * Adds the ids to the current component trace as extra parameters named "Cor" plus the id,
	 * each valued "IScopeMQID". Null, blank or 48-zero ids are skipped, and the correlation id is
	 * also skipped when it equals the message id ignoring case: "ABC" and "abc" add only "CorABC".
	 */
	public static void addToCorrelation(IAgent agent, String messageID, String correlationID)
	{
		try
		{
			if ( messageID != null && messageID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(messageID) )
			{
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Adding messageID " + messageID + " to transaction trace");
				agent.IAgent_getComponentTracer().addExtraParameter("Cor" + messageID, "IScopeMQID");
			}
			
			if ( correlationID != null && correlationID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(correlationID) && !correlationID.equalsIgnoreCase(messageID))
			{
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Adding correlationID " + correlationID + " to transaction trace");
				agent.IAgent_getComponentTracer().addExtraParameter("Cor" + correlationID, "IScopeMQID");
			}
		}
		catch(Exception e)
		{
			logger.warn(kModule, e.getMessage(), e);
		}		
	}
	
	/**
	 * Defers the same work: the callback runs populateCorrelationID when the invocation data asks
	 * for its parameters, writing into the map it supplies. It replaces any callback already set
	 * on id.
	 */
	public static void addToCorrelation(final IAgent agent, final String messageID, final String correlationID, InvocationData id)
	{
		id.setParameterCallback(new IInvocationDataParameterCallback() {
			public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map extraParamsMap) {
				populateCorrelationID(agent, messageID, correlationID, extraParamsMap);
			}
			
		}
		);
	}
	
	/**
	 * Map-based form of addToCorrelation with the same skip rules; a duplicate id writes the same
	 * key again, so the map keeps one entry per id.
	 */
	public static void populateCorrelationID(IAgent agent, String messageID, String correlationID, Map<String,String> extraParamsMap)
	{
		try
		{
			if ( messageID != null && messageID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(messageID) )
			{
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Adding messageID " + messageID + " to transaction trace");
				extraParamsMap.put("Cor" + messageID, "IScopeMQID");
			}
			
			if ( correlationID != null && correlationID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(correlationID) && !correlationID.equalsIgnoreCase(messageID))
			{
				if(logger.isDebugEnabled(kModule))
					logger.debug(kModule, "Adding correlationID " + correlationID + " to transaction trace");
				extraParamsMap.put("Cor" + correlationID, "IScopeMQID");
			}
		}
		catch(Exception e)
		{
			logger.warn(kModule, e.getMessage(), e);
		}		
	}
	
	
	/**
	 * Returns true only when both names are non-blank, an exclusion pattern exists for the queue
	 * manager, and the queue name matches it; any failure is logged and yields false.
	 */
	public static boolean shouldExcludeQueue(String qmName, String queueName) {

	    boolean shouldExclude = false;

	    try
	    {
			if(qmName != null && qmName.trim().length() != 0 && queueName != null && queueName.trim().length() != 0)
			{
		    	// excludeQMQueuesRegexMap is rebuilt before the lookup, under the map's lock so that
		    	// no other thread's rebuild empties it in between.
		    	// The lookup is keyed by the trimmed queue manager name, and the whole trimmed
		    	// queue name must match.
		    	Pattern queueRegexPattern;
		    	synchronized(TraceProperties.excludeQMQueuesRegexMap) {
		    		TraceProperties.rebuildExcludeQueuesRegexMap();
		    		queueRegexPattern = TraceProperties.excludeQMQueuesRegexMap.get(qmName.trim());
		    	}
		    	if(queueRegexPattern != null)
		    	{
		    		shouldExclude = queueRegexPattern.matcher(queueName.trim()).matches();		    		
		    	}
			}	    	
	    } catch(Exception ex) {
	    	logger.warn(kModule, ex.getMessage(), ex);
	    }
	    return shouldExclude;
	}
	
	/**
	 * Returns the MQMD message type of a classic MQ message after the usual MQMessage to
	 * superclass normalization, or -1 for a null message, an unrecognized class or a failed read.
	 */
	public static int getMQMessageType(Object mqMessage)
	{
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageType(mqMessage) entry"); //$NON-NLS-1$
		}
		
		int messageType = -1;
		if(mqMessage != null)
		{
			Class<?> mqMessageClass = mqMessage.getClass();
			
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
			   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
			{
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try
			{
				if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
				{
					messageType = (Integer)mMQMsg2_getMessageType.invoke(mqMessage);
				}
				else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
				{
					messageType = (Integer)fMQMD_messageType.get(mqMessage);
				}	
			}
			catch(Exception e)
			{
				logger.warn(kModule, CLASS_NAME + "getMQMessageType(mqMessage) ", e); //$NON-NLS-1$
			}			
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageType(mqMessage) " + messageType); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getMQMessageType(mqMessage) exit"); //$NON-NLS-1$
		}
		
		return messageType;
	}
	
	/**
	 * Returns the MQMD feedback value with the same class handling; null input, an unrecognized
	 * class or a failed read gives 0, which cannot be told apart from a real feedback of 0.
	 */
	public static int getMQMessageFeedback(Object mqMessage)
	{
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageFeedback(mqMessage) entry"); //$NON-NLS-1$
		}
		
		int feedback = 0;
		if(mqMessage != null)
		{
			Class<? extends Object> mqMessageClass = mqMessage.getClass();
			
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
			   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
			{
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try
			{
				if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
				{
					feedback = (Integer)mMQMsg2_getFeedback.invoke(mqMessage);
				}
				else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
				{
					feedback = (Integer)fMQMD_feedback.get(mqMessage);
				}	
			}
			catch(Exception e)
			{
				logger.warn(kModule, CLASS_NAME + "getMQMessageFeedback(mqMessage) ", e); //$NON-NLS-1$
			}			
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getMQMessageFeedback(mqMessage) " + feedback); //$NON-NLS-1$
			logger.debug(kModule, CLASS_NAME + "getMQMessageFeedback(mqMessage) exit"); //$NON-NLS-1$
		}
		
		return feedback;
	}
     
    /**
     * Writes the feedback value through setFeedback for MQMsg2 or the feedback field for MQMD; a
     * null message or unrecognized class changes nothing.
     */
    public static void setMQMessageFeedback(Object mqMessage, int newFeedback)
	{
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setMQMessageFeedback(mqMessage,newFeedback) entry"); //$NON-NLS-1$
		}
		
		if(mqMessage != null)
		{
			Class<?> mqMessageClass = mqMessage.getClass();
			
			if(mqMessageClass.getName().equals("com.ibm.mq.MQMessage") || 
			   mqMessageClass.getSuperclass().getName().equals("com.ibm.mq.MQMsg2"))
			{
				mqMessageClass = mqMessageClass.getSuperclass();
			}
			try
			{
				if(mqMessageClass.getName().equals("com.ibm.mq.MQMsg2"))
				{
					mMQMsg2_setFeedback.invoke(mqMessage, new Integer(newFeedback));
				}
				else if(mqMessageClass.getName().equals("com.ibm.mq.MQMD"))
				{
					fMQMD_feedback.set(mqMessage, new Integer(newFeedback));
				}	
			}
			catch(Exception e)
			{
				logger.warn(kModule, CLASS_NAME + "setMQMessageFeedback(mqMessage,newFeedback) ", e); //$NON-NLS-1$
			}
		}
		
		if(logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setMQMessageFeedback(mqMessage,newFeedback) exit"); //$NON-NLS-1$
		}
	}
    
    /**
     * Reads an int JMS property using the same three-way class dispatch as the id getters. Each
     * read has its own try because an absent property throws; that case, a null message or a blank
     * name returns 0, which callers cannot tell apart from a stored 0.
     */
    public static int getJMSMessageIntProperty(Object jmsMessage, String propertyName)
    {
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSMessageIntProperty(jmsMessage,propertyName) entry"); //$NON-NLS-1$
        }
		
		int propertyValue = 0;
		Integer propertyInteger = null;
		
		if( jmsMessage != null && propertyName != null && propertyName.length() != 0 ) 
		{
			try {
				Class<?> jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

				if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
				{
                    try
                    {
        			    propertyInteger = (Integer)mJMSMessage_getIntProperty.invoke(jmsMessage, propertyName);
                    }
                    catch( Exception e )
                    {
                        // May not be set. Ignore.
                    }
				}
				else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
					 	 jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
				{
                    try
                    {
                        propertyInteger = (Integer)mJmsMessageImpl_getIntProperty.invoke(jmsMessage, propertyName);
                    }
                    catch( Exception e )
                    {
                        // May not be set. Ignore.
                    }
				}
				else
				{
					// In the generic branch a missing getIntProperty method escapes to the outer
					// catch and is logged as a warning, whereas a failing call is silently
					// ignored.
					Method mMessage_getIntProperty = jmsMessageClass.getMethod("getIntProperty", new Class[] {String.class});
                    try
                    {
					    propertyInteger = (Integer)mMessage_getIntProperty.invoke(jmsMessage, propertyName);
                    }
                    catch( Exception e )
                    {
                        // May not be set. Ignore.
                    }
				}
			} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "getJMSMessageIntProperty(jmsMessage,propertyName) ", e); //$NON-NLS-1$
			}
		}
		
		if( propertyInteger != null ) {
			propertyValue = propertyInteger.intValue();
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getJMSMessageIntProperty(jmsMessage,propertyName) " + propertyName + "=" + propertyValue); //$NON-NLS-1$
        	logger.debug(kModule, CLASS_NAME + "getJMSMessageIntProperty(jmsMessage,propertyName) exit"); //$NON-NLS-1$
        }

		return propertyValue;
    }

    /**
     * Writes an int JMS property with the same class dispatch; null message or empty name does
     * nothing and failures are only logged.
     */
    public static void setJMSMessageIntProperty(Object jmsMessage, String propertyName, int propertyValue)
    {
        logger.debug(kModule, CLASS_NAME + "setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) entry"); //$NON-NLS-1$
		
		if( jmsMessage != null && propertyName != null && propertyName.length() != 0 ) 
		{
			try {
				Class<?> jmsMessageClass = jmsMessage.getClass();
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				String jmsMessageSuper2ClassName = jmsMessageClass.getSuperclass().getSuperclass().getName();

				if( jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage") )
				{
					mJMSMessage_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				}
				else if( jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
					 	 jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") )
				{
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				}
				else
				{
					Method mMessage_setIntProperty = jmsMessageClass.getMethod("setIntProperty", new Class[] {String.class, Integer.TYPE});
					mMessage_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				}
			} catch (Exception e) {
				logger.warn(kModule, CLASS_NAME + "setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) ", e); //$NON-NLS-1$
			}
		}
		
		if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) exit"); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns true when bit 0x2000000 is set in the get-message options field; null input or a
     * failed read returns false.
     */
    public static boolean isGMOSetToForcePropsInRFH2(Object mqGetMessageOptions)
    {
    	boolean isGMOSetToForcePropsInRFH2 = false;
    	int gmoOptions = 0;

    	if( mqGetMessageOptions != null ) {
    		try {
    			gmoOptions = fMQGetMessageOptions_options.getInt(mqGetMessageOptions);

    			if( (gmoOptions & 0x2000000) == 0x2000000 ) {
    				isGMOSetToForcePropsInRFH2 = true;
    			}
    		} catch (Exception e) {
    			logger.warn(kModule, CLASS_NAME + "isGMOSetToForcePropsInRFH2(mqGetMessageOptions) " , e);
    		}
    	}
    	
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "isGMOSetToForcePropsInRFH2(mqGetMessageOptions) isGMOSetToForcePropsInRFH2 " + isGMOSetToForcePropsInRFH2);
        }

    	return isGMOSetToForcePropsInRFH2;
    }
    
    /**
     * For com.ibm.mq.soap.transport.jms.RFH2Message only: calls get() to load the message, then
     * searches the text form of the usrBuff field for a CorIDForSOAPInvocation element and returns
     * its content, or null when absent or on failure. The Method and Field handles are resolved on
     * first use and kept.
     */
    public static String getRFH2MessageCorrelationProperty(Object rfh2Message)
    {
    	String soapCorrelationID = null;
    	
    	if( rfh2Message != null ) 
    	{
    		if( rfh2Message.getClass().getName().equals("com.ibm.mq.soap.transport.jms.RFH2Message") ) 
    		{
    			try {
    				if( mRFH2Message_get == null ) {
    					mRFH2Message_get = rfh2Message.getClass().getMethod("get");
    				}

    				if( fRFH2Message_usrBuff == null ) {
    					fRFH2Message_usrBuff = rfh2Message.getClass().getDeclaredField("usrBuff");
    					fRFH2Message_usrBuff.setAccessible(true);
    				}

    				mRFH2Message_get.invoke(rfh2Message);
					Object rfh2UserProperties = fRFH2Message_usrBuff.get(rfh2Message);
					if(rfh2UserProperties != null)
					{
	        			// Example: "<usr><CorIDForSOAPInvocation
	        			// dt='string'>X1</CorIDForSOAPInvocation></usr>" gives "X1"; searching for
	        			// the first ">" after the tag start skips any attributes.
	        			int startPos = rfh2UserProperties.toString().indexOf("<CorIDForSOAPInvocation");
		    			if (startPos != -1){
		    				int startPos2 = rfh2UserProperties.toString().indexOf(">",startPos);
		    				int lastPos = rfh2UserProperties.toString().indexOf("</CorIDForSOAPInvocation>");
		    				soapCorrelationID =  rfh2UserProperties.toString().substring(startPos2+1, lastPos);
		    			}
					}
    			} catch(Exception e) {
    			    logger.warn(kModule, CLASS_NAME + "getRFH2MessageCorrelationProperty(rfh2Message) " , e);
    			} finally {
        			try {
	        			// Runs whether or not parsing succeeded, setting the data offset back to 0
	        			// so the message is left at its start after get() has read it.
	        			mMQMessage_setDataOffset.invoke(rfh2Message, new Integer(0));
	        		} catch (Exception e) {
	        			logger.warn(kModule, CLASS_NAME + "getRFH2MessageCorrelationProperty(rfh2Message) " , e);
	        		}
    			}    			
    		}	
    	}
    	
    	if( logger.isDebugEnabled(kModule))
		{
			logger.debug(kModule, CLASS_NAME + "getRFH2MessageCorrelationProperty(rfh2Message) soapCorrelationID " + soapCorrelationID);
        }
    	
    	return soapCorrelationID;
    }

	/**
	 * Stamps an outgoing JMS message with the CA_APM_CorID property unless it already carries one,
	 * and with CA_APM_Destination_Queue_Name when queueName is non-empty. A message that already
	 * has the property is left unchanged; its value is only passed to a new CorrelationId.
	 */
	@SuppressWarnings("unchecked")
	public static void addCustomMQCorrelationParameter(final Object mqMessage, InvocationData invocationData, String queueName) {
		if(mqMessage != null)
		{
			Object existingProperty = null;
			Map<Object, Object> messageProperties = null;
			if (messageContainsCorrelationProperty(mqMessage)) {
				try{
					existingProperty = ReflectionUtils.invokeMethodOnObject(mqMessage, "getStringProperty", new Class[] {String.class}, new Object[] {MQ_CORRELATION_PROPERTY_NAME});
					// If reading the existing value fails, existingProperty stays null and the
					// message receives a newly generated id below.
					new CorrelationId((String) existingProperty, true);
				}catch(InvocationTargetException e){
					logger.error(kModule, "getStringProperty() failed for message object (" + mqMessage + ") parameter to method: " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(), e);
				}catch(Throwable t){
					logger.error(kModule, "Failed reflection call for getStringProperty() on message object: " + mqMessage, t);
				}
			}

			if (existingProperty == null) {
				String correlationID = getOutgoingCorrelationID(invocationData);
				try{
					messageProperties = getMessageProperties(mqMessage);
					// Under the JMS API a message whose properties are read-only accepts new ones
					// only after clearProperties, so the current properties are saved, cleared,
					// the new ones set, and the saved ones written back in the finally block.
					clearProperties(mqMessage);
					if(logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "Cleared the existing message properties on the outgoing message object");
					}
					
					ReflectionUtils.invokeMethodOnObject(mqMessage, "setStringProperty", new Class[] {String.class, String.class}, new Object[] {MQ_CORRELATION_PROPERTY_NAME, correlationID});
		
					if(queueName!=null && queueName.length()!=0)
					{
					  ReflectionUtils.invokeMethodOnObject(mqMessage, "setStringProperty", new Class[] {String.class, String.class}, new Object[] {MQ_DESTINATION_PROPERTY_NAME, queueName});
					}
				}catch(InvocationTargetException e){
					Throwable t = e.getCause();
					logger.error(kModule, "setStringProperty() failed for message object (" + mqMessage + ") parameter to method: " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(), t);
				}catch(Throwable t){
					logger.error(kModule, "Failed reflection call for setStringProperty() on message object: " + mqMessage, t);
				}finally{
					// Restore runs even when setting the new properties failed, so the
					// application's own properties survive; messageProperties is null only if
					// getMessageProperties itself threw.
					if (messageProperties != null) {
						restoreProperties(mqMessage, messageProperties);
					}
					if(logger.isDebugEnabled(kModule))
					{
						logger.debug(kModule, "Restored the original message properties on the outgoing message object");
					}
				}
			}
		}
    }
	
	/**
	 * Overwrites the destination property with the given name; failures print a stack trace to
	 * standard error instead of going through the logger.
	 */
	public static void updateDestinationQueueName(Object mqMessage, String destinationQueueName) {
		try {
			ReflectionUtils.invokeMethodOnObject(mqMessage, "setStringProperty", new Class[]{String.class, String.class}, new Object[]{MQ_DESTINATION_PROPERTY_NAME, destinationQueueName});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces a fresh outgoing correlation id in the form stripped for a message header.
	 */
	private final static String getOutgoingCorrelationID(final InvocationData invocationData) 
	{
		return new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
	}
	
	/**
	 * Returns true only when the returned name enumeration contains CA_APM_CorID exactly; any
	 * throwable during the reflective call or iteration leaves the result false.
	 */
	@SuppressWarnings("unchecked")
	private static Boolean messageContainsCorrelationProperty(Object mqMessage) {
		Boolean containsElement = false;
		try{
			Enumeration<String> propertyNames = (Enumeration<String>) ReflectionUtils.invokeMethodOnObject(mqMessage, "getPropertyNames",new Class[] {String.class}, new Object[] {MQ_CORRELATION_PROPERTY_NAME});	
			while (propertyNames.hasMoreElements()) {
				String propertyName = propertyNames.nextElement();
				
				if (propertyName.equals(MQ_CORRELATION_PROPERTY_NAME)) {
					containsElement = true;
					break;
				}
			}
		}catch(Throwable e){
			logger.warn(kModule, "Could not get JMS message properties using the JMS API: getObjectProperty() ");
		}
		
		return containsElement;
	}
	
	/**
	 * Maps every property name to its getObjectProperty value; a failure part way through returns
	 * the properties collected so far, never null.
	 */
	public static Map<Object, Object> getMessageProperties(Object jmsMessage) {
		Map<Object, Object> properties = new HashMap<Object, Object>();
		try{
			@SuppressWarnings("unchecked")
			Enumeration<Object> propertyNames = (Enumeration<Object>) ReflectionUtils.invokeMethodOnObject(jmsMessage, "getPropertyNames",new Class[0], new Object[0]);	
			while (propertyNames.hasMoreElements()) {
				Object propertyName = propertyNames.nextElement();
				Object propertyValueAsObject = ReflectionUtils.invokeMethodOnObject(jmsMessage, "getObjectProperty", new Class[] {String.class} , new Object[] {propertyName});
				properties.put(propertyName, propertyValueAsObject);
			}
		}catch(Throwable e){
			logger.warn(kModule, "Could not get JMS message properties using the JMS API: getObjectProperty() ");
		}
		
		return properties;
	}
	
	public static void clearProperties(Object jmsMessage) {
		try{
			ReflectionUtils.invokeMethodOnObject(jmsMessage, "clearProperties",new Class[0], new Object[0]);
		}catch(Exception e){
			logger.warn(kModule, "Could not clear message properties using the JMS API: clearProperties() ");
		}
	}
	
	/**
	 * Writes each saved property back with setObjectProperty, casting each key to String; a
	 * failing property is logged and skipped so the rest are still restored.
	 */
	public static void restoreProperties(Object jmsMessage, Map<Object, Object> properties) {
		for(Iterator<Object> iterator = properties.keySet().iterator(); iterator.hasNext();){
			Object key = iterator.next();
			Object value = properties.get(key);
			Class<?>[] paramTypes = new Class<?>[]{String.class, Object.class};
			Object[] paramvalues = new Object[]{(String)key,value};
			try{
				ReflectionUtils.invokeMethodOnObject(jmsMessage, "setObjectProperty", paramTypes, paramvalues);
			}catch(Exception e){
				logger.warn(kModule, "Could not restore message properties on the JMS message object: ");
			}
		}
	}
	
	/**
	 * Reads CA_APM_Destination_Queue_Name from the message; if the getter itself throws, typically
	 * because the property is absent, null is returned without logging, while reflection failures
	 * are logged as warnings.
	 */
	public static String getDestinationQueueName (Object jmsMessageObject){
		 String destinationQueueName =null;
		 try{
			 
			 destinationQueueName = (String)ReflectionUtils.invokeMethodOnObject(jmsMessageObject, "getStringProperty", 
 					new Class[] { String.class }, new Object[] { MQ_DESTINATION_PROPERTY_NAME });
	        }
	        catch(InvocationTargetException ite)
	        {
	        	
	        }catch (SecurityException secEx) {
	        	logger.warn(kModule, "MQTransactionTracerUtil:getDestinationQueueName: Failed getting Destination Queue Name");
	        } catch (IllegalArgumentException illEx) {
	        	logger.warn(kModule, "MQTransactionTracerUtil:getDestinationQueueName: Failed getting Destination Queue Name due to IllegalArgumentException");
	       	} catch (NoSuchMethodException noEx) {
	       		logger.warn(kModule, "MQTransactionTracerUtil:getDestinationQueueName: Failed getting Destination Queue Name due to NoSuchMethodException");
	       	} catch (IllegalAccessException illEx) {
	       		logger.warn(kModule, "MQTransactionTracerUtil:getDestinationQueueName: Failed getting Destination Queue Name due to IllegalAccessException");
	       	}
		return destinationQueueName;
		
	}
}
