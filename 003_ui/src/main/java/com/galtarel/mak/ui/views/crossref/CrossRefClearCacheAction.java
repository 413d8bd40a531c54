/*
 * Clears the cross-reference cache for projects the user picks in a dialog. For each project it
 * deletes the "-index.dat" files in the system's cross-reference folder and in the plugin's
 * per-project index folder, then clears the in-memory cross-reference manager. A processor runs
 * two instructions in order: the deleting instruction, then one that shows a confirmation message.
 * The deleting instruction puts "done" into the shared context in its finally block, and "done" is
 * the key the confirmation instruction is built with.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;
import com.galtarel.mak.ui.common.dialogs.ProjectSelectionDialog;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Instruction;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * The action for clearing the cross reference cache of the selected projects.
 */
public final class CrossRefClearCacheAction extends Action {

    /** The Logger for this class */
    protected static final Logger LOGGER = Logger.getLogger(CrossRefClearCacheAction.class);

    /**
     * Constructor
     */
    public CrossRefClearCacheAction() {
    }

    /**
     * Constructor
     * @param text
     * @param style
     */
    public CrossRefClearCacheAction(String text, int style) {
        super(text, style);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // The dialog message comes from the localized text resources; the selected projects are
        // read only after OK.
        final ProjectSelectionDialog dlg = new ProjectSelectionDialog(Display.getDefault().getActiveShell(),
                Messages.getString("CrossRefClearCacheAction.info.clear_cache"), true); //$NON-NLS-1$

        // continue if Ok was selected
        if (dlg.open() == Window.OK) {
            // Local index files live under the plugin state location in "indexfiles", one
            // subfolder named after each project.
            final IPath indexPath = MAKCorePlugin.getDefault().getStateLocation().append("indexfiles"); //$NON-NLS-1$

            final Project[] projects = dlg.getSelectedProjects();
            // An empty selection returns before any processor is created, so no confirmation is
            // shown.
            if (projects.length < 1) {
                return;
            }

            // launch the instructions
            final Processor processor = ProcessorFactory.create();
            processor.add(new DeleteCacheInstruction(projects, indexPath));
            // Built with "confirmed" and the key "done" that DeleteCacheInstruction writes to the
            // context.
            processor.add(new AbstractInstruction("confirmed", new String[] {"done"}, true) { //$NON-NLS-1$ //$NON-NLS-2$

                @Override
                public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
                    monitor.beginTask("Clearing cross reference cache", 1);
                    try {
                        // Opens an information dialog on the active shell from inside the
                        // instruction; monitor.done runs even if the dialog call throws.
                        MessageDialog
                        .openInformation(Display.getDefault().getActiveShell(), "", //$NON-NLS-1$
                                "The cross reference cache was cleared"); //$NON-NLS-1$
                        return OK;
                    } finally {
                        monitor.done();
                    }
                }

                @Override
                public boolean isSystem() {
                    // Returning false marks this instruction as not a system instruction.
                    return false;
                }
            });
            processor.run();
        }
    }

    /**
     * Deletes index files for each project in turn and then clears that system's in-memory
     * cross-reference manager; it stops early if the monitor is cancelled.
     */
    private static final class DeleteCacheInstruction extends AbstractUserInstruction implements Instruction {

        private final Project[] m_projects;
        private final IPath m_indexPath;

        /**
         * Constructor
         * @param projects
         * @param indexPath
         */
        public DeleteCacheInstruction(final Project[] projects, final IPath indexPath) {
            super("Deleting index files");
            this.m_projects = projects;
            this.m_indexPath = indexPath;
        }

        @Override
        public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
            try {
                // Each project gets two sub-monitors of 100 ticks, one per folder, so three
                // projects give a total of 600. A missing folder never gets its sub-monitor, so
                // its 100 ticks stay unworked.
                final int scale = 100;
                monitor.beginTask("Deleting index files", 2 * this.m_projects.length * scale);

                // Cancellation is checked before each project; a project already in progress is
                // finished.
                for (int i = 0; i < this.m_projects.length && !monitor.isCanceled(); i++) {
                    monitor.subTask(this.m_projects[i].getName());
                    final MovexSystem system = this.m_projects[i].getMovexSystem();
                    IPath serverFolder = system.getCrossReferencePath();

                    if (serverFolder.toFile().exists()) {
                        removeAllFilesFromFolder(serverFolder, new SubProgressMonitor(monitor, scale));
                    }
                    IPath projectFolder = this.m_indexPath.append(this.m_projects[i].getName());
                    if (projectFolder.toFile().exists()) {
                        removeAllFilesFromFolder(projectFolder, new SubProgressMonitor(monitor, scale));
                    }

                    // clear the in memory cache
                    final CrossReferenceManagerFactory factory = CrossReferenceManagerFactory.getInstance();
                    // The in-memory cache is cleared even when neither folder existed on disk.
                    factory.create(system).clear();

                    LOGGER.debug("Cross reference cache cleared for " + this.m_projects[i].getName());
                }
                // A cancel anywhere in the loop reports CANCEL, even when some projects were
                // already cleared.
                if (monitor.isCanceled()) {
                    String msg = "Delete of index files was canceled by the user";
                    LOGGER.info(msg);
                    return CANCEL;
                }
                return OK;
            } finally {
                monitor.done();
                // Runs on every outcome, including cancel and exceptions, so "done" is always
                // placed in the context.
                context.put("done"); //$NON-NLS-1$
            }
        }

        private void removeAllFilesFromFolder(final IPath folder, IProgressMonitor monitor) {
            // Only names ending in "-index.dat" are listed; other files in the folder are kept.
            File[] files = folder.toFile().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("-index.dat"); //$NON-NLS-1$
                }
            });

            // One tick per matching file. A file that fails to delete is logged and still counted,
            // and the loop moves on.
            monitor.beginTask("Deleting files from " + folder.lastSegment(), files.length);
            try {
                for (int i = 0; i < files.length && !monitor.isCanceled(); i++) {
                    if (!files[i].delete()) {
                        LOGGER.error("Failed to delete " + files[i]);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Deleted " + files[i]);
                        }
                    }
                    monitor.worked(1);
                }
            } finally {
                monitor.done();
            }
        }
    }

}
