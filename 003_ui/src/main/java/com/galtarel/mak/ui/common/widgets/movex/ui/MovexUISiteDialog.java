/*
 * Shows a title-area dialog for a UI site: a name, a site type (only when LPD.isEnabled()), and
 * view definition, language and field help paths, which are copied into a MovexUISite when OK is
 * pressed. addSite or edit sets the master flag and optional site, then opens the dialog;
 * createContents fills the fields, adds listeners and sets the first enablement. Each edit reruns
 * validate and toggles the OK button. While m_autoCompleteEnabled is set, typing a view definition
 * path fills the language and help paths with sibling folders. The caller gets the result only on
 * OK, and null otherwise.
 */
package com.galtarel.mak.ui.common.widgets.movex.ui;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MNESite12XX;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.ui.common.AbstractMAKTitleAreaDialog;
import com.galtarel.mak.ui.common.widgets.PathSelector;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

final public class MovexUISiteDialog extends AbstractMAKTitleAreaDialog {

    /**
     * Site being edited; it stays null when adding, which makes selectType pick the first type and
     * keeps OK disabled at first.
     */
    protected MovexUISite m_site;
    protected Text        m_nameText;
    /**
     * Assigned in okPressed and returned by addSite or edit.
     */
    protected MovexUISite m_resultSite;

    protected PathSelector m_viewDefSourcePath;
    protected PathSelector m_viewDefDeployPath;
    protected PathSelector m_fieldHelpPath;
    protected PathSelector m_languagePath;

    /**
     * Set to true only by verifyEnableAutoComplete and cleared only when the language or field
     * help selector gains focus.
     */
    protected boolean      m_autoCompleteEnabled;
    /**
     * Must be set by addSite or edit before open, because the dialog area and the validation both
     * read it.
     */
    protected boolean      m_isMaster;

    private MovexSystem    m_system;
    private Combo          m_typeSelector;

    public MovexUISiteDialog(Shell parentShell, MovexSystem system) {
        super(parentShell);
        m_system = system;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData();
        gridData.widthHint = 450;
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        composite.setLayout(gridLayout);

        // Without LPD, m_typeSelector and m_viewDefDeployPath stay null, so every use of them
        // below sits behind an LPD.isEnabled() check.
        if (LPD.isEnabled()) {
            createTypeControl(composite);
        }
        createNameControl(composite);
        createViewDefinitionGroup(composite);
        createLanguageGroup(composite);
        createFieldHelpGroup(composite);

        return composite;
    }

    private void createTypeControl(Composite composite) {
        new Label(composite, SWT.NONE).setText("Type:");
        createTypeComboControl(composite);
    }

    private void createTypeComboControl(Composite composite) {
        m_typeSelector = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        gd.horizontalSpan = 2;
        m_typeSelector.setLayoutData(gd);

        // Each site is stored as widget data under its index as a string key, so "0" maps to the
        // first entry; getSelectionIndex later turns the selection back into the site object.
        MovexUISite[] supportedSites = m_system.listSupportedUITypes();
        for (int i = 0; i < supportedSites.length; i++) {
            supportedSites[i].setAsMaster(m_isMaster);
            m_typeSelector.add(supportedSites[i].getTypeName());
            m_typeSelector.setData(String.valueOf(i), supportedSites[i]);
        }
    }

    /**
     * With no types, every path selector is disabled; otherwise the source path is enabled only
     * for a master, and the deploy path follows the selected type.
     */
    protected void updateControls() {
        if (m_typeSelector.getItemCount() > 0) {
            m_viewDefSourcePath.setEnabled(m_isMaster);
            updateViewDefDeployPath();
        }
        else {
            m_viewDefSourcePath.setEnabled(false);
            m_viewDefDeployPath.setEnabled(false);
            m_languagePath.setEnabled(false);
            m_fieldHelpPath.setEnabled(false);
        }
    }

    /**
     * On a change from enabled to disabled, the typed deploy path is saved in the selector's data
     * and the field is cleared. On a change back it is restored: "C:/vd" is saved when a type
     * without a deploy path is picked and comes back when a type with one is reselected.
     */
    private void updateViewDefDeployPath() {
        boolean enabled = getViewDefDeploymentPathEnablement();

        if (m_viewDefDeployPath.isEnabled() && !enabled) {
            m_viewDefDeployPath.setData(m_viewDefDeployPath.getSelectedPath());
            m_viewDefDeployPath.setPath("");
        }
        else if (!m_viewDefDeployPath.isEnabled() && enabled) {
            if (m_viewDefDeployPath.getData() != null) m_viewDefDeployPath.setPath(m_viewDefDeployPath.getData().toString());
            else m_viewDefDeployPath.setPath("");
        }
        m_viewDefDeployPath.setEnabled(enabled);
    }

    private boolean getViewDefDeploymentPathEnablement() {
        // A master needs more than one type and a non-master needs at least one, so a master with
        // a single type never gets a deploy path. It returns true only when the selected site
        // reports a non-null deploy path.
        if (m_typeSelector.getItemCount() > 1 || (!m_isMaster && m_typeSelector.getItemCount() > 0)) {
            MovexUISite site = (MovexUISite) m_typeSelector.getData(String.valueOf(m_typeSelector.getSelectionIndex()));
            if (site != null) {
                if (site.getViewDefDeployPath() != null) return true;
                else return false;
            }
        }
        return false;
    }

    private void createNameControl(Composite composite) {
        new Label(composite, SWT.NONE).setText("Name:");
        m_nameText = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        gd.horizontalSpan = 2;
        m_nameText.setLayoutData(gd);
    }

    protected void setOkEnabled(boolean enabled) {
        // createContents calls this only after super.createContents, so the OK button already
        // exists by then.
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    }

    private void createViewDefinitionGroup(Composite composite) {
        // With LPD there are labelled source and deploy selectors; otherwise there is only a
        // source selector and the group title is singular.
        if (LPD.isEnabled()) {
            Group group = createGroup("View definition paths", 1, composite);

            new Label(group, SWT.NONE).setText("Source path:");
            m_viewDefSourcePath = new PathSelector(group, SWT.NONE, false);

            new Label(group, SWT.NONE).setText("Deploy path:");
            m_viewDefDeployPath = new PathSelector(group, SWT.NONE, false);
        }
        else {
            Group group = createGroup("View definition path", 1, composite);
            m_viewDefSourcePath = new PathSelector(group, SWT.NONE, false);
        }
    }

    /**
     * The base path is the deploy path when it is enabled and not blank; an enabled but blank
     * deploy path leaves the target untouched. Otherwise the base is the source path. For example,
     * with "C:/mne/ViewDefs" and folderName "Languages", the target gets "C:/mne/Languages" only
     * if both folders exist, and is cleared in every other case.
     */
    protected void autoComplete(PathSelector pathSelector, String folderName) {
        IPath path;

        if (LPD.isEnabled()) {
            if (!m_viewDefDeployPath.isEnabled()) path = new Path(m_viewDefSourcePath.getSelectedPath());
            else if (m_viewDefDeployPath.getSelectedPath() != null && m_viewDefDeployPath.getSelectedPath().trim().length() >= 1)
                path = new Path(m_viewDefDeployPath.getSelectedPath());
            else return;
        }
        else {
            path = new Path(m_viewDefSourcePath.getSelectedPath());
        }

        // A single-segment path such as "C:/ViewDefs" has no parent folder to look for siblings
        // in, so the target is cleared.
        if (path.segmentCount() < 2) {
            pathSelector.setPath("");
        }
        else if (path.toFile().exists()) {
            path = path.removeLastSegments(1).append(folderName);
            if (path.toFile().exists()) pathSelector.setPath(path);
            else pathSelector.setPath("");
        }
        else {
            pathSelector.setPath("");
        }
    }

    /**
     * Autocomplete is turned on only when every target path is blank; any non-blank one leaves the
     * flag as it is rather than clearing it.
     */
    protected void verifyEnableAutoComplete() {
        // If view definition deploy path is set don't enable autocomplete
        if (LPD.isEnabled() && (m_viewDefDeployPath.getSelectedPath().trim().length() >= 1)) {
            return;
        }

        // If language path is set don't enable autocomplete
        if ((m_languagePath.getSelectedPath().trim().length() >= 1)) {
            return;
        }

        // If field help path is set don't enable autocomplete
        if ((m_fieldHelpPath.getSelectedPath().trim().length() >= 1)) {
            return;
        }

        m_autoCompleteEnabled = true;
    }

    private void createLanguageGroup(Composite composite) {
        Group group = createGroup("Language path", 1, composite);
        m_languagePath = new PathSelector(group, SWT.NONE, false);
    }

    private void createFieldHelpGroup(Composite composite) {
        Group group = createGroup("Field help path", 1, composite);
        m_fieldHelpPath = new PathSelector(group, SWT.NONE, false);
    }

    /**
     * The group spans all three columns of the outer grid.
     */
    private Group createGroup(String text, int numColumns, Composite composite) {
        Group group = new Group(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        group.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = numColumns;
        group.setLayout(gridLayout);

        if (text != null && text.length() > 0) {
            group.setText(text);
        }

        return group;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control ctrl = super.createContents(parent);
        setTitle("UI Paths");
        // init2 selects the type, fills the fields from m_site and only then adds listeners, so
        // filling the fields does not trigger validation.
        init2();

        if (LPD.isEnabled()) {
            updateControls();
        }
        verifyEnableAutoComplete();
        // For a new site OK stays off until an edit runs validate.
        setOkEnabled(m_site != null);

        return ctrl;
    }

    private MovexUISite getUISite() {
        return m_resultSite;
    }

    public MovexUISite addSite(boolean isSource) {
        m_isMaster = isSource;
        int result = this.open();
        if (result == OK) return getUISite();
        else return null;
    }

    public MovexUISite edit(MovexUISite site) {
        m_isMaster = site.isMaster();
        m_site = site;
        int result = this.open();
        if (result == OK) return getUISite();
        else return null;
    }

    /**
     * With no site the first type is selected. Otherwise the entry whose text equals the site's
     * type name is selected; if none matches, the selection is left unchanged.
     */
    private void selectType() {
        for (int i = 0; i < m_typeSelector.getItems().length; i++) {
            if (m_site == null)  {
                m_typeSelector.select(i);
                break;}
            if (m_typeSelector.getItem(i).equals(m_site.getTypeName())) {
                m_typeSelector.select(i);
                break;
            }
        }
    }

    /**
     * A null path clears and disables the selector. When editing a site without a source path,
     * this disables the source selector even for a master.
     */
    private void setPath(PathSelector selector, IPath path) {
        if (path == null) {
            selector.setPath("");
            selector.setEnabled(false);
            selector.setToolTipText("");
        }
        else {
            selector.setPath(path);
            selector.setEnabled(true);
            selector.setToolTipText(path.toOSString());
        }
    }

    /**
     * Both the error message and the plain message are cleared first; the checks then run in
     * order, and the first failure keeps its message and returns false.
     */
    protected boolean validate() {
        this.setMessage(null, IMessageProvider.ERROR);
        this.setMessage(null);

        if (!validateName()) return false;
        if (!validatePaths()) return false;
        if (!validateViewDefPaths()) return false;

        return true;
    }

    private boolean validateName() {
        if (m_nameText.getText() == null || m_nameText.getText().trim().length() < 1) {
            this.setMessage("A name for the site must be entered", IMessageProvider.ERROR);
            return false;
        }
        return true;
    }

    /**
     * Every path, empty or not, goes through isValidPath: an empty path passes, and any other path
     * must exist.
     */
    private boolean validatePaths() {
        String[] paths;
        if (LPD.isEnabled()) {
            paths = new String[] { m_viewDefSourcePath.getSelectedPath(), m_viewDefDeployPath.getSelectedPath(),
                    m_languagePath.getSelectedPath(), m_fieldHelpPath.getSelectedPath() };
        }
        else {
            paths = new String[] { m_viewDefSourcePath.getSelectedPath(), m_languagePath.getSelectedPath(),
                    m_fieldHelpPath.getSelectedPath() };
        }

        for (int i = 0; i < paths.length; i++) {
            if (!isValidPath(paths[i])) {
                setMessage(paths[i] + " is not a valid path", IMessageProvider.ERROR);
                return false;
            }
        }

        return true;
    }

    /**
     * Only a master gets these checks. A source path without a deploy path fails only when the
     * selected type is an MNESite12XX; a deploy path without a source path fails only when the
     * deploy selector is enabled.
     */
    private boolean validateViewDefPaths() {
        if (!m_isMaster) return true;

        if (!isValidPath(m_viewDefSourcePath.getSelectedPath())) {
            setMessage(m_viewDefSourcePath.getSelectedPath() + " is invalid");
            return false;
        }

        if (LPD.isEnabled()) {
            if (!isValidPath(m_viewDefDeployPath.getSelectedPath())) {
                setMessage(m_viewDefDeployPath.getSelectedPath() + " is invalid");
                return false;
            }

            if (!isEmptyPath(m_viewDefSourcePath) && isEmptyPath(m_viewDefDeployPath)
                    && m_typeSelector.getData(String.valueOf(m_typeSelector.getSelectionIndex())) instanceof MNESite12XX) {
                setMessage("Since a view definition source path is provided you must also provide a deploy path",
                           IMessageProvider.ERROR);
                return false;
            }

            if (m_viewDefDeployPath.isEnabled() && isEmptyPath(m_viewDefSourcePath) && !isEmptyPath(m_viewDefDeployPath)) {
                setMessage("Since a view definition deploy path is provided you must also provide a source path",
                           IMessageProvider.ERROR);
                return false;
            }
        }

        return true;
    }

    /**
     * A disabled selector never counts as empty, so the pairing rules in validateViewDefPaths skip
     * it.
     */
    private boolean isEmptyPath(PathSelector pathSelector) {
        if (pathSelector.isEnabled() && isEmptyPath(pathSelector.getSelectedPath())) return true;
        else return false;
    }

    /**
     * Only null or zero-length strings count as empty, so " " is not empty and has to pass
     * existPath.
     */
    private boolean isEmptyPath(String path) {
        if (path != null && path.length() != 0) return false;
        else return true;
    }

    private boolean isValidPath(String path) {
        if (isEmptyPath(path) || existPath(path)) return true;
        else return false;
    }

    /**
     * The path must exist and its absolute form must equal its canonical form, ignoring case. A
     * path such as "C:/a/../b" keeps ".." in the absolute form but not in the canonical one, so it
     * fails. An IOException also counts as not existing.
     */
    private boolean existPath(String path) {
        IPath p = new Path(path);
        File pathFile = p.toFile();

        try {
            String canPath = pathFile.getCanonicalPath();
            String absPath = pathFile.getAbsolutePath();
            if (pathFile.exists() && absPath.equalsIgnoreCase(canPath)) return true;
            else return false;
        }
        catch (IOException ioe) {
            return false;
        }
    }

    @Override
    protected void okPressed() {
        // The result is the site object stored with the selected type entry, and all field values
        // are written into it.
        if (LPD.isEnabled()) { // Get the selected site type
            m_resultSite = (MovexUISite) m_typeSelector.getData(String.valueOf(m_typeSelector.getSelectionIndex()));
        }
        else { // Always the first one
            // Without LPD the first supported type is always used; an empty list would throw here.
            m_resultSite = m_system.listSupportedUITypes()[0];
        }
        m_resultSite.setAsMaster(m_isMaster);
        m_resultSite.setName(m_nameText.getText());
        m_resultSite.setViewDefSourcePath(m_viewDefSourcePath.getSelectedPath());

        // The deploy path is only written when LPD is enabled, because only then does its selector
        // exist.
        if (LPD.isEnabled()) m_resultSite.setViewDefDeployPath(m_viewDefDeployPath.getSelectedPath());
        m_resultSite.setLanguagePath(m_languagePath.getSelectedPath());
        m_resultSite.setFieldHelpPath(m_fieldHelpPath.getSelectedPath());
        super.okPressed();
    }

    private void init2() {
        if (LPD.isEnabled()) {
            selectType();
            updateControls();
        }
        initValues();
        addListeners();
    }

    private void initValues() {
        if (LPD.isEnabled()) selectType();
        if (m_site != null) {
            m_nameText.setText(m_site.getName());
            setPath(m_viewDefSourcePath, m_site.getViewDefSourcePath());

            if (LPD.isEnabled()) setPath(m_viewDefDeployPath, m_site.getViewDefDeployPath());
            m_languagePath.setPath(m_site.getLanguagePath());
            m_fieldHelpPath.setPath(m_site.getFieldHelpPath());
        }
    }

    /**
     * Type and deploy listeners are added only with LPD, because only then do those widgets exist.
     */
    private void addListeners() {
        if (LPD.isEnabled()) {
            addTypeListener();
            addViewDefDeployListener();
        }
        addNameListener();
        addViewDefSourceListener();
        addLanguageListener();
        addFieldHelpListener();
    }

    private void addTypeListener() {
        // With no types, no selection listener is added.
        if (m_typeSelector.getItemCount() > 0) {
            m_typeSelector.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                public void widgetSelected(SelectionEvent e) {
                    updateControls();
                    setOkEnabled(validate());
                }
            });
        }
    }

    private void addNameListener() {
        m_nameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setOkEnabled(validate());
            }
        });
    }

    private void addViewDefSourceListener() {
        m_viewDefSourcePath.addPathModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Autocomplete runs before the flag is checked again; filling the targets never
                // clears the flag, so it keeps working until the user focuses a target.
                if (m_autoCompleteEnabled) {
                    autoComplete(m_languagePath, "Languages");
                    autoComplete(m_fieldHelpPath, "Help");
                }
                verifyEnableAutoComplete();
                setOkEnabled(validate());
            }
        });
    }

    private void addViewDefDeployListener() {
        m_viewDefDeployPath.addPathModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (m_autoCompleteEnabled) {
                    autoComplete(m_languagePath, "Languages");
                    autoComplete(m_fieldHelpPath, "Help");
                }
                verifyEnableAutoComplete();
                setOkEnabled(validate());
            }
        });
    }

    private void addLanguageListener() {
        m_languagePath.addPathModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setOkEnabled(validate());
            }
        });

        // Focusing the language field stops autocomplete. Leaving it turns autocomplete back on
        // only if all target paths are blank again.
        m_languagePath.addPathFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                m_autoCompleteEnabled = false;
            }

            public void focusLost(FocusEvent e) {
                verifyEnableAutoComplete();
            }
        });
    }

    private void addFieldHelpListener() {
        m_fieldHelpPath.addPathModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setOkEnabled(validate());
            }
        });

        // Works the same way as the language focus listener, so the user typing in either target
        // field takes it over from autocomplete.
        m_fieldHelpPath.addPathFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                m_autoCompleteEnabled = false;
            }

            public void focusLost(FocusEvent e) {
                verifyEnableAutoComplete();
            }
        });
    }
}
