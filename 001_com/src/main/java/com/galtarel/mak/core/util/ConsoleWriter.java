package com.galtarel.mak.core.util;

/**
 * Used to capture output from an external source
 *
 */
public interface ConsoleWriter {
	/**
	 * Information messages.
	 *
	 * @param string
	 *            the information string
	 */
	void info(String string);

	/**
	 * Warning messages.
	 *
	 * @param string
	 *            the warning message
	 */
	void warning(String string);

	/**
	 * Error messages.
	 *
	 * @param string
	 *            the error message
	 */
	void error(String string);
}
