/* Stand-in for the APM agent's API (the host program can't be had here): fills a metric name template. */
package com.wily.introscope.agent.trace;

public interface INameFormatter {

	String INameFormatter_format(String metricNameTemplate, InvocationData data);
}
