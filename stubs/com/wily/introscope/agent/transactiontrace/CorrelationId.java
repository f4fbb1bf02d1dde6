/*
 * Stand-in for the APM agent's API (the host program can't be had here): a cross-process
 * correlation id, either read from an incoming message or made fresh.
 */
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

public class CorrelationId {

	private final String text;

	public CorrelationId() {
		this.text = UUID.randomUUID().toString();
	}

	public CorrelationId(String incoming, boolean fromHeader) {
		if (incoming == null || incoming.trim().length() == 0) {
			throw new IllegalArgumentException("Blank correlation id");
		}
		this.text = incoming.trim();
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		return text.replaceAll("\\s", "");
	}
}
