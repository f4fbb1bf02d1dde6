/* Stand-in for the APM agent's API (the host program can't be had here): what the agent knows of a probe. */
package com.wily.introscope.agent.trace;

public class ProbeInformation {

	private final ProbeIdentification probeIdentification;

	public ProbeInformation(ProbeIdentification probeIdentification) {
		this.probeIdentification = probeIdentification;
	}

	public ProbeIdentification getProbeIdentification() {
		return probeIdentification;
	}
}
