/*
 * Collects a project, a name and a Table/Program choice, then loads a cross reference manager for
 * the project's system in a cancellable progress dialog before opening the cross reference view
 * and passing the query to the factory. createDialogArea builds the widgets and presets them from
 * the given project and entity. updateButtons keeps OK enabled only while a project is selected
 * and the name is not blank; it runs on each name edit, on each project change and once after the
 * button bar exists. okPressed closes the dialog only when loading and opening the view succeed,
 * so a cancel or an error leaves it open with its input.
 */
package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.legacy.xref.CrossReferenceManager;
import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.views.crossref.CrossRefChangeData;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Asks for the table or program whose cross references are to be shown, indexes the
 * sources of the project's configuration and shows the programs that refer to it in
 * the cross reference view.
 */
public final class CrossReferenceDialog extends Dialog {

    private static final Logger LOGGER = Logger.getLogger(CrossReferenceDialog.class);

    /**
     * If no view is registered under this id, showView throws PartInitException, which okPressed
     * reports in an error dialog.
     */
    private static final String VIEW_ID = "com.galtarel.mak.ui.views.crossref.CrossRefView"; //$NON-NLS-1$

    /**
     * When null the user picks the project in the selector; otherwise it is preselected there.
     */
    private final Project m_project;

    /**
     * Supplies the proposed name and type; when null the name starts empty and Table is chosen.
     */
    private final Entity m_entity;

    private ProjectSelector m_projectSelector;

    private Text m_name;

    /**
     * Only the Table radio is kept, because the Program radio is always its complement and m_table
     * alone decides the query type.
     */
    private Button m_table;

    /**
     * Constructor
     * 
     * @param parentShell the parent shell
     * @param project the project to search in, <code>null</code> to let the user choose
     * @param entity the selected entity, whose name is proposed; may be <code>null</code>
     */
    public CrossReferenceDialog(final Shell parentShell, final Project project, final Entity entity) {
        super(parentShell);
        m_project = project;
        m_entity = entity;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText("Cross References");
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(2, false));

        new Label(composite, SWT.NONE).setText("Project:");
        m_projectSelector = new ProjectSelector(composite, SWT.NONE, null, false);
        if (m_project != null) {
            m_projectSelector.setSelectedProject(m_project);
        }

        new Label(composite, SWT.NONE).setText("Name:");
        m_name = new Text(composite, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.widthHint = 200;
        m_name.setLayoutData(layoutData);

        new Label(composite, SWT.NONE).setText("Type:");
        Composite types = new Composite(composite, SWT.NONE);
        types.setLayout(new GridLayout(2, false));
        m_table = new Button(types, SWT.RADIO);
        m_table.setText("Table");
        Button program = new Button(types, SWT.RADIO);
        program.setText("Program");

        // With no entity the empty type never equals the program type name, so Table becomes the
        // default.
        String type = "";
        if (m_entity != null) {
            type = m_entity.getEntityContainer().getTypeName();
            m_name.setText(m_entity.getFileResource().getFullPath().removeFileExtension().lastSegment());
        }
        program.setSelection(ProgramEntityContainer.ENTITY_TYPE_NAME.equals(type));
        // Setting Table from Program's state leaves exactly one radio selected.
        m_table.setSelection(!program.getSelection());

        m_name.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                updateButtons();
            }
        });
        m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
                updateButtons();
            }
        });
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The text preset in createDialogArea is set before the modify listener is added, so this
        // call sets OK's first state once the button exists.
        updateButtons();
    }

    private void updateButtons() {
        // getButton returns null before the button bar is created, and a listener may fire before
        // then.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(m_projectSelector.getSelectedProject() != null && m_name.getText().trim().length() > 0);
        }
    }

    @Override
    protected void okPressed() {
        final Project project = m_projectSelector.getSelectedProject();
        // Trimmed and upper-cased, so " orders " is queried as "ORDERS".
        final String name = m_name.getText().trim().toUpperCase();
        final CrossReferenceManagerFactory factory = CrossReferenceManagerFactory.getInstance();
        // project is not null here, because OK is enabled only while a project is selected.
        final CrossReferenceManager manager = factory.create(project.getMovexSystem());
        try {
            // The load runs forked, off the UI thread, and can be cancelled; a cancel becomes
            // InterruptedException.
            new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) throws InterruptedException {
                    manager.load(monitor);
                    if (monitor.isCanceled()) {
                        throw new InterruptedException();
                    }
                }
            });
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(VIEW_ID);
            factory.show(new CrossRefChangeData(project, name, m_table.getSelection()));
        } catch (InterruptedException e) {
            // Returning without super.okPressed keeps the dialog open after a cancel.
            return;
        } catch (InvocationTargetException e) {
            // The cause is logged and shown because the InvocationTargetException only wraps the
            // runnable's failure.
            LOGGER.error("Failed to index the cross references of " + project, e.getCause());
            MessageDialog.openError(getShell(), "Cross References", "Failed to index the cross references of "
                    + project.getName() + ": " + e.getCause());
            return;
        } catch (PartInitException e) {
            LOGGER.error("Failed to open the cross reference view", e);
            MessageDialog.openError(getShell(), "Cross References", "Failed to open the cross reference view: " + e.getMessage());
            return;
        }
        // Reached only after the load and the view both succeeded; this closes the dialog with OK.
        super.okPressed();
    }
}
