/*
 * Reads IBM MQ connection details such as host, channel, port, queue manager and transport from MQ
 * and JMS client objects by reflection, and formats destination names for reporting. One path goes
 * session → "connection" field → "factory" field → "hostName". The other goes session or
 * connection → "qm" field → "mqManCon" field → a "properties" Hashtable. A third reads JMS objects
 * through a reflective getStringProperty(String) call, with fallback property names when a value
 * is blank. All methods are static and share a weak map of consumers or producers to destinations,
 * plus lazily cached javax.jms Queue and Topic classes. Host and property lookups return "" rather
 * than null when the chain breaks.
 */
package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.adt.IWeakIdentityMap;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class is used to get the MQ Properties from WMQ JMS Property Context
 * impl
 * 
 */

public final class CAMQUtils implements MQClassConstants {
	/**
	 * Prefix for debug messages, so log lines name this class before the method name.
	 */
	private static final String CLASS_NAME = "CAMQUtils.";
	
    /**
     * getPropertyMQManagedConnection compares this key to decide when the hostname fallback
     * applies; getJMSObjectProperties writes the same text as a literal map key.
     */
    public static final String HOST_NAME_PROPERTY = "hostname";
    public static final String CHANNEL_PROPERTY = "channel";
    public static final String PORT_PROPERTY = "port";
    public static final String CCSID_PROPERTY = "CCSID";
    /**
     * Evaluates to "0". getJMSObjectProperties compares the XMSC_WMQ_CONNECTION_MODE string
     * against it, so the mode must come back as that exact digit string for the localhost
     * substitution.
     */
    public static final String MQCONN_BINDING_MODE = String.valueOf(0);
    public static final String TRANSPORT_PROPERTY = "transport";
    public static final String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";
    /**
     * Compared with the trimmed transport entry of a managed connection; a match makes the
     * hostname "localhost".
     */
    public static final String TRANSPORT_MQSERIES_BINDINGS = "MQSeries Bindings";
    /**
     * Used as keys in the map built by getJMSObjectProperties, next to the literal "hostname",
     * "channel" and "port" keys.
     */
    public static final String TRANSPORT_MODE = "TRANSPORT_MODE";
    public static final String QUEUEMANAGER_NAME = "QUEUEMANAGER_NAME";
    
    /**
     * Equals the length of "Queues"; checkMultipleQueues steps back this many characters from the
     * last '|' so that the kept suffix starts with a six-character segment.
     */
    private static final int QUEUE_PREFIX_LENGTH = 6;
    
    /**
     * Loaded on first use by isQueue and isTopic and reused afterwards. A field stays null after a
     * ClassNotFoundException, so the next call tries to load the class again.
     */
    private static Class<?> jmsQueueClass = null;
    private static Class<?> jmsTopicClass = null;
    
    /**
     * Shared by every caller of populateConsumerOrProducerDetails and
     * getDestinationInfoFromSession; it is set once in the static block and left null if the agent
     * is not available then.
     */
    private static IWeakIdentityMap consumersOrProducersInfo = null;
    private static IModuleFeedbackChannel logger = MQPPLog.getLogger();
    
    static {
        try {
            // Runs once at class initialisation and takes the map from the agent's concurrent map
            // factory under the name "jmsConsumerToDestination". An AgentNotAvailableException is
            // logged as a warning plus a debug trace and is not rethrown.
            consumersOrProducersInfo = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("jmsConsumerToDestination");
        } catch (AgentNotAvailableException e) {
            logger.warn(MQPPLog.getModule(), "AgentNotAvailableException");
            logger.debug(e);
        }
    }	
    
    
    /**
     * Stores the destination against the consumer or producer object in the shared map.
     * getDestinationInfoFromSession reads it back when given the same object. Relies on the static
     * block having created the map.
     */
    public static void populateConsumerOrProducerDetails(Object msgConsumerOrProducer,Object jmsDestination){
    	consumersOrProducersInfo.putWeak(msgConsumerOrProducer, jmsDestination);
    }
    
    /**
     * Lookup side of populateConsumerOrProducerDetails; the argument must be the very object used
     * as the key there.
     */
    public static Object getDestinationInfoFromSession(Object msgConsumerOrProducer){
    	return consumersOrProducersInfo.getWeak(msgConsumerOrProducer); 
    }
    
    /**
     * Reads the object's "properties" field as a Hashtable and returns the entry for propertyName,
     * trimmed. The result is "" when the object is null or the entry is missing. Only hostname
     * gets a fallback: "localhost" when the transport entry is MQSeries Bindings, or when the
     * "session" field holds a com.ibm.mq.MQSESSION. Reflection failures propagate as Exception.
     */
    public static String getPropertyMQManagedConnection(Object mqManConObject, String propertyName)
            throws Exception {
        Object propertyValue = null;
        Hashtable<Object, Object> props = null;
        if (mqManConObject != null) {
            Class<?> mqManConClass = mqManConObject.getClass();

            props = (Hashtable<Object, Object>) ReflectionUtils
                    .getFieldValueOfObject(mqManConClass, mqManConObject, "properties");
            // Hashtable.get rejects a null key, so propertyName must not be null.
            propertyValue = props.get(propertyName);

            if (HOST_NAME_PROPERTY.equals(propertyName) && propertyValue == null) {

                // Reached only for hostname lookups that found no entry. The transport entry is
                // dereferenced directly, so it is expected to be present here. It is trimmed
                // before comparing, so " MQSeries Bindings " also matches.
                if (props.get(TRANSPORT_PROPERTY).toString().trim().equals(TRANSPORT_MQSERIES_BINDINGS)) {
                    propertyValue = "localhost";
                } else {
                    Class<?> mqSessionClass = null;
                    Object mqSESSIONObject = ReflectionUtils.getFieldValueOfObject(mqManConObject.getClass(),
                            mqManConObject, "session");
                    // a bindings-mode MQSESSION means the queue manager is local
                    if (mqSESSIONObject != null) {
                        mqSessionClass = mqSESSIONObject.getClass();
                        if (mqSessionClass.getName().equals("com.ibm.mq.MQSESSION")
                                && (HOST_NAME_PROPERTY.equals(propertyName)))
                            propertyValue = "localhost";
                    }
                }
            }
            if (logger.isDebugEnabled(MQPPLog.getModule())) {
                logger.debug(MQPPLog.getModule(), CLASS_NAME + "getPropertyMQManagedConnection property Name: "
                        + propertyName + " value: " + propertyValue);
            }
        }
        // Non-string values are converted with toString, for example Integer 1414 gives "1414" and
        // " mqhost " gives "mqhost".
        return propertyValue == null ? "" : propertyValue.toString().trim();
    }

    /**
     * Follows the queue manager's "mqManCon" field into getPropertyMQManagedConnection. A null
     * manager, or a null mqManCon, gives "" because that method returns "" for null input.
     */
    public static String getPropertyMQQueueManager(Object mqQueueManagerObject, String propertyName)
            throws Exception {
        String propertyValue = "";
        Object mqManConObject = null;
        if (mqQueueManagerObject != null) {
            mqManConObject = ReflectionUtils.getFieldValueOfObject(mqQueueManagerObject.getClass(),
                    mqQueueManagerObject, "mqManCon");
            propertyValue = getPropertyMQManagedConnection(mqManConObject, propertyName);
        }
        return propertyValue;
    }

    /**
     * Resolves the host in two steps: the connection's "factory" field, then the factory's
     * "hostName" field. Listed runtime classes are climbed one or two superclass levels first.
     * Field reads happen only when the walked class is com.ibm.mq.jms.MQConnection; otherwise the
     * result is "".
     */
    public static String getMQConnectionHostName(Object mqConnectionObject) throws Exception {
		String hostName = "";
		if (mqConnectionObject != null) {
			Class<?> mqConnectionClass = mqConnectionObject.getClass();
			Class<?> mqConnectionFactoryClass = null;
			Class<?> mqConnCurrentClass = mqConnectionClass;
			Object mqConnectionFactoryObject = null;
			String mqConnectionClassName = mqConnectionClass.getName();
			// Example: an MQXAQueueConnection climbs two levels. If that class is not named
			// MQConnection, the factory stays null and "" is returned. Unlisted classes are
			// checked as they are.
			if (mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")) {
				mqConnCurrentClass = mqConnectionClass.getSuperclass();
			} else if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
					|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
				mqConnCurrentClass = mqConnectionClass.getSuperclass().getSuperclass();
			}
			if (mqConnCurrentClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
				mqConnectionFactoryObject = ReflectionUtils.getFieldValueOfObject(mqConnCurrentClass, mqConnectionObject,
						"factory");
			}
			if (mqConnectionFactoryObject != null) {
				mqConnectionFactoryClass = mqConnectionFactoryObject.getClass();
				String mqConnectionFactoryName = mqConnectionFactoryClass.getName();
				// Factory classes in the first list climb one level, and one more if that level is
				// MQQueueConnectionFactory. Those in the second list climb two levels, and any
				// other factory keeps its runtime class. The walked class is what
				// getFieldValueOfObject gets for "hostName".
				if (mqConnectionFactoryName.equals("com.ibm.mq.jms.MQQueueConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQTopicConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXAConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSConnectionFactory")) {
					mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass();
					if(mqConnectionFactoryClass.getName().equals("com.ibm.mq.jms.MQQueueConnectionFactory"))
						mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass();
				} else if (mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXAQueueConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXATopicConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSQueueConnectionFactory")
						|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSTopicConnectionFactory")) {
					mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass().getSuperclass();
				}
				// A null hostName field is turned into "" by the return below.
				hostName = (String) ReflectionUtils.getFieldValueOfObject(mqConnectionFactoryClass,
						mqConnectionFactoryObject, "hostName");
			}
		}
		return hostName == null ? "" : hostName;
	}
    
    /**
     * Uses the session's "connection" field when the walked class is MQSession and the field is
     * non-null, and takes the host from getMQConnectionHostName. Otherwise it takes the session's
     * "qm" object and reads the hostname property of its managed connection. That property can be
     * "localhost" for bindings transports.
     */
    public static String getMQSessionHostName(Object mqSessionObject) throws Exception {
        String hostName = "";
        Object mqQueueManagerObject = null;
        if (mqSessionObject != null) {
            Class<?> mqSessionClass = mqSessionObject.getClass();
            Object mqConnectionObject = null;
            String mqSessionClassName = mqSessionClass.getName();
            // The same session class walk is repeated in getMQSessionQueueManager,
            // getMQSessionQueueManagerName and getMQJMSListenerDestination; unlisted classes are
            // used as they are.
            if (mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass();
            } else if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
            }
            if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
                mqConnectionObject = ReflectionUtils.getFieldValueOfObject(mqSessionClass, mqSessionObject, "connection");
            }
            if (mqConnectionObject != null) {
                hostName = getMQConnectionHostName(mqConnectionObject);
            } else {
                mqQueueManagerObject = getMQSessionQueueManager(mqSessionObject);
                hostName = getPropertyMQQueueManager(mqQueueManagerObject, CAMQUtils.HOST_NAME_PROPERTY);
            }

        }
        return hostName == null ? "" : hostName;
    }
    
    /**
     * Uses the same connection class walk as getMQConnectionHostName, then reads "qm". Returns
     * null for null input, or when the walked class is not MQConnection.
     */
    public static Object getMQConnectionQueueManager(Object mqConnectionObject) throws Exception {
        Object mqQueueManagerObject = null;
        if (mqConnectionObject != null) {
            Class<?> mqConnectionClass = mqConnectionObject.getClass();

            String mqConnectionClassName = mqConnectionClass.getName();
            if (mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")) {
                mqConnectionClass = mqConnectionClass.getSuperclass();
            } else if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
                mqConnectionClass = mqConnectionClass.getSuperclass().getSuperclass();
            }
            if (mqConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
                mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqConnectionClass, mqConnectionObject,
                        "qm");
            }
        }

        return mqQueueManagerObject;
    }

    /**
     * Reads "qmgrName" and, when that is null or blank, "resolvedQMName". "" comes back only for
     * null input or a class that does not walk to MQConnection. Otherwise the field value is
     * returned untrimmed and may be null.
     */
    public static String getMQConnectionQueueManagerName(Object mqConnectionObject) throws Exception {
        String qmName = "";
        if (mqConnectionObject != null) {
            Class<?> mqConnectionClass = mqConnectionObject.getClass();

            String mqConnectionClassName = mqConnectionClass.getName();
            if (mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")) {
                mqConnectionClass = mqConnectionClass.getSuperclass();
            } else if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
                    || mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
                mqConnectionClass = mqConnectionClass.getSuperclass().getSuperclass();
            }

            if (mqConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
                qmName = (String) ReflectionUtils.getFieldValueOfObject(mqConnectionClass, mqConnectionObject,
                        "qmgrName");
                if (qmName == null || qmName.trim().length() == 0) {
                    qmName = (String) ReflectionUtils.getFieldValueOfObject(mqConnectionClass, mqConnectionObject,
                            "resolvedQMName");
                }
            }
        }
        return qmName;
    }
    
    /**
     * Session counterpart of getMQConnectionQueueManager; getMQSessionHostName calls it when the
     * session has no connection object.
     */
    public static Object getMQSessionQueueManager(Object mqSessionObject) throws Exception {
        Object mqQueueManagerObject = null;
        if (mqSessionObject != null) {
            Class<?> mqSessionClass = mqSessionObject.getClass();

            String mqSessionClassName = mqSessionClass.getName();
            if (mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass();
            } else if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
            }

            if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
                mqQueueManagerObject = ReflectionUtils.getFieldValueOfObject(mqSessionClass, mqSessionObject, "qm");
            }
        }

        return mqQueueManagerObject;
    }
    
    /**
     * Reads only the "resolvedQmName" field, whose spelling differs from the connection field
     * "resolvedQMName". The value is returned untrimmed and may be null.
     */
    public static String getMQSessionQueueManagerName(Object mqSessionObject) throws Exception {
        String qmName = "";
        if (mqSessionObject != null) {
            Class<?> mqSessionClass = mqSessionObject.getClass();
            String mqSessionClassName = mqSessionClass.getName();
            if (mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass();
            } else if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession")
                    || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
            }

            if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
                qmName = (String) ReflectionUtils.getFieldValueOfObject(mqSessionClass, mqSessionObject,
                        "resolvedQmName");
            }
        }
        return qmName;
    }
    
    /**
     * Returns the "theSession" field of a message whose runtime class is named JmsMessageImpl and
     * extends JmsPropertyContextImpl, or whose direct superclass is JmsMessageImpl. Example: for a
     * class X extending JmsMessageImpl, the superclass is used; for JmsMessageImpl itself, the
     * runtime class is used. Any deeper subclass gives null.
     */
    public static Object getMessageSessionObject(Object jmsMessageObject) throws Exception {
        Object jmstheSession = null;
        logger.debug(MQPPLog.getModule(), CLASS_NAME + "getMessageSessionObject ");
        if (jmsMessageObject != null) {
            Class<?> jmsMessageImplClass = jmsMessageObject.getClass().getSuperclass();
            if (jmsMessageObject != null) {
                if (jmsMessageImplClass.getName().equals("com.ibm.msg.client.jms.internal.JmsPropertyContextImpl")) {
                    jmsMessageImplClass = jmsMessageObject.getClass();
                }
                if (jmsMessageImplClass.getName().equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
                    jmstheSession = ReflectionUtils.getFieldValueOfObject(jmsMessageImplClass, jmsMessageObject,
                            "theSession");
                    if (logger.isDebugEnabled(MQPPLog.getModule())) {
                        logger.debug(MQPPLog.getModule(),
                                CLASS_NAME + "getMessageSessionObject " + (jmstheSession == null ? null : jmstheSession.getClass().getName()));
                    }
                }
            }
        }
        return jmstheSession;
    }
    
    /**
     * The queue test runs first, so an object that is both a Queue and a Topic is reported as
     * "Queues". Null, or neither, gives "Unknown".
     */
    public static String getDestinationType(Object destination) {
		String destinationType = "Unknown";
		if (isQueue(destination))
			destinationType = "Queues";
		else if (isTopic(destination))
			destinationType = "Topics";
		return destinationType;
	}
    
    /**
     * On first call it loads and initialises javax.jms.Queue through the destination's class
     * loader. The cached class is then reused for every later destination, whatever loader that
     * destination has. The result is whether dest's class implements it; a ClassNotFoundException
     * is logged at debug level and yields false.
     */
    private static boolean isQueue(Object dest){
		boolean result = false;
		if (dest != null) {
			try {
				if (jmsQueueClass == null) {
					jmsQueueClass = Class.forName("javax.jms.Queue", true, dest.getClass().getClassLoader());
				}
				result = jmsQueueClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				if (logger.isDebugEnabled(MQPPLog.getModule())) {
					logger.debug(MQPPLog.getModule(),
							"Could not get Class information for Queue " + " Exception: " + e
									+ " Cause: " + e.getCause());
				}
			}
		}
		return result;
    }
    
    /**
     * Mirrors isQueue for javax.jms.Topic, with its own cached jmsTopicClass.
     */
    private static boolean isTopic(Object dest) {
		boolean result = false;
		if (dest != null) {
			try {
				if (jmsTopicClass == null) {
					jmsTopicClass = Class.forName("javax.jms.Topic", true, dest.getClass().getClassLoader());
				}
				result = jmsTopicClass.isAssignableFrom(dest.getClass());
			} catch (ClassNotFoundException e) {
				if (logger.isDebugEnabled(MQPPLog.getModule())) {
					logger.debug(MQPPLog.getModule(),
							"Could not get Class information for Topic " + " Exception: " + e
									+ " Cause: " + e.getCause());
				}
			}
		}
		return result;
	}
    
    
    /**
     * Follows the chain session → "commonSess" → "messageListener" → its "listener" → "jmsDest".
     * Returns null for a null session, a null commonSess, or a session impl that does not walk to
     * JmsSessionImpl. It also returns null when the listener's class is MessageEndpointWrapper,
     * which has no jmsDest read.
     */
    public static Object getMQJMSListenerDestination(Object mqSessionObject) throws Exception {
        Object listenerDestination = null;
        if (mqSessionObject != null) {
        	Class<?> mqSessionClass = mqSessionObject.getClass();
            if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQQueueSession")
                    || mqSessionClass.getName().equals("com.ibm.mq.jms.MQTopicSession")
                    || mqSessionClass.getName().equals("com.ibm.mq.jms.MQXASession")) {
                mqSessionClass = mqSessionClass.getSuperclass();
            } else if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQXAQueueSession")
                    || mqSessionClass.getName().equals("com.ibm.mq.jms.MQXATopicSession")) {
                mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
            }
            Object jmsSessionObject = ReflectionUtils.getFieldValueOfObject(mqSessionClass, mqSessionObject, "commonSess");
            if (jmsSessionObject != null) {
            	Class<?> jmsSessionClass = jmsSessionObject.getClass();	
            	// JmsSessionImpl subclasses are climbed one or two levels, the same way the MQ
            	// session classes are.
            	if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsQueueSessionImpl")
                        || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsTopicSessionImpl")
                        || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXASessionImpl")) {
                	jmsSessionClass = jmsSessionClass.getSuperclass();
                } else if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXATopicSessionImpl")
                        || jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXAQueueSessionImpl")) {
                    jmsSessionClass = jmsSessionClass.getSuperclass().getSuperclass();
                }
        	   if(jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsSessionImpl")){
        		   // These two reads use the runtime classes of the listener objects, without a
        		   // class walk.
        		   Object mqFacadeListenerObject = ReflectionUtils.getFieldValueOfObject(jmsSessionClass, jmsSessionObject, "messageListener");
        		   Object mdbWrapperObject = ReflectionUtils.getFieldValueOfObject(mqFacadeListenerObject.getClass(), mqFacadeListenerObject, "listener");
        		   if(!mdbWrapperObject.getClass().getName().equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")){
        			   listenerDestination = ReflectionUtils.getFieldValueOfObject(mdbWrapperObject.getClass(), mdbWrapperObject, "jmsDest");
        		   }
        	   }   
            }
        }
        return listenerDestination;
    }

    /**
     * Static synchronized, so concurrent callers queue on the CAMQUtils class lock. A non-String
     * result from getStringProperty counts as "". Host, port and queue manager have fallback
     * names. Each fallback overwrites the property name, so only one can fire, and the final debug
     * line shows the fallback name. The result is trimmed and never null.
     */
    public static synchronized String getJMSObjectProperty(Object jmsObject,
            String xmsc_wmq_propertyConstant) throws Exception {
        String xmsc_wmq_propertyValue = "";
        if (jmsObject != null) {
            Object propertyValue = ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                    new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });

            if (logger.isDebugEnabled(MQPPLog.getModule())) {
                logger.debug(MQPPLog.getModule(), CLASS_NAME + "getJMSObjectProperty " + propertyValue);
            }
            // A null or non-String value leaves the initial "" in place, which lets the
            // blank-value fallbacks below fire.
            if (propertyValue != null && propertyValue instanceof String) {
                xmsc_wmq_propertyValue = (String) propertyValue;
            }
            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && "XMSC_WMQ_HOST_NAME"
                            .equals(xmsc_wmq_propertyConstant)) {
                // The fallback parses the internal connection name list. For example,
                // "mqhost(1414)" yields "mqhost" as the host, which is the text before the first
                // "("; a list with no "(" is the host as it stands.
                xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                        new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
                xmsc_wmq_propertyValue = ((xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0) ? xmsc_wmq_propertyValue.substring(0,
                        xmsc_wmq_propertyValue.indexOf("(")) : xmsc_wmq_propertyValue);
            }

            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && "XMSC_WMQ_PORT"
                            .equals(xmsc_wmq_propertyConstant)) {
                // From the same list, "mqhost(1414)" yields "1414" as the port, which is the text
                // between "(" and ")"; a list with no "(...)" gives no port.
                xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                        new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
                xmsc_wmq_propertyValue = ((xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0
                        && xmsc_wmq_propertyValue.indexOf(")") > xmsc_wmq_propertyValue.indexOf("(")) ? xmsc_wmq_propertyValue.substring(
                        xmsc_wmq_propertyValue.indexOf("(") + 1, xmsc_wmq_propertyValue.indexOf(")")) : null);
            }
            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && "XMSC_WMQ_QUEUE_MANAGER"
                            .equals(xmsc_wmq_propertyConstant)) {
                // The queue manager falls back to XMSC_WMQ_RESOLVED_QUEUE_MANAGER. That value is
                // cast to String, so it must be a String or null.
                xmsc_wmq_propertyConstant = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                        new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
            }
        }
        if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "getJMSObjectProperty " + "PropertyName: " + xmsc_wmq_propertyConstant + " PropertyValue: " + xmsc_wmq_propertyValue);
        }
        // Example: the port fallback on a list value "mqhost" has no parentheses, so it sets null,
        // and null is returned as "".
        return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
    }

    /**
     * Uses the same getStringProperty lookup, with the queue manager and host fallbacks but no
     * port fallback and no class lock. The first result is cast directly, so it must be a String
     * or null. A name matches at most one of the two fallback checks.
     */
    public static String getWMQObjectProperty(Object jmsObject, String xmsc_wmq_propertyConstant)
            throws Exception {
        String xmsc_wmq_propertyValue = "";
        if (jmsObject != null) {
            xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                    new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && "XMSC_WMQ_QUEUE_MANAGER"
                            .equals(xmsc_wmq_propertyConstant)) {
                xmsc_wmq_propertyConstant = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                        new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
            }

            if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0)
                    && "XMSC_WMQ_HOST_NAME"
                            .equals(xmsc_wmq_propertyConstant)) {
                xmsc_wmq_propertyConstant = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
                xmsc_wmq_propertyValue = (String) ReflectionUtils.invokeMethodOnObject(jmsObject, "getStringProperty",
                        new Class[] { String.class }, new Object[] { xmsc_wmq_propertyConstant });
                xmsc_wmq_propertyValue = ((xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0) ? xmsc_wmq_propertyValue.substring(0,
                        xmsc_wmq_propertyValue.indexOf("(")) : xmsc_wmq_propertyValue);
            }
        }
        if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "getWMQObjectProperty " + "PropertyName: " + xmsc_wmq_propertyConstant + " PropertyValue: " + xmsc_wmq_propertyValue);
        }
        return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
    }

    /**
     * Builds the connection map used for reporting, and returns an empty map for a null jmsObject.
     * "port" is stored as an Integer and omitted when empty; "SSL Cipher Suite" is added only when
     * non-empty. Each lookup calls getJMSObjectProperty and takes the class lock separately.
     */
    public static Map<Object, Object> getJMSObjectProperties(Object jmsObject, Object jmsDestination) throws Exception {
        Map<Object, Object> properties = new HashMap<Object, Object>();
        if (jmsObject != null) {

            String hostName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_HOST_NAME");
            String channelName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_CHANNEL");
            String portNo = getJMSObjectProperty(jmsObject, "XMSC_WMQ_PORT");
            String qmgrName = null;
            if (jmsDestination != null) {
                // getBaseQueueManagerName is called reflectively with no arguments. Only a
                // non-null blank name such as "" falls back to XMSC_WMQ_QUEUE_MANAGER. "QM1" is
                // used as it is, and null is stored as null under QUEUEMANAGER_NAME.
                String basequeueManager = (String)ReflectionUtils.invokeMethodOnObject(jmsDestination, "getBaseQueueManagerName", new Class[] {}, new Object[] {});
                if(basequeueManager != null && "".equals(basequeueManager.trim())) {
                    qmgrName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                } else {
                    qmgrName = basequeueManager;
                }
            } else {
                qmgrName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
            }
            
            String connectionMode = getJMSObjectProperty(jmsObject, "XMSC_WMQ_CONNECTION_MODE");
            String cipherSuite = getJMSObjectProperty(jmsObject, "XMSC_WMQ_SSL_CIPHER_SUITE");
              
            // A bindings connection has no host, so an empty host is reported as "localhost".
            if (connectionMode.equals(MQCONN_BINDING_MODE) && (hostName == null || hostName.equals(""))) {
                hostName = "localhost";
            }
            
            properties.put("hostname", hostName);
            properties.put("channel", channelName);
            // Example: "1414" is stored as Integer 1414. Non-numeric text makes the Integer
            // constructor throw NumberFormatException out of this method.
            if(!portNo.equals(""))
                properties.put("port", new Integer(portNo));
            
            properties.put(TRANSPORT_MODE, connectionMode);                      
            properties.put(QUEUEMANAGER_NAME, qmgrName);
            
            if (cipherSuite != null && !cipherSuite.equals("")) {
                properties.put("SSL Cipher Suite", cipherSuite);
            }
        }
        if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), CLASS_NAME + "getJMSObjectProperties " + "properties: " + properties);
        }
        return properties;
    }
    
    /**
     * Keeps the last name segment behind a six-character prefix. Example: "Foo|Queues|Q1" has its
     * last '|' at 10, and substring(4) gives "Queues|Q1". "Q1" has no '|' and becomes "Queues|Q1".
     * "Queues|Q1" has its '|' at 6, not above 6, so it is unchanged. Null or empty input is
     * returned as it is.
     */
    public static String checkMultipleQueues(String queueName) {
        if (queueName != null && queueName.length() != 0) {
            int lastLocation = queueName.lastIndexOf('|');
            if (lastLocation > QUEUE_PREFIX_LENGTH) {
                queueName = queueName.substring(lastLocation - QUEUE_PREFIX_LENGTH);
            } else if (lastLocation == -1) {
                queueName = "Queues|" + queueName;
            }
        }
        return queueName;
    }
    
    public static String formatJMSQueueName(String queueName) {
        if (queueName != null && queueName.length() != 0) {
            int lastLocation = queueName.lastIndexOf('/');
            if (lastLocation > 0) {
                queueName = queueName.substring(lastLocation);
            }
        }
        return queueName;
    }
}
