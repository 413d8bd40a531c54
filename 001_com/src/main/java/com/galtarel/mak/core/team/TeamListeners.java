package com.galtarel.mak.core.team;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Utility class to fire various events to registered team listeners<br>
 * 
 */
public final class TeamListeners {

  private static final Logger LOGGER = Logger.getLogger(TeamListeners.class);

  /**
   * This list is shared and static. The same listener can be added twice, and it is then called
   * twice; remove drops only one entry.
   */
  private static final List<TeamEventListener> LISTENERS = new ArrayList<TeamEventListener>();

  private TeamListeners() {
  }

  /**
   * add a listner
   * 
   * @param listener New listener
   */
  public static void addListener(TeamEventListener listener) {
    LISTENERS.add(listener);
  }

  /**
   * @param listener the listener to remove
   */
  public static void removeListener(TeamEventListener listener) {
    LISTENERS.remove(listener);
  }

  /**
   * Fires the event to all listeners indicating that the given entity
   * has been deployed.
   * 
   * @param entity deployed entity
   * @param monitor progress monitor
   * @throws MAKException Operation was not successful
   */
  public static void entityDeployed(Entity entity, IProgressMonitor monitor)
      throws MAKException {
    int scale = 1000;
    // Each listener gets 1000 ticks through its own sub-monitor. With no listeners the task has
    // zero work.
    monitor.beginTask("Handling deployed entity", LISTENERS.size() * scale);
    try {
      // A null entity is only logged and the method returns normally; the finally block still
      // calls done.
      if (entity == null) {
        LOGGER.error("Entity was null");
        return;
      }
      for (Iterator<TeamEventListener> iter = LISTENERS.iterator(); iter.hasNext();) {
        TeamEventListener listener = iter.next();
        try {
          // With a valid action number, the comment becomes the action number, then ": ", then the
          // deploy comment.
          if (hasValidActionNumber(entity)) {
            listener.autoCommit(new Entity[] { entity }, entity.getActionNumber() + ": " + entity.getCurrentDeployComment(), new SubProgressMonitor(monitor, scale));
          } else {
            listener.autoCommit(new Entity[] { entity }, entity.getCurrentDeployComment(), new SubProgressMonitor(monitor, scale));
          }
        } catch (MAKException e) {
          // The first failing listener stops the loop. Later listeners are not called, and commits
          // already made stay in place.
          throw new MAKException("Failed to commit " + entity.getDisplayName(), e);
        }
      }
    } finally {
      monitor.done();
    }
  }

  /**
   * Helper method to check if an entity has a valid action number
   * 
   * @param entity
   * @return <code>true</code> if entity has a valid action number
   */
  private static boolean hasValidActionNumber(Entity entity) {
    // Assumes getActionNumber never returns null.
    return entity.getActionNumber().isValid();
  }

  /**
   * @param entity the entity to check for
   * @return <code>true</code> if one of the listeners has a connection to
   *         Version Control
   */
  public static boolean isTeamEnabled(Entity entity) {
    try {
      final IResource resource = entity.getActualResource();
      // Resources with the "lng" extension are never team-enabled, whatever the listeners say, and
      // an entity with no resource is not team-enabled either.
      if (resource != null && "lng".equals(resource.getFileExtension())) {
        return false;
      } else if (resource != null && isProjectTeamEnabled(entity.getProject())) {
        return true;
      } else {
        return false;
      }
    } catch (final MAKException e) {
      // A failed lookup counts as not enabled.
      LOGGER.error("Failed to check if " + entity + " is VC enabled", e);
      return false;
    }
  }

  /**
   * @param project the project to check for
   * @return <code>true</code> if one of the listeners has a connection to
   *         Version Control
   */
  public static boolean isProjectTeamEnabled(Project project) {
    // Returns true as soon as any listener accepts. A null project or an empty list gives false.
    for (final Iterator<TeamEventListener> iter = LISTENERS.iterator(); iter.hasNext();) {
      TeamEventListener listener = iter.next();
      if (project != null && listener.isProjectTeamEnabled(project)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param entities the entities to check for
   * @return <code>true</code> if one of the listeners has a connection to
   *         Version Control
   */
  public static boolean isTeamEnabled(Entity[] entities) {
    // One enabled entity is enough; an empty array gives false.
    for (int i = 0; i < entities.length; i++) {
      if (isTeamEnabled(entities[i])) {
        return true;
      }
    }
    return false;
  }

}
