package com.galtarel.mak.ui.views.navigator.filters;

/**
 * Filters used for filtering object displayed in the navigator tree view.
 */
public interface MAKNavigatorFilter {

	/**
	 * Set this filter to enabled. The entities in the viewer will not be
	 * updated until viewer is refreshed.
	 * 
	 * @param enable
	 *            set to <code>true</code> to enable, <code>false</code> disable.
	 * @return returns <code>false</code> if the change was not accepted, e.g.
	 *         when required information was not given by the user. Returns
	 *         <code>true</code> otherwise.
	 */
	boolean setEnabled(boolean enable);

	/**
	 * Apply filter on the {@link StructuredViewer}. Normally a call to
	 * the {@link StructuredViewer#refresh()} is executed inside this method.
	 */
	void apply();

	/**
	 * Is this filter active
	 * 
	 * @return return <code>true</code> if this filter is active else <code>false</code>
	 */
	boolean isEnabled();

	/**
	 * Get description. This text will be presented as tooltip on the filter on screen.
	 * 
	 * @return the description of the filter
	 */
	String getDescription();

	/**
	 * Cancel pending changes made through {@link #setEnabled(boolean)}, restoring
	 * the state of the last {@link #apply()}.
	 */
	void cancel();
}
