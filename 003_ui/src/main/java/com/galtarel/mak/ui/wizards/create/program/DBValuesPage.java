/*
 * Asks for the name and component of a database interface and accepts them only when the matching
 * XML definition file exists under the project's environment project. Typing a name or changing
 * the component reruns updatePageStatus. On success it stores the pair as the "Table" and
 * "TableComponent" entity properties, which the field assignment page reads later. The component
 * list is rebuilt from the data's project each time the page becomes visible, so that project must
 * be set before this page is shown.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.wizards.create.NewEntityData;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class DBValuesPage extends WizardPage implements IWizardPage {

    /**
     * Serves both as the page name and as the dialog-settings section where the last chosen
     * component is saved under "recent".
     */
    private static final String DIALOG_SETTINGS_SECTION = "DBValuesPage";
    private static final Logger LOGGER = Logger.getLogger(DBValuesPage.class);

    protected NewEntityData m_newEntityData;
    protected Combo m_componentCombo;
    private Text m_dbiName;

    public DBValuesPage(final NewEntityData newEntityData) {
        super (DIALOG_SETTINGS_SECTION, "Database Interface settings", null);
        setDescription("Enter name and component of Database interface used by the new program. The database interface must be opened in workspace.");

        m_newEntityData = newEntityData;
    }

    public void createControl(final Composite parent) {
        Composite composite = new Composite (parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData layoutData = new GridData (GridData.FILL_HORIZONTAL);
        composite.setLayoutData(layoutData);

        new Label (composite, SWT.NONE).setText("Database Interface:");
        m_dbiName = new Text (composite, SWT.BORDER);
        // Names are capped at 8 characters, and updatePageStatus requires at least 6, so accepted
        // lengths are 6 to 8.
        m_dbiName.setTextLimit (8);   
        TextUtil.applyAllowedInputFormat(m_dbiName, "[A-Z0-9]", 0);
        m_dbiName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updatePageStatus();
            }
        });

        new Label (composite, SWT.NONE).setText("Component:");
        m_componentCombo = new Combo (composite, SWT.READ_ONLY);
        setComponentListener(DIALOG_SETTINGS_SECTION);
        updatePageStatus();
        setControl(composite);
    }


    public void setComponentListener(final String sectionKey) {
        m_componentCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Each component change is saved under sectionKey as "recent" before validation
                // runs again.
                DialogSettings.put(
                        sectionKey, "recent",
                        m_componentCombo.getText());
                updatePageStatus();
            }
        });
    }


    public void setVisible(boolean visible) {
        // The combo is refilled before the page is shown, so it reflects the project chosen on an
        // earlier page.
        if (visible) updateCompontentCombo();
        super.setVisible(visible);
    }

    protected void updateCompontentCombo() {

        // The null check covers calls made before createControl has built the combo.
        if (m_componentCombo != null) {
            m_componentCombo.removeAll();

            Object[] components = m_newEntityData.getProject().getComponents();
            for (int i = 0; i < components.length; i++) {
                String componentName = components[i].toString();
                m_componentCombo.add(componentName);
                // After removeAll, the combo index equals i, so the component named "MVX" in any
                // letter case is selected; if none matches, nothing is selected.
                if (componentName.equalsIgnoreCase("MVX")) m_componentCombo.select(i);
            }
        }
    }

    public void updatePageStatus() {
        String databaseName = m_dbiName.getText();
        String component = m_componentCombo.getText();
        // A name shorter than 6 characters, or one with no XML file in the workspace, leaves the
        // page incomplete.
        if (databaseName == null || databaseName.length() < 6
                || !checkDBIInWS(databaseName, component)) {
            setPageComplete(false);
        } else {
            // Properties are written only when both checks pass, so values from an earlier valid
            // entry remain in the data after a later invalid edit.
            m_newEntityData.getEntityProperties().setProperty("Table", databaseName);
            m_newEntityData.getEntityProperties().setProperty("TableComponent", m_componentCombo.getText());
            setPageComplete(true);
        }
    }
    
    /**
     * Builds the path environment-project-location/component/DatabaseInterface/mvx/db/dta/name.xml
     * and reports whether that file exists on disk. For example, name ABCDEF with component MVX
     * gives .../MVX/DatabaseInterface/mvx/db/dta/ABCDEF.xml. A missing environment project is
     * logged and counted as not existing.
     */
    private boolean checkDBIInWS(final String name, final String component) {
        boolean exists = true;
        
        try {
            IProject envProject = m_newEntityData.getProject().getEnvironmentProject(); 
            if (envProject == null) throw new MAKException("No environment project found for " + m_newEntityData.getProject());
            IPath localRelFilePath = new Path("DatabaseInterface").append("mvx").append("db").append("dta").append(name).addFileExtension("xml");
            IPath xmlFilePath = envProject.getLocation().append(component).append(localRelFilePath);
            exists = xmlFilePath.toFile().exists();
        } catch (MAKException e) {
            LOGGER.error("Failed to check if " + name + " already exists in the WS", e);
            exists = false;
        }
        return exists;
    }   
}
