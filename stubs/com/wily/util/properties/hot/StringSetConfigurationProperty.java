/*
 * Stand-in for the APM agent's API (the host program can't be had here): a comma-separated hot
 * setting, given to set as a Set<String> of trimmed, non-empty items.
 */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class StringSetConfigurationProperty extends ConfigurationProperty {

	public StringSetConfigurationProperty(String name, Set<?> defaultValue, String description, String displayName,
			boolean hot, boolean required, IModuleFeedbackChannel channel, Module module, Object localizer) {
		super(name, defaultValue, description, displayName, hot, required, channel, module, localizer);
	}

	@Override
	protected Object convert(String text) {
		Set<String> items = new LinkedHashSet<String>();
		for (String item : text.split(",")) {
			String trimmed = item.trim();
			if (trimmed.length() > 0) {
				items.add(trimmed);
			}
		}
		return items;
	}
}
