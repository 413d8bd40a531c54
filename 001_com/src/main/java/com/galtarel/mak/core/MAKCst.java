package com.galtarel.mak.core;

/**
 * MAK constants.
 */
public final class MAKCst {

	/** The MAK version, major.minor.micro; the core bundle's Bundle-Version is the same. */
	public static final String MAK_VERSION = "1.0.0";

	/** The MAK version with its build name, as reported in support files. */
	public static final String MAK_FULL_VERSION_STRING = "MAK " + MAK_VERSION;

	/**
	 * Hidden constructor.
	 */
	private MAKCst() {}
}
