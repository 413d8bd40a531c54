/*
 * Wizard page where the user picks a project, types a program name and selects one match from a
 * search table, recording the choice in the shared GetEntityData. Editing the name or changing the
 * project reruns the search: a Processor lists matches and then fills the table, both tagged with
 * LIST_FAMILY so dispose can cancel the search. Each such change, and each table click, ends in
 * updatePageStatus. That method writes the project, the fixed type "Program" and a false lock flag
 * into the data. It completes the page only for a selected file not already present in its
 * component's workspace folder.
 */
package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.NavigationSearchTable;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.ui.wizards.common.ListInstruction;
import com.galtarel.mak.ui.wizards.common.UpdateTableInstruction;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Page to select/adjust parameters for get program in read only mode
 */
public final class GetProgramROPage extends WizardPage implements IWizardPage, ActionLogSelectionListener {
    /**
     * Shared family key for the processor and both instructions; dispose cancels by this key.
     */
    protected static final Object LIST_FAMILY = "List&Update searchtable";

    /**
     * Filled by UpdateTableInstruction; each row's data is read back as a FileObject.
     */
    protected NavigationSearchTable m_fileObjects;
    /**
     * Disabled, so the user cannot change it; its text is the type name passed to ListInstruction.
     */
    protected Combo m_type;

    /**
     * Shared with the wizard, which runs its finish step on the values this page writes here.
     */
    protected final GetEntityData m_openEntityData;
    protected ProjectSelector m_projectSelector;
    private Text m_entityName;

    public GetProgramROPage(GetEntityData openEntityData) {
        super("Get", "Get Program in read-only mode", null);
        m_openEntityData = openEntityData;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(layoutData);

        UIProjectRoot projectRoot = null;
        try {
            // On a MAKException projectRoot stays null, the type combo gets no items, and searches
            // then run with an empty type name.
            projectRoot = WorkspaceUtil.getProjectRoot();
        } catch (MAKException e) {
            // ignore
        }

        // The calls fill the two-column grid row by row, so their order is the on-screen order;
        // the name field and table also exist before setSelectedProject, whose project may trigger
        // updateTable.
        createProjectCombo(composite);
        createTypeCombo(composite, projectRoot);
        createNameSelector(composite);
        createSearchResultTable(composite);
        
        setSelectedProject();
        
        setControl(composite);
        // Run once at the end so the page starts with the correct message and completion state,
        // which is incomplete because nothing is selected in the table yet.
        updatePageStatus();
    }


    private void createProjectCombo(Composite composite) {
        new Label(composite, SWT.NONE).setText("Project:");
        m_projectSelector = new ProjectSelector(composite, SWT.NONE, null, false);
        m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateTable();
                updatePageStatus();
            }
        });

    }

    private void createTypeCombo(Composite parent, UIProjectRoot projectRoot) {
        new Label(parent, SWT.NONE).setText("Type:");
        m_type = new Combo(parent, SWT.READ_ONLY);
        m_type.setEnabled(false);

        if (projectRoot != null) {
            String[] types = projectRoot.getTypeNames();
            for (int i = 0; i < types.length; i++) {
                m_type.add(types[i]);
                // Matching ignores case; if several names match, the last one stays selected, and
                // if none match, the combo text is empty.
                if (types[i].equalsIgnoreCase("Program"))
                    m_type.select(i);
            }
        }

    }

    private void setSelectedProject() {
        // Preselects the project that the wizard decoded from the workbench selection into the
        // entity data.
        m_projectSelector.setSelectedProject(m_openEntityData.getProject());
    }
    
    protected void updateTable() {
        String name = m_entityName.getText();
        Project project = m_projectSelector.getSelectedProject();
        // An empty name or no project skips the search and leaves the table as it was.
        if ("".equals(name) || project == null) {
            return;
        }

        String typeName = m_type.getText();
        // Clearing first also drops the table selection, so getRemoteSource returns null until the
        // user picks a new row.
        m_fileObjects.removeAll();
        Processor processor = ProcessorFactory.create(LIST_FAMILY);
        // The listing instruction is queued before the table update on the same processor.
        processor.add(new ListInstruction(project, typeName, name, LIST_FAMILY));
        processor.add(new UpdateTableInstruction(m_fileObjects, LIST_FAMILY));
        processor.run();
    }

    private void createSearchResultTable(Composite composite) {
        m_fileObjects = new NavigationSearchTable(composite);
        GridData layoutData = new GridData();
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.CENTER;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        // Spans both grid columns with a 100 px preferred height and takes spare space in both
        // directions.
        layoutData.horizontalSpan = 2;
        layoutData.heightHint = 100;
        m_fileObjects.setLayoutData(layoutData);

        m_fileObjects.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                TableItem item = (TableItem) e.item;
                FileObject fileObject = (FileObject) item.getData();
                // Records the clicked object in the entity data; updatePageStatus separately reads
                // the table selection for its checks.
                m_openEntityData.setRemoteSource(fileObject);
                if (fileObject instanceof JavaFileObject) {
                    String desc = ((JavaFileObject) fileObject).getPgmDescription();
                    // Only a non-empty program description becomes the table's tooltip; otherwise
                    // the previous tooltip stays.
                    if (desc != null && desc.length() > 0){
                        m_fileObjects.setToolTipText(desc);
                    }
                }
                updatePageStatus();
            }
        });
    }

    private void createNameSelector(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Name:");
        m_entityName = new Text(parent, SWT.BORDER);
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.CENTER;
        m_entityName.setLayoutData(layoutData);
        m_entityName.addModifyListener(new ModifyListener() {
            // Every keystroke starts a new search and re-evaluates the page.
            public void modifyText(ModifyEvent e) {
                updateTable();
                updatePageStatus();
            }
        });
    }

    protected void updatePageStatus() {
        // Clearing first removes an earlier "already exists" error once it no longer applies;
        // existsLocal sets it again when needed.
        setMessage(null);
        Project project = getProject();
        FileObject selectedResource = getRemoteSource();
        m_openEntityData.setProject(project);
        // The type is always "Program", whatever the type combo shows.
        m_openEntityData.setEntityTypeName("Program");
        m_openEntityData.setCreateLock(false);

        // Check if it exists locally
        boolean localCopyExists = true;
        // The check runs only with both a project and a selection; otherwise the flag stays true,
        // and the page is incomplete anyway.
        if (selectedResource != null && project != null) {
            localCopyExists = existsLocal(project, selectedResource, "Program");
        }

        setPageComplete(project != null && selectedResource != null && !localCopyExists);
    }

    private boolean existsLocal(Project project, FileObject selectedResource, String typeName) {
        IPath relPath = selectedResource.getRelativePath();
        Component[] components = project.getComponents();
        for (int i = 0; i < components.length; i++) {
            Component comp = components[i];
            // The component is matched to the file's component name ignoring case; if none
            // matches, the loop ends and false is returned.
            if (comp.getName().equalsIgnoreCase(selectedResource.getComponent())) {
                
                IFolder typeFolder = comp.getComponentProject().getFolder(typeName);
                // Covers both the source itself and an xml file of the same name; for example,
                // relative path a/B.java also checks a/B.xml in the type folder.
                IPath xmlFilePath = relPath.removeFileExtension().addFileExtension("xml");
                if (typeFolder.getFile(relPath).exists()  ||typeFolder.getFile(xmlFilePath).exists() ) {
                    setMessage("Selected source already exists in workspace.", WizardPage.ERROR);
                    return true;
                }
                
                // Only the first component with a matching name is checked.
                break;
            }
        }
        return false;
    }

    private Project getProject() {
        if (m_projectSelector != null) {
            return m_projectSelector.getSelectedProject();
        }
        return null;
    }

    private FileObject getRemoteSource() {
        // An empty table or no selection gives null, which keeps the page incomplete.
        if (m_fileObjects != null && m_fileObjects.getItems().length > 0) {
            TableItem[] selected = m_fileObjects.getSelection();
            if (selected != null && selected.length > 0) {
                // Only the first selected row counts.
                return (FileObject) selected[0].getData();
            }
        }
        return null;
    }

    public void dispose() {
        // Cancels any search still running for this page's family.
        ProcessorFactory.cancel(LIST_FAMILY);
    }

    public void actionLogSelected(ActionLogSelectionEvent event) {
        // Stores the id of the chosen action log as the entity's action number.
        m_openEntityData.getEntityProperties().setActionNumber(event.getSelectedActionLog().getId());
    }
}
