package com.galtarel.mak.ui.views.properties;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.dialogs.actionlog.ActionNumberDialog;
import com.galtarel.mak.util.MAKException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class is a specialized dialog cell editor for getting an action number. It improves on the "default" dialog
 * editor by performing a few checks before switching action number.<br>
 * When the A/N property editor is invoked the following checks are made:
 * <li>Language entities may always be modified.
 * <li>Does the current user own the lock? If not, modification is denied.
 * <li>If the currently set A/N is non-valid the user is allowed to set an action number.
 * <li>If the entity is not connected to an action, the user is allowed to set an action number.
 * <li>If the entity is connected to an action and LPD is enabled, switching is denied.
 * <li>If the entity is connected to an action and LPD is <b>not</b> enabled, switching is only allowed if the A/N log
 * entry does not exist or is not in "development" or "test" status.
 */
public final class ActionNumberDialogCellEditor extends DialogCellEditor
{
  /**
   * Creates a new instance of this class.
   * @param parent The parent component.
   * @param entity The entity that is connected to this dialog.
   */
  protected ActionNumberDialogCellEditor(Composite parent, Entity entity)
  {
    super(parent);
    m_entity = entity;
  }

  /** @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control) */
  @Override
  protected Object openDialogBox(Control cellEditorWindow)
  {
    // The cell editor's current/old action number
    String oldValue = (String) getValue();

    // Check if it is allowed
    if (!isModificationAllowed()) {
      // A denied check leaves the cell unchanged, and the dialog never opens. The user has already
      // seen a warning or error by then.
      return oldValue;
    }

    // First create a dialog
    ActionNumberDialog dialog = new ActionNumberDialog(MAKUIPlugin.getActiveWorkbenchShell(), m_entity, oldValue);

    // Then open the dialog synchronously
    int exitCode = dialog.open();

    // deactivate is overridden below to do nothing, so this call leaves the editor as it was.
    deactivate();

    // The "OK" button was pressed
    if (exitCode == 0) {
      // None was selected
      if (dialog.getValue() == null) {
        // DialogCellEditor ignores a null result, so an empty string is returned to clear the A/N
        // rather than keep the old one.
        return "";
      }

      // An item was selected/changed. Is this set as the return value
      return dialog.getValue();
    }
    // The "Cancel" button was pressed
    else {
      // No changes
      return oldValue;
    }
  }

  /**
   * This method is responsible for checking if modifying the A/N is allowed.
   * @return True if switching A/N is allowed, otherwise false.
   */
  private boolean isModificationAllowed()
  {
    try {
      LockInfo lockInfo = m_entity.getLockInfo();

      // Language entity modifications are always allowed.
      if (m_entity instanceof LanguageEntity) {
        // Language entities skip the lock check as well as the A/N checks.
        return true;
      }

      // Is the lock on the entity?
      if (!ownsLock(lockInfo)) {
        StringBuffer sb = new StringBuffer();
        sb.append("You must have the lock on this entity before setting the A/N");
        warn(sb.toString());
        return false;
      }

      // If the current action number is valid permit/deny the switching of action number.
      if (m_entity.getActionNumber().isValid()) {
        // Allowed if the entity is not connected to an action, or if LPD is disabled
        // and the A/N log entry permits switching.
        if (!m_entity.isConnectedToAction() || (!LPD.isEnabled() && isSwitchingAllowed(m_entity))) {
          // Only the first case is allowed when LPD is enabled. With LPD disabled, the action log
          // status decides.
          return true;
        }
        else {
          warn(createAnSwitchWarnMsg());
          return false;
        }
      }
      // An invalid current A/N may always be replaced, whether or not the entity is connected to
      // an action.
      return true;
    }
    catch (MAKException x) {
      StringBuffer sb = new StringBuffer();
      sb.append("Failed to verify if switching A/N is allowed");
      MAKUIPlugin.getDefault().showError(sb.toString(), x);
      // Any failure during the checks denies the modification after showing the error.
      return false;
    }
  }

  /**
   * Checks whether the current user owns the lock.
   * @param lock The lock that will be checked.
   * @return True if the current user owns the lock.
   */
  private boolean ownsLock(LockInfo lock)
  {
    // A missing lock counts as not owned.
    if ((lock != null) && lock.isLockedByCurrentUser()) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether switching action number is allowed. The A/N is not allowed to be switched if the A/N log entry for
   * the current action number is in "development" or "test" status.
   * @param entity The entity that will be checked.
   * @return True if switching is allowed.
   */
  private boolean isSwitchingAllowed(Entity entity)
  {
    // The log is looked up by the entity's system and the log ID string of its current A/N.
    ActionLog actionLog = ActionLogManager.getActionLog(entity.getMovexSystem(), entity.getActionNumber()
        .getActionLogIDString());

    // If the A/N log entry is null (i.e. non-existent) it is allowed
    if (actionLog == null) {
      return true;
    }

    // The match is case-sensitive. Any other status, including null, allows switching.
    if (!"development".equals(actionLog.getMakStatus()) && !"test".equals(actionLog.getMakStatus())) {
      return true;
    }

    return false;
  }

  /**
   * Creates a warn message according to the current LPD status.
   * @return The warn message connected to switching A/N.
   */
  private String createAnSwitchWarnMsg()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("You are not allowed to switch A/N since this entity ");
    sb.append("has already been deployed connected to ");
    sb.append(m_entity.getActionNumber());
    sb.append(". The A/N connection will be released when the lock is released for ");
    sb.append("this entity");
    // The packaging clause only describes when the connection is released under LPD.
    if (LPD.isEnabled()) {
      sb.append(", i.e. when ").append(m_entity.getActionNumber()).append(" is packaged in an MCE");
    }
    sb.append(".");

    return sb.toString();
  }

  /**
   * Shows a warn message.
   * @param msg The message to be warned about.
   */
  private void warn(final String msg)
  {
    // syncExec blocks until the warning is closed, so the caller's return value follows the user's
    // acknowledgement.
    final Display display = PlatformUI.getWorkbench().getDisplay();
    display.syncExec(new Runnable()
    {
      public void run()
      {
        MessageDialog.openWarning(display.getActiveShell(), "Warning", msg);
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  protected void doSetFocus()
  {
  }

  /** Does nothing. */
  @Override
  public void deactivate()
  {
  }

  private Entity m_entity;
}
