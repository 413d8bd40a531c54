package com.galtarel.mak.ui.preferences.check;

import com.galtarel.mak.core.util.License;
import com.galtarel.mak.core.validation.AbstractCheck;
import com.galtarel.mak.ui.text.Messages;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The check performed when any change is made and the page is validated.
 * 
 * <p>The dialog is only allowed to be saved if:<ul>
 * <li>A valid license key exist
 * <li>If use password is enabled the two passwords must match and be at least 6 characters long (ignoring
 * surrounding spaces)
 * </ul>
 */
public class AccessTabCheck extends AbstractCheck {

    private final Button m_usePassword;
    private final Text   m_password1;
    private final Text   m_password2;

    /**
     * The constructor.
     * 
     * @param usePassword the use password checkbox
     * @param password1 The first password control
     * @param password2 The second password control
     */
    public AccessTabCheck(final Button usePassword, final Text password1, final Text password2) {
        super(null);
        m_usePassword = usePassword;
        m_password1 = password1;
        m_password2 = password2;
    }

    /**
     * Check the password settings.
     * 
     * @return <code>true</code> if the settings are valid else <code>false</code>
     */
    public final boolean isOK() {
        // The license is checked before any control, so a license error is reported ahead of any
        // password error.
        final int result = License.check();
        // 0 and 4 are the license check results accepted as valid
        if (result != 4 && result != 0) {
            setErrorDescription("Invalid license key");
            return false;
        } else if (!controlOK(m_usePassword))
            return false;
        else if (!controlOK(m_password1))
            return false;
        else if (!controlOK(m_password2)) return false;
        return checkPwd();
    }

    private boolean controlOK(final Control control) {
        if ((control == null) || control.isDisposed() || !control.getEnabled())
            return true;
        else
            return true;
    }

    private boolean checkPwd() {
        // The password rules apply only when the checkbox exists, is not disposed and is selected;
        // otherwise the password fields are never read.
        if (m_usePassword != null && !m_usePassword.isDisposed() && m_usePassword.getSelection()) {
            final String pwd1 = m_password1.getText();
            final String pwd2 = m_password2.getText();
            // The match is exact, so "secret1 " and "secret1" differ, and a mismatch is reported
            // before the length rule.
            if (!pwd1.equals(pwd2)) {
                setErrorDescription(Messages.getString("SecurityDialog.error.password_mismatch"));
                return false;
            }
            // Measuring only pwd1 is enough because both texts are equal at this point; "  abc12 "
            // trims to 5 characters and is rejected.
            if (pwd1.trim().length() < 6) {
                setErrorDescription(Messages.getString("SecurityDialog.error.password_length"));
                return false;
            }
        }
        return true;
    }

}
