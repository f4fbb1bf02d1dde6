/* Stand-in for the APM agent's API (the host program can't be had here): hears about the server connection. */
package com.wily.introscope.agent.enterprise;

import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface IServerConnectionObserver {

	void serverConnected();

	void serverDisconnected();

	void serverConnectionCycleFailed(int failureCode);

	void agentControlAddTTFilter(ITransactionTraceFilter filter);

	void agentControlRemoveTTFilter(ITransactionTraceFilter filter);

	void agentControlSetReportingState(boolean reporting);

	void agentControlStartReportingMetric(AgentMetric metric);

	void agentControlStopReportingMetric(AgentMetric metric);
}
