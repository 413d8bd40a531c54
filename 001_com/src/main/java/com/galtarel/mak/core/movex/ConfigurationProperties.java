package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;

/**
 * Describes the configuration that will be used to export 
 * sources or reference.
 */
public final class ConfigurationProperties implements MAKProperties
{
    /**
     * Version independent environment properties
     * Classpath "MVX\1242\MIGroup\binopt;..." (can end with ; if MAK should add the paths)
     */
    public static final String CONFIGURATION_CLASSPATH = "configuration_classpath"; //$NON-NLS-1$
    
    /**
     * Configuration name
     */
    private static final String CONFIGURATION_NAME = "configuration_name"; //$NON-NLS-1$

    /**
     * Configuration description
     */
    private static final String CONFIGURATION_DESC = "configuration_desc"; //$NON-NLS-1$

    /**
     * ViewPath to be used  "MVX\1242\BP\viewpoint.view.xml-;..." (can end with ; if MAK should add the paths)
     */
    private static final String CONFIGURATION_VIEWPATH = "configuration_viewpath"; //$NON-NLS-1$
    
    /**
     * Selected environment key
     */
    private static final String ENVIRONMENT_ID = "environment_id"; //$NON-NLS-1$    

    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(ConfigurationProperties.class);

    /** Configuration name */
    private String m_name;

    /** Configuration description */
    private String m_desc;
    
    /** Classpath */
    private String m_classPath;
    
    /** View path */
    private String m_viewPath;
    
    /** Storage key of parent environment */
    private String m_environmentId;
    
    /** Storage key for a Configuration Properties, calculated using environment id and name */    
    private String m_id;

    /**
     * Creates a new configuration properties instance
     */
    public ConfigurationProperties()
    {
        // Description and environment id stay null here; only load() fills every field, with ""
        // for missing keys.
        m_name = ""; //$NON-NLS-1$
        m_classPath = ""; //$NON-NLS-1$
        m_viewPath = ""; //$NON-NLS-1$
    }
    
    /**
     * Construct a new instance and copies the properties of the input
     * 
     * @param copy a ConfigurationProperties instance to copy proeprties from
     */
    public ConfigurationProperties(ConfigurationProperties copy)
    {
       // The cached id is not copied. It stays null, so getId() rebuilds it from the copied
       // environment id and name.
       m_name = copy.getName();
       m_classPath = copy.getClassPath();
       m_viewPath = copy.getViewPath();
       m_desc = copy.getDescription();
       m_environmentId = copy.getEnvironmentId();
    }
 
    /**
     * @return Returns the classPath.
     */
    public String getClassPath()
    {
        return m_classPath;
    }
    
    /**
     * @param classPath The classPath to set.
     */
    public void setClassPath(String classPath)
    {
        m_classPath = classPath;
    }

    /**
     * @return Returns the view path (','-separated view definition folders).
     */
    public String getViewPath()
    {
        return m_viewPath;
    }
    
    /**
     * @param viewPath The view path to set.
     */
    public void setViewPath(String viewPath)
    {
        m_viewPath = viewPath;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @param description desc
     */
    public void setDescription(String description)
    {
        m_desc = description;
    }
    
    /**
     * @return String the configuration description
     */
    public String getDescription()
    {
        return m_desc;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        m_name = name;
        // The cached storage key depends on the name, so it is cleared here and rebuilt on the
        // next getId().
        m_id = null;
    }

    /**
     * @return parent environment key to be sure that
     * Movex properties are attached to the correct parent environment.
     */
    public String getEnvironmentId()
    {
        return m_environmentId;
    }

    /**
     * Sets selected environment key for this configuration
     * 
     * @param environmentId Environment key
     */
    public void setEnvironmentId(String environmentId)
    {
        m_environmentId = environmentId;
        // The environment id is part of the storage key, so the cached key is cleared.
        m_id = null;
    }

    @Override
    public void load(PropertyStore storage)
    {
        // Missing keys load as "", so no field is null after load().
        m_name = storage.get(CONFIGURATION_NAME, ""); //$NON-NLS-1$
        m_desc = storage.get(CONFIGURATION_DESC, ""); //$NON-NLS-1$
        m_classPath = storage.get(CONFIGURATION_CLASSPATH, ""); //$NON-NLS-1$
        m_viewPath = storage.get(CONFIGURATION_VIEWPATH, ""); //$NON-NLS-1$
        m_environmentId = storage.get(ENVIRONMENT_ID, ""); //$NON-NLS-1$
        // Keys from EnvironmentProperties.getId() are upper case, so the loaded parent key is
        // normalised the same way.
        m_environmentId = m_environmentId.toUpperCase();
    }

    @Override
    public void store(PropertyStore storage)
    {
        // A store failure is logged and not rethrown, so callers cannot tell it failed.
        try 
        {
            storage.set(CONFIGURATION_NAME, m_name);
            storage.set(CONFIGURATION_DESC, m_desc);
            storage.set(CONFIGURATION_CLASSPATH, m_classPath);
            storage.set(CONFIGURATION_VIEWPATH, m_viewPath);
            storage.set(ENVIRONMENT_ID, m_environmentId);
            storage.store();
        }
        catch (MAKException e)
        {
            LOGGER.error("Failed to store configuration properties", e); //$NON-NLS-1$
        }
    }
   
    /**
     * Returns a ConfigurationProperties Storage key (used to store and retrieve ConfigurationProperties), calculated 
     * using the parent environment id and the configuration name, in upper case
     * 
     * @return String Storage key for this ConfigurationProperties
     */
    public String getId()
    {
        // Built once and cached until setName or setEnvironmentId clears it. For example,
        // environment id "MXHOST;6000" and name "Prod" give "MXHOST;6000;PROD".
        if (m_id == null)
        {
            m_id = new StringBuffer(m_environmentId)            
            .append(";") //$NON-NLS-1$
            .append(m_name)
            .toString()
            .toUpperCase();
        }
        return m_id; 
    }

    public String dump()
    {
        StringBuffer tmp = new StringBuffer("\r\nCONFIGURATION DESCRIPTION\r\n"); //$NON-NLS-1$
        
        tmp.append("Name:").append(m_name).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Description:").append(m_desc).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Classpath:").append(m_classPath).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // Prints the cached key, which is null until getId() has computed it.
        tmp.append("ID:").append(m_id).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Env ID:").append(m_environmentId).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        return tmp.toString();
    }

}
