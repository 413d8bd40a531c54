package com.galtarel.mak.ui.wizards.common;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.program.ProgramSource;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.wizards.create.NewEntityData;
import com.galtarel.mak.ui.wizards.get.GetEntityData;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * <p>
 * Sets the action number of an entity, if applicable. The action number is only set if it is valid. The action number
 * will be updated in the header of program entities.
 * </p>
 * <p>
 * When a program entity has been processed the context variable <code>modified</code> is put into the context.
 * </p>
 */
public final class SetActionNumberInstruction extends AbstractInstruction
{
  /** String constant for sharing knowledge about if a file has been modified. */
  public static final String MODIFIED = "modified";

  protected static final Logger LOG = Logger.getLogger(SetActionNumberInstruction.class);

  /**
   * Constructor used for <code>GetEntityData</code>.
   * @param getEntityData The get entity data that is used when creating the entity.
   */
  public SetActionNumberInstruction(GetEntityData getEntityData)
  {
    // Names the context variable this instruction waits for, as UpdateTableInstruction does with
    // FILE_OBJECTS.
    super("Setting action number", new String[] { "copied" }, false);
    m_entityData = getEntityData;
  }

  /**
   * Constructor used for <code>NewEntityData</code>.
   * @param newEntityData The new entity data that is used when creating the entity.
   */
  public SetActionNumberInstruction(NewEntityData newEntityData)
  {
    super("Setting action number", new String[] { "created" }, false);
    m_entityData = newEntityData;
  }

  /**
   * Constructor used by automatic checkin of source.
   * @param entity The entity to set the action number for.
   */
  public SetActionNumberInstruction(Entity entity)
  {
    // No variable to wait for; m_entityData stays null, and run never reads it because m_entity is
    // set.
    super("Setting action number", null, false);
    m_entity = entity;
  }

  /**
   * Defines the instructions as a system instruction which is autoprocessed by the processor.
   * @return Always true since the instruction will be run even if there are errors outside of the auto processor.
   */
  public boolean isSystem()
  {
    return true;
  }

  /** Sets the action number. */
  @Override
  public IStatus run(Context context, IProgressMonitor monitor)
      throws MAKException
  {
    try {
      // The total is 2 * 1000 = 2000.
      // Setting the action number may at worst include:
      // 1. Getting entity from Movex
      // 2. Getting the source as a string, modifying the source, and then setting it back.

      int d = 1000;
      // 1000 units go to opening the entity and 1000 to updating the header.
      monitor.beginTask("Setting action number", 2 * d);

      // First check if we have an entity, otherwise open it from Movex
      if (m_entity == null) {
        // Get the entity data selected in the instruction context
        FileObject source = m_entityData.getSource();
        // This branch is reached only through the wizard-data constructors.
        String typeName = m_entityData.getEntityTypeName();
        Project project = m_entityData.getProject();

        // Open the file from Movex
        m_entity = project.open(typeName, source, new SubProgressMonitor(monitor, 1 * d));
      }
      else {
        // The opening step is counted as done so the task still totals 2000.
        monitor.worked(1 * d);
      }

      // If the file is a program, change the action number in the program header.
      if (m_entity.getEntityContainer().getTypeName().equalsIgnoreCase("Program")) {
        // The type name is matched case-insensitively, so "program" and "PROGRAM" also count.
        setActionLogInfo(m_entity.getFileResource(), m_entity.getActionNumber());

        // Setting environment variable indicating that this file has been modified.
        context.put(MODIFIED);
      }

      monitor.worked(1 * d);
    }
    catch (MAKException x) {
      // The cause is kept; done is still called in the finally block.
      throw new MAKException("Failed to set action number", x);
    }
    finally {
      // This runs on success and on failure, so the monitor is always closed.
      monitor.done();
    }

    return OK;
  }

  /**
   * Gets the M3 system name.
   * @param file The file resource to extract the M3 system from.
   * @return The M3 system or null (if something goes wrong).
   */
  private MovexSystem getMovexSystem(IFile file)
  {
    MovexSystem m3System = null;
    try {
      m3System = EditorUtils.getMovexSystem(file);
    }
    catch (MAKException x) {
      // Failure is only logged. The null system is then passed on to the action log lookup.
      LOG.error("Could not get M3 system", x);
    }
    return m3System;
  }

  /**
   * Adds the action info for the action number to the customer area of the program header.
   * @param file The file to check and set the action info in.
   * @param actionNumber The action number to use.
   * @return True if the action number is not valid or the action info was set, otherwise false.
   */
  private boolean setActionLogInfo(IFile file, ActionID actionNumber)
      throws MAKException
  {
    try
    {
      // The system is looked up before the validity check, so its failure is logged even for an
      // invalid A/N.
      MovexSystem sys = getMovexSystem(file);

      // If the action number is not valid we do not change any info
      if (!actionNumber.isValid()) {
        // An invalid A/N counts as success and leaves the file untouched.
        return true;
      }

      ActionLog actionLog = ActionLogManager.getActionLog(sys, actionNumber.toString());
      if (actionLog == null) {
        // A missing log entry leaves the header unchanged.
        LOG.warn(new StringBuilder("No action log found for A/N ").append(actionNumber).toString());
        return false;
      }
      String actionDescription = actionLog.getDescription();

      String content = ResourceUtil.getContentsAsString(file);
      // The current user is handed to ProgramSource along with the unmodified file content.
      ProgramSource source = new ProgramSource(content, MAKPreferences.getUser());
      if (source.addActionInfoToCustomerArea(actionNumber.toString(), actionDescription)) {
        // The file is written back only when the customer area reports a change. The write is not
        // reported on the outer monitor.
        ResourceUtil.setResourceContent(file, source.toString(), new NullProgressMonitor());
        return true;
      }
      LOG.warn(new StringBuilder("Failed to set A/N in program header in ").append(file).toString());
      return false;
    }
    catch (CoreException x) {
      // Reading or writing the file resource wraps CoreException in MAKException.
      throw new MAKException("Failed to set A/N info in source", x);
    }
  }

  // Instance variables
  private Entity m_entity;
  /**
   * Each constructor sets exactly one of m_entity and m_entityData. After a first run, m_entity
   * holds the opened entity and later runs reuse it.
   */
  private IEntityData m_entityData;
}
