/* Stand-in for the APM agent's API (the host program can't be had here): the class and method a probe sits on. */
package com.wily.introscope.agent.trace;

public class ProbeIdentification {

	private final String className;
	private final String methodName;

	public ProbeIdentification(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public String getProbeClassName() {
		return className;
	}

	public String getProbeMethodName() {
		return methodName;
	}
}
