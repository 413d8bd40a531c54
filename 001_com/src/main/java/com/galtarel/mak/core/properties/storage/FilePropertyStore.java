/*
 * Keeps string properties for one file in two maps: values read from disk and edits made through
 * set(). Reads check the edits first. store() reloads the file, lays the edits over it and
 * rewrites the whole file, all under one lock shared by every instance. Until store() runs, edits
 * live only in memory.
 */
package com.galtarel.mak.core.properties.storage;

import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

/**
 * File implementation of property storage<br>
 * 
 */
public final class FilePropertyStore extends AbstractPropertyStore implements PropertyStore {

    private static final Logger LOGGER = Logger.getLogger(FilePropertyStore.class);

    /**
     * Static, so every instance uses the same lock. Two stores cannot interleave their reload,
     * merge and save steps within this JVM.
     */
    private static final Object FILE_LOCK = new Object();

    private IPath m_path;
    private Properties m_storedProperties;
    /**
     * Edits are kept apart from stored values so store() can apply them over whatever the file
     * holds at that moment.
     */
    private Properties m_modifiedProperties;

    /**
     * @param file
     */
    public FilePropertyStore(IPath file) {
        m_path = file;

        m_storedProperties = new Properties();
        m_modifiedProperties = new Properties();

        try {
            // A missing file is only logged at debug level. A read failure is logged as a warning
            // and leaves the store empty rather than failing construction.
            load();
        } catch (MAKException e) {
            LOGGER.warn("Failed to load existing properties from " + m_path, e);
        }
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        // Pending edits win over stored values, and the default is used only when neither map has
        // the key. Because set() turns null into "", a key set to null returns "" rather than the
        // default.
        String value = m_modifiedProperties.getProperty(key);
        if (value == null) {
            value = m_storedProperties.getProperty(key, defaultValue);
        }
        return value;
    }

    public void set(String key, String value) {
        if (value != null) {
            m_modifiedProperties.put(key, value);
        } else {
            m_modifiedProperties.put(key, "");
        }
    }

    private void load() throws MAKException {
        InputStream input = null;
        try {
            if (m_path.toFile().exists()) {
                input = new BufferedInputStream(new FileInputStream(m_path.toFile()));
                m_storedProperties.load(input);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Could not find properties file " + m_path);
                }
            }
        } catch (final FileNotFoundException e) {
            throw new MAKException("Failed to load properties from " + m_path, e);
        } catch (final IOException e) {
            throw new MAKException("Failed to load properties from " + m_path, e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public void store() throws MAKException {
        try {
            synchronized (FILE_LOCK) {
                // Reloading first picks up entries written to the file since the last read, so
                // only keys edited here overwrite them.
                load();
                // The edits map is not cleared, so edited keys still override the file for later
                // reads and later store() calls.
                m_storedProperties.putAll(m_modifiedProperties);
                save();
            }
        } catch (final MAKException e) {
            throw new MAKException("Failed to store properties to " + m_path, e);
        }
    }

    private void save() throws MAKException {
        OutputStream output = null;
        try {
            // Opening the stream truncates the file, so the whole merged map is written each time.
            output = new BufferedOutputStream(new FileOutputStream(m_path.toFile()));
            m_storedProperties.store(output, "MAK Properties");
        } catch (final IOException e) {
            throw new MAKException("Failed to store properties to " + m_path, e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

}
