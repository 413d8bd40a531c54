package com.galtarel.mak.core.movex;

import com.galtarel.mak.util.MAKException;

/**
 * Exception that is thrown when the current java version is unsupported
 * by mak
 */
public final class UnsupportedJavaVersionException extends MAKException 
{
	/**
	 * A fixed serial version keeps serialized instances readable while the class's fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = -3956754865403699931L;

    /**
	 * c'tor
	 * 
	 * @param message Exception text message
	 */
	public UnsupportedJavaVersionException(String message) 
	{
		super(message);
	}
}
