/*
 * Reads queue and destination details from IBM MQ and JMS objects through reflection. Each getter
 * looks up a Method or Field once, from the class of the first object it sees, stores it in a
 * static field, and reuses it on every later call. Several getters share the same stored members,
 * so whichever runs first decides what the others use. The MQ queue getters and the
 * destination-chain getters log a warning and return -1 or null when reflection fails. The simple
 * JMS name getters throw instead, and turn a null name into an empty string. isDynamicQueue does
 * no reflection: it asks QueueRepository or QueueManagerRepository for a cached QueueVO.
 */
package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CAQueueUtils implements MQClassConstants {
	private static final String CLASS_NAME = "CAQueueManagerUtils.";
	public static final int QUEUE_TYPE_LOCAL = 1;
	public static final int QUEUE_PERMANENT_DYNAMIC = 2;
	public static final int QUEUE_TEMPORARY_DYNAMIC = 3;
	public static final int QUEUE_TYPE_CLUSTER = 7;

	public static final int QUEUE_INQUIRE = 32;
	public static final int QUEUE_INQUIRE_SET = 96;

	/**
	 * These static handles are not synchronized. Each is null until the first call that needs it
	 * and is never reset afterwards, so a handle found on one class is applied to objects of any
	 * class passed later.
	 */
	private static Method mMQManagedObject_getInt = null;
	private static Method mMQManagedObject_getAttributeString = null;
	private static Field fMQManagedObject_openOptions = null;
	private static Method mJmsDestinationImpl_getQueueName = null;
	private static Method mwmqDestination_getName = null;
	private static Method mJMSMQQueue_getBaseQueueName = null;
	private static Method mJMSTopic_getBaseTopicName = null;
	private static Method mJmsDestinationImpl_getTopicName = null;
	private static Field sDelegate = null;
	private static Field sProviderSession = null;
	private static Field sAsfDestination = null;
	private static Field sProperties = null;
	private static Method mGetBaseQueueName = null;
	private static Field sCommonSess = null;
	private static Field sConnection = null;
	private static Field sExceptionListenerProxy = null;
	private static Field sListener = null;
	private static Field sDestination = null;
	private static Method mgetDestinationQueue = null;

	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	public static boolean isDynamicQueue(Object mqObject, String queuename){
		boolean isDynamic = false;
		if (mqObject != null) {
			QueueVO qVO = null;
			String mqObjectClassName = mqObject.getClass().getName();
			// This matches the exact runtime class name. An object of a subclass of these MQ types
			// falls through both branches, and the method returns false.
			if (mqObjectClassName.equals("com.ibm.mq.MQQueue") || mqObjectClassName.equals("com.ibm.mq.MQDestination")) {		
				qVO = QueueRepository.getQueueVO(mqObject, queuename);
			} else if (mqObjectClassName.equals("com.ibm.mq.MQQueueManager")){
				qVO = QueueManagerRepository.getQueueVO(mqObject, queuename);
			}
			// If there is no VO, or the VO is not marked dynamic, the result stays false.
			if(qVO != null && qVO.isDynamic()){
				isDynamic = true;
			}
		}
		return isDynamic;
	}
	
	/**
	 * This throws on a null argument or on a reflection failure instead of logging. Because the
	 * handle comes from the first argument's class, a later object of an unrelated class makes
	 * invoke throw IllegalArgumentException.
	 */
	public static String getDestinationQueueName(Object jmsDestinationObject) throws Exception{
		String queueName = "";
		if (mJmsDestinationImpl_getQueueName == null) {
			mJmsDestinationImpl_getQueueName = jmsDestinationObject.getClass().getMethod("getQueueName");
		}
		queueName = (String)mJmsDestinationImpl_getQueueName.invoke(jmsDestinationObject);
		// A null name becomes an empty string and surrounding spaces are trimmed, so "Q1  " gives
		// "Q1".
		return queueName == null ? "" : queueName.trim();
	}
	
	/**
	 * This follows the same cache-then-invoke pattern as getDestinationQueueName, using the public
	 * getName method and its own handle.
	 */
	public static String getWMQDestinationName(Object wmqDestinationObject) throws Exception{
		String queueName = "";
		if (mwmqDestination_getName == null) {
			mwmqDestination_getName = wmqDestinationObject.getClass().getMethod("getName");
		}
		queueName = (String)mwmqDestination_getName.invoke(wmqDestinationObject);
		return queueName == null ? "" : queueName.trim();
	}
	
	public static String getDestinationTopicName(Object jmsDestinationObject) throws Exception{
		String topicName = "";
		if (mJmsDestinationImpl_getTopicName == null) {
			mJmsDestinationImpl_getTopicName = jmsDestinationObject.getClass().getMethod("getTopicName");
		}
		topicName = (String)mJmsDestinationImpl_getTopicName.invoke(jmsDestinationObject);
		return topicName == null ? "" : topicName.trim();
	}
	
	public static String getJMSBaseQueueName(Object jmsMQQueueObject) throws Exception{
		String queueName = "";
		if (mJMSMQQueue_getBaseQueueName == null) {
			mJMSMQQueue_getBaseQueueName = jmsMQQueueObject.getClass().getMethod("getBaseQueueName");
		}
		queueName = (String)mJMSMQQueue_getBaseQueueName.invoke(jmsMQQueueObject);
		return queueName == null ? "" : queueName.trim();
	}
	
	public static String getJMSBaseTopicName(Object jmsMQTopicObject) throws Exception{
		String topicName = "";
		if (mJMSTopic_getBaseTopicName == null) {
			mJMSTopic_getBaseTopicName = jmsMQTopicObject.getClass().getMethod("getBaseTopicName");
		}
		topicName = (String)mJMSTopic_getBaseTopicName.invoke(jmsMQTopicObject);
		return topicName == null ? "" : topicName.trim();
	}
	
	/**
	 * Method to get queue Definition type.
	 * 
	 * @param mqQueue queue Object
	 * @return int for Queue Definition type
	 */
	public static int getQueueDefinitionType(Object mqQueue){
		
		int definitionType = -1;	
		
		if(mqQueue == null)
		{
			return definitionType;
		}
		
		try
		{
			// The walk starts at the superclass of the runtime class. It steps past MQQueue and
			// then past MQDestination, each only if it is the class reached at that point.
			Class<?> mqQueueSuperClass = mqQueue.getClass().getSuperclass();

			if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue")) {
				mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
			}
			
			if(mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination")){
				mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
			}
			
			// This handle is shared with getQueueType, so whichever method runs first resolves
			// getInt for both.
			if(mMQManagedObject_getInt == null)
			{
				// getDeclaredMethod finds only a method declared on that exact class, so the walk
				// above must stop on the class that declares getInt. setAccessible allows a
				// non-public getInt to be invoked.
				Method getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[]{Integer.TYPE});
				getInt.setAccessible(true);
				mMQManagedObject_getInt = getInt;
			}
			
			// Every failure here lands in the catch below and leaves -1. That includes a null
			// superclass, a missing method, and an object that does not fit the cached method's
			// class.
			definitionType = ((Integer) mMQManagedObject_getInt.invoke(mqQueue, new Integer(7))).intValue();  
			
		} 
		catch (Exception e) 
		{
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getQueueDefinitionType(mqQueue) ", e);
		}
		
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),CLASS_NAME+"getQueueDefinitionType(mqQueue) definitionType "+definitionType);
		}
		
		return definitionType;
		
	}
	
	/**
	 * Method to get queue type.
	 * 
	 * @param mqQueue queue Object
	 * @return int for Queue type 
	 */
	public static int getQueueType(Object mqQueue){
		
		int queueType = -1;	
		
		if(mqQueue == null)
		{
			return queueType;
		}
		
		try
		{
			// The same superclass walk and the same shared getInt handle are used as in
			// getQueueDefinitionType; only the selector passed to getInt differs.
			Class<?> mqQueueSuperClass = mqQueue.getClass().getSuperclass();

			if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue")) {
				mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
			}
			
			if(mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination")){
				mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
			}
			
			if(mMQManagedObject_getInt == null)
			{
				Method getInt = mqQueueSuperClass.getDeclaredMethod("getInt", new Class[]{Integer.TYPE});
				getInt.setAccessible(true);
				mMQManagedObject_getInt = getInt;
			}
			//MQC.MQIA_Q_TYPE = 20
			queueType = ((Integer) mMQManagedObject_getInt.invoke(mqQueue, new Integer(20))).intValue();  
			
		} 
		catch (Exception e) 
		{
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getQueueType(mqQueue) ", e);
		}
		
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),CLASS_NAME+"getQueueType(mqQueue) queueType "+queueType);
		}
		
		return queueType;
		
	}
	

	/**
	 * This reads the public openOptions field. getField also finds a public field inherited from a
	 * superclass, so no superclass walk is needed here. It returns -1 for null input or any
	 * failure.
	 */
	public static int getQueueOpenOptions(Object mqQueue){
		
		int qOpenOptions = -1;	
		
		if(mqQueue == null)
		{
			return qOpenOptions;
		}
		
		try
		{
			Class<?> mqQueueClass = mqQueue.getClass();

			if (fMQManagedObject_openOptions == null) {
				fMQManagedObject_openOptions = mqQueueClass.getField("openOptions");
			}
			
			// Field.get boxes the int field value, and the cast to Integer unboxes it again.
			qOpenOptions = ((Integer) fMQManagedObject_openOptions.get(mqQueue)).intValue();  
			
		} 
		catch (Exception e) 
		{
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getQueueOpenOptions(mqQueue) ", e);
		}
		
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),CLASS_NAME+"getQueueOpenOptions(mqQueue) qOpenOptions "+qOpenOptions);
		}
		
		return qOpenOptions;
		
	}

	/**
	 * This returns null for null input or on any failure. A null attribute also ends as null,
	 * because its trim throws and the exception is caught.
	 */
	public static String getBaseQueueName(Object mqQueue){
		
		String baseQName = null;	
		if(mqQueue == null)
		{
			return baseQName;
		}
		
		try
		{
			Class<?> mqQueueClass = mqQueue.getClass();

			if (mMQManagedObject_getAttributeString == null) {
				// getMethod sees public methods only, including inherited ones.
				mMQManagedObject_getAttributeString = mqQueueClass.getMethod("getAttributeString", new Class[]{Integer.TYPE,Integer.TYPE});
			}
			
			baseQName = (((String)mMQManagedObject_getAttributeString.invoke(mqQueue, new Integer(2002) , new Integer(48))).trim());
			
		} 
		catch (Exception e) 
		{
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getBaseQueueName(mqQueue) ", e);
		}
		
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),CLASS_NAME+"getBaseQueueName(mqQueue) baseQName "+baseQName);
		}
		
		return baseQName;
	}
	
	/**
	 * This follows the private fields delegate, providerSession, asfDestination and properties,
	 * then calls getBaseQueueName on the last object. A null link or a missing field ends in a
	 * logged warning and a null result, and a null jmsObject does the same.
	 */
	public static String getActivationSpecDestinationName(Object jmsObject)  {
		
		String fQueueName = null;
		
		try{
			
			// The delegate field is looked up on the superclass of the runtime class, not on the
			// runtime class itself.
			Class<?> jmsObjectclass = jmsObject.getClass().getSuperclass();
			
			if( sDelegate == null )  {
				sDelegate = jmsObjectclass.getDeclaredField("delegate");
				sDelegate.setAccessible(true);
			}
			
			Object delegateObject = sDelegate.get(jmsObject);
			
			// sProviderSession, sAsfDestination, sProperties and mGetBaseQueueName are shared with
			// getListenerDestinationName. Whichever of the two methods runs first resolves them
			// from its own objects' classes.
			if( sProviderSession == null )  {
				sProviderSession = delegateObject.getClass().getDeclaredField("providerSession");
				sProviderSession.setAccessible(true);
			}
			
			Object providerSessionObject = sProviderSession.get(delegateObject);
			
			if( sAsfDestination == null )  {
				sAsfDestination = providerSessionObject.getClass().getDeclaredField("asfDestination");
				sAsfDestination.setAccessible(true);
			}
			
			Object asfDestinationObject = sAsfDestination.get(providerSessionObject);
			
			if( sProperties == null )  {
				sProperties = asfDestinationObject.getClass().getDeclaredField("properties");
				sProperties.setAccessible(true);
			}
			
			Object propertiesObject = sProperties.get(asfDestinationObject);
			
			if( mGetBaseQueueName == null )  {
				mGetBaseQueueName = propertiesObject.getClass().getMethod("getBaseQueueName");
			}
			
			fQueueName = (String) mGetBaseQueueName.invoke(propertiesObject);
		}
		catch(NoSuchFieldException nsfEx){
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getActivationSpecDestinationName"+nsfEx.getMessage());
		}
		catch(Exception e){
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getActivationSpecDestinationName",e);
		}
		return fQueueName;
	}
	
	/**
	 * This reaches the same properties object as getActivationSpecDestinationName, but it starts
	 * from a JMS session and reads providerSession directly from that session.
	 */
	public static String getListenerDestinationName(Object jmsSessionObject)  {
		
		String fQueueName = null;
		
		try{
			
			if( sProviderSession == null )  {
				
				// providerSession is looked up on the superclass if that class is JmsSessionImpl,
				// and otherwise one level higher.
				Class<?> providerSessionCls = jmsSessionObject.getClass().getSuperclass();
				if( !providerSessionCls.getName().equals("com.ibm.msg.client.jms.internal.JmsSessionImpl")) {
					providerSessionCls = providerSessionCls.getSuperclass();
				}
				
				sProviderSession = providerSessionCls.getDeclaredField("providerSession");
				sProviderSession.setAccessible(true);
			}
			Object providerSessionObject = sProviderSession.get(jmsSessionObject);
			
			if( sAsfDestination == null )  {
				// Here asfDestination is looked up on the superclass of the provider session's
				// class.
				sAsfDestination = providerSessionObject.getClass().getSuperclass().getDeclaredField("asfDestination");
				sAsfDestination.setAccessible(true);
			}
			
			Object asfDestinationObject = sAsfDestination.get(providerSessionObject);
			
			if( sProperties == null )  {
				sProperties = asfDestinationObject.getClass().getDeclaredField("properties");
				sProperties.setAccessible(true);
			}
			
			Object propertiesObject = sProperties.get(asfDestinationObject);
			
			if( mGetBaseQueueName == null )  {
				mGetBaseQueueName = propertiesObject.getClass().getMethod("getBaseQueueName");
			}
			
			fQueueName = (String) mGetBaseQueueName.invoke(propertiesObject);
		}
		catch(Exception e){
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getListenerDestinationName", e);
		}
		return fQueueName;
	}
	
	
	/**
	 * This follows commonSess, connection, exceptionListenerProxy, eListener and theDestination,
	 * then calls getBaseQueueName. Any failure, including a null link, is logged and the method
	 * returns null.
	 */
	public static String getActivationSpecDestinationQueueName(Object jmsObject)  {
		
		String fQueueName = null;
		
		try{
			Class<?> jmsObjectclass = jmsObject.getClass();
			
			// The field lookup starts at the runtime class when it is MQSession, and at its
			// superclass for any other class.
			if( !jmsObjectclass.getName().equals("com.ibm.mq.jms.MQSession")) {
				jmsObjectclass = jmsObjectclass.getSuperclass();
			}
			
			if( sCommonSess == null )  {
				sCommonSess = jmsObjectclass.getDeclaredField("commonSess");
				sCommonSess.setAccessible(true);
			}
			
			Object commonSessObject = sCommonSess.get(jmsObject);
			
			if( sConnection == null )  {
				sConnection = commonSessObject.getClass().getDeclaredField("connection");
				sConnection.setAccessible(true);
			}
			
			Object connectionObject = sConnection.get(commonSessObject);
			
			if( sExceptionListenerProxy == null )  {
				sExceptionListenerProxy = connectionObject.getClass().getDeclaredField("exceptionListenerProxy");
				sExceptionListenerProxy.setAccessible(true);
			}
			
			Object exceptionListenerProxyObject = sExceptionListenerProxy.get(connectionObject);
			
			if( sListener == null )  {
				sListener = exceptionListenerProxyObject.getClass().getDeclaredField("eListener");
				sListener.setAccessible(true);
			}
			
			Object eListenerObject = sListener.get(exceptionListenerProxyObject);
			
			if( sDestination == null )  {
				sDestination = eListenerObject.getClass().getDeclaredField("theDestination");
				sDestination.setAccessible(true);
			}
			
			Object theDestinationObject = sDestination.get(eListenerObject);
			
			// This uses its own handle rather than mGetBaseQueueName, so it is resolved from
			// theDestination's class.
			if( mgetDestinationQueue == null ) {
				mgetDestinationQueue = theDestinationObject.getClass().getMethod("getBaseQueueName");
			}
			
			fQueueName = (String) mgetDestinationQueue.invoke(theDestinationObject);
		}
		catch(Exception e){
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getActivationSpecDestinationqueueName", e);
		}
		return fQueueName;
	}

}
