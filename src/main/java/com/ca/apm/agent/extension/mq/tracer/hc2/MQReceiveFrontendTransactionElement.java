/*
 * Extends the agent's transaction element with one more repository, for estimated times, which the
 * superclass constructor does not take. The constructor passes every other argument through to
 * WilyTransactionElement and keeps the extra repository in a final field.
 * getEstimatedTimeRepository hands it back to code holding the element, such as the receive
 * tracer's end-of-trace step, which copies it into its per-thread receive cache.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.Map;

/**
 * frontend trace element containing a Repository object tracking real
 * estimated times for transactions
 */
public class MQReceiveFrontendTransactionElement extends WilyTransactionElement {

	/**
	 * Set once in the constructor and never reassigned, so every caller of the getter sees the
	 * repository given at construction.
	 */
	final IRepository fEstimatedTimeDataStructure;

	public MQReceiveFrontendTransactionElement(Object originalThreadKey,
			String path, int originatingTransaction,
			boolean startTransaction,
			ITransactionElement parentTransactionElement,
			IBlameTransactionElement startBlamePointElement,
			IBlameTransactionElement blameTransactionElement,
			Map<?, ?> fAgentCore, IRepository fTimerDataStructure,
			IRepository fEstimatedTimeDataStructure,
			IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure,
			IRepository fErrorsDataStructure,
			IRepository fStallsDataStructure, ProbeInformation pi,
			boolean fSubscribedForDownstreamErrors,
			boolean fSubscribedForDownstreamStalls, long fFilterEnablerBit) {
		// fEstimatedTimeDataStructure is left out of this call; the remaining repositories and
		// flags are passed in their declared order, and fAgentCore is cast to a raw Map.
		super(originalThreadKey, path, originatingTransaction, startTransaction,
				parentTransactionElement, startBlamePointElement,
				blameTransactionElement, (Map) fAgentCore, fTimerDataStructure,
				fPerIntervalDataStructure, fConcurrentInvocationDataStructure,
				fErrorsDataStructure, fStallsDataStructure, pi,
				fSubscribedForDownstreamErrors, fSubscribedForDownstreamStalls,
				fFilterEnablerBit);
		this.fEstimatedTimeDataStructure = fEstimatedTimeDataStructure;
	}

	/**
	 * Method to get to the EstimatedTimeRepo of this frontend transaction
	 * element.
	 */
	public IRepository getEstimatedTimeRepository() {
		// Returns the same instance each time, or null if null was passed in.
		return fEstimatedTimeDataStructure;
	}

}
