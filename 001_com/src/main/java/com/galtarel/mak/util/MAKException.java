package com.galtarel.mak.util;

import com.galtarel.mak.core.MAKCorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * MAKException extends CoreException and is used by classes which does not have
 * access to a plug-in
 */
public class MAKException extends CoreException {

	private static final long serialVersionUID = 5539848771126369859L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public MAKException(String message) {
		super(createStatus(message, null));
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public MAKException(String message, Throwable cause) {
		super(createStatus(message, cause));
	}

	/**
	 * Always ERROR severity.
	 */
	private static Status createStatus(String message, Throwable cause) {
		MAKCorePlugin plugin = MAKCorePlugin.getDefault();

		// Used when no plug-in instance is running, such as when called outside the platform.
		String pluginId = "standalone tool";
		if (plugin != null) {
			pluginId = plugin.getPluginName();
		}

		// The cause is only attached when one was given.
		if (cause == null) {
			return new Status(IStatus.ERROR, pluginId, message);
		} else {
			return new Status(IStatus.ERROR, pluginId, message, cause);
		}
	}

}
