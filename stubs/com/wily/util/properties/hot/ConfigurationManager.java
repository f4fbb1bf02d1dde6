/*
 * Stand-in for the APM agent's API (the host program can't be had here): applies profile values to
 * the registered properties, at once on add and again on each hot change (setProperty).
 */
package com.wily.util.properties.hot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationManager {

	private final Properties profile;
	private final Map<String, ConfigurationProperty> added = new LinkedHashMap<String, ConfigurationProperty>();

	public ConfigurationManager(Properties profile) {
		this.profile = profile;
	}

	public synchronized void add(ConfigurationProperty property, boolean applyNow) {
		added.put(property.getName(), property);
		apply(property);
	}

	/** Changes the profile value (null removes it) and re-applies the property if it was added. */
	public synchronized void setProperty(String name, String value) {
		if (value == null) {
			profile.remove(name);
		} else {
			profile.setProperty(name, value);
		}
		ConfigurationProperty property = added.get(name);
		if (property != null) {
			apply(property);
		}
	}

	private void apply(ConfigurationProperty property) {
		String text = profile.getProperty(property.getName());
		property.set(text == null ? property.getDefaultValue() : property.convert(text));
	}
}
