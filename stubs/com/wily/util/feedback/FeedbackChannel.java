/*
 * Stand-in for the APM agent's API (the host program can't be had here): a log channel writing
 * "[LEVEL] [name] [module] message" lines, ERROR and WARN to System.err, the rest to System.out.
 * Debug lines print only while the system property feedback.debug is "true".
 */
package com.wily.util.feedback;

import java.io.PrintStream;

public class FeedbackChannel implements IModuleFeedbackChannel {

	private final String name;

	public FeedbackChannel(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled(Module module) {
		return Boolean.parseBoolean(System.getProperty("feedback.debug"));
	}

	public void debug(Module module, String message) {
		debug(module, message, null);
	}

	public void debug(Module module, String message, Throwable t) {
		if (isDebugEnabled(module)) {
			write(System.out, "DEBUG", module, message, t);
		}
	}

	public void debug(String message) {
		debug(null, message, null);
	}

	public void debug(Throwable t) {
		debug(null, String.valueOf(t), t);
	}

	public void info(Module module, String message) {
		write(System.out, "INFO", module, message, null);
	}

	public void info(String message) {
		info(null, message);
	}

	public void warn(Module module, String message) {
		warn(module, message, null);
	}

	public void warn(Module module, String message, Throwable t) {
		write(System.err, "WARN", module, message, t);
	}

	public void warn(String message) {
		warn(null, message, null);
	}

	public void error(Module module, String message) {
		error(module, message, null);
	}

	public void error(Module module, String message, Throwable t) {
		write(System.err, "ERROR", module, message, t);
	}

	private void write(PrintStream out, String level, Module module, String message, Throwable t) {
		StringBuilder line = new StringBuilder();
		line.append('[').append(level).append("] [").append(name).append("] ");
		if (module != null) {
			line.append('[').append(module.getName()).append("] ");
		}
		line.append(message);
		synchronized (out) {
			out.println(line);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
