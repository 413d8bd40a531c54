/*
 * Supplies read-only properties of an Entity to the Eclipse properties view: local and locked
 * action numbers, lock status, remote source path and deploy time. The descriptor array is built
 * on the first request and cached. The LPD setting read at that moment decides whether the local
 * action number row appears and how the locked row is labelled. Values are recomputed on every
 * getPropertyValue call from the entity, its lock info and the action log. The set and reset
 * methods do nothing, so no property can be edited here.
 */
package com.galtarel.mak.ui.views.navigator.properties;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionIDFactory;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.ui.views.properties.ReadOnlyPropertyDescriptor;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public final class UIEntityPropertySource implements IPropertySource {
    private static final Logger LOGGER = Logger.getLogger(UIEntityPropertySource.class);

    private static final String PROPERTY_ACTION_NUMBER = "action_number";
    private static final String PROPERTY_LOCKED_ACTION_NUMBER = "locked_action_number";
    private static final String PROPERTY_LOCK_STATUS = "lock_status";
    private static final String PROPERTY_SOURCE_PATH = "source_path";
    private static final String PROPERTY_DEPLOY = "deploy_time";

    /**
     * Built lazily and then reused; a later change to LPD.isEnabled() does not alter rows that
     * were already built.
     */
    private IPropertyDescriptor[] m_propertyDescriptors;
    private Entity m_entity;

    public UIEntityPropertySource(final Entity entity) {
        m_entity = entity;
    }

    public Object getEditableValue() {
        return this;
    }

    /**
     * Example: with LPD enabled this gives five rows, starting with "Local Action Number" and
     * "Locked Action Number". With LPD disabled it gives four rows, and the locked row is labelled
     * just "Action Number".
     */
    public final IPropertyDescriptor[] getPropertyDescriptors() {
        if (m_propertyDescriptors == null) {
            TextPropertyDescriptor lockStatus;
            TextPropertyDescriptor lockedALnr;
            TextPropertyDescriptor filterALnr;
            TextPropertyDescriptor sourcePath;
            TextPropertyDescriptor deploy;
            
            filterALnr = new ReadOnlyPropertyDescriptor(PROPERTY_ACTION_NUMBER, "Local Action Number");
            
            String lockedActionLabel = "Action Number";
            if (LPD.isEnabled()) {
                lockedActionLabel = "Locked " + lockedActionLabel;
            }            
            lockedALnr = new ReadOnlyPropertyDescriptor(PROPERTY_LOCKED_ACTION_NUMBER, lockedActionLabel);
            
            lockStatus = new ReadOnlyPropertyDescriptor(PROPERTY_LOCK_STATUS, "Lock status");                  
            sourcePath = new ReadOnlyPropertyDescriptor(PROPERTY_SOURCE_PATH, "Source Path");
            deploy = new ReadOnlyPropertyDescriptor(PROPERTY_DEPLOY, "Deploy");
            
            if (LPD.isEnabled()) {
                m_propertyDescriptors = new IPropertyDescriptor[] { filterALnr, lockedALnr, lockStatus, sourcePath, deploy};
            } else {
                m_propertyDescriptors = new IPropertyDescriptor[] { lockedALnr, lockStatus, sourcePath, deploy};
            }
          
        }
        return m_propertyDescriptors;
    }

    public final Object getPropertyValue(final Object descriptorKey) {
        // Keys are matched with equals against the string constants, so only those exact strings
        // produce a value; any other key yields null.
        if (descriptorKey.equals(PROPERTY_ACTION_NUMBER)) {
            return getActionNumberToDisplay(m_entity.getActionNumber());
        }
        else if (descriptorKey.equals(PROPERTY_LOCKED_ACTION_NUMBER)) {
            try {
                ActionID actionID;
                // For a LanguageEntity the locked row shows the entity's own action number. For
                // any other entity, the number stored in its lock info is converted through
                // ActionIDFactory.
                if (m_entity instanceof LanguageEntity) {                  
                    actionID = m_entity.getActionNumber();                  
                } else {
                    actionID = ActionIDFactory.create(m_entity.getLockInfo().getActionNumber());
                }
                return getActionNumberToDisplay(actionID);
            } catch (MAKException e) {
                // A failed lookup is logged, and the row then gets null.
                LOGGER.error("Failed to lookup locked A/N for " + m_entity.getDisplayName(), e);
            }
            return null;
        }
        else if (descriptorKey.equals(PROPERTY_LOCK_STATUS)) {
            return getLockStatus();
        }
        else if (descriptorKey.equals(PROPERTY_SOURCE_PATH)) {
            return ((Entity) m_entity).getRemoteSourceName();
        }
        else if (descriptorKey.equals(PROPERTY_DEPLOY)) {
            return m_entity.getDeployTime();
        }
        return null;
    }

    /**
     * Returns the empty string for a blank ID. Otherwise it returns the ID text, and when an
     * action log is found for the entity's system and the ID's log string, that log's status is
     * appended in parentheses. Example: ID text "A1" with status "OK" gives "A1 (OK)"; with no log
     * found it gives "A1".
     */
    private String getActionNumberToDisplay(ActionID actionID) {
        // return correct actionnumber format
        String aNS = "";
        StringBuffer buffer;
        if (!actionID.isBlank()) {
            buffer = new StringBuffer(actionID.toString());
            ActionLog actionLog = ActionLogManager.getActionLog(m_entity.getMovexSystem(), actionID.getActionLogIDString());
            if (actionLog != null) {
                buffer.append(" (").append(actionLog.getMakStatus()).append(")");
            }
            aNS = buffer.toString();
        }
        return aNS;
    }
    
    private String getLockStatus() {
        try {
            LockInfo lock = m_entity.getLockInfo();
            // An unlocked entity shows "Unlocked". A locked one shows the lock's user, creation
            // time and action number in a single string.
            if (!lock.isLocked()) {
                return "Unlocked";
            } else {
                return "Locked by " + lock.getUser() + " at " + lock.getCreated() + ", A/N=" + lock.getActionNumber();
            }
        } catch (MAKException e) {
        
        }
        // Reached only when reading the lock info throws MAKException, so the row shows "N/A"
        // instead of failing.
        return "N/A";
    }

    public final boolean isPropertySet(final Object descriptorKey) {
        // Always false, and the two methods below do nothing, so the view has no state to reset or
        // write back.
        return false;
    }

    public final void resetPropertyValue(final Object descriptorKey) {
    }

    public final void setPropertyValue(final Object descriptorKey, final Object value) {
    }
}
