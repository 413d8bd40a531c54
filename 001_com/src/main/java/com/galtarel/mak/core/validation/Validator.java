package com.galtarel.mak.core.validation;

import java.util.HashMap;
import java.util.Map;

public final class Validator {
    
    /**
     * Static and keyed by id, so it is shared by every caller. Registering the same id again
     * replaces the earlier check.
     */
    private static final Map CHECKS = new HashMap();
    
    private static Check currentCheck;

    private Validator() {
        // We do not want any instances.
    }



    /**
     * Create a check.
     *
     * @param fieldName
     * @param errorDescription
     * @return
     */
    public static Check createStringFieldCheck(String fieldName, String errorDescription) {
        return new StringFieldCheck(fieldName, errorDescription);
    }    
    
    /**
     * Register a check.
     *
     * @param check
     * @param id
     */
    public static void register(Check check, String id) {
        CHECKS.put(id, check);
    }
    
    /**
     * Unregister (remove) a check.
     *
     * @param id
     */
    public static void unregister(String id) {
        CHECKS.remove(id);
    }
    
    /**
     * Performes a check.
     * 
     * @param id
     * @return true if the check was successful, otherwise false.
     */
    public static boolean validate(String id) {
        // currentCheck is set before evaluation. Linked checks then move it along as the chain
        // runs, so getErrorDescription describes the last check evaluated.
        currentCheck = (Check) CHECKS.get(id);
        if (currentCheck != null) {
            return currentCheck.isOK();
        }
        else {
            // An id with no registered check passes.
            return true;
        }
    }    
  
    /**
     * Stops at the first failing id so that check stays current for getErrorDescription. An empty
     * array returns true.
     */
    public static boolean validate(String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (!validate(ids[i])) {
                return false;
            }
        }
        
        return true;
    }
    
    public static String getErrorDescription() {
        
        if (currentCheck == null) {
            // A bit sloppy to just return a string, should perhaps
            // instead return something else and then do 
            // getErrorDescription().toString() on the object.
            return "No check was found.";
        }
        
        String result = currentCheck.getErrorDescription();
        
        if (result == null) {
            return "No error description was found.";
        }
        
        return result;
    }
    
    /**
     * This method should in general only be used
     * by checks to make sure we always have a known current check.
     * 
     * @param check The check.
     */
    public static void setCurrentCheck(Check check) {
        currentCheck = check;
    }
}
