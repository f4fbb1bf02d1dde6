/* Stand-in for the APM agent's API (the host program can't be had here): a tracer's parameters. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing {

	private final Map<String, String> values = new HashMap<String, String>();

	public AttributeListing() {
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}

	public synchronized String get(String key) {
		return values.get(key);
	}
}
