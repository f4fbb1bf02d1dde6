/* Stand-in for the APM agent's API (the host program can't be had here): base of tracers reporting one metric. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory implements ITracer {

	public interface ISingleMetricHolder {
	}

	private final IAgent agent;
	private final AttributeListing parameters;
	private final ProbeIdentification probe;
	private final Object sampleTracedObject;

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.agent = agent;
		this.parameters = parameters;
		this.probe = probe;
		this.sampleTracedObject = sampleTracedObject;
	}

	protected IAgent getAgent() {
		return agent;
	}

	protected abstract IDataAccumulator createDataAccumulator(String name);

	protected abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder);

	protected abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder);

	protected abstract IRepository getRepository(InvocationData data, ISharedMetricHolder sharedMetricHolder);

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
