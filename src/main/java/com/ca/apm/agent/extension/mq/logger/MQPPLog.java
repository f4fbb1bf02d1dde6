package com.ca.apm.agent.extension.mq.logger;

import com.wily.util.feedback.FeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/**
 * The one logger of the extension. It needs no agent, so static initialisers can use it before
 * the agent exists.
 */
public final class MQPPLog {

	/**
	 * Built in static initialisers, so the logger and module exist before any caller, agent or
	 * not.
	 */
	private static final Module module = new Module("MQPP");
	private static final IModuleFeedbackChannel logger = new FeedbackChannel("MQPP");

	private MQPPLog() {
	}

	public static IModuleFeedbackChannel getLogger() {
		return logger;
	}

	public static Module getModule() {
		return module;
	}
}
