package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.ProgramValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page for entering the values of a new program copied from an existing one.
 * 
 */
public final class ProgramValuesPage extends AbstractNewEntityValuesPage implements IWizardPage {

    private static final Logger LOGGER = Logger.getLogger(ProgramValuesPage.class);
    private static final String DIALOG_SETTINGS_SECTION = "ProgramValuesPage";

    // Widgets
    private Button m_extendSource;
    private Combo m_packageCombo;

    public ProgramValuesPage(final NewEntityData newEntityData) {
        super(newEntityData, DIALOG_SETTINGS_SECTION, "Create a new program by copying an existing one.");
        /* Set descriptive text */
        String desc = "Enter name, select package and component for the new program.";
        desc += "\nSelect source to copy and mark \'Extend source\' if the new program should extend the source.";
        setDescription(desc);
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

        // New entity
        Group newGroup = UILayoutUtil.createGroup(composite, "New program", 2, false);
        createNewNameTextBox(newGroup, 50);
        applyPatternOnNewName("[A-Za-z0-9]", 2);
        createComponentCombo(newGroup);
        createPackageCombo(newGroup);

        // Source entity
        Group sourceGroup = UILayoutUtil.createGroup(composite, "Source", 2, false);
        createNameSelector(sourceGroup);
        createSearchResultTable(sourceGroup);
        createExtendSource(sourceGroup);

        setComponentListener(DIALOG_SETTINGS_SECTION);

        // The package combo starts disabled and empty. It is filled only once a component is
        // selected.
        addComponentListener();// Package options depend on the selected component

        // Extend is always present and defaults to "false" until the page completes.
        m_newEntityData.getEntityProperties().setProperty("Extend", "false");
        setPageComplete(false);
        setControl(composite);
    }

    /**
     * Refills the package combo whenever the selected component changes.
     */
    private void addComponentListener() {
        m_component.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                initPackages();
            }
        });
    }

    /**
     * Fills the package options for the selected component: standard, market or customer, plus plist and util.
     */
    protected void initPackages() {
        // Clears the options left from the previously selected component.
        m_packageCombo.removeAll();
        if (MAKUtil.isStandardComponent(m_component.getText())) {
            m_packageCombo.add("standard");
        } else if (MAKUtil.isMarketComponent(m_component.getText()) || MAKUtil.isIndustryComponent(m_component.getText())) {
            m_packageCombo.add("market");
        } else {
            m_packageCombo.add("customer");
        }
        // plist and util are offered for every component.
        m_packageCombo.add("plist");
        m_packageCombo.add("util");
        m_packageCombo.setEnabled(true);
    }

    @Override
    public void updatePageStatus() {
        String newName = m_newName.getText();
        String packageName = m_packageCombo.getText();
        String componentName = m_newEntityData.getComponent();

        // Clears the previous message first. The mismatch warning or a validation error may
        // replace it below.
        setMessage(null, IMessageProvider.ERROR);

        // Disable or enable extend option depending on package combo.
        if (packageName.equalsIgnoreCase("customer") || packageName.equalsIgnoreCase("market")) {
            m_extendSource.setEnabled(true);
        } else {
            m_extendSource.setSelection(false);
            m_extendSource.setEnabled(false);
        }

        // Add warning if component and package mismatch
        if (!("".equals(packageName) || "".equals(componentName)) && (!packageName.equalsIgnoreCase("plist") && !packageName.equalsIgnoreCase("util"))) {
            setWarningMismatch(packageName, componentName);
        }

        // Check new name, source selection and lock
        if (newName.length() > 4 && m_newEntityData.getRemoteSource() != null) {

            // Disable extend option if source is plist or util
            IPath sourceRelPath = m_newEntityData.getRemoteSource().getRelativePath();
            // Segment count minus 2 is the folder holding the source file, e.g.
            // mvx/app/plist/X.java gives "plist". This assumes the relative path has at least two
            // segments.
            if (sourceRelPath.segment(sourceRelPath.segmentCount() - 2).equalsIgnoreCase("plist") || sourceRelPath.segment(sourceRelPath.segmentCount() - 2).equalsIgnoreCase("util")) {
                // Runs after the package-based enabling above, so a plist or util source turns
                // Extend off even when a customer or market package is chosen.
                m_extendSource.setEnabled(false);
                m_extendSource.setSelection(false);
            }
            setValidator(new ProgramValidator(newName, componentName, packageName, m_newEntityData.getProject(), true));
            // Short-circuit order matters: checkRemoteSource and the lock check run only for a
            // valid name. A message set by checkRemoteSource stays unless the validator reports an
            // error.
            if (m_validator.isValidEntity() && m_sourceName.getText().length() > 4 && checkRemoteSource(packageName, m_newEntityData.getRemoteSource()) && checkLockForNew(newName, packageName, componentName)) {
                // Set properties if everything is OK

                setComplete(newName, packageName, componentName, m_extendSource.getSelection());
                // Returning here skips the setPageComplete(false) at the end.
                return;
            } else {
                if (m_validator.getErrors().length > 0) {
                    setMessage(m_validator.getErrors()[0], IMessageProvider.ERROR);
                }
            }
        }
        setPageComplete(false);
    }

    /**
     * When the selected package and component mismatch this warning is created.
     * @param packageName
     * @param componentName
     */
    private void setWarningMismatch(final String packageName, final String componentName) {
        //  Initialize mismatching strings
        String packageStr = "";
        String compStr = "";
        // Components starting with "M", other than MVX, count as Market/Industry. A consistent
        // pair clears the message instead of warning.
        if (componentName.startsWith("M") && !componentName.equalsIgnoreCase("MVX") && !packageName.equalsIgnoreCase("market")) {
            packageStr = "Market";
            compStr = "Market/Industry";
        } else if (!componentName.startsWith("M") && !packageName.equalsIgnoreCase("customer")) {
            packageStr = "Customer";
            compStr = "neither MVX nor Market/Industry";
        } else {
            setMessage(null);
            return;
        }
        String msg = "It is highly recommended to select " + packageStr + " package if " + compStr + " component was selected.";
        setMessage(msg, IMessageProvider.WARNING);
    }

    private boolean checkLockForNew(final String newName, final String packageName, final String component) {
        // The lock is taken on the full dotted name, e.g. mvx.app.pgm.customer.ABC12.
        return checkLock(m_newEntityData.getProject().getMovexSystem(), "Program", component, getFullName(newName, packageName));
    }

    private boolean checkRemoteSource(final String packageName, final FileObject remoteSource) {
        if (m_newEntityData.getRemoteSource() != null) {
            IPath sourceRelPath = remoteSource.getRelativePath();
            // A plist package requires a plist source. Every other package accepts any source.
            if (packageName.equalsIgnoreCase("plist")) {
                if (!sourceRelPath.segment(sourceRelPath.segmentCount() - 2).equalsIgnoreCase("plist")) {
                    setMessage("New plist object can only have plist objects as source", IMessageProvider.ERROR);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the new name, local source and extend option and sets the page complete.
     * 
     * @param newName
     * @param packageName
     * @param component
     * @param extend
     */
    private void setComplete(final String newName, final String packageName, final String component, final boolean extend) {
        // The stored new name is the full dotted name, not the short name typed.
        m_newEntityData.setNewName(getFullName(newName, packageName));
        // With an empty location, the file object's location equals its relative path.
        m_newEntityData.setLocalSource(createFileObject(getFullName(newName, packageName), component, new Path("")));
        setExtendOption(extend);
        setPageComplete(true);
        getWizard().getContainer().updateButtons();
    }

    /**
     * Adds extend as property. If extend is true, the value is set to true otherwise it is set false.
     * 
     * @param extend
     */
    private void setExtendOption(final boolean extend) {
        if (extend) {
            m_newEntityData.getEntityProperties().setProperty("Extend", "true");
        } else {
            m_newEntityData.getEntityProperties().setProperty("Extend", "false");
        }
    }

    /**
     * Creates the "Extend source" check box.
     *
     * @param composite
     */
    private void createExtendSource(final Composite composite) {
        Composite extendArea = new Composite(composite, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        extendArea.setLayout(gridLayout);
        GridData layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        extendArea.setLayoutData(layoutData);

        m_extendSource = new Button(extendArea, SWT.CHECK);
        // Enabled only by updatePageStatus, depending on the package and source.
        m_extendSource.setEnabled(false);
        m_extendSource.setText("Extend source");
        m_extendSource.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Toggling revalidates, so the stored Extend property follows the checkbox.
                updatePageStatus();
            }
        });
    }

    /**
     * Creates the full name of a program in the given package. Returns the full name.
     * 
     * @param name
     *            short name
     * @param packageName
     * @return
     */
    private String getFullName(final String name, final String packageName) {
        // Examples: ("ABC12", "util") gives mvx.app.util.ABC12, ("ABC12", "market") gives
        // mvx.app.pgm.market.ABC12, and ("ABC12", "standard") gives mvx.app.pgm.ABC12.
        String newName = "mvx.app";
        if (packageName.equalsIgnoreCase("util") || packageName.equalsIgnoreCase("plist")) {
            newName += "." + packageName;
        } else {
            newName += ".pgm";
            if (packageName.equalsIgnoreCase("customer") || packageName.equalsIgnoreCase("market")) {
                newName += "." + packageName;
            }
        }
        newName += "." + name;
        return newName;
    }

    /**
     * Creates the java file object for the given dot separated name.
     *
     * @param name
     * @param component
     * @param location
     * @return
     */
    private FileObject createFileObject(final String name, final String component, final IPath location) {
        FileObject localSource;
        IPath relPath = new Path("");

        // Copy dot separated string to path
        String[] tokens = name.split("\\.");
        for (int i = 0; i < tokens.length; i++) {
            relPath = relPath.append(tokens[i]);
        }

        relPath = relPath.addFileExtension("java");

        // Create file reference
        localSource = new JavaFileObject(component, relPath, location.append(relPath));
        return localSource;
    }

    /**
     * Creates the package combo.
     * @param group
     */
    void createPackageCombo(final Composite group) {
        m_packageCombo = UILayoutUtil.createCombo(group, "Package:");
        m_packageCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                updatePageStatus();
            }
        });
        m_packageCombo.setEnabled(false);
    }

}
