/*
 * Wraps a FileObject together with its entity type, so it can serve as a field-assist content
 * proposal and, through delegation, as a FileObject itself. The FileObject methods forward to the
 * wrapped object. The proposal content is the object's name, and the label adds the language (for
 * field help) and the type. getActionNumberMakStatus asks the system which action IDs are
 * connected to this entity and keeps the matching non-approved logs from a supplied array. It
 * returns a short status marker and caches the filtered logs. getConnectedActionIDS,
 * getConnectionActionLog and getActionNumberDescription read that cache, so they return null or ""
 * until getActionNumberMakStatus has been called.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.movex.objects.FileObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.fieldassist.IContentProposal;

public class EntityBrowseContentProposal implements IContentProposal, FileObject {
  private FileObject m_fileObject;
  private String m_type;
  
  private MovexSystem m_movexSystem;
  private ActionLog[] m_actionLogs;
  private ActionLog m_actionLog;
  
  public EntityBrowseContentProposal(MovexSystem movexSystem, String type, FileObject fileObject) {
    
    m_type = type;
    m_fileObject = fileObject;
    m_movexSystem = movexSystem;
    
  }
  
  public final String getContent() {
    
    return m_fileObject.getName();
    
  }
  
  public final String getDescription() {
    
    return null;
    
  }
  
  /**
   * Field-help objects also show their language. For example, name "ABC", language "GB" and type
   * "FieldHelp" give "ABC - GB/FieldHelp". Other objects give "ABC - Program".
   */
  public final String getLabel() {
    
    if (m_fileObject instanceof FieldHelpObject) {
      return getContent()+" - "+((FieldHelpObject)m_fileObject).getLanguage()+"/"+m_type;
    }
    else {
      return getContent()+" - "+m_type;
    } 
  }
  
  /**
   * Puts the cursor after the inserted name; a 6-character name gives position 6.
   */
  public final int getCursorPosition() {
    
    return m_fileObject.getName().length();
    
  }
  
  public final String getType() {
    
    return m_type;
    
  }
  
  public final String getComponent() {
    
    return m_fileObject.getComponent();
    
  }
  
  public final IPath getDisplayPath() {
    
    return m_fileObject.getDisplayPath();
    
  }
  
  public final String getName() {
    
    return m_fileObject.getName();
    
  }
  
  public final IPath getPath() {
    
    return m_fileObject.getPath();
    
  }
  
  public final String getQualifiedName() {
    
    return m_fileObject.getQualifiedName();
    
  }
  
  public final IPath getRelativePath() {
    
    return m_fileObject.getRelativePath();
    
  }
  
  public final void setComponent(String component) {
    
    m_fileObject.setComponent(component);
    
  }
  
  public final FileObject getFileObject() { 
    
    return m_fileObject; 
    
  }
  
  public final String toString() {
    
    return getContent();
    
  }
  
  /**
   * Returns "" when no connected non-approved log remains, the abbreviated status when exactly one
   * remains, and "*" when several remain.
   */
  public final  String getActionNumberMakStatus(ActionLog[] actionLogs) {
    
    /*
     * Find action numbers which has an object relation to this entity object.
     * Remove actions with status approved!
     */
    m_actionLogs = cleanUpStatuses(getMovexSystem().listConnectedActionIDs(getType(), this), actionLogs);
    
    if (m_actionLogs.length == 0) { 
      return ""; 
    } 
    else if (m_actionLogs.length == 1) { 
      // Only this branch assigns m_actionLog. When zero or several logs remain, the field keeps
      // whatever an earlier call stored.
      m_actionLog = m_actionLogs[0];
      return abbreviateMakStatus(getConnectionActionLog());
    }
    else if (m_actionLogs.length > 1) {
      
      return "*";
      
    }
    else
      return "";
    
  }

  /*
   * Clean up list of action logs, so that that doesnt have any logs with status approved in it.
   */
  private ActionLog[] cleanUpStatuses(String[] connectedActionLogs, ActionLog[] actionLogs)
    {
    List<ActionLog> actionLogList = new ArrayList<ActionLog>();
  
    // For each connected ID in order, appends every supplied log with that ID whose status is not
    // "approved". The result follows the order of connectedActionLogs, and a duplicate in either
    // array gives duplicate entries.
    for (int i=0; i < connectedActionLogs.length; i++) {
      for (ActionLog actionLog : actionLogs) {
        if (connectedActionLogs[i].equals(actionLog.getId()) && !"approved".equals(actionLog.getMakStatus())) 
          actionLogList.add(actionLog);
        }
      }
    
    return actionLogList.toArray(new ActionLog[0]);
    }

  /**
   * Maps the four known statuses to one letter each, returns any other status unchanged, and gives
   * "" for a null log. Logs reaching this from getActionNumberMakStatus have already had
   * "approved" removed, so "A" does not come from that path.
   */
  private String abbreviateMakStatus(ActionLog logs) {
    if (logs != null) {
      if ("development".equals( logs.getMakStatus())) {
        return "D";
      } else if ("test".equals(logs.getMakStatus())) {
        return "T";
      } else if ("approved".equals(logs.getMakStatus())) {
        return "A";
      } else if ("rejected".equals(logs.getMakStatus())) {
        return "R";
      } else {
        return logs.getMakStatus();
      }      
      
    } else {return "";}
  }
  
  public final String getActionNumberDescription() {
    
    String description = "";
    
    // Stays "" unless the last status lookup found exactly one connected log, or an earlier lookup
    // did.
    if (getConnectionActionLog() != null) 
      description = "MAK Status: "+getConnectionActionLog().getMakStatus()+"\n";
       
    return description;
    
  }
  
  public final ActionLog[] getConnectedActionIDS() { return m_actionLogs; }
  
  public final ActionLog getConnectionActionLog() { return m_actionLog; }
  
  public final MovexSystem getMovexSystem() { return(m_movexSystem); }
  
}
