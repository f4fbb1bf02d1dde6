/*
 * Gates a frontend trace on JMS message consumption: the trace starts only when the first argument
 * of the traced call returns null from getJMSDestination(), so messages that have a destination
 * are left to another tracer. startTrace stores a Boolean flag in the InvocationData under a fixed
 * key, and finishTrace reads it back so that the parent's finish runs only for traces this class
 * started. The class also registers itself as the parameter callback, which copies the queue
 * manager name and host name entries from the invocation data into the reported parameters.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class JMSMessageConsumerTracer extends FrontendTracer implements IInvocationDataParameterCallback {

	private IModuleFeedbackChannel logger = MQPPLog.getLogger();
	/**
	 * Key under which startTrace marks the invocation; finishTrace treats a missing entry the same
	 * as a trace that was never started.
	 */
	private static final String MQ_JAVA_JMS_TRACER_ENABLED = "JMSMessageConsumerTracer";

	/**
	 * @param agent
	 *            Agent instance.
	 * @param parms
	 *            parameters
	 * @param probeIdentification
	 *            probeIdentification
	 * @param sampleTracedObject
	 *            sampleTracedObject
	 */
	public JMSMessageConsumerTracer(IAgent agent, AttributeListing parms, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parms, probeIdentification, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		try {

			Object invocationParamater = data.getInvocationParameterAsObject(0);
			// A call with no first argument has nothing to inspect, so no trace is started and
			// finishTrace later finds no flag.
			if (invocationParamater == null) {
				return;
			}
			Object jmsDest = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0), "getJMSDestination", new Class[] {}, new Object[] {});
			if (jmsDest != null) {
				if (logger.isDebugEnabled(MQPPLog.getModule())) {
					logger.debug(MQPPLog.getModule(), "JMSDestination is set...Core JMSFrontendTracer will be enabled.");
				}
				// do nothing
				return;
			}

			if (logger.isDebugEnabled(MQPPLog.getModule())) {
				logger.debug(MQPPLog.getModule(), "JMSDestination is null...MQ Java extension Tracer is enabled.");
			}

			data.put(MQ_JAVA_JMS_TRACER_ENABLED, Boolean.TRUE);
			data.setParameterCallback(this);
			super.ITracer_startTrace(tracerIndex, data);
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), "JMSMessageConsumerTracer:ITracer_startTrace:Exception:" + e.getMessage());
			logger.debug(e);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		Boolean wasStartTraceQualified = (Boolean) data.get(MQ_JAVA_JMS_TRACER_ENABLED);
		// The null check must come first because comparing with true unboxes the Boolean.
		if (wasStartTraceQualified != null && wasStartTraceQualified == true) {
			super.ITracer_finishTrace(tracerIndex, data);
		} else {

			if (logger.isDebugEnabled(MQPPLog.getModule())) {
				logger.debug(MQPPLog.getModule(), "Failed to run JMSMessageConsumerTracer.ITracer_finishTrace because the value of the attribute TRACE_ENABLED was found as false ");
			}
		}
	}

	// {queuemanager}
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {

		// Each entry is copied only when present, so an absent value adds no attribute.
		String queueMangerName = (String) invocationData.get("{queuemanager}");
		if (queueMangerName != null) {
			parameters.put("ATTR_QueueManager Name", queueMangerName);
		}

		String hostName = (String) invocationData.get("{hostname}");
		if (hostName != null) {
			parameters.put("ATTR_QueueManager Hostname", hostName);
		}
	}
}
