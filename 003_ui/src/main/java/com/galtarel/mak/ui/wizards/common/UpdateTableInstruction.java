package com.galtarel.mak.ui.wizards.common;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.widgets.NavigationSearchTable;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/** Instruction to update the navigation search table containing a set of entities. */
public final class UpdateTableInstruction extends AbstractInstruction
{
  /**
   * The table update waits for the list result put by ListInstruction.
   */
  private static final String[] VARIABLE_NAMES = { ListInstruction.FILE_OBJECTS };

  public UpdateTableInstruction(NavigationSearchTable entityTable, Object family)
  {
    super("Update table", VARIABLE_NAMES, true, family);
    m_searchTable = entityTable;
  }

  /** Defines the instructions as a system instruction which is autoprocessed by the processor. */
  public boolean isSystem()
  {
    return true;
  }

  /** Fills the navigation search table with the responses from the server. */
  public IStatus run(Context context, IProgressMonitor monitor)
      throws MAKException
  {
    try {
      // Update the table with responses from server
      if (!monitor.isCanceled() && !m_searchTable.isDisposed()) {
        // The cast needs FILE_OBJECTS to hold a FileObject array, as ListInstruction puts it.
        m_searchTable.display((FileObject[]) context.get(ListInstruction.FILE_OBJECTS));
      }
    }
    finally {
      // done runs even if display throws.
      monitor.done();
    }

    return OK;
  }

  // Instance variables
  private final NavigationSearchTable m_searchTable;
}
