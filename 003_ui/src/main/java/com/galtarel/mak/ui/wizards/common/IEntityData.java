/*
 * Declares what the wizard pages record about an entity to create or fetch: project, type name,
 * language, component and sources.
 */
package com.galtarel.mak.ui.wizards.common;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;

public interface IEntityData
{
  void setEntityTypeName(String entityTypeName);

  String getEntityTypeName();

  void setLang(String langCode);

  void setComponent(String component);

  void setProject(Project project);

  Project getProject();

  FileObject getRemoteSource();

  /**
   * SetActionNumberInstruction opens the entity from this source with the type name and project
   * when it has no entity yet.
   */
  FileObject getSource();
}
