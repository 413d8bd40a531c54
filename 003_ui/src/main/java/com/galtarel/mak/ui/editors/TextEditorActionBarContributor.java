package com.galtarel.mak.ui.editors;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Action bar contributor for the text editors. Contributes a "refresh" button
 * that re-initializes the active editor with its current input.
 */
public final class TextEditorActionBarContributor
extends EditorActionBarContributor
{
    /** The module logger. */
    protected static final Logger LOGGER =
        Logger.getLogger(TextEditorActionBarContributor.class);

    /** Action that refreshes the editor. */
    private RefreshAction m_refreshAction;

    /**
     * Contributes the refresh button.
     * @see org.eclipse.ui.part.EditorActionBarContributor#contributeToToolBar(org.eclipse.jface.action.IToolBarManager)
     */
    public void contributeToToolBar(IToolBarManager toolBarManager)
    {
        createRefreshAction();
        toolBarManager.add(m_refreshAction);
    }

    /**
     * A new action is made on each toolbar contribution, and it has no editor until
     * setActiveEditor is next called.
     */
    private void createRefreshAction()
    {
        m_refreshAction = new RefreshAction();
    }

    /**
     * Sets the current editor and tells the {@link RefreshAction} about it.
     * @see org.eclipse.ui.part.EditorActionBarContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IEditorPart targetEditor)
    {
        // setActiveEditor can come before contributeToToolBar. Until the action exists, the editor
        // passed here is dropped, not stored.
        if(m_refreshAction != null)
        {
            m_refreshAction.setEditor(targetEditor);
        }
    }


    /**
     * Reloads the editor by running init again with the editor's own site and input.
     */
    class RefreshAction
    extends Action
    {
        private IEditorPart m_editor;

        public RefreshAction()
        {
            setImageDescriptor(MAKUIPlugin
                .getImageDescriptor("icons/refresh.gif"));
        }

        public void run()
        {
            // If no editor has been set yet, pressing the button does nothing.
            if(m_editor != null)
            {
                try
                {
                    m_editor.init(
                        m_editor.getEditorSite(), m_editor.getEditorInput());
                }
                catch(PartInitException e)
                {
                    // A failed init is only logged. The editor stays in whatever state init left
                    // it.
                    LOGGER.warn("Failed to refresh content in Text Editor", e);
                }
            }
        }

        public void setEditor(IEditorPart editor)
        {
            m_editor = editor;
        }
    }
}
