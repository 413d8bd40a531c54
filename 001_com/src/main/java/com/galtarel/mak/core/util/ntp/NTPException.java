package com.galtarel.mak.core.util.ntp;

/**
 * Thrown when no valid time could be had from an NTP server.
 */
public final class NTPException extends Exception {

	/**
	 * Fixed so the serialized form stays the same across builds.
	 */
	private static final long serialVersionUID = -1590165370465423734L;

	/**
	 * @param message the reason
	 */
	public NTPException(String message) {
		super(message);
	}
}
