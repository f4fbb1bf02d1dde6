/*
 * Resolves the MQ client and JMS classes, methods and fields the extension works with by
 * reflection through a caller-supplied class loader, and stores them in public static fields that
 * the rest of the extension reads. initialize looks up the core MQ handles itself; any exception
 * there makes it log an error and return false. It then calls loadMQClasses, loadJMSClasses and
 * loadMQJMSClasses in that order. Each of these catches its own exceptions and only logs a
 * warning, so a failure there leaves some handles null while initialize still returns true. After
 * one full pass, loadSuccess makes later calls return true without looking anything up again.
 */
package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * help to load all the classes and get the Methods and Fields which will be used in MQ extension.
 */
public abstract class MQClassLoaderUtil implements MQClassConstants
{

    /**
     * Prefix put in front of every log message written by this class, so each message starts with
     * the class name and then the method name.
     */
    private static final String CLASS_NAME = "MQClassLoaderUtil.";
    
	/**
	 * MQ Extension used CLS
	 */
	public static Class<?> CLS_MQEnvironment = null;
	/**
	 * Class handles stay null until a loader method resolves them. A handle is set as soon as its
	 * own lookup succeeds, so a failure part way through a loader leaves the earlier handles set
	 * and the later ones null.
	 */
	public static Class<?> CLS_MQMsg2 = null;
	public static Class<?> CLS_MQMD = null;
	public static Class<?> CLS_MQMessage = null;
	public static Class<?> CLS_MQPutMessageOptions = null;
	public static Class<?> CLS_MQGetMessageOptions = null;
	public static Class<?> CLS_MQManagedObject = null;
	public static Class<?> CLS_MQQueueManager = null;
	public static Class<?> CLS_MQQueue = null;
	public static Class<?> CLS_MQDistributionList = null;
	public static Class<?> CLS_MQDistributionListItem = null;
	public static Class<?> CLS_MQMessageTracker = null;
	public static Class<?> CLS_Pint = null;
	//for MQ6.*
	public static Class<?> CLS_MQMsg26 = null;
	public static Class<?> CLS_MQMD6 = null;
	public static Class<?> CLS_MQMessage6 = null;
	public static Class<?> CLS_MQPutMessageOptions6 = null;
	public static Class<?> CLS_MQGetMessageOptions6 = null;
	public static Class<?> CLS_MQManagedObject6 = null;
	public static Class<?> CLS_MQQueueManager6 = null;
	public static Class<?> CLS_MQQueue6 = null;
	/**
	 * Resolved in initialize together with the core MQ classes rather than by any loader method,
	 * so it is required: a missing class here makes initialize fail.
	 */
	public static Class<?> CLS_MQException = null;
	public static Class<?> CLS_Pint6 = null;
	
	/**
	 * MQ JMS Extension used CLS
	 */
	public static Class<?> CLS_Message = null;
	/**
	 * CLS_Message, CLS_JMSMessage and CLS_Destination are resolved by loadJMSClasses. The
	 * implementation classes that follow are resolved by loadMQJMSClasses, which also uses these
	 * three as parameter types.
	 */
	public static Class<?> CLS_JMSMessage = null;
	public static Class<?> CLS_Destination = null;
	public static Class<?> CLS_JmsDestinationImpl = null;
	public static Class<?> CLS_JmsMessageImpl = null;
	public static Class<?> CLS_JmsTextMessageImpl = null;
	public static Class<?> CLS_JmsPropertyContextImpl = null;
	public static Class<?> CLS_JmsSessionImpl = null;
	public static Class<?> CLS_JmsMessageProducerImpl = null;
	public static Class<?> CLS_JmsQueueSenderImpl = null;
	public static Class<?> CLS_JmsTopicPublisherImpl = null;
	public static Class<?> CLS_jmsMQMessageProducer = null;
	public static Class<?> CLS_JmsMessageConsumerImpl = null;
	public static Class<?> CLS_JmsQueueReceiverImpl = null;
	public static Class<?> CLS_JmsTopicSubscriberImpl = null;
	public static Class<?> CLS_jmsMQMessageConsumer = null;
	/**
	 * The dollar sign is the binary-name separator for a nested class, which is the form
	 * Class.forName expects for it.
	 */
	public static Class<?> CLS_jmsMQMessageConsumer$FacadeMessageListener = null;
	public static Class<?> CLS_jmsMQSession$FacadeMessageListener = null;
	
	/**
	 * MQ Extension used METHOD
	 */
	public static Method mMQManagedObject_getAttributeString = null;
	/**
	 * Method handles are found with getMethod unless noted, so they match only public methods,
	 * inherited ones included. Each must be invoked on an instance of its class or of a subclass.
	 */
	public static Method mMQManagedObject_close = null;
	public static Method mMQMessage_writeString = null;
	/**
	 * Together with setStringProperty, deleteProperty and fMQMessage_properties, this handle is
	 * set by loadMQClasses, so it may be null even after initialize returned true.
	 */
	public static Method mMQMessage_getStringProperty = null;
	public static Method mMQMessage_setStringProperty = null;
	public static Method mMQMessage_deleteProperty = null;
	public static Method mMQMessage_setDataOffset = null;
	public static Method mMQMsg2_getMessageId = null;
	public static Method mMQMsg2_getCorrelationId = null;
	public static Method mMQMsg2_getReplyToQueueName = null;
	public static Method mMQMsg2_setReplyToQueueName = null;
	public static Method mMQMsg2_getReport = null;
	public static Method mMQMsg2_setReport = null;
	public static Method mMQMsg2_getUserId = null;
	public static Method mMQMsg2_setUserId = null;
	public static Method mMQMsg2_getPersistence = null;
	public static Method mMQMsg2_getPriority = null;
	public static Method mMQMsg2_getExpiry = null;
	public static Method mMQMsg2_getPutTimeMillis = null;
	public static Method mMQMsg2_getFeedback = null;
	public static Method mMQMsg2_setFeedback = null;
	public static Method mMQMsg2_getMessageType = null;
	public static Method mMQQueue_getDefinitionType = null;
	public static Method mMQQueue_getQueueType = null;
	public static Method mMQQueue_put = null;
	public static Method mMQQueue_close = null;
	public static Method mMQQueue_getMaximumDepth = null;
	public static Method mMQQueue_getCurrentDepth = null;
	public static Method mMQQueue_getInhibitPut = null;
	//for MQ6.*
    public static Method mMQManagedObject6_getAttributeString = null;
    public static Method mMQManagedObject6_close = null;
    public static Method mMQMessage6_writeString = null;
    public static Method mMQMsg26_getMessageId = null;
    public static Method mMQMsg26_getCorrelationId = null;
    public static Method mMQMsg26_getReplyToQueueName = null;
    public static Method mMQMsg26_setReplyToQueueName = null;
    public static Method mMQMsg26_getReport = null;
    public static Method mMQMsg26_setReport = null;
    public static Method mMQMsg26_getUserId = null;
    public static Method mMQMsg26_setUserId = null;
    public static Method mMQMsg26_getPersistence = null;
    public static Method mMQMsg26_getPriority = null;
    public static Method mMQMsg26_getExpiry = null;
    public static Method mMQMsg26_getPutTimeMillis = null;
    public static Method mMQMsg26_getFeedback = null;
    public static Method mMQMsg26_setFeedback = null;
    public static Method mMQMsg26_getMessageType = null;
    public static Method mRFH2Message_get = null;
		
	/**
	 * MQ JMS Extension used METHODS
	 */
	public static Method mJmsDestinationImpl_getName = null;
	/**
	 * Resolved with getMethod, unlike mJmsDestinationImpl_getName, which comes from
	 * getDeclaredMethod and is made accessible.
	 */
	public static Method mJmsDestinationImpl_getQueueName =null;
	public static Method mJMSMessage_getJMSMessageID = null;
	public static Method mJMSMessage_setJMSMessageID = null;
	public static Method mJMSMessage_getJMSCorrelationID = null;
	public static Method mJMSMessage_setJMSCorrelationID = null;
	public static Method mJMSMessage_getJMSDeliveryMode = null;
	public static Method mJMSMessage_setJMSDeliveryMode = null;
	public static Method mJMSMessage_getJMSPriority = null;
    public static Method mJMSMessage_setJMSPriority = null;
	public static Method mJMSMessage_getJMSExpiration = null;
    public static Method mJMSMessage_setJMSExpiration = null;
	public static Method mJMSMessage_getJMSTimestamp = null;
    public static Method mJMSMessage_setJMSTimestamp = null;
	public static Method mJMSMessage_getIntProperty = null;
    public static Method mJMSMessage_setIntProperty = null;
	public static Method mJMSMessage_getStringProperty = null;
	public static Method mJMSMessage_setStringProperty = null;
	public static Method mJMSMessage_getJMSReplyTo = null;
	public static Method mJMSMessage_setJMSReplyTo = null;
	/**
	 * These mirror the JMSMessage handles above, but they are looked up on the internal
	 * implementation class in loadMQJMSClasses. They can therefore be null when that loader fails,
	 * even if the JMSMessage ones were set.
	 */
	public static Method mJmsMessageImpl_getJMSMessageID = null;
    public static Method mJmsMessageImpl_setJMSMessageID = null;
    public static Method mJmsMessageImpl_getJMSCorrelationID = null;
    public static Method mJmsMessageImpl_setJMSCorrelationID = null;
    public static Method mJmsMessageImpl_getJMSDeliveryMode = null;
    public static Method mJmsMessageImpl_setJMSDeliveryMode = null;
    public static Method mJmsMessageImpl_getJMSPriority = null;
    public static Method mJmsMessageImpl_setJMSPriority = null;
    public static Method mJmsMessageImpl_getJMSExpiration = null;
    public static Method mJmsMessageImpl_setJMSExpiration = null;
    public static Method mJmsMessageImpl_getJMSTimestamp = null;
    public static Method mJmsMessageImpl_setJMSTimestamp = null;
    public static Method mJmsMessageImpl_getIntProperty = null;
    public static Method mJmsMessageImpl_setIntProperty = null;
    public static Method mJmsMessageImpl_getStringProperty = null;
    public static Method mJmsMessageImpl_setStringProperty = null;
    public static Method mJmsMessageImpl_getJMSReplyTo = null;
    public static Method mJmsMessageImpl_setJMSReplyTo = null;
    public static Method mJmsTextMessageImpl_setText = null;
    public static Method mJmsPropertyContextImpl_getBooleanProperty = null;
    public static Method mJmsPropertyContextImpl_setBooleanProperty = null;
    public static Method mJmsSessionImpl_createQueue = null;
    public static Method mJmsSessionImpl_createProducer = null;
    public static Method mJmsSessionImpl_createTextMessage = null;
    public static Method mJmsMessageProducerImpl_send = null;
    public static Method mJmsMessageProducerImpl_close = null;
	
	/**
	 * MQ Extension used FIELDS
	 */
	public static Field fMQEnvironment_hostname = null;
	/**
	 * Public fields are found with getField. Fields found with getDeclaredField must be declared
	 * on that exact class; they are made accessible where the loader calls setAccessible. The
	 * trailing notes record the value type to expect from Field.get.
	 */
	public static Field fMQMD_correlationId = null;
	public static Field fMQMD_messageId = null;
	public static Field fMQMD_replyToQueueName = null;
	public static Field fMQMD_report = null;
	public static Field fMQMD_persistence = null;
	public static Field fMQMD_priority = null;
	public static Field fMQMD_userId = null;
	public static Field fMQMD_expiry = null;
	public static Field fMQMD_putDateTime = null;
	public static Field fMQMD_format = null;
	public static Field fMQMD_feedback = null;
	public static Field fMQMD_messageType = null;
	public static Field fMQManagedObject_openOptions = null;
	public static Field fMQManagedObject_name = null;
	public static Field fMQQueue_mgr = null;
	public static Field fMQGetMessageOptions_options = null;
	public static Field fMQPutMessageOptions_options = null;
	public static Field fMQPutMessageOptions_recordFields = null;
	public static Field fMQDistributionList_mgr = null;
	public static Field fMQDistributionList_items = null;
	public static Field fMQDistributionListItem_queueName = null;
	public static Field fMQDistributionListItem_queueManagerName = null;
	public static Field fMQMessageTracker_messageId = null;
	public static Field fMQMessageTracker_correlationId = null;
	/**
	 * The public field x of the Pint class, resolved in initialize alongside the other core
	 * fields.
	 */
	public static Field fPint_x = null;

	//for MQ6.*
    public static Field fMQMD6_correlationId = null;
    public static Field fMQMD6_messageId = null;
    public static Field fMQMD6_replyToQueueName = null;
    public static Field fMQMD6_report = null;
    public static Field fMQMD6_persistence = null;
    public static Field fMQMD6_priority = null;
    public static Field fMQMD6_userId = null;
    public static Field fMQMD6_expiry = null;
    public static Field fMQMD6_putDateTime = null;
    public static Field fMQMD6_format = null;
    public static Field fMQMD6_feedback = null;
    public static Field fMQMD6_messageType = null;
    public static Field fMQManagedObject6_openOptions = null;
    public static Field fMQManagedObject6_name = null;
    public static Field fMQQueue6_mgr = null;
    public static Field fMQGetMessageOptions6_options = null;
    public static Field fMQPutMessageOptions6_options = null;
    public static Field fMQPutMessageOptions6_recordFields = null;
    /**
     * Looked up in initialize with getDeclaredField on MQException, so it must be declared on that
     * class itself, not on a superclass.
     */
    public static Field fMQException_reasonCode = null;
    /**
     * Set by loadMQClasses from a declared field on MQMessage and made accessible. It may be null
     * when that loader fails.
     */
    public static Field fMQMessage_properties = null;
    public static Field fPint6_x = null;
    public static Field fRFH2Message_usrBuff = null;
    		
	/**
	 * MQ JMS Extension used FIELDS
	 */
	public static Field fJMSMessage_propertiesReadOnly = null;
	/**
	 * Although it belongs to CLS_JMSMessage, this field is resolved at the end of
	 * loadMQJMSClasses, so it is set only if every earlier step of that loader succeeded.
	 */
	public static Field fJMSMessage_delegateMsg = null;
	public static Field fJmsMessageImpl_propertiesReadOnly = null;    
	public static Field fJmsMessageProducerImpl_session = null;
	public static Field fMQMessageProducer_commonProducer = null;   
	public static Field fJmsQueueSenderImpl_queue = null;
	public static Field fJmsMessageProducerImpl_destination = null;
	public static Field fJmsMessageConsumerImpl_session = null;
	public static Field fMQMessageConsumer_commonConsumer = null;   
	public static Field fJmsQueueReceiverImpl_queue = null;
	public static Field fJmsMessageConsumerImpl_destination = null;
	
	/**
	 * Reads, from a listener facade instance, the reference to its enclosing session or consumer
	 * instance.
	 */
	public static Field fMQSession$FacadeMessageListener_this$0 = null;
    public static Field fMQMessageConsumer$FacadeMessageListener_this$0 = null;
    
    /**
     * Reads the listener object that each facade holds.
     */
    public static Field fMQSession$FacadeMessageListener_listener = null;
    public static Field fMQMessageConsumer$FacadeMessageListener_listener = null;
    
    public static Field fMQjmsDestination = null;

	/**
	 * Latch for initialize. It becomes true only after the core lookups and all three loaders have
	 * run, and it is reset to false when a core lookup throws. There is no synchronization, so
	 * concurrent first calls may each run the lookups.
	 */
	private static boolean loadSuccess = false;
	
	/**
     * Logger instance of the mq probe
     */
    private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

    protected static Field fJmsTopicPublisherImpl_topic = null;
    protected static Field fJmsTopicSubscriberImpl_topic = null;
	
	/**
	 * to load all the classes required
	 * 
	 * @param classLoader loader used to resolve the MQ and JMS classes
	 * @return true if the MQ classes, methods and fields were loaded
	 */
	public static boolean initialize(ClassLoader classLoader)
	{
		try
		{
			// Once a full pass has succeeded, everything below is skipped and the cached result
			// true is returned.
			if (!loadSuccess) {
			    
			    // The level check keeps the string concatenation from running when debug output is
			    // off.
			    if (logger.isDebugEnabled(MQPPLog.getModule())) {
			        logger.debug(MQPPLog.getModule(), CLASS_NAME + "initialize(ClassLoader) entry");
		        }
			    //MQ Classes
			    CLS_MQEnvironment = Class.forName("com.ibm.mq.MQEnvironment", false, classLoader);
		    	// Passing false to Class.forName loads and links each class without running its
		    	// static initializers. The initializers then run on first real use by the
		    	// application instead.
		    	CLS_MQMessage = Class.forName("com.ibm.mq.MQMessage", false, classLoader);
		    	CLS_MQMsg2 = Class.forName("com.ibm.mq.MQMsg2", false, classLoader);
		    	CLS_MQMD = Class.forName("com.ibm.mq.MQMD", false, classLoader);
		    	CLS_MQPutMessageOptions = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classLoader);
        	    CLS_MQGetMessageOptions = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classLoader);
        	    CLS_MQManagedObject = Class.forName("com.ibm.mq.MQManagedObject", false, classLoader);
        	    CLS_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classLoader);
        	    CLS_MQQueue = Class.forName("com.ibm.mq.MQQueue", false, classLoader);
        	    CLS_MQDistributionList = Class.forName("com.ibm.mq.MQDistributionList", false, classLoader);
        	    CLS_MQDistributionListItem = Class.forName("com.ibm.mq.MQDistributionListItem", false, classLoader);
        	    CLS_MQMessageTracker = Class.forName("com.ibm.mq.MQMessageTracker", false, classLoader);
        	    
        	    // A missing MQException or Pint class also aborts initialize, because these
        	    // lookups sit inside the same try block.
        	    CLS_MQException = Class.forName("com.ibm.mq.MQException", false, classLoader);
        	    CLS_Pint = Class.forName("com.ibm.mq.Pint", false, classLoader);
			    
			    //MQ Methods
        	    mMQMessage_writeString = CLS_MQMessage.getMethod("writeString", new Class[]{String.class});
        	    // Parameter arrays must match the declared types exactly, so int.class here would
        	    // not match a method declared with Integer.
        	    mMQMessage_setDataOffset = CLS_MQMessage.getMethod("setDataOffset", new Class[]{int.class});
        	    // With no parameter array, getMethod resolves the no-argument overload.
        	    mMQMsg2_getMessageId = CLS_MQMsg2.getMethod("getMessageId");
        	    mMQMsg2_getCorrelationId = CLS_MQMsg2.getMethod("getCorrelationId");
        	    mMQMsg2_getReplyToQueueName = CLS_MQMsg2.getMethod("getReplyToQueueName");
        	    mMQMsg2_setReplyToQueueName = CLS_MQMsg2.getMethod("setReplyToQueueName", new Class[]{String.class});
        	    mMQMsg2_getReport = CLS_MQMsg2.getMethod("getReport");
        	    mMQMsg2_setReport = CLS_MQMsg2.getMethod("setReport", new Class[]{int.class});
        	    mMQMsg2_getUserId = CLS_MQMsg2.getMethod("getUserId");
        	    mMQMsg2_setUserId = CLS_MQMsg2.getMethod("setUserId", new Class[]{String.class});
        	    mMQMsg2_getPersistence = CLS_MQMsg2.getMethod("getPersistence");
        	    mMQMsg2_getPriority = CLS_MQMsg2.getMethod("getPriority");
        	    mMQMsg2_getExpiry = CLS_MQMsg2.getMethod("getExpiry");
        	    mMQMsg2_getPutTimeMillis = CLS_MQMsg2.getMethod("getPutTimeMillis");
        	    mMQMsg2_getFeedback = CLS_MQMsg2.getMethod("getFeedback");
        	    mMQMsg2_setFeedback = CLS_MQMsg2.getMethod("setFeedback", new Class[]{int.class});
        	    mMQMsg2_getMessageType = CLS_MQMsg2.getMethod("getMessageType");
        	    // Resolves the overload that takes two int arguments.
        	    mMQManagedObject_getAttributeString = CLS_MQManagedObject.getMethod("getAttributeString", new Class[]{int.class, int.class});
        	    mMQManagedObject_close = CLS_MQManagedObject.getMethod("close");
        	    // The parameter type is the MQMessage class loaded above, so this lookup depends
        	    // on CLS_MQMessage already being set.
        	    mMQQueue_put = CLS_MQQueue.getMethod("put", new Class[]{CLS_MQMessage});
        	    mMQQueue_close = CLS_MQQueue.getMethod("close");
        	    mMQQueue_getMaximumDepth = CLS_MQQueue.getMethod("getMaximumDepth");
        	    mMQQueue_getCurrentDepth = CLS_MQQueue.getMethod("getCurrentDepth");
        	    mMQQueue_getInhibitPut = CLS_MQQueue.getMethod("getInhibitPut");
        	    
	    	    //MQ Fields
        	    fMQEnvironment_hostname = CLS_MQEnvironment.getField("hostname");
        	    // getField throws NoSuchFieldException when the field is missing or is not public,
        	    // and that aborts initialize.
        	    fMQMD_correlationId = CLS_MQMD.getField("correlationId");//byte[]
        	    fMQMD_messageId = CLS_MQMD.getField("messageId");//byte[]
        	    fMQMD_replyToQueueName = CLS_MQMD.getField("replyToQueueName");//String
        	    fMQMD_report = CLS_MQMD.getField("report");//int
        	    fMQMD_userId = CLS_MQMD.getField("userId");//String
        	    fMQMD_persistence = CLS_MQMD.getField("persistence");//int
        	    fMQMD_priority = CLS_MQMD.getField("priority");//int
        	    fMQMD_expiry = CLS_MQMD.getField("expiry");//int
        	    fMQMD_putDateTime = CLS_MQMD.getField("putDateTime");//Calendar
        	    fMQMD_format = CLS_MQMD.getField("format");//String
        	    fMQMD_feedback = CLS_MQMD.getField("feedback");//int
        	    fMQMD_messageType = CLS_MQMD.getField("messageType");//int
        	    fMQManagedObject_openOptions = CLS_MQManagedObject.getField("openOptions");//int
        	    fMQManagedObject_name = CLS_MQManagedObject.getField("name");
        	    // The mgr field must be declared on MQQueue itself. setAccessible is needed before
        	    // reading it when it is not public.
        	    fMQQueue_mgr = CLS_MQQueue.getDeclaredField("mgr");
        	    fMQQueue_mgr.setAccessible(true);
        	    fMQGetMessageOptions_options = CLS_MQGetMessageOptions.getField("options");
        	    fMQPutMessageOptions_options = CLS_MQPutMessageOptions.getField("options");
        	    fMQPutMessageOptions_recordFields = CLS_MQPutMessageOptions.getField("recordFields");
        	    // Both mgr and items must be declared on MQDistributionList itself, and both are
        	    // opened with setAccessible before use.
        	    fMQDistributionList_mgr = CLS_MQDistributionList.getDeclaredField("mgr");
        	    fMQDistributionList_mgr.setAccessible(true);
        	    fMQDistributionList_items = CLS_MQDistributionList.getDeclaredField("items");
        	    fMQDistributionList_items.setAccessible(true);
        	    fMQDistributionListItem_queueName = CLS_MQDistributionListItem.getField("queueName");
        	    fMQDistributionListItem_queueManagerName = CLS_MQDistributionListItem.getField("queueManagerName");
        	    fMQMessageTracker_messageId = CLS_MQMessageTracker.getField("messageId");//byte[]
        	    fMQMessageTracker_correlationId = CLS_MQMessageTracker.getField("correlationId");//byte[]
        	    
        	    fMQException_reasonCode = CLS_MQException.getDeclaredField("reasonCode");
        	    fPint_x = CLS_Pint.getField("x");
        	    
        	    // Optional lookups that need CLS_MQMessage, so this call must stay after the core
        	    // block. A failure inside it is only logged.
        	    loadMQClasses(classLoader);
			    
			    // loadJMSClasses must run before loadMQJMSClasses. The latter uses
			    // CLS_Destination, CLS_Message and CLS_JMSMessage, which only loadJMSClasses sets.
			    loadJMSClasses(classLoader);
			    
			    //MQ JMS Classess
			    loadMQJMSClasses(classLoader);
			    
			    // Reaching this line means every core lookup succeeded, because the loader methods
			    // catch their own exceptions. Optional handles may still be null.
			    loadSuccess = true;
			    
			    if (logger.isDebugEnabled(MQPPLog.getModule())) {
			        logger.debug(MQPPLog.getModule(), CLASS_NAME + "initialize(ClassLoader) " + " successful");
                }
			}
        }
		catch (Exception e)
		{
		    // Example: if the MQQueue class cannot be found, Class.forName throws
		    // ClassNotFoundException. Control jumps here with CLS_MQEnvironment through
		    // CLS_MQQueueManager already set, this message is logged, and false is returned.
		    MQPPLog.getLogger().error(MQPPLog.getModule(), CLASS_NAME + "initialize(ClassLoader) " + "Exception: " + e.getMessage() + ". " +
		                                "Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.");
		    // The full stack trace goes to debug output only; the error line carries only the
		    // exception message.
		    if (logger.isDebugEnabled(MQPPLog.getModule())) {
                logger.debug(MQPPLog.getModule(), CLASS_NAME + "initialize(ClassLoader) ", e);
            }

		    // Handles assigned before the failure are not cleared. A later call starts again from
		    // the first lookup and overwrites them.
		    loadSuccess = false;
		}
		// The result is true only when a full pass has completed, either during this call or
		// during an earlier one.
		return loadSuccess;		
	}
	
	/**
	 * Resolves the JMS Message and Destination interface classes, the JMSMessage class, its header
	 * and property accessor methods, and its propertiesReadOnly field. An exception stops the
	 * lookups at that point, is logged as a warning, and is not rethrown.
	 */
	public static void loadJMSClasses(ClassLoader classLoader)
    {
        try
        {
            // Used later as the message parameter type of the send lookup in loadMQJMSClasses.
            CLS_Message = Class.forName("javax.jms.Message", false, classLoader);
            CLS_JMSMessage = Class.forName("com.ibm.jms.JMSMessage", false, classLoader);
            CLS_Destination = Class.forName("javax.jms.Destination", false, classLoader);
            
            mJMSMessage_getJMSMessageID = CLS_JMSMessage.getMethod("getJMSMessageID");
            mJMSMessage_setJMSMessageID = CLS_JMSMessage.getMethod("setJMSMessageID", new Class[]{String.class});
            mJMSMessage_getJMSCorrelationID = CLS_JMSMessage.getMethod("getJMSCorrelationID");
            mJMSMessage_setJMSCorrelationID = CLS_JMSMessage.getMethod("setJMSCorrelationID", new Class[]{String.class});
            mJMSMessage_getJMSDeliveryMode = CLS_JMSMessage.getMethod("getJMSDeliveryMode");
            mJMSMessage_setJMSDeliveryMode = CLS_JMSMessage.getMethod("setJMSDeliveryMode", new Class[]{int.class});
            mJMSMessage_getJMSPriority = CLS_JMSMessage.getMethod("getJMSPriority");
            mJMSMessage_setJMSPriority = CLS_JMSMessage.getMethod("setJMSPriority", new Class[]{int.class});
            mJMSMessage_getJMSExpiration = CLS_JMSMessage.getMethod("getJMSExpiration");
            mJMSMessage_setJMSExpiration = CLS_JMSMessage.getMethod("setJMSExpiration", new Class[]{long.class});
            mJMSMessage_getJMSTimestamp = CLS_JMSMessage.getMethod("getJMSTimestamp");
            mJMSMessage_setJMSTimestamp = CLS_JMSMessage.getMethod("setJMSTimestamp", new Class[]{long.class});
            mJMSMessage_getIntProperty = CLS_JMSMessage.getMethod("getIntProperty", new Class[]{String.class});
            mJMSMessage_setIntProperty = CLS_JMSMessage.getMethod("setIntProperty", new Class[]{String.class, int.class});
            mJMSMessage_getStringProperty = CLS_JMSMessage.getMethod("getStringProperty", new Class[]{String.class});
            mJMSMessage_setStringProperty = CLS_JMSMessage.getMethod("setStringProperty", new Class[]{String.class, String.class});
            mJMSMessage_getJMSReplyTo = CLS_JMSMessage.getMethod("getJMSReplyTo");
            // The reply-to setter is matched by the Destination interface class resolved just
            // above.
            mJMSMessage_setJMSReplyTo = CLS_JMSMessage.getMethod("setJMSReplyTo", new Class[]{CLS_Destination});
            
            // The field is declared on JMSMessage and is not public, so it is looked up with
            // getDeclaredField and opened with setAccessible. Every method handle above is set
            // before this step runs.
            fJMSMessage_propertiesReadOnly = CLS_JMSMessage.getDeclaredField("propertiesReadOnly");
            fJMSMessage_propertiesReadOnly.setAccessible(true);
            
            // This debug call is not guarded by a level check, unlike the other debug calls in
            // this class.
            MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + "loadJMSClasses(ClassLoader) " + " successful");
        }
        catch (Exception e)
        {
            String fErr = "";
            // A wrapped exception carries the useful text in its cause, so the cause's message is
            // preferred when there is one.
            if (e.getCause() != null) {
                fErr = (e.getCause()).getMessage();
            } else {
                fErr = e.getMessage();
            }
            // a missing propertiesReadOnly field is expected with MQ7
            if(fErr.trim().equals("propertiesReadOnly")) {
                // NoSuchFieldException from getDeclaredField uses the field name as its message. A
                // message equal to "propertiesReadOnly" therefore means only the final field
                // lookup failed, and every class and method handle in this method was already set.
                fErr="Ignore for MQ7.x: " + fErr;
            }
            logger.warn(MQPPLog.getModule(), CLASS_NAME + "loadJMSClasses(ClassLoader) " + 
                    "JMS Class Loading: " + fErr + ". " +
                    "Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.");
        }
    }
	
    /**
     * Resolves the string property methods and the properties field of MQMessage. It reads
     * CLS_MQMessage, so it must run after initialize has loaded that class; otherwise getMethod is
     * called on null and the resulting NullPointerException is caught below and logged.
     */
    public static void loadMQClasses(ClassLoader classLoader)
    {
        try
        {
            mMQMessage_getStringProperty = CLS_MQMessage.getMethod("getStringProperty", new Class[]{String.class});
            mMQMessage_setStringProperty = CLS_MQMessage.getMethod("setStringProperty", new Class[]{String.class, String.class});
            mMQMessage_deleteProperty = CLS_MQMessage.getMethod("deleteProperty", new Class[]{String.class});
            
            // The properties field must be declared on MQMessage itself. It is made accessible so
            // callers can read it with Field.get.
            fMQMessage_properties = CLS_MQMessage.getDeclaredField("properties");
            fMQMessage_properties.setAccessible(true);
            
            MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + "loadMQ7Classes(ClassLoader) " + " successful");
        }
        catch (Exception e)
        {
            // The warning shows the cause's message when there is one, the exception's own message
            // otherwise.
            logger.warn(MQPPLog.getModule(), CLASS_NAME + "loadMQ7Classes(ClassLoader) Ignore for MQ: MQ Class Loading: " + 
                            (e.getCause() != null ? (e.getCause()).getMessage() : e.getMessage()) + ". " +
                            "Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.");
        }
    }
	
	/**
	 * Resolves the internal JMS implementation and facade classes, their methods and their private
	 * fields. It must run after loadJMSClasses, because it passes CLS_Destination and CLS_Message
	 * as parameter types and reads a field from CLS_JMSMessage. The first failing lookup stops the
	 * rest and is only logged.
	 */
	public static void loadMQJMSClasses(ClassLoader classLoader)
    {
        try
        {
            CLS_JmsDestinationImpl = Class.forName("com.ibm.msg.client.jms.admin.JmsDestinationImpl", false, classLoader);
		    CLS_JmsMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageImpl", false, classLoader);
		    CLS_JmsTextMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTextMessageImpl", false, classLoader);
		    CLS_JmsPropertyContextImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsPropertyContextImpl", false, classLoader);
		    CLS_JmsSessionImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsSessionImpl", false, classLoader);
		    
		    CLS_JmsMessageProducerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl", false, classLoader);
		    CLS_JmsQueueSenderImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl", false, classLoader);
		    CLS_JmsTopicPublisherImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl", false, classLoader);
		    CLS_JmsMessageConsumerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl", false, classLoader);
		    CLS_JmsQueueReceiverImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl", false, classLoader);
		    CLS_JmsTopicSubscriberImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl", false, classLoader);
		    
		    // Class names under com.ibm.mq.jms, unlike the internal implementation classes loaded
		    // above.
		    CLS_jmsMQMessageProducer = Class.forName("com.ibm.mq.jms.MQMessageProducer", false, classLoader);
		    CLS_jmsMQMessageConsumer = Class.forName("com.ibm.mq.jms.MQMessageConsumer", false, classLoader);
		    // The nested listener facade classes of MQMessageConsumer and MQSession are loaded by
		    // their binary names.
		    CLS_jmsMQMessageConsumer$FacadeMessageListener = Class.forName("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener", false, classLoader);
		    CLS_jmsMQSession$FacadeMessageListener = Class.forName("com.ibm.mq.jms.MQSession$FacadeMessageListener", false, classLoader);
		    
            // getName is found with getDeclaredMethod, so it must be declared on
            // JmsDestinationImpl itself, and it is opened with setAccessible so it can be invoked
            // whatever its access.
            mJmsDestinationImpl_getName = CLS_JmsDestinationImpl.getDeclaredMethod("getName");
            mJmsDestinationImpl_getName.setAccessible(true);
            mJmsDestinationImpl_getQueueName = CLS_JmsDestinationImpl.getMethod("getQueueName");
            
            mJmsMessageImpl_getJMSMessageID = CLS_JmsMessageImpl.getMethod("getJMSMessageID");
            mJmsMessageImpl_setJMSMessageID = CLS_JmsMessageImpl.getMethod("setJMSMessageID", new Class[]{String.class});
            mJmsMessageImpl_getJMSCorrelationID = CLS_JmsMessageImpl.getMethod("getJMSCorrelationID");
            mJmsMessageImpl_setJMSCorrelationID = CLS_JmsMessageImpl.getMethod("setJMSCorrelationID", new Class[]{String.class});
            mJmsMessageImpl_getJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("getJMSDeliveryMode");
            mJmsMessageImpl_setJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("setJMSDeliveryMode", new Class[]{int.class});
            mJmsMessageImpl_getJMSPriority = CLS_JmsMessageImpl.getMethod("getJMSPriority");
            mJmsMessageImpl_setJMSPriority = CLS_JmsMessageImpl.getMethod("setJMSPriority", new Class[]{int.class});
            mJmsMessageImpl_getJMSExpiration = CLS_JmsMessageImpl.getMethod("getJMSExpiration");
            mJmsMessageImpl_setJMSExpiration = CLS_JmsMessageImpl.getMethod("setJMSExpiration", new Class[]{long.class});
            mJmsMessageImpl_getJMSTimestamp = CLS_JmsMessageImpl.getMethod("getJMSTimestamp");
            mJmsMessageImpl_setJMSTimestamp = CLS_JmsMessageImpl.getMethod("setJMSTimestamp", new Class[]{long.class});
            mJmsMessageImpl_getIntProperty = CLS_JmsMessageImpl.getMethod("getIntProperty", new Class[]{String.class});
            mJmsMessageImpl_setIntProperty = CLS_JmsMessageImpl.getMethod("setIntProperty", new Class[]{String.class, int.class});
            mJmsMessageImpl_getStringProperty = CLS_JmsMessageImpl.getMethod("getStringProperty", new Class[]{String.class});
            mJmsMessageImpl_setStringProperty = CLS_JmsMessageImpl.getMethod("setStringProperty", new Class[]{String.class, String.class});
            mJmsMessageImpl_getJMSReplyTo = CLS_JmsMessageImpl.getMethod("getJMSReplyTo");
            // The reply-to setter on the implementation class is matched by the Destination
            // interface class from loadJMSClasses.
            mJmsMessageImpl_setJMSReplyTo = CLS_JmsMessageImpl.getMethod("setJMSReplyTo", new Class[]{CLS_Destination});
            
            mJmsTextMessageImpl_setText = CLS_JmsTextMessageImpl.getMethod("setText", new Class[]{String.class});
            
            mJmsPropertyContextImpl_getBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("getBooleanProperty", new Class[]{String.class});
            mJmsPropertyContextImpl_setBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("setBooleanProperty", new Class[]{String.class, boolean.class});
            
            mJmsSessionImpl_createQueue = CLS_JmsSessionImpl.getMethod("createQueue", new Class[]{String.class});
            mJmsSessionImpl_createTextMessage = CLS_JmsSessionImpl.getMethod("createTextMessage");
            // createProducer is matched by its single Destination parameter.
            mJmsSessionImpl_createProducer = CLS_JmsSessionImpl.getMethod("createProducer", new Class[]{CLS_Destination});
            
            // Resolves the four-argument send overload (message, int, int, long), with the message
            // parameter typed by CLS_Message from loadJMSClasses.
            mJmsMessageProducerImpl_send = CLS_JmsMessageProducerImpl.getMethod("send", new Class[]{CLS_Message, int.class, int.class, long.class});
            mJmsMessageProducerImpl_close = CLS_JmsMessageProducerImpl.getMethod("close");
		    
            // From here on, each declared field is fetched and then opened with setAccessible
            // before any other code reads it.
            fJmsMessageImpl_propertiesReadOnly = CLS_JmsMessageImpl.getDeclaredField("propertiesReadOnly");
            fJmsMessageImpl_propertiesReadOnly.setAccessible(true);
            
            fJmsMessageProducerImpl_session = CLS_JmsMessageProducerImpl.getDeclaredField("session");
            fJmsMessageProducerImpl_session.setAccessible(true);
            
            fJmsMessageProducerImpl_destination = CLS_JmsMessageProducerImpl.getDeclaredField("destination");
            fJmsMessageProducerImpl_destination.setAccessible(true);
            
            // Opened so callers can read the producer that the MQMessageProducer wrapper holds in
            // commonProducer.
            fMQMessageProducer_commonProducer = CLS_jmsMQMessageProducer.getDeclaredField("commonProducer");
            fMQMessageProducer_commonProducer.setAccessible(true);
            
            fJmsQueueSenderImpl_queue = CLS_JmsQueueSenderImpl.getDeclaredField("queue");
            fJmsQueueSenderImpl_queue.setAccessible(true);
		    
		    fJmsMessageConsumerImpl_session = CLS_JmsMessageConsumerImpl.getDeclaredField("session");
		    fJmsMessageConsumerImpl_session.setAccessible(true);
		    
		    fJmsMessageConsumerImpl_destination = CLS_JmsMessageConsumerImpl.getDeclaredField("destination");
		    fJmsMessageConsumerImpl_destination.setAccessible(true);
		    
            // The consumer-side counterpart of commonProducer, read from MQMessageConsumer.
            fMQMessageConsumer_commonConsumer = CLS_jmsMQMessageConsumer.getDeclaredField("commonConsumer");
            fMQMessageConsumer_commonConsumer.setAccessible(true);
		    
		    fJmsQueueReceiverImpl_queue = CLS_JmsQueueReceiverImpl.getDeclaredField("queue");
		    fJmsQueueReceiverImpl_queue.setAccessible(true);
		    
            // "this$0" is the compiler-generated reference to the enclosing instance
            fMQMessageConsumer$FacadeMessageListener_this$0 = CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("this$0");
            // Made accessible so the consumer facade's enclosing instance can be read through
            // Field.get.
            fMQMessageConsumer$FacadeMessageListener_this$0.setAccessible(true);
		    
		    // Reads the listener held by the consumer facade; the session facade's listener is
		    // resolved the same way below.
		    fMQMessageConsumer$FacadeMessageListener_listener = CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("listener");
		    fMQMessageConsumer$FacadeMessageListener_listener.setAccessible(true);
            
            fMQSession$FacadeMessageListener_this$0 = CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("this$0");
            fMQSession$FacadeMessageListener_this$0.setAccessible(true);
		    
		    fMQSession$FacadeMessageListener_listener = CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("listener");
	        fMQSession$FacadeMessageListener_listener.setAccessible(true);
    
	        // CLS_JMSMessage comes from loadJMSClasses. This is the last lookup, so any earlier
	        // failure leaves this field null.
	        fJMSMessage_delegateMsg = CLS_JMSMessage.getDeclaredField("delegateMsg");
	        fJMSMessage_delegateMsg.setAccessible(true);
	        
	        // Logged only when every lookup in this method has succeeded.
	        if (logger.isDebugEnabled(MQPPLog.getModule())) {
	            logger.debug(MQPPLog.getModule(), CLASS_NAME + "loadMQJMSClasses(ClassLoader) " + " successful");
            }
		}
		catch (Exception e)
		{
			// Failures are logged at warning level and not rethrown, so initialize can still
			// return true with these implementation handles left null.
			logger.warn(MQPPLog.getModule(), CLASS_NAME + "loadMQJMSClasses(ClassLoader) Ignore for MQ: JMS Class Loading: " +  
                        (e.getCause() != null ? (e.getCause()).getMessage() : e.getMessage()) + ". "	+
							"Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.");
		}
	}
	
}
