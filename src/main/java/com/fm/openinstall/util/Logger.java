package com.fm.openinstall.util;

/**
 * A tagged logger on standard error, so that the SDK's plain-JVM parts need no Android classes.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	public void warn(String message, Throwable e) {
		// Prints only the throwable's toString, without its stack trace.
		System.err.println(tag + ": " + message + ": " + e);
	}
}
