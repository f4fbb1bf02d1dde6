package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * FrontendTracer overidden for MQ Receive operation
 */
public class MQReceiveFrontendTracer extends FrontendTracer implements
		IInvocationDataParameterCallback {

	private static final Module kModule = new Module(
			"MQReceiveFrontendTracer");

	private final MQReceiveTracerHelper helper;
	private IModuleFeedbackChannel logger = MQPPLog.getLogger();

	// Constructor
	public MQReceiveFrontendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.helper = new MQReceiveTracerHelper(agent, parameters, probe,
				sampleTracedObject);
	}

	/**
	 * Overridden to provide for a custom WilyTransactionElement class instance
	 */
	protected WilyTransactionElement constructTransactionElement(Object key,
			String componentName, int blameStatus, boolean fHandleOnlyStartTrace,
			ITransactionElement parentTransactionElement,
			IBlameTransactionElement startBlamePointElement,
			IBlameTransactionElement blameTransactionElement, ProbeInformation pi) {
		return helper.constructTransactionElement(key, componentName,
				blameStatus, fHandleOnlyStartTrace, parentTransactionElement,
				startBlamePointElement, blameTransactionElement, pi);
	}

	/**
	 * Start trace method of frontend tracer sets the parameter Callback to the
	 * current Object
	 */
	@Override
	public void ITracer_startTrace(int tracerSlotId, InvocationData invocationData) {
		if (logger.isDebugEnabled(kModule)) {
			logger.debug(kModule, "Inside MQReceiveFrontendTracer start trace");
		}
		// Registers this tracer as the parameter callback before the superclass starts the trace,
		// so the queue manager name and host are available when parameters are gathered.
		invocationData.setParameterCallback(this);
		super.ITracer_startTrace(tracerSlotId, invocationData);
	}

	/**
	 * This tracer is never shut off
	 */
	public boolean ITracerFactory_isShutoff() {
		// Returning false keeps this tracer active whatever the factory's shutoff settings are.
		return false;
	}

	/**
	 * doOnEndTrace method gets called when the trace of the transaction
	 * finishes. Overriding this method to extract the estimated Repo from the
	 * Wily Transaction and to update the JMSReceive Cache
	 */
	@Override
	public void doOnEndTrace(int tracerSlotId, IStackElement invocationData,
			ITransactionElement transactionElement) {
		InvocationData newInvocationData = (InvocationData) invocationData;

		// The start-trace blame point must be an MQReceiveFrontendTransactionElement; the cast
		// below throws ClassCastException for any other element type.
		WilyTransactionElement wilytransElement = (WilyTransactionElement) ((WilyTransactionElement) transactionElement)
				.getStartTraceBlamePoint();
		// The estimated-time repository and finish time are copied into the per-invocation cache
		// before the superclass finishes the trace.
		MQReceiveTracerHelper.MQReceiveTxnCache jmsReceiveTxnCache = MQReceiveTracerHelper
				.getJMSReceiveTxnCache(newInvocationData);
		jmsReceiveTxnCache.estimatedTimeRepo = ((MQReceiveFrontendTransactionElement) wilytransElement)
				.getEstimatedTimeRepository();
		jmsReceiveTxnCache.lastReceiveTimeInThisThread = newInvocationData
				.getWallClockFinishTime();

		super.doOnEndTrace(tracerSlotId, invocationData, transactionElement);
	}

	/**
	 * Overriding this method to let the helper update the custom metric once
	 * the trace has started
	 */
	@Override
	public void doOnStartTrace(int tracerSlotId, IStackElement invocationData,
			ITransactionElement transactionElement) {
		// The superclass start runs first, so the transaction element exists before the helper
		// updates the custom metric.
		super.doOnStartTrace(tracerSlotId, invocationData, transactionElement);
		helper.updateTheCustomMetricInStartTrace(tracerSlotId, invocationData,
				transactionElement);
	}

	/**
	 * Delegates finish trace to the superclass
	 */
	@Override
	public void ITracer_finishTrace(int tracerSlotId, InvocationData data) {
		super.ITracer_finishTrace(tracerSlotId, data);
	}

	/**
	 * Overriding this method to add the QueueManager Name and QueueManager Host
	 * parameters to the trace
	 */
	@SuppressWarnings("unchecked")
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {
		// Each attribute is added only when present, so a null value never reaches the map under
		// its key.
		String qmName = (String) invocationData.get("{queuemanager}");
		if (qmName != null) {
			parameters.put("ATTR_QueueManager Name", qmName);
		}
		String qmHost = (String) invocationData.get("{hostname}");
		if (qmHost != null) {
			parameters.put("ATTR_QueueManager Hostname", qmHost);
		}
	}
}
