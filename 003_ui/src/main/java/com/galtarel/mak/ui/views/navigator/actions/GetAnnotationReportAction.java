/*
 * Context-menu action in the navigator that opens a program entity's two annotation reports, the
 * full one and the delta one, in editors. addToMenu records the selected program entity in
 * m_entity and adds the action to the menu only when debugging is allowed. run later reads that
 * field, opens each report file that exists through openFile, and shows a notice when either
 * report is missing.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.ui.editors.ExternalEditorInput;
import com.galtarel.mak.ui.editors.ExternalFileStorage;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.program.ProgramUIEntity;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public final class GetAnnotationReportAction extends AbstractNavigatorAction {

    /**
     * Used for logging messages.
     */
    private static final Logger LOGGER =
        Logger.getLogger(GetAnnotationReportAction.class);

    /**
     * The entity.
     */
    private ProgramEntity m_entity;

    /**
     * Creates a new Action with the label 'Annotation reports'.
     */
    public GetAnnotationReportAction() {
        super("Annotation reports");
    }

    /**
     * Opens the existing annotation reports of the entity and informs the
     * user if any of them is missing.
     */
    @Override
    public void run() {
        // m_entity stays null until addToMenu has seen a program entity, so running the action
        // before that does nothing.
        if (m_entity == null) {
            return;
        }

        IPath reportAllPath = m_entity.getAnnotationAllReport();
        if (reportAllPath.toFile().exists()) {
            openFile(reportAllPath);
        }

        IPath reportDeltaPath = m_entity.getAnnotationDeltaReport();
        if (reportDeltaPath.toFile().exists()) {
            openFile(reportDeltaPath);
        }

        // This is true if either report is missing, so the notice appears even when the other
        // report was opened above.
        if (!(reportAllPath.toFile().exists() && reportDeltaPath.toFile().exists())) {

            // The entity name in the notice is the file's last path segment without its extension;
            // for example, the project path src/ABC.java gives ABC.
            final String entityName = m_entity.getFileResource().getProjectRelativePath().removeFileExtension().lastSegment();
            final Display display = PlatformUI.getWorkbench().getDisplay();
            // The dialog is queued on the UI thread with asyncExec, so run returns without waiting
            // for the user to close it.
            display.asyncExec(new Runnable() {

                public void run() {
                    MessageDialog
                    .openInformation(
                        display.getActiveShell(),
                        "No reports found",
                        new StringBuilder("Annotation reports not found for ").append(entityName).toString());
                }
            });
        }
    }

    private void openFile(IPath path) {
        // Each report opens in the JDT compilation unit editor, whatever its file type.
        String editorID = "org.eclipse.jdt.ui.CompilationUnitEditor";
        IWorkbenchPage page = PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getActivePage();
        if (path != null) {
            // The path is wrapped in a storage object and an editor input, which openEditor takes
            // instead of a bare path.
            ExternalFileStorage storage = new ExternalFileStorage(path);
            IEditorInput input = new ExternalEditorInput(storage);

            try {
                page.openEditor(input, editorID);
            } catch (PartInitException e) {
                LOGGER.error(
                    new StringBuilder("Failed to open logfile ")
                    .append(path).toString(),
                    e);
            }
        }
    }

    /**
     * @see com.galtarel.mak.ui.views.navigator.actions.MAKNavigatorAction#addToMenu(org.eclipse.jface.action.IMenuManager,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
        if (AccessControl.isDebuggingAllowed()) {
            // selectionChanged runs before the type check, so the enabled state follows every
            // selection while debugging is allowed, even when the action is not added.
            selectionChanged(selection);
            if (selection.getFirstElement() instanceof UIEntity) {
                UIEntity entity = (UIEntity) selection.getFirstElement();

                if (entity instanceof ProgramUIEntity) {
                    m_entity = (ProgramEntity) entity.getEntity();
                    menu.add(this);
                }
            }
        }
    }
}
