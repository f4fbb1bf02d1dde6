package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * Builds the MQ receive frontend's transaction elements from the component's repositories plus an
 * estimated-time repository, and records in it the time a thread spent between two receives.
 */
public class MQReceiveTracerHelper extends FrontendTracer {

	/**
	 * The last receive of a thread: the estimated-time repository of its frontend and its finish
	 * time.
	 */
	public static class MQReceiveTxnCache {
		public IRepository estimatedTimeRepo;
		public long lastReceiveTimeInThisThread;
	}

	/**
	 * One cache per thread, so the gaps of different threads never mix.
	 */
	private static final ThreadLocal<MQReceiveTxnCache> receiveTxnCache = new ThreadLocal<MQReceiveTxnCache>() {
		protected MQReceiveTxnCache initialValue() {
			return new MQReceiveTxnCache();
		}
	};

	private final IRepository fEstimatedTimeDataStructure;
	private IModuleFeedbackChannel logger = MQPPLog.getLogger();

	public MQReceiveTracerHelper(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// One repository per frontend component; the example reads it as
		// Frontends|com.ibm.mq.MQQueue:Estimated Time (ms).
		fEstimatedTimeDataStructure = agent.IAgent_getRepository(fComponentName + ":Estimated Time (ms)");
	}

	protected WilyTransactionElement constructTransactionElement(Object key,
			String componentName, int blameStatus, boolean fHandleOnlyStartTrace,
			ITransactionElement parentTransactionElement,
			IBlameTransactionElement startBlamePointElement,
			IBlameTransactionElement blameTransactionElement, ProbeInformation pi) {
		return new MQReceiveFrontendTransactionElement(key, componentName, blameStatus,
				fHandleOnlyStartTrace, parentTransactionElement, startBlamePointElement,
				blameTransactionElement, fAgentCore, fTimerDataStructure, fEstimatedTimeDataStructure,
				fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure,
				fStallsDataStructure, pi, false, false, 0L);
	}

	/**
	 * The receive cache of the calling thread.
	 */
	public static MQReceiveTxnCache getJMSReceiveTxnCache(InvocationData invocationData) {
		return receiveTxnCache.get();
	}

	/**
	 * Records into the previous receive's estimated-time repository the time from that receive's
	 * finish to this receive's start, once per previous receive.
	 */
	public void updateTheCustomMetricInStartTrace(int tracerSlotId, IStackElement invocationData,
			ITransactionElement transactionElement) {
		MQReceiveTxnCache cache = getJMSReceiveTxnCache((InvocationData) invocationData);
		// Nothing is recorded while no previous receive's repository is set, as on a thread's
		// first receive.
		if (cache.estimatedTimeRepo != null) {
			// Start of this receive minus finish of the last: a finish at 1000 and a start at 1050
			// record 50 ms.
			long estimatedTime = ((InvocationData) invocationData).getWallClockStartTime()
					- cache.lastReceiveTimeInThisThread;
			cache.estimatedTimeRepo.IRepository_record(Long.valueOf(estimatedTime));
			// Cleared after recording, so one previous receive yields at most one value.
			cache.estimatedTimeRepo = null;
			if (logger.isDebugEnabled(MQPPLog.getModule())) {
				logger.debug(MQPPLog.getModule(), "MQReceiveTracerHelper: estimated time " + estimatedTime + " ms");
			}
		}
	}
}
