/* Stand-in for the APM agent's API (the host program can't be had here): a reported metric (type only). */
package com.wily.introscope.spec.metric;

public class AgentMetric {
}
