/*
 * Reports a failed file copy, backup, move or delete step as one exception type, optionally
 * wrapping the underlying cause.
 */
package com.galtarel.mak.core.util;

import com.galtarel.mak.util.MAKException;

/**
 * Exception thrown when a file transaction fails.
 */
public final class FileTransactionException extends MAKException {
	private static final long serialVersionUID = 1L;

	public FileTransactionException(final String message) {
		super(message);
	}

	/**
	 * Each wrapping level keeps the earlier error as its cause, so a failed move still carries the
	 * original IO failure.
	 */
	public FileTransactionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
