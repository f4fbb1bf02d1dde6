/* Stand-in for the APM agent's API (the host program can't be had here): what the agent calls around a traced method. */
package com.wily.introscope.agent.trace;

public interface ITracer {

	void ITracer_startTrace(int tracerIndex, InvocationData data);

	void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
