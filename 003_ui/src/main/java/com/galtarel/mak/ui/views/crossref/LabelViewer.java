/*
 * A minimal viewer that shows one line of text in an SWT label. It keeps no input or selection:
 * its getters return null and setSelection ignores its argument. Refresh asks the structured
 * content provider for elements, passing null as input, and shows the text of the element only
 * when exactly one is returned.
 */
package com.galtarel.mak.ui.views.crossref;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Viewer of cross reference target name.
 */
public final class LabelViewer extends ContentViewer {
	private final Label m_label;

	public LabelViewer(Composite parent) {
		m_label = new Label(parent, SWT.NONE);
	}

	public Control getControl() {
		return m_label;
	}

	/**
	 * Always null, whatever input was set.
	 */
	public Object getInput() {
		return null;
	}

	public ISelection getSelection() {
		return null;
	}

	public void setSelection(ISelection selection, boolean reveal) {
		// empty
	}

	/*
	 * @see ContentViewer#refresh()
	 */
	public void refresh() {
		// Passes null rather than the input, so the provider must produce its elements without it;
		// the content provider must be structured.
		final Object[] result = ((IStructuredContentProvider) getContentProvider())
				.getElements(null);
		// Zero or several elements leave the current label text unchanged.
		if (result != null && result.length == 1) {
			m_label.setText(result[0].toString());
		}
	}
}
