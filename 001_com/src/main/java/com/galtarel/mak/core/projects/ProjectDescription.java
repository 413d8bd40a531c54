package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * This class is an observable and simple data structure representing the project
 * description.
 */
public final class ProjectDescription extends Observable implements MAKProperties {
	
	/**
	 * Key mapping the language code.
	 */
	public static final String PREFERRED_LANGUAGE_CODE = "preferred_language";
	public static final String CUSTOM_LANGUAGE_PREFIX = "custom_language_prefix";
	/**
	 * Key mapping the user id to be used to connect to a Movex system
	 */
	public static final String MOVEX_USER_ID = "movex_user_id";
	public static final String PROJECT_TYPE = "project_type";
	public static final String DEFAULT_EXPORT_PATH = "default_export_path";
	public static final String USE_LOCAL_CACHE = "use_local_cache";
	public static final String USE_SOURCE_ATTACHMENT = "use_source_attachment";
	private static final Logger LOGGER = Logger.getLogger(ProjectDescription.class);
	private String m_customPrefix = "";
	private String m_preferedLanguage = "";
	private String m_movexUserID = "";
	/**
	 * Null until load, clear or setProjectType runs. store calls toString on it, so it must be set
	 * before store.
	 */
	private Projects.ProjectType m_projectType;
	private String m_defaultExportPath;
	private boolean m_useLocalCache;
	private boolean m_useSourceAttachment;

	/**
	 * 
	 * @return The custom language prefix to use
	 */
	public String getCustomLanguagePrefix() {
		return m_customPrefix;
	}
	
	/**
	 * 
	 * @return the preferred language code
	 */
	public String getPreferredLanguage() {
		return m_preferedLanguage;
	}
	
	/**
	 * 
	 * @return The default user id to connect to the movex system
	 */
	public String getMovexUserID() {
		return m_movexUserID;
	}
	
	/**
	 * @return the project type
	 */
	public Projects.ProjectType getProjectType() {
		return m_projectType;
	}
	
	/**
	 * 
	 * @return The default path to export project artifacts to.
	 */
	public String getDefaultExportPath() {
		return m_defaultExportPath;
	}

	/**
	 * Sets the default movex user.
	 * @param movexUserID
	 */
	public void setMovexUser(final String movexUserID) {
		m_movexUserID = movexUserID;
	}
	
	/**
	 * Sets the preferred language.
	 * @param languageCode
	 */
	public void setPreferredLanguage(final String languageCode) {
		m_preferedLanguage = languageCode;
	}

	/**
	 * Sets the custom language file prefix.
	 * @param languageFilePrefix
	 */
	public void setCustomPrefix(final String languageFilePrefix) {
		m_customPrefix = languageFilePrefix;
	}
		
	/**
	 * Sets the project type.
	 * @param projectType
	 */
	public void setProjectType(final Projects.ProjectType projectType) {
		m_projectType = projectType;
	}

	/**
	 * Sets the default path to export artifacts to
	 * @param defaultExportPath
	 */
	public void setDefaultExportPath(final String defaultExportPath) {
		m_defaultExportPath = defaultExportPath;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.properties.MAKProperties#load(com.galtarel.mak.core.properties.storage.PropertyStore)
	 */
	public void load(final PropertyStore storage) {
		m_preferedLanguage = storage.get(PREFERRED_LANGUAGE_CODE, "");
		m_customPrefix = storage.get(CUSTOM_LANGUAGE_PREFIX, "");
		m_movexUserID = storage.get(MOVEX_USER_ID);
		// Only a case-insensitive match with the first registered type selects it. Any other
		// stored value selects the second type, so at least two types must be registered.
		if (storage.get(PROJECT_TYPE).equalsIgnoreCase(Projects.getTypes()[0].toString())) {
			m_projectType = Projects.getTypes()[0];
		} else {
			m_projectType = Projects.getTypes()[1];
		}
		m_defaultExportPath = storage.get(DEFAULT_EXPORT_PATH, "");
		// Booleans are written as "true" or "false" text by store.
		m_useLocalCache = storage.getBoolean(USE_LOCAL_CACHE);
		m_useSourceAttachment = storage.getBoolean(USE_SOURCE_ATTACHMENT);
	}

	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.properties.MAKProperties#store(com.galtarel.mak.core.properties.storage.PropertyStore)
	 */
	public void store(final PropertyStore storage) {
		// All keys are written, then persisted with storage.store(). Observers are notified only
		// if that succeeds. A failure is logged and not rethrown.
		try {
			storage.set(PREFERRED_LANGUAGE_CODE, m_preferedLanguage);
			storage.set(CUSTOM_LANGUAGE_PREFIX, m_customPrefix);
			storage.set(MOVEX_USER_ID, m_movexUserID);
			storage.set(PROJECT_TYPE, m_projectType.toString());
			storage.set(DEFAULT_EXPORT_PATH, m_defaultExportPath);
			storage.set(USE_LOCAL_CACHE, Boolean.toString(m_useLocalCache));
			storage.set(USE_SOURCE_ATTACHMENT, Boolean.toString(m_useSourceAttachment));
			storage.store();
			// Without setChanged, Observable's notifyObservers does nothing.
			setChanged();
			notifyObservers();
		} catch (MAKException e) {
			LOGGER.error("Failed to store project properties", e);
		}
	}

	/**
	 * Resets to defaults with a Java project type. Observers are not notified; that happens only
	 * in store.
	 */
	public void clear() {
		m_customPrefix = "";
		m_defaultExportPath = "";
		m_movexUserID = "";
		m_preferedLanguage = "";
		m_projectType = Projects.JAVA;
		m_useLocalCache = false;
		m_useSourceAttachment = false;
	}

	/**
	 * Setters do not notify observers; only store does.
	 */
	public void setUseLocalCache(final boolean useLocalCache) {
		m_useLocalCache = useLocalCache;
		
	}

	public boolean isUseLocalCache() {
		return m_useLocalCache;
	}

	/**
	 * Indicates whether or not sources attachments shall be used for binaries.
	 * @param selection
	 */
	public void setUseSourceAttachment(final boolean selection) {
		m_useSourceAttachment = selection;
	}
	
	/**
	 * 
	 * @return true if sources are to be used or false otherwise
	 */
	public boolean isUseSourceAttachment() {
		return m_useSourceAttachment;
	}
	
}
