/*
 * Deletes a list of Editable items one at a time, checking for cancellation before each item and
 * passing the same release-lock flag to every delete. A failure on one item is reported through
 * the plugin's showError, and the loop goes on to the rest.
 */
package com.galtarel.mak.ui.views.navigator.jobs;

import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractUserUIInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.model.Editable;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public final class DeleteEntitiesJob extends AbstractUserUIInstruction {
    /**
     * Raw list: every element must be an Editable, or the cast in run throws ClassCastException.
     */
    private final List m_entitiesToDelete;
    private final boolean m_releaseLock;

    public DeleteEntitiesJob(final List entitiesToDelete, boolean releaseLock) {
        super("Delete entities");
        m_entitiesToDelete = entitiesToDelete;
        m_releaseLock = releaseLock;
    }

    public IStatus run(final Context context, final IProgressMonitor pm) {
        for (Iterator iter = m_entitiesToDelete.iterator(); iter.hasNext();) {
            // Cancellation is checked only between items, so items already deleted stay deleted
            // when CANCEL is returned.
            if (pm.isCanceled()) {
                return CANCEL;
            }
            final Editable di = (Editable) iter.next();
            delete(di, pm);
        }
        return OK;
    }
    
    private void delete(final Editable editable, final IProgressMonitor pm){
        try {
            ConsoleWriter console = UIConsoleWriter2.getInstance();
            editable.delete(pm, console, m_releaseLock);
        } catch (MAKException e) {
            MAKUIPlugin.getDefault().showError("Failed to delete " + editable, e);
        }
    }
}
