/* Stand-in for the APM agent's API (the host program can't be had here): hands out the running agent. */
package com.wily.introscope.agent;

public class AgentShim {

	private static volatile IAgent agent;

	private AgentShim() {
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		IAgent current = agent;
		if (current == null) {
			throw new AgentNotAvailableException("No agent is running");
		}
		return current;
	}

	public static void setAgent(IAgent runningAgent) {
		agent = runningAgent;
	}
}
