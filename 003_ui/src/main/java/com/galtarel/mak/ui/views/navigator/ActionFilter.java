/*
 * Viewer filter that keeps only the UIEntity elements whose entity action number, as text, matches
 * the set value ignoring case; elements of any other type always pass.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.UIEntity;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public final class ActionFilter extends ViewerFilter
{
    private String m_actionNumber;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean select(final Viewer viewer, final Object parentElement, final Object element)
    {
        
        if (element instanceof UIEntity)
        {
            final Entity entity = ((UIEntity) element).getEntity();
            
            // Hidden: no entity or no action number. While m_actionNumber is null,
            // equalsIgnoreCase returns false, so every UIEntity is hidden; a number printing as
            // "ab12" matches "AB12".
            if (entity == null || entity.getActionNumber() == null)
            {
                return false;
            }
            
            if (!entity.getActionNumber().toString().equalsIgnoreCase(m_actionNumber))
            {
                return false;
            }
        }
        
        return true;
    }
    
    public void setActionNumber(final String number)
    {
        m_actionNumber = number;
    }
}
