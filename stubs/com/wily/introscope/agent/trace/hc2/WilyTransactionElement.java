/*
 * Stand-in for the APM agent's API (the host program can't be had here): one traced call of a
 * transaction, with its metrics and, once finished, its trace parameters.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.Collections;
import java.util.Map;

public class WilyTransactionElement implements ITransactionElement, IBlameTransactionElement {

	private final Object threadKey;
	private final String path;
	private final int originatingTransaction;
	private final boolean startTransaction;
	private final ITransactionElement parent;
	private final IBlameTransactionElement startBlamePoint;
	private final IBlameTransactionElement blame;
	private final Map<?, ?> agentCore;
	private final IRepository timer;
	private final IRepository perInterval;
	private final IRepository concurrent;
	private final IRepository errors;
	private final IRepository stalls;
	private final ProbeInformation probeInformation;
	private final boolean downstreamErrors;
	private final boolean downstreamStalls;
	private final long filterEnablerBit;
	private volatile Map<String, Object> parameters = Collections.emptyMap();

	public WilyTransactionElement(Object threadKey, String path, int originatingTransaction,
			boolean startTransaction, ITransactionElement parent, IBlameTransactionElement startBlamePoint,
			IBlameTransactionElement blame, Map<?, ?> agentCore, IRepository timer, IRepository perInterval,
			IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation pi,
			boolean downstreamErrors, boolean downstreamStalls, long filterEnablerBit) {
		this.threadKey = threadKey;
		this.path = path;
		this.originatingTransaction = originatingTransaction;
		this.startTransaction = startTransaction;
		this.parent = parent;
		this.startBlamePoint = startBlamePoint;
		this.blame = blame;
		this.agentCore = agentCore;
		this.timer = timer;
		this.perInterval = perInterval;
		this.concurrent = concurrent;
		this.errors = errors;
		this.stalls = stalls;
		this.probeInformation = pi;
		this.downstreamErrors = downstreamErrors;
		this.downstreamStalls = downstreamStalls;
		this.filterEnablerBit = filterEnablerBit;
	}

	/** The blame point given at construction, or this element itself (a frontend is its own blame point). */
	public IBlameTransactionElement getStartTraceBlamePoint() {
		return startBlamePoint != null ? startBlamePoint : this;
	}

	public String getPath() {
		return path;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
