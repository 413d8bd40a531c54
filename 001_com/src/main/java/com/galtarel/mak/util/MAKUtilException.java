package com.galtarel.mak.util;

/**
 * Checked exception of the MAK util library. Unlike {@link MAKException} it needs no
 * plug-in, so the stand-alone tools (the data dictionary generator) can use it.
 */
public class MAKUtilException extends Exception {

	/**
	 * Kept fixed so that serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = -3169617785207360114L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public MAKUtilException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public MAKUtilException(String message, Throwable cause) {
		super(message, cause);
	}

}
