/*
 * Configures the shared action log export dialog for promoting from HFix. It sets the title and an
 * information message, passes fix folder 0, and hands the export to an inner handler that calls
 * ExportManager.exportToVFix. Before finishing, isOKToFinish looks for DBI zip files that are out
 * of sync with their extracted files; if it finds any, it warns, logs them to the plugin log and
 * asks the user to confirm. The project setting hooks are left empty, so no settings are read or
 * saved here.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.export.ExportManager;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class ExportHFixToVFixDialog extends AbstractActionLogExportDialog {
    protected static final Logger LOGGER = Logger.getLogger(ExportHFixToVFixDialog.class);

    public ExportHFixToVFixDialog(final Shell parentShell, IStructuredSelection selection) {
        super(parentShell, selection, false);
    }

    @Override
    protected void createHeaderArea(Composite composite) {
    }

    @Override
    protected void createTypeSpecificControls(Composite parent) {
        setTitle("Promote From HFix");
        setMessage("Action logs connected to standard or market components are not listed", IMessageProvider.INFORMATION);
        setFixFolder(0);
    }

    @Override
    protected void initFromProject(Project project) {
    }

    @Override
    protected boolean isValid() {
        // No field checks apply; the actual gate before finishing is isOKToFinish.
        return true;
    }
    
    @Override
    protected boolean isOKToFinish() {
        try {
            // An empty array lets finishing proceed without any prompt.
            IPath[] dbiZipFilesOutOfSync = listDBIZipFilesOutOfSync();
            if(dbiZipFilesOutOfSync.length>0) {
                setMessage("The contents of DBI zip files are not in sync with the extracted"+
                    " .java and .class files in HFix", IMessageProvider.WARNING);
                // Logged before the question is asked, so the warning is recorded even if the user
                // cancels.
                logFilesOutOfSync(dbiZipFilesOutOfSync);
                StringBuilder text = new StringBuilder("The following zip files were out of sync with extracted contents (.java & .class files) in HFix:\n");
                for(IPath path:dbiZipFilesOutOfSync) {
                    text.append(path).append("\n");
                }
                text.append("\n\nOK to continue promoting?\n")
                    .append("MAK will promote the .java and .class files from the zip file ")
                    .append("and discard the extracted versions found in HFix");
                // The user's answer becomes the result: OK returns true and Cancel returns false.
                return MessageDialog.openConfirm(getShell(), "Confirm", text.toString());
            }
            return true;
        }
        catch(MAKException e) {
            // A validation failure blocks finishing and points the user to the log file instead of
            // showing the exception.
            LOGGER.error("Error while validating export selection", e);
            setMessage("Error while validating export selection. "+
                "Please see the MAK log file for more info", IMessageProvider.ERROR);
            return false;
        }
    }

    private void logFilesOutOfSync(IPath[] files) {
        String msg = "ZIP file(s) affected by the promotion was not in sync with the corresponding files in HFix";
        // Groups one warning per file under a MultiStatus, so the plugin log records them as a
        // single entry with children.
        MultiStatus status = new MultiStatus(MAKUIPlugin.getDefault().getPluginName(),
            IStatus.WARNING, "ZIP file(s) affected by the promotion was not in sync with the corresponding files in HFix", null);
        for(int i=0;i<files.length;i++) {
            // toOSString puts each path in the platform's own format for the log.
            status.add(new Status(IStatus.WARNING, MAKUIPlugin.getDefault().getPluginName(),
                files[i].toOSString()));
        }
        MAKUIPlugin.getDefault().getLog().log(status);
    }


    @Override
    protected void initialized() {
    }

    @Override
    protected boolean confirmDependencyCheck() {
        // Delegates to the base class's check, using the label HFix.
        return confirmDependencyCheck("HFix");
    }

    @Override
    protected void saveSettings(Project project) {
    }

    @Override
    protected ExportHandler getExportHandler() {
        // A new handler is created on each call; it holds no state of its own.
        HFixExportHandler handler = new HFixExportHandler();
        return handler;
    }
    

    /**
     * Meets the ExportHandler contract by turning CoreException into MAKException.
     */
    protected final class HFixExportHandler implements ExportHandler {

        @Override
        public void export(ExportData exportData,
                           IProgressMonitor monitor,
                           ConsoleWriter console) throws MAKException {
            try {
                LOGGER.debug("Promoting from HFix");
                // Exports whole selected logs from the ExportData, not the entry list shown in the
                // dialog.
                ActionLogEntities logEntities = exportData.getSelectedActionLogEntities();
                ExportManager.exportToVFix(exportData.getMovexSystem(), logEntities, monitor, console);
                // Refreshes every fix folder linked in the project once the export has run.
                exportData.getProject().refreshLinkedFolders(MovexCst.getFixFolders());
            }
            catch (CoreException e) {
                // Wrapping keeps CoreException from leaving export, as ExportHandler requires.
                throw new MAKException("Errors while promoting from HFix", e);
            }
        }
    }
}
