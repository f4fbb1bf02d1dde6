/*
 * Resolves the host, queue manager and destination names for a monitored MQ internal consumer
 * shadow by reading its private fields reflectively. Only four consumer shadow classes, matched by
 * exact name, are handled. For them, the jmsProps field supplies the host and queue manager
 * properties, and the destination field supplies the name, the type and the temporary flag. Each
 * getter writes a field inherited from PlaceHolder, logs and swallows exceptions, and returns that
 * field; getQueueName adds a Queues| or Topics| prefix as the connection consumer does.
 */
package com.ca.apm.agent.extension.mq.jms.MonitoredClasses;

import com.ca.apm.agent.extension.mq.MonitoredClasses.PlaceHolder;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.Field;

public class CAMQJMSWMQConsumerShadow extends PlaceHolder
{
    /**
     * Class-level slots for Field handles; each getter checks the matching one to decide whether
     * to move the reflective lookup class up the hierarchy.
     */
    private static Field fWMQConsumerShadow_destination = null;
    private static Field fWMQConsumerShadow_jmsProps = null;

    /**
     * This method gets the Host Name For MQ Extension
     */
    @Override
    public String getHostName(InvocationData invocationdata)
    {
        Object wmqConsumerShadowObject = invocationdata.getInvocationObject();
        Class<?> wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
        String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();

        try
        {
            Object jmsPropsObject = null;

            // The match is on exact class names, so a subclass or any other consumer class leaves
            // jmsPropsObject null, and the property read is given null.
            if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
            {
                // With no cached Field, the lookup starts at the superclass of the runtime class.
                // For WMQSession$1, an anonymous class by Java naming, it goes up two levels.
                // getFieldValueOfObject is then asked for jmsProps on that ancestor rather than on
                // the runtime class.
                if(fWMQConsumerShadow_jmsProps == null)
                {
                    wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();

                    if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
                    {
                        wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();
                    }
                }

                jmsPropsObject = ReflectionUtils.getFieldValueOfObject(wmqConsumerShadowClass, wmqConsumerShadowObject, "jmsProps");
            }

            // jmsProps is read with getWMQObjectProperty rather than the getJMSObjectProperty used
            // on JMS-level objects in the other classes.
            hostname = CAMQUtils.getWMQObjectProperty(jmsPropsObject, "XMSC_WMQ_HOST_NAME");
        }
        catch(Exception e)
        {
            MQPPLog.getLogger().warn(MQPPLog.getModule(), (new StringBuilder()).append("CAMQJMSWMQConsumerShadow:getHostName:Exception: ").append(e.getMessage()).toString());
            MQPPLog.getLogger().debug(e);
        }

        if(MQPPLog.getLogger().isDebugEnabled(MQPPLog.getModule()))
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSWMQConsumerShadow:getHostName:Host Name: ")).append(hostname).toString());
        }

        return hostname;
    }

    /**
     * This method gets the QMName For MQ Extension
     */
    @Override
    public String getQueueManagerName(InvocationData invocationdata)
    {
        Object wmqConsumerShadowObject = invocationdata.getInvocationObject();
        Class<?> wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
        String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();

        try
        {
            Object jmsPropsObject = null;

            if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
            {
                // Same superclass walk as in getHostName, again keyed on the jmsProps Field slot.
                if(fWMQConsumerShadow_jmsProps == null)
                {
                    wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();

                    if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
                    {
                        wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();
                    }
                }

                jmsPropsObject = ReflectionUtils.getFieldValueOfObject(wmqConsumerShadowClass, wmqConsumerShadowObject, "jmsProps");
            }

            qmname = CAMQUtils.getWMQObjectProperty(jmsPropsObject, "XMSC_WMQ_QUEUE_MANAGER");
        }
        catch(Exception e)
        {
            MQPPLog.getLogger().warn(MQPPLog.getModule(), (new StringBuilder()).append("CAMQJMSWMQConsumerShadow:getQueueManagerName:Exception: ").append(e.getMessage()).toString());
            MQPPLog.getLogger().debug(e);
        }

        if(MQPPLog.getLogger().isDebugEnabled(MQPPLog.getModule()))
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSWMQConsumerShadow:getQueueManagerName:Queue Manager Name: ")).append(qmname).toString());
        }

        return qmname;
    }

    /**
     * This method gets the Queue Name For MQ Extension
     */
    @Override
    public String getQueueName(InvocationData invocationdata)
    {
        boolean isQueue = true;
        boolean isTempQueue = false;

        Object wmqConsumerShadowObject = invocationdata.getInvocationObject();
        Class<?> wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
        String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
        
        // Logs the runtime class name before any lookup, which shows which shadow class the call
        // came from.
        MQPPLog.getLogger().debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSWMQConsumerShadow:getQueueName:mqFacadeListnerClass ")).append(wmqConsumerShadowClassName).toString());

        try
        {
            Object wmqDestination = null;

            if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") ||
                wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
            {
                // This walk is keyed on the destination Field slot, not the jmsProps one, but it
                // moves the lookup class in the same way.
                if(fWMQConsumerShadow_destination == null)
                {
                    wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();

                    if(wmqConsumerShadowClassName.equals("com.ibm.msg.client.wmq.internal.WMQSession$1"))
                    {
                        wmqConsumerShadowClass = wmqConsumerShadowClass.getSuperclass();
                    }
                }

                wmqDestination = ReflectionUtils.getFieldValueOfObject(wmqConsumerShadowClass, wmqConsumerShadowObject, "destination");
            }

            if(wmqDestination != null)
            {
                Class<?> wmqDestinationClass = wmqDestination.getClass();
                String wmqDestinationClassName = wmqDestinationClass.getName();

                // Only a WMQDestination is decoded. Any other destination class keeps the default
                // queue and non-temporary flags, so the result is Queues| followed by the earlier
                // queuename.
                if(wmqDestinationClassName.equals("com.ibm.msg.client.wmq.common.internal.WMQDestination"))
                {
                    queuename = CAQueueUtils.getWMQDestinationName(wmqDestination);
                    // A destType of 1 marks a queue and any other value a topic. The Integer and
                    // Boolean casts unbox, so a null destType or isTemporary throws and lands in
                    // the catch below.
                    int destType = ((Integer)ReflectionUtils.getFieldValueOfObject(wmqDestinationClass, wmqDestination, "destType")).intValue();
                    isQueue = destType == 1;
                    isTempQueue = ((Boolean)ReflectionUtils.getFieldValueOfObject(wmqDestinationClass, wmqDestination, "isTemporary"));
                }
            }

            // Worked cases: destType 1, not temporary, name APP.IN gives Queues|APP.IN; destType 1
            // and temporary gives Queues|Dynamic Queues; any other destType gives Topics| plus the
            // name, even when temporary.
            if(isQueue && isTempQueue)
            {
                queuename ="Queues|Dynamic Queues";
            }
            else if(isQueue)
            {
                queuename = (new StringBuilder()).append("Queues|").append(queuename).toString();
            }
            else
            {
                queuename = (new StringBuilder()).append("Topics|").append(queuename).toString();
            }
        }
        catch(Exception e)
        {
            // On any failure, including a missing field or a failed cast, the warning carries only
            // the exception message, the stack trace goes to debug, and queuename keeps its value
            // from before the failing step.
            MQPPLog.getLogger().warn(MQPPLog.getModule(), (new StringBuilder()).append("CAMQJMSWMQConsumerShadow:getQueueName:Exception: ").append(e.getMessage()).toString());
            MQPPLog.getLogger().debug(e);
        }

        if(MQPPLog.getLogger().isDebugEnabled(MQPPLog.getModule()))
        {
            MQPPLog.getLogger().debug(MQPPLog.getModule(), (new StringBuilder("CAMQJMSWMQConsumerShadow:getQueueName:Queue Name: ")).append(queuename).toString());
        }

        return queuename;
    }
}
