/*
 * Stand-in for the APM agent's API (the host program can't be had here): the agent's connection to
 * its server; it tells every observer when a transaction-trace filter is added or removed.
 */
package com.wily.introscope.agent.connection;

import com.wily.introscope.agent.enterprise.IServerConnectionObserver;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IsengardServerConnectionManager {

	private final List<IServerConnectionObserver> observers = new CopyOnWriteArrayList<IServerConnectionObserver>();

	public void addConnectionObserver(IServerConnectionObserver observer) {
		observers.add(observer);
	}

	public void addTransactionTraceFilter(ITransactionTraceFilter filter) {
		for (IServerConnectionObserver observer : observers) {
			observer.agentControlAddTTFilter(filter);
		}
	}

	public void removeTransactionTraceFilter(ITransactionTraceFilter filter) {
		for (IServerConnectionObserver observer : observers) {
			observer.agentControlRemoveTTFilter(filter);
		}
	}
}
