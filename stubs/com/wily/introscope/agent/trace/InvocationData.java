/*
 * Stand-in for the APM agent's API (the host program can't be had here): one traced call as the
 * agent hands it to tracers: the invoked object, parameters, return value, a key/value map, the
 * parameter callback, the probe and the wall clock times.
 */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvocationData implements IStackElement {

	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private volatile Object returnValue;
	private volatile IInvocationDataParameterCallback parameterCallback;
	private volatile ProbeInformation probeInformation;
	private volatile long wallClockStartTime;
	private volatile long wallClockFinishTime;

	public InvocationData(Object invocationObject, Object... parameters) {
		this.invocationObject = invocationObject;
		this.parameters = parameters == null ? new Object[0] : parameters.clone();
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public Object getInvocationReturnValueAsObject() {
		return returnValue;
	}

	public void setInvocationReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	public synchronized Object get(String key) {
		return values.get(key);
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}

	public void setParameterCallback(IInvocationDataParameterCallback parameterCallback) {
		this.parameterCallback = parameterCallback;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public void setProbeInformation(ProbeInformation probeInformation) {
		this.probeInformation = probeInformation;
	}

	public long getWallClockStartTime() {
		return wallClockStartTime;
	}

	public void setWallClockStartTime(long wallClockStartTime) {
		this.wallClockStartTime = wallClockStartTime;
	}

	public long getWallClockFinishTime() {
		return wallClockFinishTime;
	}

	public void setWallClockFinishTime(long wallClockFinishTime) {
		this.wallClockFinishTime = wallClockFinishTime;
	}

	/** Asks the parameter callback, if any, for the trace parameters of this call. */
	public Map<String, Object> getTraceParameters() {
		Map<String, Object> traceParameters = new LinkedHashMap<String, Object>();
		IInvocationDataParameterCallback callback = parameterCallback;
		if (callback != null) {
			callback.IInvocationDataParameterCallback_addParameters(this, traceParameters);
		}
		return traceParameters;
	}
}
