package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.fieldhelp.status.DBFieldHelpStatusHandler;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusProperties;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.views.navigator.actions.AbstractNavigatorAction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Action class, this is the BrowserViewActionStatus class.
 */
public final class BrowserViewActionStatus extends AbstractNavigatorAction {
    /** Static class logger. */
    protected static final Logger LOG = Logger.getLogger(BrowserViewActionStatus.class);
    /** The UI viewer this actions updates. */
    private TableViewer m_viewer;
    /** The connection to the database to get the status from. */
    private DBFieldHelpStatusHandler m_dbHandler;
    /** The status. */
    private String m_statusAlternative;
    /** The record. */
    private BrowserViewResultRecord m_record;
    /**
     * Constructor
     * @param viewer The viewer this status action brings out status change on.
     * @param record The record representing the field help object to change status associated with.
     * @param statusAlternative The name of the status alternative.
     */
    public BrowserViewActionStatus(final TableViewer viewer, final BrowserViewResultRecord record, final String statusAlternative) {
        // The status alternative name is used as the menu text and also as the status written to
        // the database.
        super(statusAlternative);
        m_statusAlternative = statusAlternative;
        m_viewer = viewer;
        m_record = record;
    }

    /**
     * Enable the action only when exactly one object is selected
     */
    @Override
    protected boolean updateSelection(final IStructuredSelection selection) {
        boolean enable = super.updateSelection(selection);
        if (enable) {
            enable = (selection.size() == 1);//check if one object is selected
        }
        return enable;
    }

    /**
     * This action adds nothing to the menu through this hook.
     */
    @Override
    public void addToMenu(final IMenuManager menu, final IStructuredSelection selection) {
    }

    /** {@inheritDoc} */
    public void run() {
        // The database is written first so the timestamp read afterwards reflects this update. The
        // name must be one that FieldHelpStatus.valueOf accepts.
        updateDatabase(m_record, FieldHelpStatus.valueOf(m_statusAlternative));
        m_record.setDisplayStatus(m_statusAlternative);
        // A failed timestamp lookup gives 0, which is then stored on the record.
        m_record.setDisplayTimeStamp(getTimeStamp(m_record));
        // Refreshes the viewer so the changed status and timestamp appear.
        m_viewer.refresh(true);
    }
    /**
     * Helper method for getting the timestamp for the field help represented by the given data record.
     * @param rec The data record
     * @return The timestamp.
     */
    private long getTimeStamp(final BrowserViewResultRecord rec) {
        try {
            // Reuses the handler left by updateDatabase and creates one only when none exists yet.
            if (m_dbHandler == null) {
                m_dbHandler = new DBFieldHelpStatusHandler(rec.getMovexSystem());
            }
            FieldHelpStatusProperties fhProp = m_dbHandler.getProperties(rec.getDisplayName(), rec.getDisplayComponent(), rec.getDisplayPackage());
            return fhProp.getTimestamp();
        } catch (MAKException me) {
            String msg = "Error when update database with status for Field Help " + rec.getDisplayName() + ", " + rec.getDisplayPackage()
                    + ", " + rec.getDisplayComponent() + ".\n";
            LOG.error(msg, me);
            MAKUIPlugin.getDefault().showError(msg, me);
        }
        // Reached only after an error has been logged and shown; 0 stands for no timestamp.
        return 0;
    }

    /**
     * Helper method for updating the database with the status.
     * @param rec The data record
     * @param status The status to update
     */
    private void updateDatabase(final BrowserViewResultRecord rec, final FieldHelpStatus status) {
        try {
            // A new handler is created on every update, bound to the record's system, and kept for
            // the timestamp lookup that follows.
            m_dbHandler = new DBFieldHelpStatusHandler(rec.getMovexSystem());
            m_dbHandler.update(rec.getDisplayName(), rec.getDisplayComponent(), rec.getDisplayPackage(), status);
        } catch (MAKException me) {
            String msg = "Error when update database with status for Field Help " + rec.getDisplayName() + ", " + rec.getDisplayPackage()
                    + ", " + rec.getDisplayComponent() + ".\n";
            LOG.error(msg, me);
            MAKUIPlugin.getDefault().showError(msg, me);
        }
    }
}//BrowserViewActionStatus
