/*
 * Holds a component project's name and owning configuration id and moves them to and from a
 * PropertyStore under two fixed keys. Both default to the empty string. load() upper-cases the
 * configuration id, so a stored abc is read back as ABC, while store() writes both values
 * unchanged.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;

public final class ComponentProperties implements MAKProperties {

  private static final String COMPONENT_NAME = "component_name";
  private static final String CONFIGURATION_ID = "configuration_id";

  private String m_name = "";
  private String m_configurationId = "";

  public ComponentProperties() {}

  public String getName() {
    return m_name;
  }

  public void setName( String name ) {
    m_name = name;
  }

  public String getConfigurationId() {
    return m_configurationId;
  }

  public void setConfigurationId( String configurationId ) {
    m_configurationId = configurationId;
  }

  @Override
  public void load( PropertyStore storage ) {
    m_name = storage.get( COMPONENT_NAME, "" );
    m_configurationId = storage.get( CONFIGURATION_ID, "" ).toUpperCase();
  }

  @Override
  public void store( PropertyStore storage ) {
    storage.set( COMPONENT_NAME, m_name );
    storage.set( CONFIGURATION_ID, m_configurationId );
  }
}
