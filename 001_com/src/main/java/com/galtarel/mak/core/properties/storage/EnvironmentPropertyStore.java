/*
 * Exposes an environment project's settings as a PropertyStore by forwarding every call to one
 * FilePropertyStore, so reads, writes and saving behave exactly as that class's do.
 */
package com.galtarel.mak.core.properties.storage;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Property store impl for environment properties
 * 
 */
public final class EnvironmentPropertyStore implements PropertyStore {

  private PropertyStore m_propertyStore;

  /**
   * Constructor
   * 
   * @param environmentProject
   */
  public EnvironmentPropertyStore(IProject environmentProject) {
    // The backing file is .mak inside the project's location on disk. It is read once here, and
    // edits reach it only when store() is called.
    m_propertyStore = new FilePropertyStore(environmentProject.getLocation().append(".mak"));
  }

  public String get(String key) {
    return m_propertyStore.get(key);
  }

  public String get(String key, String defaultValue) {
    return m_propertyStore.get(key, defaultValue);
  }

  public IPath getPath(String key) {
    return m_propertyStore.getPath(key);
  }

  public void set(String key, String value) {
    m_propertyStore.set(key, value);
  }

  public void setPath(String key, IPath path) {
    m_propertyStore.setPath(key, path);
  }

  public IPath getNonNullPath(String key) {
    return m_propertyStore.getNonNullPath(key);
  }

  public boolean getBoolean(String key) {
    return m_propertyStore.getBoolean(key);
  }

  /**
   * Failures from the underlying file store pass through unwrapped.
   */
  public void store() throws MAKException {
    m_propertyStore.store();
  }

}
