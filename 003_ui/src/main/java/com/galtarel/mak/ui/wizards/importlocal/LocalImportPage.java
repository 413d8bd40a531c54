/*
 * Lets the user pick local files and import them into one workspace folder. The files are kept in
 * a list with no duplicates. Each change rebuilds the on-screen list from that list, and the
 * wizard's finish button is enabled only when there is a target folder and at least one file.
 * Files come from a multi-select file dialog, or from a directory walk that keeps only files whose
 * import type can be told. importFiles hands a copy of the list, with this page, to
 * LocalImportInstruction. That instruction calls back importFile for each copy and the cursor
 * methods around the work.
 */
package com.galtarel.mak.ui.wizards.importlocal;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * The page of the {@link LocalImportWizard}: the files to import and the target
 * folder. The import itself is done by {@link LocalImportInstruction}, which copies
 * the files through {@link #importFile(File, IFolder)} and reports on this page.
 */
public final class LocalImportPage extends WizardPage {

    /**
     * Used only to log a failed copy with its stack trace, while the page shows a short message.
     */
    private static final Logger LOGGER = Logger.getLogger(LocalImportPage.class);

    private final MovexSystem m_movexSystem;

    /**
     * Null when the wizard was opened without a folder selected; the page then shows an error and
     * can never complete.
     */
    private final IFolder m_targetFolder;

    /**
     * Insertion order and no duplicates; the rows of m_list match this list index by index, which
     * the Remove button relies on.
     */
    private final List<File> m_files = new ArrayList<File>();

    /**
     * Created in createControl, so update() must not run before it.
     */
    private org.eclipse.swt.widgets.List m_list;

    /**
     * Constructor
     * 
     * @param movexSystem the M3 configuration of the project
     * @param targetFolder the Local folder to import into
     */
    public LocalImportPage(MovexSystem movexSystem, IFolder targetFolder) {
        super("LocalImportPage", "Import to Local folder", null); //$NON-NLS-1$
        setDescription("Select the files to import: programs, database interfaces, data structures, view definitions,"
                + " out interfaces, languages, field helps or temp fixes.");
        m_movexSystem = movexSystem;
        m_targetFolder = targetFolder;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: the file list on the left and a column of buttons on the right; the target
        // label spans both.
        composite.setLayout(new GridLayout(2, false));

        Label target = new Label(composite, SWT.NONE);
        // With no target folder the label shows an empty path.
        target.setText("Into folder: " + (m_targetFolder == null ? "" : m_targetFolder.getFullPath().toString())); //$NON-NLS-1$
        target.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // MULTI lets Remove act on several rows at once.
        m_list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.heightHint = 200;
        listData.widthHint = 400;
        m_list.setLayoutData(listData);

        Composite buttons = new Composite(composite, SWT.NONE);
        buttons.setLayout(new GridLayout());
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        createButton(buttons, "Add Files...").addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addFiles();
            }
        });
        createButton(buttons, "Add Folder...").addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addFolder();
            }
        });
        createButton(buttons, "Remove").addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int[] selected = m_list.getSelectionIndices();
                // Removing from the highest index down keeps the indices still to remove valid.
                // With [a,b,c,d] and rows 3 and 1 selected, d then b go, leaving [a,c]. Going
                // upwards, removing b first would shift d to index 2 and index 3 would be out of
                // range.
                Arrays.sort(selected);
                for (int i = selected.length - 1; i >= 0; i--) {
                    m_files.remove(selected[i]);
                }
                update();
            }
        });

        setControl(composite);
        // Sets the message and the completion state before any file is added, so Finish starts
        // disabled.
        update();
    }

    private static Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return button;
    }

    private void addFiles() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        // The second filter lets any file be picked; files chosen here are added without the type
        // check that addFolder applies.
        dialog.setFilterExtensions(new String[] { "*.java;*.class;*.xml;*.mvx;*.zip", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        // open() returns null on cancel, and then nothing changes.
        if (dialog.open() != null) {
            String[] names = dialog.getFileNames();
            for (int i = 0; i < names.length; i++) {
                // getFileNames gives bare names, resolved against the directory the dialog ended
                // in.
                add(new File(dialog.getFilterPath(), names[i]));
            }
            update();
        }
    }

    /*
     * Adds the files of the folder and its sub folders whose entity type can be told.
     */
    private void addFolder() {
        String folder = new DirectoryDialog(getShell()).open();
        if (folder != null) {
            addImportable(new File(folder));
            update();
        }
    }

    private void addImportable(File folder) {
        // listFiles gives null for a path that is not a readable directory, which ends this branch
        // of the walk.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Name order within each folder; sub folders are walked depth first in that same order.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addImportable(files[i]);
            } else if (LocalImportInstruction.getType(files[i]) != LocalImportInstruction.TYPE_UNKNOWN) {
                add(files[i]);
            }
        }
    }

    private void add(File file) {
        // File.equals compares paths, so adding the same file or folder again leaves the list
        // unchanged.
        if (!m_files.contains(file)) {
            m_files.add(file);
        }
    }

    private void update() {
        // The widget is rebuilt from m_files on every change, which also drops the current
        // selection.
        m_list.removeAll();
        for (File file : m_files) {
            m_list.add(file.getAbsolutePath());
        }
        // An empty file list gives no message; it only keeps the page incomplete below.
        if (m_targetFolder == null) {
            setMessage("Select a Local folder to import into.", IMessageProvider.ERROR);
        } else {
            setMessage(null);
        }
        setPageComplete(m_targetFolder != null && !m_files.isEmpty());
    }

    /**
     * Imports the selected files.
     * 
     * @return <code>true</code> if all files were imported
     */
    boolean importFiles() {
        // The instruction gets its own ArrayList, so later edits to m_files do not change the list
        // being imported.
        return new LocalImportInstruction(new ArrayList<File>(m_files), this, m_targetFolder, m_movexSystem)
                .importResources();
    }

    /**
     * Copies the file into the folder, replacing a file of the same name.
     * 
     * @param file the file
     * @param folder the folder, created if missing
     * @return <code>false</code> if the file could not be copied (the page tells why)
     */
    public boolean importFile(File file, IFolder folder) {
        try {
            if (!folder.exists()) {
                // Creates the missing folder by its project-relative path inside the folder's own
                // project.
                ResourceUtil.ensureFolder(folder.getProjectRelativePath(), folder.getProject());
            }
            // The target keeps the source file's name.
            ResourceUtil.createResource(file, folder.getFile(file.getName()), new NullProgressMonitor());
            return true;
        } catch (CoreException e) {
            LOGGER.error("Failed to import " + file + " into " + folder, e);
        }
        // Reached only after a CoreException, because a successful copy returns inside the try;
        // the message names just the file and points to the log.
        setMessage("Failed to import " + file.getName() + ". View log for more information.", IMessageProvider.ERROR);
        return false;
    }

    /**
     * Shows the busy cursor on the wizard.
     */
    public void setBusyCursor(Display display, Cursor cursor) {
        getShell().setCursor(cursor);
        // Processes pending paint requests so the new cursor is drawn before the caller goes on
        // with its work.
        display.update();
    }

    /**
     * Shows the normal cursor on the wizard again and disposes the busy cursor.
     */
    public void resetCursor(Display display, Cursor cursor) {
        getShell().setCursor(null);
        // Disposes the cursor passed in, so the caller must pass the one given to setBusyCursor
        // and not use it afterwards.
        cursor.dispose();
    }
}
