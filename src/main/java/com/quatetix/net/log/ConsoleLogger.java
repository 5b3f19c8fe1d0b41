/*
 * Keeps one process-wide Logger for the network classes: they read it through getLogger, and
 * setLogger swaps it.
 */
package com.quatetix.net.log;

import java.util.logging.Logger;

/**
 * Holds the logger of the network layer. getLogger never returns null: until setLogger is called
 * it is the "com.quatetix.net" logger.
 */
public class ConsoleLogger {

	/**
	 * Volatile so that a logger set on one thread is seen by getLogger on every other thread.
	 */
	private static volatile Logger logger = Logger.getLogger("com.quatetix.net");

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Replaces the logger; null is ignored. Classes that read the logger into a static field
	 * (TLSManagers) keep the one they read first.
	 */
	public static void setLogger(Logger newLogger) {
		if (newLogger != null) {
			logger = newLogger;
		}
	}
}
