/*
 * Helpers that check a selection from the workbench before a team action runs on it. One turns
 * model resources into their underlying workspace resources. One checks the type of every element,
 * and one looks for any UI entity locked by the current user. All are static and keep no state,
 * and each walks the selection's iterator once.
 */
package com.galtarel.mak.ui.team.svn.actions;

import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.language.LanguageUIEntity;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public final class ActionUtil {
    private static final Logger LOGGER = Logger.getLogger(ActionUtil.class);

    private ActionUtil() {
        // Prevent instantiation
    }

    /**
     * Elements that are not ModelResource are dropped. A resource whose lookup throws MAKException
     * is logged and skipped, so the result can be smaller than the input, or empty.
     */
    public static IStructuredSelection getActualResourceSelection(IStructuredSelection selection) {
        List<IResource> resources = new ArrayList<IResource>();

        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            Object obj = iter.next();

            if (obj instanceof ModelResource) {
                try {
                    resources.add(((ModelResource)obj).getActualResource());
                } catch (MAKException e) {
                    LOGGER.error("Error getting source file for "+obj, e);
                }
            }
        }

        return new StructuredSelection(resources);
    }

    /**
     * An empty selection gives true. The loop stops with false at the first element that
     * isSupportedEntityType rejects.
     */
    public static boolean containsValidEntities(IStructuredSelection selection) {
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (isSupportedEntityType(object)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Anything other than a LanguageUIEntity counts as supported, including null, since null fails
     * the instanceof test.
     */
    public static boolean isSupportedEntityType(Object object) {
        return !(object instanceof LanguageUIEntity);
    }

    /**
     * Returns true at the first UIEntity whose lock belongs to the current user. Elements of other
     * types, and entities whose lock lookup throws MAKException, are passed over silently.
     */
    public static boolean hasLockFor(IStructuredSelection selection) {
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (object instanceof UIEntity) {
                try {
                    LockInfo lock = ((UIEntity)object).getEntity().getLockInfo();
                    if (lock.isLockedByCurrentUser()) {
                        return true;
                    }
                } catch (MAKException e) {
                    // ignore
                }
            }
        }
        return false;
    }
}
