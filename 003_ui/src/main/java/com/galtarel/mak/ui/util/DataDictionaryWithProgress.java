/*
 * Runs data dictionary generation for a system behind a cancellable Eclipse progress dialog. A
 * caller picks either the named tables or all tables. generate stores that choice in
 * m_toBeGenerated, then opens a ProgressMonitorDialog on the shell's display thread, and the
 * dialog calls back into run on this same object. run reads the stored choice, wraps the Eclipse
 * monitor and hands it to the DataDictionary. Each generate call overwrites the choice left by the
 * one before.
 */
package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ProgressMonitorImpl;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.ProgressMonitor;
import com.galtarel.mak.util.generators.DataDictionary;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Helper class to generate Data Dictionary with progress monitor.
 */
public final class DataDictionaryWithProgress implements IRunnableWithProgress {

    protected static final Logger LOGGER = Logger.getLogger(DataDictionaryWithProgress.class);

    /**
     * Null selects generation of all tables; otherwise it holds the table names for
     * generateTableDetails. It is set only by generate, just before the dialog starts.
     */
    private String[] m_toBeGenerated;
    private DataDictionary m_dictionary;

    public DataDictionaryWithProgress(MovexSystem movexSystem) {
        m_dictionary = newDataDictionary(movexSystem);
    }

    public DataDictionaryWithProgress(DataDictionary dictionary) {
        m_dictionary = dictionary;
    }

    /**
     * The classpath is the bundled generator jar first, then each entry of the system's classpath
     * in order. Output goes to the system's data dictionary path and sources come from its source
     * path.
     */
    private DataDictionary newDataDictionary(MovexSystem system) {
        List<File> classpath = new ArrayList<File>();
        classpath.add(MAKCorePlugin.getPath("lib").append("generatorV12.jar").toFile()); // The Generator
        M3ClassPathEntry[] m3Classpath = system.getClasspath();
        for (M3ClassPathEntry entry : m3Classpath) {
            classpath.add(entry.getPath().toFile());
        }
        return new DataDictionary(system.getDataDictionaryPath().toFile(), classpath.toArray(new File[classpath.size()]),
                system.getSourcePath().toFileArray());
    }

    /**
     * Initiate generation of details for table.
     *
     * @param shell
     *            Parent shell for progress dialog.
     * @param toBeGenerated
     *            String-array with tables to be generated.
     */
    public void generateTableDictionary(final Shell shell, String[] toBeGenerated) {
        // A null or empty array is only logged. This keeps an empty array from reaching generate,
        // where null selects the generate-all path.
        if (toBeGenerated != null && toBeGenerated.length > 0) {
            generate(shell, toBeGenerated);
        } else {
            LOGGER.error("No tables generated");
        }
    }

    /**
     * Initiate generation of all tables.
     *
     * @param shell
     *            Parent shell for progress dialog.
     */
    public void generateTablesDictionary(final Shell shell) {
        generate(shell, null);
    }

    /**
     * Start processing.
     *
     * @param shell
     *            Parent shell for progress dialog.
     * @param toBeGenerated
     *            String-array with tables to be generated.
     */
    private void generate(final Shell shell, String[] toBeGenerated) {
        m_toBeGenerated = toBeGenerated;
        final IRunnableWithProgress runner = this;
        // syncExec runs the dialog on the UI thread even when generate is called from another
        // thread, and it blocks the caller until the dialog closes.
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                try {
                    // The arguments (true, true) run the work on a separate thread and let the
                    // user cancel. Failures of the dialog run itself are only logged.
                    new ProgressMonitorDialog(shell).run(true, true, runner);
                } catch (InvocationTargetException e) {
                    LOGGER.error("Error when generating Data Dictionary", e);
                } catch (InterruptedException e) {
                    LOGGER.error("Error when generating Data Dictionary", e);
                }
            }
        });
    }

    /**
     * Implements {@link org.eclipse.jface.operation.IRunnableWithProgress}.
     *
     * @param monitor
     *            The Eclipse progress monitor.
     */
    public void run(IProgressMonitor monitor) {
        // Adapts the Eclipse monitor to the ProgressMonitor type that DataDictionary takes, so its
        // progress shows in the dialog.
        ProgressMonitor mon = new ProgressMonitorImpl(monitor);

        if (m_toBeGenerated == null) {
            try {
                m_dictionary.generateTablesDictionary(mon);
            } catch (MAKUtilException e) {
                // Generation errors are shown to the user here rather than thrown, so the dialog
                // sees a normal finish.
                MAKUIPlugin.getDefault().showError("Generating tables Data Dictionary failed", e);
            }
        } else {
            try {
                m_dictionary.generateTableDetails(m_toBeGenerated, mon);
            } catch (MAKUtilException e) {
                MAKUIPlugin.getDefault().showError("Generating Data Dictionary failed", e);
            }
        }
        // Reached on every path, after success or after a shown failure.
        mon.done();
    }
}
