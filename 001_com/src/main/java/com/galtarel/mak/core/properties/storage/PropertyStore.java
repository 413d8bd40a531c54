package com.galtarel.mak.core.properties.storage;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

/**
 * Property store for MAK properties<br>
 * 
 */
public interface PropertyStore {

    /**
     * Get a property string
     * 
     * @param key
     * @return the property
     */
    String get(String key);

    /**
     * Get a property string
     * 
     * @param key
     * @param defaultValue
     * @return the property
     */
    String get(String key, String defaultValue);

    /**
     * Get path to a directory
     * 
     * @param key
     * @return the directory
     */
    IPath getPath(String key);

    /**
     * Get path to a directory, but never return null (zero length path instead).
     * 
     * @param key
     * @return the directory
     */
    IPath getNonNullPath(String key);

    /**
     * Set a property
     * 
     * @param key
     * @param value
     */
    void set(String key, String value);

    /**
     * Set a path property
     * 
     * @param key
     * @param path
     */
    void setPath(String key, IPath path);

    /**
     * Get a property boolean
     * 
     * @param key
     * @return the property value
     */
    boolean getBoolean(String key);

    /**
     * Store the property(s)
     * 
     * @throws MAKException
     */
    void store() throws MAKException;

}
