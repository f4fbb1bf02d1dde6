package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * 
 * This class traces MQQueueManager.accessTopic: it records the queue manager each returned topic
 * was opened on, so that topics are named with it.
 *
 */
public class MQTopicTracer extends ASingleMetricTracerFactory {

    /**
     * Each tracer instance holds its own reference to the shared extension logger.
     */
    private IModuleFeedbackChannel logger = MQPPLog.getLogger();

    public MQTopicTracer(IAgent agent, AttributeListing parms,
            ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parms, probeIdentification, sampleTracedObject);
    }

    @Override
    protected IRepository getRepository(InvocationData invocationData, ISharedMetricHolder sharedMetricHolder) {
        // No repository or accumulator is used; this tracer records no metrics.
        return null;
    }
    @Override
    protected IDataAccumulator createDataAccumulator(String name) {
        // Like getRepository, nothing is accumulated for this tracer.
        return null; 
    }

    /**
     * The work is done in finishTrace, since the topic exists only as the return value.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Nothing is done here: before the call returns there is no topic to record.
        if (logger.isDebugEnabled(MQPPLog.getModule())) {
            logger.debug(MQPPLog.getModule(), "Inside ITracer_startTrace");
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        try {
            Object mqTopic = data.getInvocationReturnValueAsObject();
            // No topic came back when the open failed; nothing is recorded then.
            if (mqTopic != null) {
                // The queue manager is the invoked object of accessTopic, paired here with the
                // topic it returned.
                CAMQUtils.populateConsumerOrProducerDetails(mqTopic, data.getInvocationObject());
            }
            if (logger.isDebugEnabled(MQPPLog.getModule())) {
                logger.debug(MQPPLog.getModule(), "MQTopicTracer:ITracer_finishTrace:topic " + mqTopic
                        + " queue manager " + data.getInvocationObject());
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed so the traced call still completes.
            logger.warn(MQPPLog.getModule(), "MQTopicTracer:ITracer_finishTrace:Exception:" + e.getMessage());
            logger.debug(e);
        }
    }

    /**
     * Empty, as is doOnEndTrace: with no repository there is no per-metric work at either end.
     */
    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder) {
    }

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder) {
    }
}
