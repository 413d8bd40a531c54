package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.views.navigator.actions.LockAction;
import com.galtarel.mak.ui.views.navigator.actions.UnlockAction;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionGroup;

/**
 * This action group handles lock and unlock actions
 */
public final class LockActionGroup extends ActionGroup 
{
    private static final Logger LOGGER = Logger.getLogger(LockActionGroup.class);
    
    private LockAction m_lockAction;
    private UnlockAction m_unlockAction;

    public LockActionGroup()
    {
        m_lockAction   = new LockAction(); 
        m_unlockAction = new UnlockAction();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void fillContextMenu(final IMenuManager menu)
    {        
        // Lock and unlock go straight into the context menu, not a submenu, and without the
        // open-project check the other groups use.
        super.fillContextMenu(menu);
        
        final IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
 
        // should always added
        m_lockAction.addToMenu(menu, selection);
        m_unlockAction.addToMenu(menu, selection);
    }

    /**
     *
     * @param selection The selected items to check for state
     * @param lockStatus True for locked, false for unlocked
     * @return True if any item has same state, otherwise false
     */
    public static boolean hasLockStatus(final IStructuredSelection selection, final boolean lockStatus) 
    {
        try
        {
            // Elements that are not UIEntity are skipped. The result is true at the first match,
            // so one locked and one unlocked entity give true for either status. An empty
            // selection gives false.
            final Iterator iterator = selection.iterator();
            while (iterator.hasNext())
            {
                final Object object = iterator.next();
                
                if (object instanceof UIEntity)
                {
                    final UIEntity uiEntity = (UIEntity) object;
                    if (uiEntity.getEntity().getLockInfo().isLocked() == lockStatus)
                    {
                        return true;
                    }
                }
            }
        }
        catch (final MAKException e)
        {
            // A failed lock lookup counts as no match and returns false.
            LOGGER.warn("Failed to lookup unlock status", e);
        }
        
        return false;
    }
    
    /**
     * 
     * @param selection The selected items to check for state
     * @return True if all items are locked by the current user, otherwise false
     */
    public static boolean isLockedByCurrentUser(final IStructuredSelection selection) 
    {
        try
        {
            // An empty selection, or one with no UIEntity, yields true because nothing fails the
            // test.
            final Iterator iterator = selection.iterator();
            while (iterator.hasNext())
            {
                final Object object = iterator.next();
                
                if (object instanceof UIEntity)
                {
                    final UIEntity uiEntity = (UIEntity) object;
                    if (!uiEntity.getEntity().getLockInfo().isLockedByCurrentUser())
                    {
                        return false;
                    }
                }
            }
        }
        catch (final MAKException e)
        {
            // A failed lock lookup counts as not locked by the current user.
            LOGGER.warn("Failed to lookup unlock status", e);
            return false;
        }
        
        return true;
    }
}
