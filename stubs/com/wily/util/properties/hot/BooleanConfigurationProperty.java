/* Stand-in for the APM agent's API (the host program can't be had here): a Boolean hot setting. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

	public BooleanConfigurationProperty(String name, boolean defaultValue, String description,
			boolean hot, boolean required, IModuleFeedbackChannel channel, Module module, Object localizer) {
		super(name, Boolean.valueOf(defaultValue), description, "", hot, required, channel, module, localizer);
	}

	@Override
	protected Object convert(String text) {
		return Boolean.valueOf(text.trim());
	}
}
