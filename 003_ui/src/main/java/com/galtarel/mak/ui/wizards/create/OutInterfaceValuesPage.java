/*
 * Builds the wizard page that creates an out interface by copying an existing one: the user enters
 * a new name and component and picks the source to copy in the inherited search widgets.
 * updatePageStatus validates the name with OutInterfaceValidator and appends "OUT". The page
 * completes only once a remote source is chosen in the shared NewEntityData and the lock check for
 * the new object passes. It then stores the name, the component and a local JavaFileObject placed
 * beside the source.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.OutInterfaceValidator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public final class OutInterfaceValuesPage extends
        AbstractNewEntityValuesPage implements IWizardPage {

    private static final String DIALOG_SETTINGS_SECTION = "OutInterfaceValuesPage";

    public OutInterfaceValuesPage(NewEntityData newEntityData) {

        super(
                newEntityData,
                DIALOG_SETTINGS_SECTION,
                "Create a new out interface by copying an existing one.");
        setDescription("Enter name and component.\nSelect the source to copy.");
    }

    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
         composite.setLayout(layout);
        composite.setLayoutData(layoutData);

        Group newGroup = UILayoutUtil.createGroup(composite, "New out interface", 2, false);
        
                
        createNewNameTextBox(newGroup, 6);
        applyPatternOnNewName("[A-Z0-9]", SWT.NONE);
        createComponentCombo(newGroup);

        Group sourceGroup = UILayoutUtil.createGroup(composite, "Source", 2, false);
        createNameSelector(sourceGroup);
        createSearchResultTable(sourceGroup);

        setComponentListener(DIALOG_SETTINGS_SECTION);

        setPageComplete(false);
        setControl(composite);

    }

    @Override
    public void updatePageStatus() {

        String newName = getNewName();
        String component = m_component.getText();

        // An empty name leaves the page incomplete without changing the message.
        if (newName.length() > 0) {

            setValidator(new OutInterfaceValidator(newName, component,
                    m_newEntityData.getProject(), true));
            if (m_validator.isValidEntity()) {

                setMessage(null, IMessageProvider.ERROR);
                // The stored name carries the suffix, so "ABC123" becomes "ABC123OUT".
                newName = newName.concat("OUT");

                // Without a chosen source the page stays incomplete and no message is set.
                if (m_newEntityData.getRemoteSource() != null
                        && checkLockForNew(newName, component)) {
                    m_newEntityData.setNewName(newName);
                    m_newEntityData.setComponent(component);
                    m_newEntityData.setLocalSource(getLocalFileObject(newName,
                            component, m_newEntityData.getRemoteSource()));
                    setPageComplete(true);
                    setMessage(null, IMessageProvider.ERROR);
                    getWizard().getContainer().updateButtons();
                    return;
                }

            } else {
                setMessage(m_validator.getErrors()[0], IMessageProvider.ERROR);
            }

        }

        setPageComplete(false);
    }

    private JavaFileObject getLocalFileObject(String newName,
            String componentName, FileObject remoteSource) {

        // Keeps the source's folder and swaps in the new file name: a source at "x/y/OLD.xml" with
        // new name "ABC123OUT" gives "x/y/ABC123OUT.xml". The file belongs to the chosen
        // component, not to the source's component.
        IPath localRelativePath = remoteSource.getRelativePath()
                .removeLastSegments(1).append(newName)
                .addFileExtension("xml");
        JavaFileObject localSourceObject = new JavaFileObject(componentName,
                localRelativePath, null);
        return localSourceObject;
    }

    private boolean checkLockForNew(String newName, String component) {

        // The object name is built as a path and its slashes are turned into dots, so "ABC123OUT"
        // is checked as "mvx.out.obj.ABC123OUT" in the project's system under type "OutInterface".
        // The replacement "\\." is a regex replacement that yields a literal dot.
        return checkLock(m_newEntityData.getProject().getMovexSystem(),
                "OutInterface", component, new Path("mvx").append("out")
                        .append("obj").append(newName).toString().replaceAll(
                                "/", "\\."));

    }

}
