package com.galtarel.mak.util.language;

/**
 * Thrown when a Movex language file can not be created, read or written.
 */
public class MvxLanguageException extends Exception {

	/**
	 * Kept fixed so that serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 2484718212416441367L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public MvxLanguageException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public MvxLanguageException(String message, Throwable cause) {
		super(message, cause);
	}

}
