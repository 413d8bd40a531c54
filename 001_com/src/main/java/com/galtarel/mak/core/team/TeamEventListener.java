package com.galtarel.mak.core.team;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for listening to events from the version control integration
 * 
 */
public interface TeamEventListener {

  /**
   * Called after an entity has been deployed.
   * 
   * @param entity the entity.
   * @param comment commit comment
   * @param monitor progress monitor
   * @throws MAKException Operation was not successful
   */
  void autoCommit(Entity[] entity, String comment, IProgressMonitor monitor) throws MAKException;

  /**
   * Method called to check if a team connection exists to core
   */
  boolean isProjectTeamEnabled(Project project);

}
