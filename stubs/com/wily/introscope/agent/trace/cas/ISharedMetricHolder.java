/* Stand-in for the APM agent's API (the host program can't be had here): a holder of shared metrics (type only). */
package com.wily.introscope.agent.trace.cas;

public interface ISharedMetricHolder {
}
