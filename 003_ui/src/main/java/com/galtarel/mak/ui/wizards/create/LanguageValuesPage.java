/*
 * Builds the wizard page that names a new, empty language file from a prefix of up to three
 * characters, a file type (MSG or CON), a language code and a component from the inherited combo.
 * Each widget's listener leads to updatePageStatus, which reads all four widgets and validates
 * them with LanguageValidator. On success it writes the uppercase file name, a LanguageFileObject
 * and the component into the NewEntityData shared with the other wizard pages. Choosing a
 * component copies its text into the prefix field, whose own modify listener then checks the page
 * again.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.validators.LanguageValidator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class LanguageValuesPage extends AbstractNewEntityValuesPage {

    protected static final Logger LOGGER = Logger.getLogger(LanguageValuesPage.class);

    private static final String DIALOG_SETTINGS_SECTION = "LanguageValuesPage";

    private Text m_prefix;

    private Combo m_langType;

    private Combo m_languageCode;

    public LanguageValuesPage(NewEntityData newEntityData) {

        super(newEntityData, DIALOG_SETTINGS_SECTION,
                "Create a new empty language file.");
        String desc = "Enter name prefix(3 characters.)";
        desc += "\nSelect file type message(MSG) or constant(CON) and language code";
        setDescription(desc);
    }

    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(layoutData);
        Group newGroup = UILayoutUtil.createGroup(composite, "New language file", 2, false);
        createComponentCombo(newGroup);
        createLangTypeCombo(newGroup);
        // The project's preferred language is preselected, so the shared data must already hold a
        // project; NewEntityPage stores one before it creates this page.
        String prefLangCode=m_newEntityData.getProject().getProperties().getPreferredLanguage();
        m_languageCode = UILayoutUtil.createLanguageCombo(newGroup, "Language:",prefLangCode,false);

        m_languageCode.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updatePageStatus();
            }
        });
        // The file type and component listeners are attached only after the prefix box exists,
        // since updatePageStatus reads m_prefix.
        createPrefixTextBox(newGroup);
        setLangTypeListener();
        setComponentListener(DIALOG_SETTINGS_SECTION);
        addComponentListener();

        // The page stays incomplete until updatePageStatus has accepted a full set of inputs.
        setPageComplete(false);
        setControl(composite);
    }

    private void addComponentListener() {

        m_component.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                updatePrefix();

            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }

        });

    }

    /**
     * Setting the prefix text fires the prefix box's modify listener, so picking a component
     * checks the page again. A prefix equal to the component also avoids the recommendation
     * warning in updatePageStatus.
     */
    protected void updatePrefix() {

        m_prefix.setText(m_component.getText());

    }

    @Override
    public void updatePageStatus() {

        String namePrefix = m_prefix.getText();
        String langType = m_langType.getText();
        String langCode = m_languageCode.getText();
        String component = m_component.getText();

        // Clears any earlier error first, so an empty prefix leaves the page incomplete with no
        // message shown.
        setMessage(null, IMessageProvider.ERROR);
        if (namePrefix != null && namePrefix.length() > 0) {

            // A new validator is built on every change because it takes the current values in its
            // constructor.
            setValidator(new LanguageValidator(namePrefix, langType, langCode,
                    component, m_newEntityData.getProject(), true));
            if (m_validator.isValidEntity()) {
                // A valid prefix that differs from the component still passes, but with a warning
                // rather than an error.
                if (!namePrefix.equals(component)) {
                    setMessage(
                            "It is strongly recommended to use the component name as prefix",
                            IMessageProvider.WARNING);
                } else {
                    setMessage(null);
                }
                // The name joins prefix, type and code, then uppercases the whole string; for
                // example prefix "ABC", type "CON" and code "gb" give "ABCCONGB".
                String newName = namePrefix.concat(langType).concat(langCode)
                        .toUpperCase();

                if (checkLockForNew(newName, component)) {
                    FileObject localSource = createLocalFileObject(newName,
                            component);
                    m_newEntityData.setNewName(newName);
                    m_newEntityData.setLocalSource(localSource);
                    m_newEntityData.setComponent(component);
                    // Only this branch completes the page and refreshes the wizard buttons; every
                    // other path falls through to the incomplete state below.
                    setPageComplete(true);
                    getWizard().getContainer().updateButtons();
                    return;
                }

            } else {
                // Only the first validator error is shown.
                setMessage(m_validator.getErrors()[0], IMessageProvider.ERROR);
            }
        }

        setPageComplete(false);
    }

    private boolean checkLockForNew(String newName, String component) {

        return true;
    }

    void createPrefixTextBox(Composite parent) {

        new Label(parent, SWT.NONE).setText("Name prefix:");
        m_prefix = new Text(parent, SWT.BORDER);
        // Input is capped at three characters and restricted to the pattern of one to three
        // uppercase letters or digits.
        m_prefix.setTextLimit(3);
        TextUtil.applyAllowedInputFormat(m_prefix, "[A-Z0-9]{1,3}", SWT.NONE);
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.CENTER;
        m_prefix.setLayoutData(layoutData);

        m_prefix.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updatePageStatus();
            }
        });

    }

    void createLangTypeCombo(Composite parent) {

        new Label(parent, SWT.NONE).setText("File type:");
        // The combo is read-only with no initial selection, so its text stays empty until the user
        // picks MSG or CON.
        m_langType = new Combo(parent, SWT.READ_ONLY);
        m_langType.add("MSG");
        m_langType.add("CON");

    }

    void setLangTypeListener() {

        m_langType.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updatePageStatus();
            }
        });

    }

    private FileObject createLocalFileObject(String newName, String component) {
        // The relative path is the generated name with an xml extension, for example
        // "ABCCONGB.xml", held by a LanguageFileObject under the chosen component.
        IPath relPath = new Path(newName).addFileExtension("xml");
        FileObject localSource = new LanguageFileObject(component, relPath);
        return localSource;
    }

}
