/*
 * Stand-in for the APM agent's API (the host program can't be had here): a hot profile setting.
 * The ConfigurationManager calls set with the profile text converted by convert, or the default.
 */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public abstract class ConfigurationProperty {

	private final String name;
	private final Object defaultValue;

	public ConfigurationProperty(String name, Object defaultValue, String description, String displayName,
			boolean hot, boolean required, IModuleFeedbackChannel channel, Module module, Object localizer) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public abstract void set(Object value);

	/** Turns the profile text into the value set receives; plain properties keep the text. */
	protected Object convert(String text) {
		return text;
	}
}
