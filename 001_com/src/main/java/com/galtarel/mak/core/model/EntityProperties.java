package com.galtarel.mak.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties for different entities.
 * This class encapsulate settings for every different entity like DatabaseInterface , if you want to pass those settings to the file creation handler you can expand it here.
 * For now is just a thin class that will store the action number string and specific settings
 */
public class EntityProperties {
    
    //The current action number parameter
    private String m_actionNumber="";
    
    // map of entity specific settings
    private Map m_entitySpecificSettings;
    
    /**
     * Constructor
     */
    public EntityProperties() {
        // Only setProperty writes to this map and it stores only strings, never null, so the cast
        // in getProperty holds.
        m_entitySpecificSettings=new HashMap();
    }
    
    /**
     * Get action number, empty is default  from the properties if not present.
     *
     * @return An action string specified as input or cleaned if not present
     */
    public final String getActionNumber() {
        // Never null: it starts as "" and setActionNumber turns null into "".
        return m_actionNumber;
    }
    
    /**
     * Set action number from a string.
     *
     * @param actionNumber A String defining the action,
     *                     If null it means we should clear it
     */
    public final void setActionNumber(String actionNumber) {
        if (actionNumber != null) {
            m_actionNumber = actionNumber;
        } else {
            m_actionNumber = "";
        }
    }
    
    /**
     * Gets a property.
     *
     * @param   entitySpecificKey entity specific property-key.
     * @return  property or an empty string if not present.
     */
    public final String getProperty(String entitySpecificKey)  {
        String p = (String)m_entitySpecificSettings.get(entitySpecificKey);
        // A missing key and a cleared key both read as "", so callers cannot tell them apart.
        if (p == null){
            return "" ;
        } else {
            return p;
        }
    }
    
    /**
     * Set property.
     * If value is null it will be clear.
     *
     * @param entitySpecificKey entity specific property-key.
     * @param entitySpecificValue entity specific value
     *
     */
    public final void setProperty(String entitySpecificKey,String entitySpecificValue) {
        // Clearing stores "" under the key instead of removing it.
        if (entitySpecificValue == null) {
            m_entitySpecificSettings.put(entitySpecificKey, "");
        } else {
            m_entitySpecificSettings.put(entitySpecificKey, entitySpecificValue);
        }
    }
    
}
