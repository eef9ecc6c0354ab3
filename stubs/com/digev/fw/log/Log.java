// Stand-in for the digev framework's logger, which is not available: hands on to java.util.logging.
package com.digev.fw.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}

	public void error(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}
}
