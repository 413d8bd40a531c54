package com.galtarel.mak.ui.preferences;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;
import com.galtarel.mak.core.validation.Validator;
import com.galtarel.mak.ui.common.AbstractMAKTitleAreaDialog;
import com.galtarel.mak.ui.preferences.check.AccessTabCheck;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

final class AccessTab extends AbstractTab {

    /**
     * This class provides the dialog that will be used to create a notification
     * for when a license keys is about to expire.
     */
    public final class NotificationCreationDialog extends
            AbstractMAKTitleAreaDialog {

        /**  The widget for selecting the date when a notification should be raised */
        protected DateTime m_date;

        /**
         * This is the constructor for this class.
         *
         * @param shell this is the shell for the preferece page
         */
        public NotificationCreationDialog(Shell shell) {
            super(shell);
        }

        protected Control createDialogArea(Composite parent) {
            Composite panel = (Composite) super.createDialogArea(parent);

            setTitle("Setup License Expiration Notification");

            GridData layoutData = new GridData(SWT.FILL,
                    SWT.FILL, true, true);
            // A SWT.WRAP label wraps only when its width is bounded; the width hint provides that
            // bound for the long message below.
            layoutData.widthHint = 300;
            panel.setLayoutData(layoutData);

            GridLayout layout = new GridLayout();
            layout.marginWidth = 5;
            layout.marginHeight = 5;
            panel.setLayout(layout);

            StringBuffer msg = new StringBuffer();
            msg.append("A MAK license key is valid for nine months after ");
            msg.append("it was ordered/created. If you want a ");
            msg.append("license expiration notification to be displayed after a certain date, ");
            msg
                    .append("select a date below and click OK. The default date selected below ");
            msg.append("is 8 months from now. ");
            msg
                    .append("\n\nIf you do not want to setup a notification, just click Cancel.");

            Label label = new Label(panel, SWT.WRAP);
            label.setText(msg.toString());
            label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, true,
                    true));

            m_date = new DateTime(panel, SWT.DATE | SWT.BORDER);
            m_date.setLayoutData(new GridData(SWT.NONE, SWT.NONE,
                    true, true));

            // The default is eight months ahead, inside the nine-month window check() allows.
            // check() runs only on selection, so OK starts enabled for this default.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 8);
            // SWT DateTime and Calendar both count months from zero, so the month value passes
            // across unchanged.
            m_date.setDate(calendar.get(Calendar.YEAR), calendar
                    .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            m_date.addSelectionListener(createDateSelectionListener());
            return panel;
        }

        /**
         * This method creates a listener for date selections, and based on the
         * date selected checks that it's a valid date
         *
         * @return a selection listener that performs the required tasks for
         *         when a date is being selected in the dialog.
         */
        private SelectionListener createDateSelectionListener() {
            return new SelectionListener() {
                public void widgetSelected(SelectionEvent e) {
                    Calendar selection = Calendar.getInstance();
                    selection.set(m_date.getYear(), m_date.getMonth(), m_date
                            .getDay());
                    check(selection);
                }

                // Default selection (e.g. pressing Enter) goes through the same validation as a
                // normal selection.
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }
            };
        }

        /**
         * This methods checks the date being set to a) not be in the past, and
         * b) not be more than 9 months from the current date (since that will
         * be the time when the key will expire). If the selected date isn't
         * valid the OK button is disabled and a warning message is shown to the
         * user.
         *
         * @param selection the date that the user selected
         */
        protected void check(Calendar selection) {
            Calendar now = Calendar.getInstance();

            // An invalid date disables OK and returns at once, so only one warning shows at a time
            // and the upper-bound test runs only for dates not in the past.
            if (selection.before(now)) {
                setMessage("Notification date is being set in the past",
                        IMessageProvider.WARNING);
                // Any selection earlier than this moment counts as past. The selection keeps the
                // time of day it was built with, so even today's date usually falls just before
                // the freshly created now and is rejected.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                return;
            }

            // The upper bound is nine months from now, matching the key lifetime stated in the
            // dialog text. Adding months clamps the day to the target month's length, so the 31st
            // can land on the 28th, 29th or 30th.
            now.add(Calendar.MONTH, 9);
            if (selection.after(now)) {
                setMessage(
                        "Notification date is being set more than nine months away, i.e. after the license key has expired",
                        IMessageProvider.WARNING);
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                return;
            }

            // Both tests passed, so OK is re-enabled and any earlier warning is cleared.
            getButton(IDialogConstants.OK_ID).setEnabled(true);
            setMessage(null);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.dialogs.Dialog#okPressed()
         */
        protected void okPressed() {
            // The stored date has the chosen day with the current time of day, because only year,
            // month and day are overwritten.
            Calendar selection = Calendar.getInstance();
            selection.set(m_date.getYear(), m_date.getMonth(), m_date.getDay());
            License.setNotificationDate(selection.getTime());
            super.okPressed();
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
         */
        protected void cancelPressed() {
            // Cancel passes null, so closing without a date does not leave a notification date
            // from this dialog.
            License.setNotificationDate(null);
            super.cancelPressed();
        }

        /**
         * (non-Javadoc)
         *
         * @see com.galtarel.mak.ui.common.help.HelpEnabler#isHelpAvailable()
         */
        public boolean isHelpAvailable() {
            return false;
        }
    }

    /** The chain listener config property name for the server address.*/
    public static final String CONTROL_SERVER = "AccessCtrlServer";

    /** The chain listener config property name for the server port.*/
    public static final String CONTROL_PORT = "AccessCtrlPort";

    /** The IP adress of the local machine running MAK, used for license purposes*/
    private static String iPADDRESS = null;
    static {
        // Resolved once when the class loads. Every tab instance shows the same address, and
        // "(unknown)" stands in when the local host cannot be resolved.
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            iPADDRESS = inetAddress.getHostAddress();
        } catch (UnknownHostException unknownHostException) {
            iPADDRESS = "(unknown)";
        }
    }

    /**  The parent preferences page where this tab is located */
    protected final MAKPreferencePage m_parent;

    /**  The editor for the license key */
    protected Text m_licenseKey;
    /**  The editor for the license server address */
    protected Text m_licenseServerAddress;
    /**  The editor for the license server port */
    protected Text m_licenseServerPort;
    /**  The button from which a user should press to apply the license information */
    protected Button m_applyLicense;
    /**  The checkbox to set password protection in the server */
    protected Button m_usePassword;
    /**  The password widget to set password protection in the server */
    protected Text m_password1;
    /**  The password confirmation widget to set password protection in the server */
    protected Text m_password2;
    /**  The checkbox for the 'operate on output' setting */
    protected Button m_accessOut;
    /**  The checkbox for the 'access to view' setting */
    protected Button m_accessView;
    /**  The checkbox for the 'access to language' setting */
    protected Button m_accessLanguage;
    /**  The checkbox for the 'access to field help' setting */
    protected Button m_accessFieldHelp;
    /**  The checkbox for the 'access to programs' setting */
    protected Button m_accessPrograms;
    /**  The checkbox for the 'access to data base' setting */
    protected Button m_accessDB;
    /**  The checkbox for the 'access to data structures' setting */
    protected Button m_accessStruct;
    /**  The checkbox for the 'Debug allowed' setting */
    protected Button m_accessDebug;
    /**  A flag used to indicate if this tab is dirty or not */
    protected boolean m_isDirty;
    /**  A flag used to indicate if the server address and/or port is dirty or not */
    protected boolean m_adressOrPortIsDirty;

    /**
     * This is the constructor for this class.
     *
     * @param shell this is the shell for the preferece page
     * @param tabFolder this is the tab folder that will hold this tab
     * @param parent this is the parent preferences page
     */
    public AccessTab(final Shell shell, final TabFolder tabFolder,
            final MAKPreferencePage parent) {
        super(shell);
        m_parent = parent;

        Composite tabComposite = createTabComposite(tabFolder,
                Labels.getString("AccessTab.title"), 1);

        ModifyListener licenseListner = new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                m_adressOrPortIsDirty = true;
                changeLicenseState();
            }
        };

        // Default to 8555
        if (MAKPreferences.getLicenseServerPort().length() == 0) {
            MAKPreferences.setLicenseServerPort("8555");
        }

        // The server editors must exist before the key editor, and each editor's text is set
        // before its listener is attached. That way setting the initial values neither marks the
        // address or port dirty nor calls changeLicenseState before m_licenseKey and
        // m_applyLicense exist.
        createLicenseServer(tabComposite, licenseListner);
        createLicenseKey(tabComposite, licenseListner);
        createAccessControl(tabComposite);
    }

    /**
     * This method creates the composite for setting up the license server
     * details.
     *
     * @param tabComposite this composite will hold the data for the license
     *            server
     * @param licenseListner the listener that will check if license data has
     *            been set
     */
    private void createLicenseServer(final Composite tabComposite,
            final ModifyListener licenseListner) {
        // Create access group
        Group licenseGroup = createGroup(tabComposite, Labels
                .getString("AccessTab.License.title"), 2, false);

        m_licenseServerAddress = createTextEditor(licenseGroup, Labels
                .getString("AccessTab.License.server_address"), 1);
        m_licenseServerAddress.setText(MAKPreferences.getLicenseServerAddress());
        m_licenseServerAddress.addModifyListener(licenseListner);

        m_licenseServerPort = createIntegerEditor(licenseGroup, Labels
                .getString("AccessTab.License.server_port"), 1);
        m_licenseServerPort.setText(MAKPreferences.getLicenseServerPort());
        m_licenseServerPort.addModifyListener(licenseListner);

        createLabel(licenseGroup, Labels
                .getString("AccessTab.License.local_address"));

        Text ipNumber = createText(licenseGroup, 1, false);
        ipNumber.setEditable(false);
        ipNumber.setToolTipText(Labels
                .getString("AccessTab.License.local_address.tooltip"));
        // Read-only, semicolon-separated text in which every field, including the last, ends with
        // ';'. The date field is today plus nine months in yyyyMMdd form.
        StringBuffer buffer = new StringBuffer();
        buffer.append("MAK");
        buffer.append(';');
        buffer.append(iPADDRESS);
        buffer.append(';');
        buffer.append("5");
        buffer.append(';');
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.MONTH, 9);
        buffer.append(new SimpleDateFormat("yyyyMMdd").format(expires
                .getTime()));
        buffer.append(';');
        buffer.append("<Customer-name>");
        buffer.append(';');
        ipNumber.setText(buffer.toString());
    }

    /**
     * This method creates the composite for setting and saving the license key.
     *
     * @param tabComposite this composite will hold the data for the license key
     * @param licenseListner the listener that will check if license data has
     *            been set
     */
    private void createLicenseKey(final Composite tabComposite,
            final ModifyListener licenseListner) {
        // Create access group
        Group keyGroup = createGroup(tabComposite, Labels
                .getString("AccessTab.Key.title"), 3, false);

        // Show the license key
        m_licenseKey = createTextEditor(keyGroup, Labels
                .getString("AccessTab.License.key"), 1);
        m_licenseKey.addModifyListener(licenseListner);

        // Create and add activate button
        m_applyLicense = createButton(keyGroup, Labels.getString("unlock"));
        final GridData layoutData = new GridData();
        layoutData.horizontalAlignment = GridData.END;
        layoutData.verticalAlignment = GridData.CENTER;
        m_applyLicense.setLayoutData(layoutData);
        m_applyLicense.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                applyLicense();
            }
        });

    }

    /**
     * This method opens the dialog that will allow the user to specify
     * information for when a license expiration notification should be raised.
     */
    protected void popupNotificationCreationDlg() {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec runs the dialog on the UI thread and returns only after run() finishes,
        // whichever thread calls this.
        display.syncExec(new Runnable() {
            public void run() {
                NotificationCreationDialog dlg = new NotificationCreationDialog(
                        display.getActiveShell());
                dlg.open();
            }
        });
    }

    /**
     * This method creates the composite for setting up the specific access
     * control data for the server, such as if a password should be used and
     * what the password should be, and what should be controlled.
     *
     * @param tabComposite this composite will hold the data for the access
     *            control information
     */
    private void createAccessControl(final Composite tabComposite) {

        // Create access group
        Group accessGroup = createGroup(tabComposite, Labels
                .getString("AccessTab.Control.title"), 3, true);
        createAccessPasswords(accessGroup);
        createAccessCheckboxes(accessGroup);

    }

    /**
     * This method creates the part of the Accress Control tab that contains
     * information about the server password.
     *
     * @param accessGroup the group where the data should be located
     */
    private void createAccessPasswords(final Group accessGroup) {
        // Define sub Group
        Composite accessGroupSub = new Composite(accessGroup, SWT.NONE);

        GridData layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.verticalAlignment = SWT.BEGINNING;
        layoutData.grabExcessHorizontalSpace = true;
        // Spans all three columns of the access group so the password rows sit above the checkbox
        // grid.
        layoutData.horizontalSpan = 3;
        accessGroupSub.setLayoutData(layoutData);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 0;
        accessGroupSub.setLayout(gridLayout);

        m_usePassword = createCheckbox(accessGroupSub, Labels
                .getString("AccessTab.Password.use"), 2);
        m_usePassword.setToolTipText(Labels
                .getString("AccessTab.Password.use.tooltip"));
        m_usePassword.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent arg0) {
                togglePassword();
                // togglePassword runs first, so validation sees the fields already enabled,
                // disabled or cleared.
                m_parent.checkValid();
            }

            public void widgetDefaultSelected(SelectionEvent arg0) {
                togglePassword();
                m_parent.checkValid();
            }
        });

        ModifyListener modifyListner = new ModifyListener() {
            public void modifyText(final ModifyEvent arg0) {
                m_isDirty = true;
                m_parent.checkValid();
            }
        };

        m_password1 = createTextEditor(accessGroupSub, Labels
                .getString("AccessTab.Password.pwd"), 1);
        m_password1.setEchoChar('*');
        m_password1.addModifyListener(modifyListner);

        m_password2 = createTextEditor(accessGroupSub, Labels
                .getString("AccessTab.Password.confirm"), 1);
        m_password2.setEchoChar('*');
        m_password2.addModifyListener(modifyListner);
    }

    /**
     * This method creates the part of the Accress Control tab that contains
     * information about which actions that restricted/controlled.
     *
     * @param accessGroup the group where the data should be located
     */
    private void createAccessCheckboxes(final Group accessGroup) {
        Label lbl = createLabel(accessGroup, Labels
                .getString("AccessTab.Control.subtitle"));
        GridData layoutData = new GridData();
        layoutData.horizontalSpan = 3;
        lbl.setLayoutData(layoutData);

        SelectionListener selectionListner = new SelectionListener() {
            public void widgetSelected(final SelectionEvent arg0) {
                // Any checkbox click marks the tab dirty; save() writes the access settings only
                // when this flag is set.
                m_isDirty = true;
            }

            public void widgetDefaultSelected(final SelectionEvent arg0) {
                m_isDirty = true;
            }
        };
        m_accessOut = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.out"), 1);
        m_accessOut.addSelectionListener(selectionListner);

        m_accessLanguage = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.lang"), 1);
        m_accessLanguage.addSelectionListener(selectionListner);

        m_accessPrograms = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.prg"), 1);
        m_accessPrograms.addSelectionListener(selectionListner);

        m_accessView = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.view"), 1);
        m_accessView.addSelectionListener(selectionListner);

        m_accessFieldHelp = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.field"), 1);
        m_accessFieldHelp.addSelectionListener(selectionListner);

        m_accessDB = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.db"), 1);
        m_accessDB.addSelectionListener(selectionListner);

        m_accessDebug = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.debug"), 1);
        m_accessDebug.addSelectionListener(selectionListner);

        // An empty filler cell in the 3-column grid. The seven boxes above fill two rows and one
        // cell, so this pushes the struct checkbox into the third column.
        new Label(accessGroup, SWT.NONE);
        m_accessStruct = createCheckbox(accessGroup, Labels
                .getString("AccessTab.Control.struct"), 1);
        m_accessStruct.addSelectionListener(selectionListner);
    }

    /**
     * This method toggles the password between being used and not being used.
     */
    protected void togglePassword() {
        m_isDirty = true;
        boolean usePassword = m_usePassword.getSelection();
        m_password1.setEnabled(usePassword);
        m_password2.setEnabled(usePassword);

        // Unticking clears both fields, so old text is not validated or saved. The setText calls
        // fire the modify listener, which marks the tab dirty.
        if (!usePassword) {
            // Clear possible old values
            m_password1.setText("");
            m_password2.setText("");
        }
    }

    /**
     * This method is used to change the state of the license related widgets
     * based on if a license key have been set or not.
     */
    protected void changeLicenseState() {
        // Check all three license boxes
        String licenseKey = m_licenseKey.getText();
        String address = m_licenseServerAddress.getText();
        String port = m_licenseServerPort.getText();
        boolean validKey = licenseKey != null && licenseKey.length() > 0;
        boolean validAddress = address != null && address.length() > 0;
        boolean validPort = port != null && port.length() > 0;

        // The key can be edited only once both address and port are non-empty. Applying also needs
        // a non-empty key.
        m_licenseKey.setEnabled(validAddress && validPort);
        m_applyLicense.setEnabled(validKey && validAddress && validPort);
    }

    /**
     * This method applies the entered license key against the given license
     * server and, on success, offers to set up an expiration notification.
     */
    protected void applyLicense() {
        // The button is disabled while the key is applied. Only checkPort or a later text change
        // through changeLicenseState enables it again.
        m_applyLicense.setEnabled(false);
        String licenseKey = m_licenseKey.getText();
        String address = m_licenseServerAddress.getText();
        // The port text is parsed directly; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        int port = Integer.parseInt(m_licenseServerPort.getText());

        int result = License.setLicense(licenseKey, address, port);
        m_isDirty = true;
        // Access widgets are enabled only when the server accepted the key (result 0) and the key
        // field is not empty.
        enableConfig(result == 0 && m_licenseKey.getText().length() > 0);
        if (result != 0) {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    "License Problem", License.getLicenseMessage(result));
        } else if (!License.isTemporaryKey()) {
            popupNotificationCreationDlg();
        }
    }

    /**
     * This method checks that the specified port (<code>port</code>)is valid,
     * which currently is defined as it being in the range of
     * <code>0 <= port <= 65535</code>.
     *
     * @param port the port that should be checked
     * @return <code>true</code> if the port is valid
     */
    private boolean checkPort(final int port) {
        // Valid ports are 0 through 65535 inclusive. On failure the apply button is re-enabled so
        // the user can correct the value and retry.
        if (port < 0 || port > 65535) {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    "Port out of range", "The port (" + port
                            + ") is out of range.");
            m_applyLicense.setEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * This method is used to enable or disable all configuration widgets based
     * on the passed <code>enableWidgets</code>.
     *
     * @param enableWidgets if <code>true</code> all widgets are enabled,
     *            otherwise they will be disabled
     */
    private void enableConfig(final boolean enableWidgets) {

        m_accessOut.setEnabled(enableWidgets);
        m_accessView.setEnabled(enableWidgets);
        m_accessLanguage.setEnabled(enableWidgets);
        m_accessFieldHelp.setEnabled(enableWidgets);
        m_accessDebug.setEnabled(enableWidgets);

        m_accessDB.setEnabled(enableWidgets);
        m_accessPrograms.setEnabled(enableWidgets);
        m_accessStruct.setEnabled(enableWidgets);

        m_usePassword.setEnabled(enableWidgets);
        // The password checkbox is ticked only when a key is specified and password use is stored.
        // The password fields are then enabled only if the config is enabled and the box is
        // ticked.
        m_usePassword.setSelection(License.isKeySpecified() && License.getUsePW());
        boolean usePassword = m_usePassword.getSelection();
        m_password1.setEnabled(enableWidgets && usePassword);
        m_password2.setEnabled(enableWidgets && usePassword);

        // Selections are reloaded from License after enabling, so the checkboxes always show the
        // stored state, not the user's unsaved clicks.
        m_accessDB.setSelection(License.isControlDb());
        m_accessPrograms.setSelection(License.isControlPgm());
        m_accessStruct.setSelection(License.isControlDS());

        m_accessOut.setSelection(License.isControlOut());
        m_accessView.setSelection(License.isControlDisplay());
        m_accessLanguage.setSelection(License.isControlLanguage());
        m_accessFieldHelp.setSelection(License.isControlFieldHelp());
        m_accessDebug.setSelection(License.isControlDebug());
        m_parent.checkValid();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.galtarel.mak.ui.preferences.AbstractTab#initialize()
     */
    public void initialize() {
        // Initializing license information
        m_licenseServerAddress
                .setText(MAKPreferences.getLicenseServerAddress());
        // Setting these texts fires the license listener, which marks address or port dirty. The
        // flag is reset at the end of this method for that reason.
        m_licenseServerPort.setText(MAKPreferences.getLicenseServerPort());

        changeLicenseState();

        // Initializing acess control information
        enableConfig(false);
        revertConfig();

        AccessTabCheck accessTabCheck = new AccessTabCheck(m_usePassword,
                m_password1, m_password2);
        Validator.register(accessTabCheck, "accessChecks");

        // Cleared last, after every setText that fires the license listener, so opening the tab
        // does not count as a server change.
        m_adressOrPortIsDirty = false;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.galtarel.mak.ui.preferences.AbstractTab#restoreDefaults()
     */
    public void restoreDefaults() {
        // Reset the license key
        m_licenseKey.setText("");

        // Reset server address and port to default
        String address = MAKPreferences.getLicenseServerAddress();
        String port = MAKPreferences.getLicenseServerPort();
        m_licenseServerAddress.setText(address);
        m_licenseServerPort.setText(port);

        changeLicenseState();
        // Update license server
        License.setLicense("", address, Integer.parseInt(port));
        revertConfig();
    }

    /**
     * This method is used to revert to the orignial (saved) values
     */
    private void revertConfig() {
        // Restore from old saved values
        m_usePassword.setSelection(License.isKeySpecified() && License.getUsePW());
        // Password fields are filled only when a stored password exists and is in use; otherwise
        // they keep their current text.
        if (License.getPw() != null && License.getUsePW()) {
            m_password1.setText(License.getPw());
            m_password2.setText(License.getPw());
        }
        // Access control
        m_accessDB.setSelection(License.isControlDb());
        m_accessPrograms.setSelection(License.isControlPgm());
        m_accessStruct.setSelection(License.isControlDS());
        m_accessOut.setSelection(License.isControlOut());
        m_accessView.setSelection(License.isControlDisplay());
        m_accessLanguage.setSelection(License.isControlLanguage());
        m_accessFieldHelp.setSelection(License.isControlFieldHelp());
        m_accessDebug.setSelection(License.isControlDebug());
        // The reload itself must not count as a user change, so the dirty flag is cleared after
        // all selections are set.
        m_isDirty = false;
        m_parent.checkValid();
    }

    /**
     * This method is used to save the configuration data.
     *
     */
    public void save() {
        // Check if we have to get new server and/or port values
        if (m_adressOrPortIsDirty) {
            setServer();
        }
        // Access settings are written only when something changed and License.check() returns 0.
        if (m_isDirty && License.check() == 0) {
            // Control
            boolean usePassword = m_usePassword.getSelection();
            // The use-password flag is stored as selected. The password text is stored only when
            // it also passes checkPwd.
            License.setUsePW(usePassword);
            if (usePassword && checkPwd()) {
                License.setPassword(m_password1.getText());
            }
            boolean out = m_accessOut.getSelection();
            License.setControlOut(out);

            boolean view = m_accessView.getSelection();
            License.setControlDisplay(view);

            boolean lang = m_accessLanguage.getSelection();
            License.setControlLanguage(lang);

            boolean fh = m_accessFieldHelp.getSelection();
            License.setControlFieldHelp(fh);

            boolean pgm = m_accessPrograms.getSelection();
            License.setControlPgm(pgm);

            boolean db = m_accessDB.getSelection();
            License.setControlDb(db);

            boolean ds = m_accessStruct.getSelection();
            License.setControlDS(ds);

            boolean dbg = m_accessDebug.getSelection();
            License.setControlDebug(dbg);

            // All setters above run before one save. A failed save shows an error but leaves the
            // widgets as they are.
            if (!License.save()) {
                String title = "Failed to  save license settings";
                String msg = "Could not save license settings. Check log file for more information.";
                MessageDialog.openError(Display.getDefault().getActiveShell(),
                        title, msg);
            }
        }
    }

    /**
     * This method is used to set the server address and port to be used for
     * communication with the license server. If no license server is found at
     * the given address and port the recorded address and port is restored.
     */
    private void setServer() {
        String address = m_licenseServerAddress.getText();
        String portValue = m_licenseServerPort.getText();
        // An empty address or port shows an error and changes nothing in License or the
        // preferences.
        if (address.length() == 0 || portValue.length() == 0) {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    "Invalid License server values", Messages
                            .getString("SecurityDialog.error.invalid_server_values"));

        } else {
            int port = Integer.parseInt(portValue);
            String oldAddress = License.getLicenseServer();
            int oldPort = License.getLicenseServerPort();
            if (checkPort(port)) {
                // Do a check on servers
                License.setServer(address, port);
                int result = License.check();
                // Results 1 and 3 restore the previous address and port. Any other result,
                // including other non-zero codes, stores the new values.
                if (result == 1 || result == 3) {
                    // Server against key are not found resume state
                    License.setServer(oldAddress, oldPort);
                    MessageDialog.openError(Display.getDefault()
                            .getActiveShell(), "License problem", License
                            .getLicenseMessage(result));
                } else {
                    // All OK just store new values
                    MAKPreferences.setLicenseServerAddress(address);
                    // The port is stored from the parsed int, so text such as "08555" is saved as
                    // "8555".
                    MAKPreferences.setLicenseServerPort(port + "");
                }
            }
        }
    }

    /**
     * This method is used to make sure that the passwords entered are correct.
     */
    private boolean checkPwd() {
        String pwd1 = m_password1.getText();
        String pwd2 = m_password2.getText();
        // A mismatch is reported before length. Focus moves to the field to correct before the
        // modal error opens.
        if (!pwd1.equals(pwd2)) {
            m_password2.setFocus();
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    "Password error", Messages
                            .getString("SecurityDialog.error.password_mismatch"));

            return false;
        }

        // The length is measured after trimming, so "  abcde " counts as 5 and is rejected. The
        // untrimmed text is what save() stores.
        if (pwd1.trim().length() < 6) {
            m_password1.setFocus();
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    "Password error", Messages
                            .getString("SecurityDialog.error.password_length"));
            return false;
        }
        return true;
    }
}
