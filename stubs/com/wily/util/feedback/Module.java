/* Stand-in for the APM agent's API (the host program can't be had here): a named log module. */
package com.wily.util.feedback;

public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
