package com.galtarel.mak.ui.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Utility class for the actions
 */
public final class ActionUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ActionUtil.class);

	/**
	 * Disallow construction
	 */
	private ActionUtil() {
	}
	
	/**
	 * Get an array of entities from the selection
	 * 
	 * @param selection the selection
	 * @return the entities selected
	 */
	public static Entity[] getEntities(final IStructuredSelection selection) {
		List<Entity> entities = new ArrayList<Entity>();
		
		// Elements that are not TreeNode are only logged at debug level. TreeNodes that are not
		// UIEntity are skipped silently. An empty selection gives an empty array, and selection
		// order is kept.
		for (Iterator it = selection.iterator(); it.hasNext();) {
			Object tmp = it.next();
			
			if(tmp instanceof TreeNode) {
				TreeNode selected = (TreeNode) tmp;
				
				if(selected instanceof UIEntity) {
					entities.add(((UIEntity)selected).getEntity());
				}
			} else {
				logProblem(tmp);
			}
		}
		
		return entities.toArray(new Entity[entities.size()]);
	}
	
	/**
	 * Get an array of local entities from the selection
	 * 
	 * @param selection the selection
	 * @return the entities selected
	 */
    public static UILocalEntity[] getLocalEntities(IStructuredSelection selection) {
        List<UILocalEntity> entities = new ArrayList<UILocalEntity>();
        
        // Same rules as getEntities, but the UILocalEntity node itself is collected rather than a
        // wrapped entity.
        for (Iterator it = selection.iterator(); it.hasNext();) {
            Object tmp = it.next();
            
            if(tmp instanceof TreeNode) {
                TreeNode selected = (TreeNode) tmp;
                
                if(selected instanceof UILocalEntity) {
                    entities.add((UILocalEntity) selected);
                }
            } else {
                logProblem(tmp);
            }
        }
        
        return entities.toArray(new UILocalEntity[entities.size()]);
    }
    
    /**
     * Log problem information
     * @param tmp the object
     */
    private static void logProblem(Object tmp) {
        // The guard avoids building the message when debug logging is off.
        if(LOGGER.isDebugEnabled()) {
		    LOGGER.debug(tmp.toString()+" ("+tmp.getClass().getName()+") was not a TreeNode instance");
		}
    }
}
