/*
 * Builds a wizard page with a name box and component combo for the new view definition, plus a
 * name selector and result table for picking the source to copy. Each call to updatePageStatus
 * runs ViewDefinitionValidator on the typed name and component. If the name is valid, a source is
 * selected and the lock check passes, it writes the upper-cased name, the component and a local
 * ViewDefFileObject into the shared NewEntityData and marks the page complete. Any other outcome
 * leaves the page incomplete.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.ViewDefinitionValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page for entering the values of a new view definition copied from an existing one.
 *
 */
public final class ViewDefinitionValuesPage extends AbstractNewEntityValuesPage {

    /**
     * Shares its settings section name with the superclass and the component listener, so stored
     * dialog settings for this page are kept under one key.
     */
    private static final Logger LOGGER = Logger.getLogger(ViewDefinitionValuesPage.class);
    private static final String DIALOG_SETTINGS_SECTION = "ViewDefinitionValuesPage";

    public ViewDefinitionValuesPage(final NewEntityData newEntityData) {
        super(newEntityData, DIALOG_SETTINGS_SECTION, "Create a new view definition by copying an existing one");
        setDescription("Enter name and select the component for the new view definition. \n Select a source to copy.");
    }

    /**
     * Creates the top level control for this dialog page under the given parent composite. Implementers are responsible for ensuring
     * that the created control can be accessed via
     * <code>getControl</code>.
     * 
     * @param parent
     *            the parent composite
     */
    @Override
    public void createControl(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(layoutData);

        // New definition
        final Group newGroup = UILayoutUtil.createGroup(composite, "New view defintion", 2, false);
        createNewNameTextBox(newGroup);
        createComponentCombo(newGroup);

        // Source definition
        final Group sourceGroup = UILayoutUtil.createGroup(composite, "Source", 2, false);
        createNameSelector(sourceGroup);
        createSearchResultTable(sourceGroup);

        setComponentListener(DIALOG_SETTINGS_SECTION);
        // The page starts incomplete, so the wizard cannot move on until updatePageStatus accepts
        // the input.
        setPageComplete(false);
        setControl(composite);
    }

    /**
     * Update wizard status.
     */
    @Override
    public void updatePageStatus() {
        String newName = getNewName();
        String componentName = m_component.getText();

        // With an empty name, validation is skipped and the page is only marked incomplete; no new
        // message is set.
        if (newName.length() > 0) {
            setValidator(new ViewDefinitionValidator(newName, componentName, m_newEntityData.getProject(), true));

            // The message is cleared only after validation passes, so a missing source or failed
            // lock leaves the page incomplete without an error text.
            if (m_validator.isValidEntity()) {
                // Set no message
                setMessage(null, IMessageProvider.ERROR);
                // Is Source selected and Can we get a lock?
                if (m_newEntityData.getRemoteSource() != null && checkLockForNew(newName, componentName)) {
                    // Set properties
                    m_newEntityData.setNewName(newName.toUpperCase());
                    m_newEntityData.setComponent(componentName);
                    // The extension comes from the selected source's relative path, but the name
                    // is passed as typed, not upper-cased. For example, typing "abc" with a source
                    // path ending in "OLD.x" stores "ABC" as the new name and gives the local file
                    // the path "abc.x".
                    m_newEntityData.setLocalSource(createLocalFileObject(newName, componentName, m_newEntityData.getRemoteSource().getRelativePath().getFileExtension()));
                    // Set complete
                    setPageComplete(true);
                    setMessage(null, IMessageProvider.ERROR);
                    // This refreshes the wizard's Next and Finish buttons, which read the
                    // completion state just set.
                    getWizard().getContainer().updateButtons();
                    return;
                }
            } else {
                // Only the first validator error is shown, even if there are several.
                setMessage(m_validator.getErrors()[0], IMessageProvider.ERROR);
            }
        }
        // Set incomplete
        setPageComplete(false);
    }

    /**
     * Checks the lock for the new entity.
     * 
     */
    private boolean checkLockForNew(final String newName, final String component) {
        // The lock is requested only for names longer than two characters. A name like "AB"
        // returns false here, so the page stays incomplete.
        if (newName != null && newName.length() > 2) {
            return checkLock(m_newEntityData.getProject().getMovexSystem(), "ViewDefinition", component, newName);
        }
        return false;
    }

    private FileObject createLocalFileObject(final String name, final String component, final String fileExt) {
        // The local file object gets a component and a relative path only; no separate location is
        // passed, unlike the program page.
        FileObject localSource = new ViewDefFileObject(component, new Path(name).addFileExtension(fileExt));
        return localSource;
    }
}
