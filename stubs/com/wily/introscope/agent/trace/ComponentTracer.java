/* Stand-in for the APM agent's API (the host program can't be had here): records extra trace parameters. */
package com.wily.introscope.agent.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentTracer {

	private final Map<String, String> extraParameters = new LinkedHashMap<String, String>();

	public synchronized void addExtraParameter(String name, String value) {
		extraParameters.put(name, value);
	}

	/** A copy of the parameters recorded so far. */
	public synchronized Map<String, String> getExtraParameters() {
		return new LinkedHashMap<String, String>(extraParameters);
	}
}
