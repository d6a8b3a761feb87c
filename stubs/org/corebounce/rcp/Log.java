/* Stand-in for the host's org.corebounce.rcp.Log: a logger per owner, over java.util.logging. */
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Object owner) {
		return new Log(Logger.getLogger(owner.getClass().getName()));
	}

	public void warning(Throwable t) {
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	/** Logs a severe error without showing a dialog. */
	public void severeNoDialog(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
