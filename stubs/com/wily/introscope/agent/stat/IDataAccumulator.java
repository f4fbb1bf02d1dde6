/* Stand-in for the APM agent's API (the host program can't be had here): a metric accumulator (type only). */
package com.wily.introscope.agent.stat;

public interface IDataAccumulator {
}
