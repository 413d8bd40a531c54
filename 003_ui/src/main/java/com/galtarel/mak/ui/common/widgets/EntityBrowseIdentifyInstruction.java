/*
 * Turns the per-type entity arrays stored in the context under "FILE_OBJECTS" into
 * EntityBrowseContentProposal objects in a list the caller owns. Each map key becomes the type of
 * its proposals. Each proposal also receives the system stored under "MOVEX_SYSTEM". The caller's
 * list is cleared first and refilled in map iteration order, so it holds only the latest results.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public final class EntityBrowseIdentifyInstruction extends AbstractInstruction {
  
  /**
   * The context key this instruction reads, passed to the superclass.
   */
  private static final String[] VARIABLE_NAMES = {"FILE_OBJECTS"};
  private List<EntityBrowseContentProposal> m_list;
  
  public EntityBrowseIdentifyInstruction(List<EntityBrowseContentProposal> list, Object family) {
    
    super("Search for match", VARIABLE_NAMES, true, family);
    m_list = list;
    
  }
  
  public final boolean isSystem() {
    
    return true;
    
  }
  
  public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
    try {
      // If cancelled before starting, the list is left untouched and OK is still returned.
      // monitor.done runs in every case.
      if (! monitor.isCanceled()) {
        identify(context);
      }
      return OK;
    }
    finally {
      monitor.done();
    }
  }
  
  private void identify(Context context) {
    
    MovexSystem movexSystem = (MovexSystem) context.get("MOVEX_SYSTEM");
    m_list.clear();
    
    // Requires a FILE_OBJECTS entry holding a map of type names to FileObject arrays; a missing
    // entry makes the loop below throw.
    Map<String, FileObject[]> entitiesMap = (Map<String, FileObject[]>) context.get("FILE_OBJECTS");
    
    for (Iterator<Entry<String, FileObject[]>> i = entitiesMap.entrySet().iterator(); i.hasNext(); ) {
      Entry<String, FileObject[]> entry = i.next();
      
      FileObject[] entities = entry.getValue();
      
      for (int j = 0; j < entities.length; j++) {
        
        EntityBrowseContentProposal cp = new EntityBrowseContentProposal(movexSystem, entry.getKey(),entities[j]);
          m_list.add(cp);
      
      }
    }    
  }
  
}
