/* Stand-in for the APM agent's API (the host program can't be had here): a thread-safe metric keeping its last value and count. */
package com.wily.introscope.agent.trace.cas;

public class Repository implements IRepository {

	private Object lastValue;
	private int count;

	public synchronized void IRepository_record(Object value) {
		lastValue = value;
		count++;
	}

	public synchronized Object IRepository_getLastValue() {
		return lastValue;
	}

	public synchronized int IRepository_getCount() {
		return count;
	}
}
