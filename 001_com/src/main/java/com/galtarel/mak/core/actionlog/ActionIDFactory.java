package com.galtarel.mak.core.actionlog;

/**
 * Factory class for action log IDs.
 *
 */
public final class ActionIDFactory {

    
    private ActionIDFactory() {
    }
    
    /**
     * Creates an action log ID object from specified ID string.
     * @param actionIDString String, the ID string to parse
     */
    public static ActionID create(String actionIDString) {
        // Null, empty and whitespace-only strings give a BlankActionID. This check runs first, so
        // isXActionID never gets null.
        if (actionIDString == null || actionIDString.trim().length() <= 0) {
            return new BlankActionID();
        }
        if (XActionID.isXActionID(actionIDString)) {
            return new XActionID(actionIDString);
        }
        return new ActionLogID(actionIDString);
    }
}
