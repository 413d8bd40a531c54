package com.galtarel.mak.ui.preferences.check;

import com.galtarel.mak.core.validation.AbstractCheck;
import com.galtarel.mak.ui.common.widgets.PathSelector;

import java.io.File;

import org.eclipse.swt.widgets.Text;

/**
 * The check performed when any change is made and the page is validated.
 * 
 * <p>The dialog is only allowed to be saved if:<ul>
 * <li>Workspace user is not null and is not empty.
 * <li>The local BE cache folder exist if it's not empty.
 * </ul>
 */
public class GeneralTabCheck extends AbstractCheck {

    private final Text          m_userId;
    private PathSelector        m_localCache;

    /**
     * The constructor.
     * 
     * @param userId the user id control
     * @param cacheLocation the local BE cache path selector
     */
    public GeneralTabCheck(final Text userId, final PathSelector cacheLocation) {
        super(null);
        m_userId = userId;
        m_localCache = cacheLocation;
    }

    /**
     * Check the general settings valid.
     * 
     * @return <code>true</code> if valid else <code>false</code>
     */
    public final boolean isOK() {
        // A null control fails, and so does a user id of only spaces.
        if (m_userId == null || m_userId.getText().trim().length() < 1) {
            setErrorDescription("Workspace user can not be empty");
            return false;
        }
        // A blank path is accepted. Only a non-blank path must exist, and the existence test uses
        // the untrimmed path.
        if (m_localCache != null && m_localCache.getSelectedPath().trim().length() > 0 && !new File(m_localCache.getSelectedPath()).exists()) {
            setErrorDescription("The specified local BE cache folder does not exist");
            return false;
        }
        return true;
    }

}
