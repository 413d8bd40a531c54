package com.galtarel.mak.ui.preferences;

/**
 * Interface to add to preference page
 */
public interface PageFragment {
    /**
     * Store values
     */
    public void save();
    
    /**
     * Initialize values
     */
    public void initialize();
    
    /**
     * Restore default values
     */
    public void restoreDefaults();
}
