package com.galtarel.mak.core.actionlog;

/**
 * Action log ID interface
 *
 */
public interface ActionID {

    /**
     * @return true if ID has no string value
     */
    boolean isBlank();
    
    /**
     * @return the ID string
     */
    String getActionLogIDString();
    
    /**
     * @return true if the ID is valid, false otherwise
     */
    boolean isValid();

}
