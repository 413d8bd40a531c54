package com.galtarel.mak.ui.wizards.common;

import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;

/**
 * Holds data related to entity creation when running the create entity or get entity wizards. The class is manipulated
 * by the wizard pages and is accessed by the <code>Instruction</code> instances in order to create the entity.
 */
public abstract class AbstractEntityData implements IEntityData
{
  /**
   * Get the project associated with the wizard.
   * @return The project
   */
  @Override
  public final Project getProject()
  {
    return m_project;
  }

  /**
   * Set the project associated with the wizard.
   * @param project The project
   */
  @Override
  public final void setProject(Project project)
  {
    m_project = project;
  }

  /**
   * Get the entity type name.
   * @return the entity type name
   */
  @Override
  public final String getEntityTypeName()
  {
    return m_entityTypeName;
  }

  /**
   * Set the entity type name.
   * @param entityTypeName the entity type name
   */
  @Override
  public final void setEntityTypeName(String entityTypeName)
  {
    m_entityTypeName = entityTypeName;
  }

  /**
   * Get the entity properties.
   * @return the entity properties.
   */
  public final EntityProperties getEntityProperties()
  {
    return m_entityProperties;
  }

  /**
   * Set the entity properties.
   * @param entityProperties The entity properties
   */
  public final void setEntityProperties(EntityProperties entityProperties)
  {
    m_entityProperties = entityProperties;
  }

  /** Sets the action number. */
  public final void setActionNumber(String actionNumber)
  {
    // setEntityProperties must be called first; with no properties set, this throws
    // NullPointerException.
    m_entityProperties.setActionNumber(actionNumber);
  }

  /** Gets the action number. */
  public final String getActionNumber()
  {
    // Same precondition as setActionNumber: the entity properties must already be set.
    return m_entityProperties.getActionNumber();
  }

  /**
   * Check if a lock should be created for the entity or not.
   * @return <code>true</code> if a lock should be created.
   */
  public final boolean getCreateLock()
  {
    // This is false until setCreateLock is called.
    return m_createLock;
  }

  /**
   * Set if a lock should be created for the entity or not.
   * @param createLock <code>true</code> if a lock should be created.
   */
  public final void setCreateLock(boolean createLock)
  {
    m_createLock = createLock;
  }

  /**
   * Get the remote source for the entity, i.e. where the entity will be taken from, but not the resolved source (the
   * source does not have to be remote).
   * @return the remote source
   */
  @Override
  public final FileObject getRemoteSource()
  {
    // This is the unresolved source; getSource is left to subclasses to resolve.
    return m_remoteFileObject;
  }

  /** Get the source file for the entity. */
  @Override
  abstract public FileObject getSource();

  /**
   * Set the remote source for the entity, i.e. where the entity will be taken from, but not the resolved source (the
   * source does not have to be remote).
   * @param remoteSourceObject the remote source
   */
  public final void setRemoteSource(FileObject remoteSourceObject)
  {
    m_remoteFileObject = remoteSourceObject;
  }

  /**
   * Sets the component.
   * @param component
   */
  @Override
  public final void setComponent(String component)
  {
    m_entityComponent = component;
  }

  /** Gets the component. */
  public final String getComponent()
  {
    // IEntityData only declares the setter, so this getter needs a reference of this class type.
    return m_entityComponent;
  }

  /**
   * Sets the language code.
   * @param langCode
   */
  @Override
  public final void setLang(String langCode)
  {
    // The value is read back through getLangCode, because the interface has no getter.
    m_langCode = langCode;
  }

  /** Gets the language code. */
  public final String getLangCode()
  {
    return m_langCode;
  }

  /**
   * No setter checks its input; fields stay null or false until the wizard pages set them.
   */
  private Project m_project;
  private String m_entityTypeName;
  private String m_entityComponent;
  private String m_langCode;
  private EntityProperties m_entityProperties;
  private boolean m_createLock;
  private FileObject m_remoteFileObject;
}
