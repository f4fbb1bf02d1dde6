/* Stand-in for the APM agent's API (the host program can't be had here): no agent is running. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentNotAvailableException(String message) {
		super(message);
	}
}
