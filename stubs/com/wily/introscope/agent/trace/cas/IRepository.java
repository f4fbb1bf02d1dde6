/* Stand-in for the APM agent's API (the host program can't be had here): a metric the agent records values into. */
package com.wily.introscope.agent.trace.cas;

public interface IRepository {

	void IRepository_record(Object value);

	Object IRepository_getLastValue();

	int IRepository_getCount();
}
