/*
 * Traces JMS receive calls at finish time only, since startTrace merely logs. finishTrace takes
 * the received message from the return value, or, for an onMessage probe with no return value,
 * from the first argument, and marks that case as a listener. When system-view tracing is on, it
 * clears either of the two feedback marker values that the send side writes, so the receiver sees
 * a feedback of 0. It then resolves a queue name and a queue manager name from the destination,
 * the activation spec or the message's session, and logs at debug when they cannot be found. The
 * repository and accumulator hooks return null, and the per-metric hooks are empty.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerConstants;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

/**
 * 
 * This class provides JMS Receive operations tracer.
 *
 */
public class JMSReceiveTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {

    private IModuleFeedbackChannel logger = MQPPLog.getLogger();

    public JMSReceiveTransactionTracer(IAgent agent, AttributeListing parms,
            ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parms, probeIdentification, sampleTracedObject);
    }

    @Override
    protected IRepository getRepository(InvocationData invocationData, ISharedMetricHolder sharedMetricHolder) {
        return null;
    }
    @Override
    protected IDataAccumulator createDataAccumulator(String name) {
        return null; 
    }


    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        if (logger.isDebugEnabled(kModule)) {
            logger.debug(kModule, "Inside ITracer_startTrace");
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (logger.isDebugEnabled(kModule)) {
            logger.debug(kModule, "Inside ITracer_finishTrace");
        }

        try {
            Object jmsMessageObject = data.getInvocationReturnValueAsObject();
            boolean isListener = false;
            // A plain receive returns the message, while a listener's onMessage returns nothing
            // and gets the message as its argument; that is why the fallback is chosen by the
            // probe's method name.
            if (jmsMessageObject == null
                    && data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage")) {
                jmsMessageObject = data.getInvocationParameterAsObject(0);
                isListener = true;
            }
            if (jmsMessageObject != null) {
                if (TraceProperties.shouldTraceMQSYSVIEW()) {
                    // The feedback is read first so that only the two marker values are
                    // overwritten; any other feedback value on the message is left as it is.
                    int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessageObject,
                            "JMS_IBM_MQMD_Feedback");
                    // reset the feedback markers set on send
                    if (feedback == 99990001 || feedback == 99990000) {
                        MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessageObject, "JMS_IBM_MQMD_Feedback",
                                0);
                    }

                }
                String queueName = null;
                String queueManagerName = null;
                Object jmsObject = data.getInvocationObject();
                // The destination is looked up on the invocation object before a listener's object
                // is replaced by its parent, so for a listener the lookup uses the listener
                // itself.
                Object jmsDestinationObject = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
                if (isListener) {
                    jmsObject = MQTransactionTracerUtil.getJMSListenerParent(jmsObject);
                }
                // Try to get queue name from the destination object
                if (jmsDestinationObject != null) {
                    queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestinationObject);
                    queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                } else if (jmsObject != null) {
                    queueName = CAQueueUtils.getActivationSpecDestinationName(jmsObject);
                    queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
                } else {
                    // Get queue name from message object
                    Object sessionObject = CAMQUtils.getMessageSessionObject(jmsMessageObject);
                    // This branch is reached only when there is no invocation object; the session
                    // reached through the message supplies the queue manager, and the message
                    // supplies the queue name.
                    if (sessionObject != null) {
                        queueManagerName = CAMQUtils.getJMSObjectProperty(sessionObject,
                                "XMSC_WMQ_QUEUE_MANAGER");
                        queueName = MQTransactionTracerUtil.getDestinationQueueName(jmsMessageObject);
                        // An empty string is treated the same as null here.
                        if (queueManagerName == null || queueManagerName.equals("")) {
                            if (logger.isDebugEnabled(kModule)) {
                                logger.debug(kModule, "JMSReceiveTransactionTracerUnknown Queue Manager");

                            }
                        }
                        if (queueName == null || queueName.equals("")) {
                            if (logger.isDebugEnabled(kModule)) {
                                logger.debug(kModule, "JMSReceiveTransactionTracerUnknown Queue");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is logged as a warning with its stack trace and is not rethrown.
            logger.warn(kModule, e.getMessage(), e);
        }
    }

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement stack, ISingleMetricHolder metricHolder) {

    }

    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement stack, ISingleMetricHolder metricHolder) {

    }
    /**
     * Module used to gate and tag this class's debug and warning output.
     */
    public static final Module kModule = new Module("JMSReceiveTransactionTracer");
}
