/*
 * Preference page for the MDP URL and password. createContents builds a two-column group and then
 * fills both fields from MAKPreferences, turning null into an empty string. On OK, the fields are
 * checked for emptiness and then the URL syntax is checked. If a check fails, an error message is
 * shown and false is returned. If both pass, the trimmed values are stored and the error message
 * is cleared.
 */
package com.galtarel.mak.ui.preferences;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.text.Messages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the MDP settings.
 */
public class MDPPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Both fields are created in createGroup and read in initDetails, store and the check methods.
     */
    private Text m_textUrl;
    private Text m_textPass;
    
    public void init(IWorkbench workbench) {        

    }
    
    protected final Control createContents(Composite parent) {
        Composite pageArea = new Composite(parent, SWT.NONE);
        pageArea.setLayout(new GridLayout());
        pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        createGroup(pageArea);
        // initDetails must run after createGroup, because it writes into the text fields created
        // there.
        initDetails();
        return pageArea;
    }
    
    private void createGroup(Composite pageArea) {
        Group group = new Group(pageArea, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_BOTH));
        group.setText("MDP Settings");

        Label labelUrl = new Label(group, SWT.NONE);
        labelUrl.setText("URL*:");
        m_textUrl = new Text(group, SWT.SINGLE | SWT.BORDER);
        m_textUrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // The hint row follows the URL field, so it appears between the URL and password rows.
        createLegend(group, Messages.getString("MDPPreferencePage.url_hint"));

        Label labelPass = new Label(group, SWT.NONE);
        labelPass.setText("Password*:");
        // SWT.PASSWORD masks the typed characters.
        m_textPass = new Text(group, SWT.PASSWORD | SWT.BORDER | SWT.FILL);
        m_textPass.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    private void createLegend(Group group, String string) {
        // The empty label takes the first column, so the hint appears under the URL field in the
        // second column.
        Label label1 = new Label(group, SWT.NONE);
        label1.setText("");
        Label label2 = new Label(group, SWT.NONE);
        label2.setText(string);
        // The hint is drawn in small italic type to set it apart from the field labels.
        label2.setFont(new Font(label2.getDisplay(), "Arial", 6, SWT.ITALIC));
    }

    /**
     * Initialize values from store, set default values
     */
    private void initDetails() {
        // nvl turns a missing stored value into an empty field, because setText cannot be given
        // null.
        m_textUrl.setText(nvl(MAKPreferences.getMdpUrl()));
        m_textPass.setText(nvl(MAKPreferences.getMdpPassword()));
    }

    private String nvl(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Validate and store values
     */
    public final boolean performOk() {
        // When validation fails, the check that failed has already set the error message, and
        // false keeps the dialog open.
        if (validate()) {
            store();
            setErrorMessage(null);
        } else {
            return false;
        }
        return super.performOk();
    }
    
    /**
     * Store values
     */
    private void store() {
        // Values are trimmed only when stored. The checks look at the raw field text.
        MAKPreferences.setMdpUrl(m_textUrl.getText().trim());
        MAKPreferences.setMdpPassword(m_textPass.getText().trim());
    }

    /** 
     * @return true if all values are valid
     */
    private boolean validate() {
        // The checks short-circuit: the URL syntax is checked only when both fields are non-empty,
        // so one error message is shown at a time.
        if (checkEmpty() && checkUrl()) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean checkEmpty() {
        // The URL is checked before the password, so when both are empty only the URL error is
        // shown.
        if (m_textUrl.getText().length() == 0) {
            setErrorMessage(Messages.getString("MDPPreferencePage.url_empty"));
            return false;
        }
        if (m_textPass.getText().length() == 0) {
            setErrorMessage(Messages.getString("MDPPreferencePage.pass_empty"));
            return false;
        }
        return true;
    }
    
    private boolean checkUrl() {
        try {
            // The URL constructor only parses the text, with no connection made. A value with no
            // protocol prefix, such as a bare host name, throws MalformedURLException.
            new URL(m_textUrl.getText());
            return true;
        } catch (MalformedURLException e) {
            setErrorMessage(Messages.getString("MDPPreferencePage.url_invalid"));
            return false;
        }
    }
}
