/*
 * Traces JMS send calls and prepares the messages for cross-process and system-view tracking.
 * startTrace and finishTrace both pick the message and the destination out of the send arguments
 * by parameter count, and both consult TraceProperties flags and whether every queue manager is
 * monitored. At start, the tracer may enable MQMD writing on the destination, tags non-report
 * messages that have no feedback with a marker value, and, for non-local queues, sets the report
 * bit and reply-to queue. At finish, it clears the marker, adds the message and correlation IDs to
 * the trace correlation, and, for local queues, sends a dummy message. Excluded queues, the
 * activity queue and dynamic queues get no queue handling.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerConstants;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.tracer.handshake.HandshakeManager;
import com.ca.apm.agent.extension.mq.tracer.handshake.MQMonitorAgentsMonitor;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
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

import java.util.Map;

/**
 * 
 * This class provides JMS Send operations tracer.
 *
 */
public class JMSSendTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {

    private IModuleFeedbackChannel logger = MQPPLog.getLogger();

    public JMSSendTransactionTracer(IAgent agent, AttributeListing parms,
            ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parms, probeIdentification, sampleTracedObject);
        // The handshake singleton is obtained here only when cross-process tracing is on; the
        // result is discarded, so the call serves only to obtain the instance when the tracer is
        // built.
        if (TraceProperties.shouldTraceMQCPT()) {
            HandshakeManager.getInstance();
        }
    }

    /**
     * Returning null here and in createDataAccumulator, and leaving the per-metric hooks empty,
     * puts all of this class's work in the two overridden trace methods.
     */
    @Override
    protected IRepository getRepository(InvocationData invocationData, ISharedMetricHolder sharedMetricHolder) {
        return null;
    }

    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement stack, ISingleMetricHolder metricHolder) {
    }

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement stack, ISingleMetricHolder metricHolder) {
    }

	@Override
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        try {
            Object jmsObject = data.getInvocationObject();
            if (logger.isDebugEnabled(kModule)) {
                logger.debug(kModule, "Invocation object class name: " + jmsObject.getClass().getName());
            }

            // The flag is read again on every call, and the monitoring check is made only when the
            // flag is on.
            boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
            boolean allQMMonitored = false;
            if (mqCrossProcessFlag) {
                allQMMonitored = MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored();
            }

            Object jmsMessage = null;
            Object jmsDestination = null;
            int parameterCount = data.getInvocationParameterCount();
            // The argument layout matches the JMS send overloads: with 1 or 4 arguments the
            // message comes first and the destination is the producer's own; with 2 or 5 arguments
            // the destination comes first and the message second. Any other count leaves both
            // null.
            if (parameterCount == 1 || parameterCount == 4) {
                jmsMessage = data.getInvocationParameterAsObject(0);
                jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
            } else if (parameterCount == 2 || parameterCount == 5) {
                jmsMessage = data.getInvocationParameterAsObject(1);
                jmsDestination = data.getInvocationParameterAsObject(0);
            }
            // Enable MQMD writing on the destination if flag is enabled
            if (TraceProperties.shouldInsertIntoMQHeader()) {
                MQTransactionTracerUtil.setJMSDestinationBooleanProperty(jmsDestination, "mdWriteEnabled", true);
            }
            if (TraceProperties.shouldTraceMQSYSVIEW()) {
                int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage,
                        "JMS_IBM_MQMD_Feedback");
                int messageType = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage,
                        "JMS_IBM_MQMD_MsgType");
                // 4 = report message; mark other messages with the feedback marker
                if (messageType != 4 && feedback == 0) {
                    MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback",
                            99990001);
                }
            }

            // The name stays empty unless cross-process tracing is on and every queue manager is
            // monitored; in that case the empty name is what reaches the custom correlation
            // parameter.
            String queueName = "";
            if (mqCrossProcessFlag && allQMMonitored) {
                queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);
                String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");

                // do not trace exclude queue
                if (queueName != null && queueName.trim().length() != 0
                        && !MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
                    // look up queue properties
                    Map<Object, Object> props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject,
                            jmsDestination);

                    // Null props mean the queue properties are unavailable, and the queue then
                    // gets no start-time handling.
                    if (props != null) {
                        // get queue Value Object
                        QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);
                        queueStartTrace(queueVO, jmsMessage, jmsDestination);
                    }
                }
            }

            // This runs for every send that did not throw above, whatever the queue checks
            // decided.
            MQTransactionTracerUtil.addCustomMQCorrelationParameter(jmsMessage, data, queueName);

        } catch (Exception e) {
            logger.warn(kModule, e.getMessage(), e);
        }
    }

    /**
     * Decides what to do at the start of the trace for each kind of queue: only queues that are
     * non-local, non-dynamic and not the activity queue are changed, by setting the report bit and
     * reply-to queue on the message, while local queues are left to queueFinishTrace. The
     * definition type stays -1 for any queue that is neither local nor alias, so the dynamic check
     * can match only those two kinds. Example: an alias whose base is a local permanent-dynamic
     * queue takes the base's values and is skipped by the dynamic branch.
     */
    private void queueStartTrace(QueueVO queueVO, Object jmsMessage, Object jmsDestination) {
        try {
            if (queueVO != null) {

                // get type of queue (1 = local)
                int qType = queueVO.getQueueType();
                int qDefinitionType = -1;
                if (qType == QueueVO.QUEUETYPE_LOCAL) {
                    qDefinitionType = queueVO.getQueueDefinitionType();
                }

                String qName = queueVO.getQueueName();
                // 3 = alias queue: use the base queue's type, definition type and name
                if (qType == QueueVO.QUEUETYPE_ALIAS) {
                    qType = queueVO.getBaseQueueType();
                    qDefinitionType = queueVO.getBaseQueueDefinitionType();
                    qName = queueVO.getBaseQueueName();
                }

                // The activity queue is checked first, by name and ignoring case, so it is skipped
                // whatever its type.
                if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
                    }
                } else if (qDefinitionType == QueueVO.QUEUEDEFTYPE_PERMANENT_DYNAMIC
                        || qDefinitionType == QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC) {
                    // 2 = permanent dynamic, 3 = temporary dynamic
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
                    }
                } else if (qType == QueueVO.QUEUETYPE_LOCAL) {
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
                    }
                } else {
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
                    }
                    MQTransactionTracerUtil.setJMSReportbitAndReplyToQueue(jmsMessage, jmsDestination);
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so ITracer_startTrace still goes on to add the
            // correlation parameter.
            logger.warn(kModule, e.getMessage(), e);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        try {
            Object jmsObject = data.getInvocationObject();
            boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();

            boolean allQMMonitored = false;
            if (mqCrossProcessFlag) {
                allQMMonitored = MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored();
            }

            Object jmsMessage = null;
            Object jmsDestination = null;
            // The value stays 0 for the 1- and 2-argument sends, which carry no time to live; in
            // the 4- and 5-argument forms it is the last argument, so send(dest, msg, mode,
            // priority, 60000) gives 60000.
            long timeToLive = 0L;
            int parameterCount = data.getInvocationParameterCount();
            if (parameterCount == 1 || parameterCount == 4) {
                jmsMessage = data.getInvocationParameterAsObject(0);
                jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);
                if (parameterCount == 4) {
                    timeToLive = (Long) data.getInvocationParameterAsObject(3);
                }
            } else if (parameterCount == 2 || parameterCount == 5) {
                jmsMessage = data.getInvocationParameterAsObject(1);
                jmsDestination = data.getInvocationParameterAsObject(0);
                if (parameterCount == 5) {
                    timeToLive = (Long) data.getInvocationParameterAsObject(4);
                }
            }

            // Reset the feedback markers set in ITracer_startTrace
            if (TraceProperties.shouldTraceMQSYSVIEW()) {
                int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage,
                        "JMS_IBM_MQMD_Feedback");
                // Both marker values are reset, so the message comes back with a feedback of 0
                // whichever marker it carried.
                if (feedback == 99990001 || feedback == 99990000) {
                    MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 0);
                }
            }

            // get queue name
            String queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);

            // The exclusion check uses the producer's queue manager property together with the
            // destination name.
            String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");

            // do not trace exclude queue
            if (queueName != null && queueName.trim().length() != 0
                    && !MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {

                // Add message Id to correlation
                String msgID = MQTransactionTracerUtil.getJMSMessageID(jmsMessage);
                String correlationId = MQTransactionTracerUtil.getJMSCorrelationID(jmsMessage);
                // Message and correlation IDs are added for every named queue that is not
                // excluded, even when cross-process tracing is off; only the queue-type handling
                // below needs the flag.
                MQTransactionTracerUtil.addToCorrelation(getAgent(), msgID, correlationId, data);

                if (mqCrossProcessFlag && allQMMonitored) {
                    // look up queue properties
                    Map<Object, Object> props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject,
                            jmsDestination);

                    if (props != null) {
                        // get queue Value Object
                        QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);

                        // The time to live from the send is handed on to both dummy-message calls.
                        queueFinishTrace(queueVO, jmsMessage, jmsObject, timeToLive);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(kModule, e.getMessage(), e);
        }
    }

    /**
     * Classifies the queue the same way as queueStartTrace, with the same -1 default and the same
     * alias substitution, but acts only on local queues. For a local queue it gets the session
     * from the producer object, builds a dummy message from the queue details and the sent
     * message, and sends it with the send's time to live. Remote and other queue types need
     * nothing here, because their report bit was set at start.
     */
    private void queueFinishTrace(QueueVO queueVO, Object jmsMessage, Object jmsObject, long timeToLive) {
        try {
            if (queueVO != null) {

                // get type of queue (1 = local)
                int qType = queueVO.getQueueType();
                int qDefinitionType = -1;
                if (qType == QueueVO.QUEUETYPE_LOCAL) {
                    qDefinitionType = queueVO.getQueueDefinitionType();
                }

                String qName = queueVO.getQueueName();
                // 3 = alias queue: use the base queue's type, definition type and name
                if (qType == QueueVO.QUEUETYPE_ALIAS) {
                    qType = queueVO.getBaseQueueType();
                    qDefinitionType = queueVO.getBaseQueueDefinitionType();
                    qName = queueVO.getBaseQueueName();
                }

                if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");
                    }
                } else if (qDefinitionType == QueueVO.QUEUEDEFTYPE_PERMANENT_DYNAMIC
                        || qDefinitionType == QueueVO.QUEUEDEFTYPE_TEMPORARY_DYNAMIC) {
                    // 2 = permanent dynamic, 3 = temporary dynamic
                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
                    }
                } else if (qType == QueueVO.QUEUETYPE_LOCAL) {
                    Object jmsSession = MQTransactionTracerUtil.getJMSSessionObject(jmsObject);

                    Object dummymessage = MQTransactionTracerUtil.createDummyJMSMessage(queueVO, jmsMessage, jmsSession,
                            timeToLive);
                    MQTransactionTracerUtil.sendDummyMessage(jmsSession, dummymessage, timeToLive);

                    if (logger.isDebugEnabled(kModule)) {
                        logger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(kModule, e.getMessage(), e);
        }
    }
    /**
     * Module used to gate and tag this class's log output.
     */
    public static final Module kModule = new Module("JMSSendTransactionTracer");
}
