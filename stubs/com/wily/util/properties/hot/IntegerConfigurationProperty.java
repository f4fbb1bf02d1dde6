/*
 * Stand-in for the APM agent's API (the host program can't be had here): an Integer hot setting;
 * text that is not a number gives the default.
 */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public abstract class IntegerConfigurationProperty extends ConfigurationProperty {

	public IntegerConfigurationProperty(String name, Integer defaultValue, String description, String displayName,
			boolean hot, boolean required, IModuleFeedbackChannel channel, Module module, Object localizer) {
		super(name, defaultValue, description, displayName, hot, required, channel, module, localizer);
	}

	@Override
	protected Object convert(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return getDefaultValue();
		}
	}
}
