/*
 * Drives the IBM MQ classes API entirely through reflection, so the handshake code can connect to
 * a queue manager, open queues, build messages and get or put them without compiling against MQ.
 * initialise resolves the MQ classes, the queue manager constructor, methods and fields through
 * the given class loader and caches them in static fields. Every other helper works only through
 * those cached handles, so a successful initialise must come first. The get and put helpers turn
 * specific MQException completion and reason codes into boolean results and rethrow everything
 * else.
 */
package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
*  Handles reflection etc
*
*/
public final class Reflection  implements MQClassConstants, HandshakeConstants
{
    /**
     * Class handles cached by initialise; they stay null until a lookup reaches them.
     */
    private static Class<?> class_MQQueueManager = null;
    private static Class<?> class_MQMessage = null;
    private static Class<?> class_MQQueue = null;
    private static Class<?> class_MQMD = null;
    private static Class<?> class_MQGetMessageOptions = null;
    private static Class<?> class_MQPutMessageOptions = null;
    private static Class<?> class_MQException = null;
    
    /**
     * Constructor taking a queue manager name and a Hashtable of connection properties;
     * createMQQueueManager relies on it.
     */
    private static Constructor<?> qmConstructor = null;

    private static Method mqClose = null;
    private static Method mqDisconnect = null;
    private static Method accessQueue = null;
    private static Method mqQueueClose = null;
    
    private static Method mGet = null;
    private static Method mPut = null;
    private static Method readLine = null;
    
    private static Field messageId                 = null;
    private static Field format                    = null;
    private static Field messageType               = null;
    private static Field expiry                     = null;
    private static Field report                     = null;
    private static Field waitInterval        = null;
    private static Field options                   = null;
    private static Field reasonCodeField          = null;
    private static Field completionCodeField       = null;

    /**
     * Becomes true only after every lookup in initialise succeeds. A failure leaves it false, so
     * the next initialise call retries all lookups, while handles resolved before the failure
     * remain assigned.
     */
    private static boolean loadSuccess = false;
    
    private static IModuleFeedbackChannel logger = MQPPLog.getLogger();    
    
    
	/**
	 * Initialise the static Class and Field objects
	 * 
	 * @param classloader
	 */
	public static void initialise(ClassLoader classloader) {
		if (!loadSuccess) {
			try {
			    // Passing false loads the class without running its static initialisers, and the
			    // supplied loader is used so the MQ classes are found where the application loaded
			    // them.
			    class_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classloader);
			    class_MQQueue = Class.forName("com.ibm.mq.MQQueue", false, classloader);	
			    class_MQMessage = Class.forName("com.ibm.mq.MQMessage", false, classloader);	
			    
			    // Message header fields are resolved on MQMessage's direct superclass with
			    // getField, so they must be public there, either declared or inherited.
			    class_MQMD = class_MQMessage.getSuperclass();                 
			    class_MQGetMessageOptions = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classloader);	    
			    class_MQPutMessageOptions = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classloader);
			    class_MQException = Class.forName("com.ibm.mq.MQException", false, classloader);
	
			    qmConstructor = class_MQQueueManager.getConstructor(new Class[] {String.class, Hashtable.class});
			    mqClose = class_MQQueueManager.getMethod("close");
			    mqDisconnect = class_MQQueueManager.getMethod("disconnect");
			    accessQueue = class_MQQueueManager.getMethod("accessQueue", new Class[] {String.class, int.class});
			    mqQueueClose = class_MQQueue.getMethod("close"); 
			    mGet = class_MQQueue.getMethod("get", new Class[] {class_MQMessage, class_MQGetMessageOptions});
			    mPut = class_MQQueue.getMethod("put", new Class[] {class_MQMessage, class_MQPutMessageOptions});
			    readLine= class_MQMessage.getMethod("readLine");
			    
			    messageId = class_MQMD.getField("messageId");   
			    format = class_MQMD.getField("format");
			    messageType = class_MQMD.getField("messageType");
			    expiry = class_MQMD.getField("expiry");
			    report = class_MQMD.getField("report");
			    waitInterval = class_MQGetMessageOptions.getField("waitInterval");
			    options = class_MQGetMessageOptions.getField("options");
			    // getDeclaredField finds these two fields only if MQException itself declares
			    // them; getMessageFromQueue and putMessageToQueue read them with getInt.
			    reasonCodeField = class_MQException.getDeclaredField("reasonCode");
			    completionCodeField = class_MQException.getDeclaredField("completionCode");
			    loadSuccess = true;
			} catch (Exception e) {
				logger.warn(HandshakeConstants.handshakeModule, "Reflection " + e.getMessage());
				loadSuccess = false;
			} 
		}
	}
	    
    /**
     * Create a MQQueueManager object
     * @param qmgrName
     * @param props
     * @return
     */
    public static Object createMQQueueManager(String qmgrName, Hashtable<?, ?> props) throws Exception
    {
        Object qm = null;
        try {
            // Reflection wraps a failure inside the MQ constructor in InvocationTargetException;
            // it is logged and rethrown unchanged to the caller.
            qm = qmConstructor.newInstance(new Object[] {qmgrName, props});
        } catch (Exception e) {
            MQPPLog.getLogger().warn(HandshakeConstants.handshakeModule, "Exception in creating creating MQQueueManager object");
            logger.warn(HandshakeConstants.handshakeModule, e.getMessage(), e);          
            throw e;
        }
        
        return qm;
    }
    /**
     * Access a get queue
     * @param qmgr
     * @param queuename
     * @param options
     * @return
     */
    public static Object createMQQueueGet(Object qmgr, Object queuename, Integer options) throws Exception
    {
        Object queue = null;
        
        try {
            // The queue name is passed as its toString value, and reflection unboxes the Integer
            // options for the int parameter; createMQQueuePut makes the same call and differs only
            // in its log text.
            queue = accessQueue.invoke(qmgr, new Object[] {queuename.toString(), options});
        } catch (Exception e) {
           logger.warn(HandshakeConstants.handshakeModule, "Exception in creating creating accessQueue for get");
           logger.warn(HandshakeConstants.handshakeModule, e.getMessage(), e);   
    	   throw e;
        }
        
        return queue;
    }
    
    /**
     * Access a put queue
     * @param qmgr
     * @param queuename
     * @param options
     * @return
     */
    public static Object createMQQueuePut(Object qmgr, Object queuename, Integer options) throws Exception
    {
        Object queue = null;
        
        try {
            queue = accessQueue.invoke(qmgr, new Object[] {queuename.toString(), options});
        } catch (Exception e) {
           logger.warn(HandshakeConstants.handshakeModule, "Exception in creating creating accessQueue for put");
           logger.warn(HandshakeConstants.handshakeModule, e.getMessage(), e);    
           throw e;
        }
        
        return queue;
    }
    
    /**
     * This reads the line from the Object passed.
     * @param mqMessage
     * @return 
     */
    public static String readLine(Object mqMessage)
    {
        String text = null;
        try {
            // Any failure is logged and null is returned instead of throwing, so callers must
            // handle null.
            text = (String)readLine.invoke(mqMessage);
        } catch (Exception e) {
           logger.warn(HandshakeConstants.handshakeModule, "Exception in creating creating accessQueue for put");
           if(logger.isDebugEnabled(handshakeModule))
           {
        	   logger.debug(e);
           }        
        }
        
        return text;
    }
    /**
     * Create a MQMessage object
     * @return
     */
    public static Object createMessageForMQMonitorAgent(String mqMonitorAgentName, String agentName)
    {
    	Object dummyMQMessage = null;
    	try
    	{
			// Class.newInstance needs an accessible no-argument constructor; its failure lands in
			// the catch below.
			dummyMQMessage = class_MQMessage.newInstance();
		    
			// The MQ monitor agent name becomes the message id, encoded with the platform default
			// charset.
			messageId.set(dummyMQMessage, mqMonitorAgentName.getBytes());
			format.set(dummyMQMessage, "MQSTR   ");  
			messageType.setInt(dummyMQMessage, 8); 
			expiry.setInt(dummyMQMessage, MESSAGE_EXPIRY);   
			int reportV = report.getInt(dummyMQMessage);
			// The bitwise OR keeps whatever report flags the new message already carries and adds
			// one more.
			report.setInt(dummyMQMessage, (reportV|134217728));	
			
			// writeString is looked up on each call instead of being cached during initialise.
			Method mWriteString = class_MQMessage.getMethod("writeString", new Class[] {String.class} );
			// The body is a fixed prefix, the separator "-|-" and this agent's name, so a reader
			// can split on the separator to recover the name.
			mWriteString.invoke(dummyMQMessage, new Object[]{"MQCLIENT_AGENT_START_STRING-|-" + agentName});
    	}
	    catch (Exception e) {
           logger.warn(HandshakeConstants.handshakeModule, "Exception in creating MQMessage");
           logger.warn(handshakeModule, e.getMessage(), e);          
        }
        
        // If any step fails the result is null or a partly filled message, since the exception is
        // only logged.
        return dummyMQMessage;
    }
    /**
     * Create a MQMessage object
     * @return
     */
    public static Object createMyMessage(String mqClientAgentName )
    {
    	Object dummyMQMessage = null;
    	
    	try
    	{
    		dummyMQMessage = class_MQMessage.newInstance();
		    
			// Only the message id is set; every other header field keeps the MQMessage default.
			messageId.set(dummyMQMessage, mqClientAgentName.getBytes());
    	}
	    catch (Exception e) {
           logger.warn(HandshakeConstants.handshakeModule, "Exception in creating MQMessage");
           logger.warn(handshakeModule, e.getMessage(), e);          
        }
        
        return dummyMQMessage;
    }
    

    public static void closeMQQueue(Object mqQueue)
    {
        try
        {         
        	mqQueueClose.invoke(mqQueue);
        }
        catch(Exception e)
        {
            logger.warn(HandshakeConstants.handshakeModule,"closeQueue(Object) ", e);
        }
    }
    
    public static void closeMQQueueManager(Object mqQmgr)
    {
        try
        {
        	// disconnect runs before close; both share one try, so if disconnect throws, close is
        	// skipped and the error is only logged.
        	mqDisconnect.invoke(mqQmgr);
        	mqClose.invoke(mqQmgr);
        }
        catch(Exception e)
        {
        	logger.warn(HandshakeConstants.handshakeModule,"closeQueueManager(Object) ", e);
        }
    }
    
    public static Object getGMO()
    {
    	Object dummyGMO = null;
	    try{
	    	dummyGMO = class_MQGetMessageOptions.newInstance();
		    
		    // MESSAGE_READ_WAIT comes from HandshakeConstants and bounds how long a get waits for
		    // a message.
		    waitInterval.setInt(dummyGMO, MESSAGE_READ_WAIT);    
			
			int optionsV = options.getInt(dummyGMO);
			// Two option bits are ORed onto the defaults, keeping any bits the new object already
			// had.
			options.setInt(dummyGMO, (optionsV|1|8192));
	    }catch(Exception e){
	    	logger.warn(HandshakeConstants.handshakeModule, "Exception in getGMO");
	    	if(logger.isDebugEnabled(handshakeModule))
	    	{
	    		logger.warn(handshakeModule, e.getMessage(), e);       
	    	}
	    }
	    
	    return dummyGMO;
    }
    
    public static Object getPMO()
    {
    	Object dummyPMO = null;
    	
	    try{
	    	dummyPMO = class_MQPutMessageOptions.newInstance();
	    }catch(Exception e){
	    	logger.warn(HandshakeConstants.handshakeModule, "Exception in getGMO");
	    	if(logger.isDebugEnabled(handshakeModule))
	    	{
	    		logger.debug(handshakeModule, e.getMessage(), e);     
	    	}
	    }
	    
	    return dummyPMO;
    }
    
    /**
     * Returns true when a message was read into mqMessage and false when the queue has no message.
     * Every other MQ error, and any non-MQ failure, is rethrown.
     */
    public static boolean getMessageFromQueue(Object mqQueue, Object mqMessage, Object gmo) throws Exception{
	    try{
	        mGet.invoke(mqQueue, new Object[] {mqMessage, gmo});
	        if(logger.isDebugEnabled(HandshakeConstants.handshakeModule))
	        {
	        	logger.debug(handshakeModule, "getMessageFromQueue exit");
	        }
	        return true;        
	    } catch (InvocationTargetException e) {
	    	// Reflection wraps the exception thrown by MQ, so its cause is checked against the
	    	// cached MQException class before the codes are read.
	    	Throwable mqExceptionObj = e.getCause();
	    	boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
	    	if(iAmMQException){
	    		int reasonCode = reasonCodeField.getInt(mqExceptionObj);
        		int completionCode = completionCodeField.getInt(mqExceptionObj);
        		if((completionCode == 2) && (reasonCode == 2033)){
        			// this is the common case that there are no more messages
        			return false;
        		} else if((completionCode == 2) && (reasonCode == 2016)){
        			logger.warn(HandshakeConstants.handshakeModule, "Handshake queue " + TraceProperties.handshakeQueueNameValue + 
        					" is get inhibited. Not able to read the handshake message." +
        					" Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'." +
        					" Going to suspend the reading for " + 60000 + " milliseconds."  );
        			if(logger.isDebugEnabled(handshakeModule)){
        				logger.debug(handshakeModule, e.getMessage(), e);
        			}
        			// Sleep before rethrowing so the reader does not spin on an inhibited queue.
        			try{
                		// Blocks the calling thread for 60000 ms before rethrowing, and an
                		// interrupt during the sleep is swallowed.
                		Thread.sleep(60000L);
                	}catch(Exception e1){}
	    			throw e;
        		} else {
        			throw e;
        		}
	    	} else {
	    		throw e; 
	    	}
	    } 
    }
    

    /**
     * Returns false only for the put-inhibited case; any other MQ or reflection failure is
     * rethrown.
     */
    public static boolean putMessageToQueue(Object mqQueue, Object mqMessage, Object pmo) throws Exception{
	    try{
	        mPut.invoke(mqQueue, new Object[] {mqMessage, pmo});
	        return true;        
	    } catch (InvocationTargetException e) {
	    	Throwable mqExceptionObj = e.getCause();
	    	boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
	    	if(iAmMQException){
	    		int reasonCode = reasonCodeField.getInt(mqExceptionObj);
	    		int completionCode = completionCodeField.getInt(mqExceptionObj);
	    		if((completionCode == 2) && (reasonCode == 2051)){
        			logger.warn(HandshakeConstants.handshakeModule, "Handshake queue " + TraceProperties.handshakeQueueNameValue + 
        					" is put inhibited. Not able to write the handshake message." +
        					" Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. " );
        			return false;
	    		} else {
	    			throw e; 
	    		}
	    	}  else {
	    		throw e;
	    	}
	    }  catch (Exception e) {
	    	throw e;     
	    } 
    }
    
    /**
     * returns the class object MQException
     * @return
     */
    public static Class<?> getClassMQException(){
    	// Exposes the cached MQException class and code fields so other handshake classes can read
    	// the same codes without their own reflection.
    	return class_MQException;
    }
    /**
     * returns the reasonCode field of MQException
     * @return
     */
    public static Field getReasonCodeField(){
    	return reasonCodeField;
    }
    /**
     * returns the completionCode field of MQException
     * @return
     */
    public static Field getCompletionCodeField(){
    	return completionCodeField;
    }
}
