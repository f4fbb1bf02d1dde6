/*
 * Stand-in for the APM agent's API (the host program can't be had here): a tracer for the entry
 * point of a transaction. Start builds the transaction element and counts a concurrent
 * invocation; finish records the response time and one response, then stores the trace
 * parameters collected through the InvocationData's callback on the element.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class FrontendTracer implements ITracer {

	protected final IAgent fAgent;
	protected final String fComponentName;
	protected final Map<Object, Object> fAgentCore = Collections.synchronizedMap(new HashMap<Object, Object>());
	protected final IRepository fTimerDataStructure;
	protected final IRepository fPerIntervalDataStructure;
	protected final IRepository fConcurrentInvocationDataStructure;
	protected final IRepository fErrorsDataStructure;
	protected final IRepository fStallsDataStructure;
	protected final ProbeInformation fProbeInformation;

	private final ThreadLocal<Deque<WilyTransactionElement>> elements = new ThreadLocal<Deque<WilyTransactionElement>>() {
		@Override
		protected Deque<WilyTransactionElement> initialValue() {
			return new ArrayDeque<WilyTransactionElement>();
		}
	};

	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		fAgent = agent;
		fComponentName = "Frontends|" + probe.getProbeClassName();
		fTimerDataStructure = agent.IAgent_getRepository(fComponentName + ":Average Response Time (ms)");
		fPerIntervalDataStructure = agent.IAgent_getRepository(fComponentName + ":Responses Per Interval");
		fConcurrentInvocationDataStructure = agent.IAgent_getRepository(fComponentName + ":Concurrent Invocations");
		fErrorsDataStructure = agent.IAgent_getRepository(fComponentName + ":Errors Per Interval");
		fStallsDataStructure = agent.IAgent_getRepository(fComponentName + ":Stall Count");
		fProbeInformation = new ProbeInformation(probe);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		data.setWallClockStartTime(System.currentTimeMillis());
		if (data.getProbeInformation() == null) {
			data.setProbeInformation(fProbeInformation);
		}
		WilyTransactionElement element = constructTransactionElement(Thread.currentThread(), fComponentName, 0,
				false, null, null, null, fProbeInformation);
		elements.get().push(element);
		fConcurrentInvocationDataStructure.IRepository_record(Integer.valueOf(1));
		doOnStartTrace(tracerIndex, data, element);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		data.setWallClockFinishTime(System.currentTimeMillis());
		WilyTransactionElement element = elements.get().poll();
		if (element == null) {
			return;
		}
		fTimerDataStructure.IRepository_record(
				Long.valueOf(data.getWallClockFinishTime() - data.getWallClockStartTime()));
		fPerIntervalDataStructure.IRepository_record(Integer.valueOf(1));
		doOnEndTrace(tracerIndex, data, element);
		element.setParameters(data.getTraceParameters());
	}

	protected WilyTransactionElement constructTransactionElement(Object key, String componentName,
			int blameStatus, boolean handleOnlyStartTrace, ITransactionElement parent,
			IBlameTransactionElement startBlamePoint, IBlameTransactionElement blame, ProbeInformation pi) {
		return new WilyTransactionElement(key, componentName, blameStatus, handleOnlyStartTrace, parent,
				startBlamePoint, blame, fAgentCore, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, pi, false, false, 0L);
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
