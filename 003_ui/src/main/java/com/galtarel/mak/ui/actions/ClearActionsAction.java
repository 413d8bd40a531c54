/*
 * Removes the action markings from the file open in the active editor by handing its workspace
 * file to IDSTool.clearActionMarkings. It works as an editor action delegate, where
 * setActiveEditor stores the editor and its text viewer. It also works as a command handler, where
 * execute fetches the active editor and takes the same path through run.
 */
package com.galtarel.mak.ui.actions;

import com.galtarel.mak.core.util.IDSTool;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Action that clears the action markings of the edited file
 */
public final class ClearActionsAction extends AbstractHandler implements IEditorActionDelegate {
	
	private IEditorPart m_editor;
	private ITextViewer m_viewer;
	
	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	@Override
	public void setActiveEditor(
			IAction action, IEditorPart targetEditor) {
		m_editor = targetEditor;

		if (m_editor != null)
			m_viewer = (ITextViewer) m_editor.getAdapter(ITextOperationTarget.class);		
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction action) {
		// Only editable text editors whose input is a workspace file are handled; any other editor
		// is ignored without a message to the user.
		try {
			//TODO: Should we allow to edit an non editable editor??
			if (m_viewer != null && m_viewer.isEditable()
					&& m_editor.getEditorInput() instanceof FileEditorInput) {
				FileEditorInput fei = (FileEditorInput) m_editor.getEditorInput();
				IFile file = fei.getFile();
				IDSTool.clearActionMarkings(file);
			}
		} catch (MAKException e) {
			// A failure to clear is only logged through the plugin, and nothing is shown to the
			// user.
			MAKUIPlugin.getDefault().log(e);
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		IEditorPart editor = window.getActivePage().getActiveEditor();

		// Reuses the delegate path so both entry points share the same checks.
		this.setActiveEditor(null, editor);
		this.run(null);
		return null;
	}
}
