package com.galtarel.mak.core.model.language.status;

/** Enumeration for language resource status levels. */
public enum LanguageStatus {

    /** Development (or not defined). */
    Development,
    
    /** Verified. */
    Verified,
    
    /** Approved. */
    Approved;

    /** Get the symbol (first letter) for this status. */
    public String symbol() {
        // Gives "D", "V" and "A", which are distinct for the three statuses.
        return name().substring(0, 1);
    }
}
