package com.galtarel.mak.core.validation;

public interface Check {

    /**
     * Check if the check was successful or not.
     * This method will also set the current validator
     * check to this check. So if you for instance want
     * to use Validator.getErrorDescription(), problems
     * could arise unless you do it while this check is
     * the current one.
     * 
     * @return true if successful, false otherwise.
     */
    boolean isOK();
    String getErrorDescription();
    void setErrorDescription(String errorDescription);
    /**
     * Both return the check passed in, so further calls attach to that check rather than to the
     * receiver.
     */
    Check or(Check check);
    Check and(Check check);

}
