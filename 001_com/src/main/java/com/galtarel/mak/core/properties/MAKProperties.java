package com.galtarel.mak.core.properties;

import com.galtarel.mak.core.properties.storage.PropertyStore;

/**
 * Common interface for all MAK properties classes
 * 
 */
public interface MAKProperties {

    /**
     * Load the properties
     */
    void load(PropertyStore store);

    /**
     * Store the properties
     */
    void store(PropertyStore store);

}
