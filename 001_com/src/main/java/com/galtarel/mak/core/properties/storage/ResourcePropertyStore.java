package com.galtarel.mak.core.properties.storage;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Resource implementation of property storage<br>
 * 
 */
public final class ResourcePropertyStore extends AbstractPropertyStore implements PropertyStore {

    private static final Logger LOGGER = Logger.getLogger(ResourcePropertyStore.class);

    private IResource m_resource;

    /**
     * Create a new resource property store for the given resource
     * 
     * @param resource
     */
    public ResourcePropertyStore(IResource resource) {
        m_resource = resource;
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        // With a null key, or a resource that is missing or not accessible, the default comes back
        // and no property is read.
        if (key != null && m_resource.exists() && m_resource.isAccessible()) {
            try {

                String value = m_resource.getPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle()
                        .getSymbolicName(), key));
                /*
                 * Second try with the old bundle name as qualifier
                 */
                if (value == null) {
                    value =
                            m_resource.getPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle()
                                    .getSymbolicName().replaceAll("com.lawson.mak", "com.galtarel.mak"), key));

                }
                /*
                 * The classpath is stored in several parts to avoid length
                 * issues with persistent properties. When constructing the
                 * classpath variable we need to concatenate all parts
                 */
                if ("configuration_classpath".equals(key)) {
                    // Chunks are read under the current bundle name only. The default is never
                    // used for this key, and an empty string comes back when no chunk exists.
                    return constructClasspath();
                }
                if (value == null) {
                    return defaultValue;
                }

                return value;
            } catch (CoreException e) {
                // The failure is only logged, and the caller gets the default.
                LOGGER.error("Error when getting value for key " + key + ".", e);
            }
        }

        return defaultValue;
    }

    /**
     * {@link #m_resource} stores the classpath property in parts of at most
     * 2000 characters, which are retrieved here as one
     * 
     * @return the concatenated classpath
     * @throws CoreException
     */
    private String constructClasspath() throws CoreException {
        // Chunks are read from "configuration_classpath", then "configuration_classpath1", "2" and
        // so on. Reading stops at the first chunk that is absent, so a gap cuts off everything
        // after it.
        final StringBuffer value = new StringBuffer();
        String chunk = "";
        String suffix = "";
        int counter = 1;
        while (chunk != null) {
            value.append(chunk);
            chunk =
                    m_resource.getPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle()
                            .getSymbolicName(), "configuration_classpath" + suffix));
            suffix = (counter++) + "";
        }
        return value.toString();
    }

    public void set(String key, String value) {
        try {
            /*
             * The classpath is stored in several parts to avoid length issues
             * with persistent properties
             */
            if ("configuration_classpath".equals(key)) {

                // Old chunks go first, so a shorter classpath does not leave stale trailing chunks
                // that would be read back on the end.
                cleanPersistentProperty(key);

                int length = 2000;
                int pointer = 0, counter = 1;
                String suffix = "";
                String chopped = "";

                // For 4500 characters this writes 2000, 2000 and 500 under the base key, "1" and
                // "2". For exactly 4000 an empty third chunk is also written, because extractChars
                // returns "" when pointer equals the length.
                while ((chopped = extractChars(value, pointer, length)) != null) {
                    pointer += length;
                    m_resource.setPersistentProperty(
                            new QualifiedName(MAKCorePlugin.getDefault().getBundle().getSymbolicName(), key + suffix),
                            chopped);
                    suffix = (counter++) + "";
                }
                return;
            }

            // In the workspace API a null value removes the property.
            m_resource.setPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle().getSymbolicName(),
                    key), value);
        } catch (CoreException e) {
            // Failures are logged and not passed to the caller.
            LOGGER.error("Error setting property " + key + "=" + value, e);
        }
    }

    /**
     * Removes the base key, then "1", "2" and so on, until the next suffix is absent.
     */
    private void cleanPersistentProperty(String key) throws CoreException {
        // remove old properties
        String suffix = "";
        int counter = 1;
        String chunk = "";
        while (chunk != null) {
            m_resource.setPersistentProperty(
                    new QualifiedName(MAKCorePlugin.getDefault().getBundle().getSymbolicName(), key + suffix), null);
            suffix = (counter++) + "";

            chunk =
                    m_resource.getPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle()
                            .getSymbolicName(), key + suffix));
        }
    }

    /**
     * 
     * @param value
     * @param pointer
     * @param length
     * @return the sub string of the value for given parameters, or
     *         <code>null</code> if pointer is past the end
     */
    private static String extractChars(String value, int pointer, int length) {
        int beginIndex = pointer;
        int endIndex = beginIndex + length;
        if (beginIndex <= value.length()) {
            if (endIndex <= value.length()) {
                return value.substring(pointer, endIndex);
            }
            return value.substring(pointer);
        }
        return null;
    }

    public void store() throws MAKException {
        // Do nothing, done automatically
    }

}
