package com.galtarel.mak.ui.editors.language.pages;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * IStructuredContentProvider implementation, which does nothing
 */
public class LanguageModifiedContentProvider implements IStructuredContentProvider
{
	//
	// Members
	//

	/**
	 *  Viewer
	 */
	protected StructuredViewer m_viewer;
	

	//
	// IStructuredContentProvider interface implementation
	//

	/* (non-Javadoc)
	 * @see IStructuredContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public final void inputChanged(Viewer viewer, Object oldInput,
		Object newInput)
	{
	}

	
	/* (non-Javadoc)
	 * @see IStructuredContentProvider#getElements(Object)
	 */
	public final Object[] getElements(Object inputElement)
	{
		// Always an empty array whatever the input, so a viewer fed only by this provider shows no
		// rows.
		return new Object[0];
	}


	//
	// IDisposable interface implementation
	//

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
	{
	}
}
