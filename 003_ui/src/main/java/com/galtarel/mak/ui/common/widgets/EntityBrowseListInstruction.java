/*
 * Queries the system for the entities matching a filter built from the dialog's map. It stores the
 * result and the system in the context under FILE_OBJECTS and MOVEX_SYSTEM for later instructions,
 * such as EntityBrowseIdentifyInstruction. Before the listing, it queues a switch of the active
 * shell's cursor to the wait cursor on the UI thread.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Instruction for listing entities that exist
 * in the MOVEX system.
 * 
 */
public class EntityBrowseListInstruction extends AbstractUserInstruction 
{
  /**
   * These key strings match the ones EntityBrowseIdentifyInstruction reads from the context.
   */
  public static final String FILE_OBJECTS = "FILE_OBJECTS";
  public static final String MOVEX_SYSTEM = "MOVEX_SYSTEM";
    
  private MovexSystem m_system;
  private Map<String, String> m_filter;

  protected EntityBrowseListInstruction(
    MovexSystem system, 
    Map<String, Object> filter, String message, Object family)
  {
    
    super(message, family);
    m_system = system;
    // The name is read, and the filter built, at construction time, not when run executes.
    String name = (String)filter.get("name");
    m_filter = EntityBrowseWidget.createFilter(filter,name);
    
  }

  /**
   * @see com.galtarel.mak.ui.common.processor.AbstractUserInstruction#run(com.galtarel.mak.ui.common.processor.Context, org.eclipse.core.runtime.IProgressMonitor)
   */
  public final IStatus run(Context context, IProgressMonitor monitor)
    throws MAKException 
  {
    
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // Without a display it returns an error status and puts nothing into the context.
    if (display == null) {
      IStatus status =  new Status(
          IStatus.ERROR,
          MAKUIPlugin.getDefault().getPluginName(),
          "Could not get a Display instance. Failed to run EntityBrowseListInstruction in UI thread");
      return status;
    }
    // asyncExec queues the cursor change without waiting for it, so the listing below starts at
    // once on this thread.
    display.asyncExec(
      new Runnable()
      {
        public void run() 
        {
          Shell shell = display.getActiveShell();
          if (shell != null && !shell.isDisposed()) {
            shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
          }
        }  
      });
    
    // The stored map is later cast to type names mapped to FileObject arrays by
    // EntityBrowseIdentifyInstruction.
    context.put(FILE_OBJECTS, m_system.listEntities(m_filter,monitor));
    context.put(MOVEX_SYSTEM, m_system);
    
    return OK;
    
  }

}
