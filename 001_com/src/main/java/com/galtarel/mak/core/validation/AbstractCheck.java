package com.galtarel.mak.core.validation;

/**
 * A check can be linked to one further check through and or or. The chain runs left to right, and
 * evaluation stops as soon as the outcome is known.
 */
public abstract class AbstractCheck implements Check {

    private String m_errorDescription;
    private Check m_nextCheck;
    private boolean m_isAnd;

    protected AbstractCheck(String errorDescription) {
        m_errorDescription = errorDescription;
    }

    public final String getErrorDescription() {
        return m_errorDescription;
    }
    public final void setErrorDescription(String errorDescription) {
        m_errorDescription = errorDescription;
    }
    /**
     * Returns the argument, not this, so a.and(b).or(c) links a to b and b to c. Calling and or or
     * again replaces the earlier link.
     */
    public final Check and(Check check) {
        m_nextCheck = check;
        m_isAnd = true;
        return check;
    }
    public final Check or(Check check) {
        m_nextCheck = check;
        m_isAnd = false;
        return check;
    }
    /**
     * Subclasses pass their own result through here. The last check evaluated stays current, so
     * its description is the one reported.
     */
    protected final boolean next(boolean firstResult) {
        // Set the current check, otherwise it won't be found
        // if we continue to the next check.
        Validator.setCurrentCheck(this);
        
        if (m_nextCheck == null) {
            return firstResult;
        }
        
        if (m_isAnd) {
            if (firstResult == false) {
                // Failed!
                return false;
            }
            else {
                // We need to check the next check because
                // and makes it two ok results needed, i.e check
                // the next result.
                return m_nextCheck.isOK();
            }
        }
        else {
            if (firstResult == true) {
                // Ok!
                return true;
            }
            else {
                // We need to check the next check because
                // if the first result was false we must continue.
                return m_nextCheck.isOK();
            }
        }
    }
}
