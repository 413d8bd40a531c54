/*
 * Passes only when MAKPreferences holds a non-null, non-empty string under the field name; the
 * result is then combined with any chained check through next() from AbstractCheck.
 */
package com.galtarel.mak.core.validation;

import com.galtarel.mak.core.preferences.MAKPreferences;

public final class StringFieldCheck extends AbstractCheck {
    
    private final String m_fieldName;
    
    public StringFieldCheck(String fieldName, String errorDescription) {
        super(errorDescription);
        m_fieldName = fieldName;
    }   

    /**
     * @see com.galtarel.mak.core.validation.Check#isOK()
     */
    public boolean isOK() {
        String value = MAKPreferences.getString(m_fieldName);
        
        return next((value != null && value.length() > 0));
    }
}
