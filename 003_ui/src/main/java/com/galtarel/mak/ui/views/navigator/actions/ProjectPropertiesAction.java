/*
 * Navigator action that shows the standard properties dialog for a project node by delegating to a
 * PropertyDialogAction. The action registers itself as that delegate's selection provider, so
 * getSelection hands over the selection this action last received. addToMenu passes the same
 * selection to the delegate and to this action before adding the entry. updateSelection enables it
 * only for one element whose project status is not an error.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.common.tree.TreeNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public final class ProjectPropertiesAction extends AbstractNavigatorAction implements ISelectionProvider {

	private PropertyDialogAction m_projectPropertyDialogAction;
	
	public ProjectPropertiesAction () {
		super ( "Properties" );
		// Passing this as the selection provider makes the delegate read its selection through
		// getSelection below; the shell provider is the workbench window that is active when the
		// action is constructed.
		m_projectPropertyDialogAction = new PropertyDialogAction ( getShellProvider (), this );
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {
		m_projectPropertyDialogAction.run ();
	}

	/**
	 * Overrides {@link AbstractNavigatorAction#addToMenu(IMenuManager,
	 * IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		
		if ( isInSelection ( selection, 1 ) && hasAtLeastOneOpenProjectRepresented ( selection ) ) {
			// Both must receive the selection: the delegate uses it for the dialog it opens on
			// run, and this action uses it for its own enablement.
			m_projectPropertyDialogAction.selectionChanged ( selection );
			this.selectionChanged ( selection );
			menu.add ( this );
		}
	}
	
	/**
	 * Overrides {@link AbstractNavigatorAction#updateSelection(IStructuredSelection)}.
	 */
	@Override
	protected boolean updateSelection ( final IStructuredSelection selection ) {
		
		boolean enable = super.updateSelection ( selection );
		if ( enable ) {
			// The first element is cast to TreeNode and its project's status is checked: severity
			// ERROR disables the action, while a warning or OK status keeps it enabled.
			enable = selection.size () == 1 && getProject ( ( TreeNode ) selection.getFirstElement () ).getStatus ().getSeverity () != IStatus.ERROR;	
		}
		return enable;
	}
	
	private IShellProvider getShellProvider () {
		return PlatformUI.getWorkbench ().getActiveWorkbenchWindow ();
	}

	/*
	 * @see ISelectionProvider#addSelectionChangedListener(ISelectionChangedListener)
	 */
	@Override
	public void addSelectionChangedListener ( final ISelectionChangedListener listener ) {
		
	}
	
	/*
	 * @see ISelectionProvider#getSelection()
	 */
	@Override
	public ISelection getSelection () {
		// Returns the selection this action last stored, which is what the delegated properties
		// dialog acts on.
		return getStructuredSelection ();
	}

	/*
	 * @see ISelectionProvider#removeSelectionChangedListener(ISelectionChangedListener)
	 */
	@Override
	public void removeSelectionChangedListener ( final ISelectionChangedListener listener ) {
		
	}
	
	/*
	 * @see ISelectionProvider#setSelection(ISelection)
	 */
	@Override
	public void setSelection ( final ISelection selection ) {
		
	}
}
