/* Stand-in for the APM agent's API (the host program can't be had here): the agent's log channel. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	boolean isDebugEnabled(Module module);

	void debug(Module module, String message);

	void debug(Module module, String message, Throwable t);

	void debug(String message);

	void debug(Throwable t);

	void info(Module module, String message);

	void info(String message);

	void warn(Module module, String message);

	void warn(Module module, String message, Throwable t);

	void warn(String message);

	void error(Module module, String message);

	void error(Module module, String message, Throwable t);
}
