/*
 * Holds one project id string and copies it to and from a PropertyStore under a single key.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;

/**
 * 
 * This class handles the MAK project id property.
 * 
 */
public final class MAKProjectProperties implements MAKProperties {

	private static final String MAK_PROJECT_ID = "mak_project_id";
	/**
	 * load passes an empty default, so the id starts empty and stays empty when the store has no
	 * value for the key.
	 */
	private String m_projectID = "";
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.properties.MAKProperties#load(com.galtarel.mak.core.properties.storage.PropertyStore)
	 */
	public void load(final PropertyStore storage) {
		m_projectID = storage.get(MAK_PROJECT_ID, "");
	}

	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.properties.MAKProperties#store(com.galtarel.mak.core.properties.storage.PropertyStore)
	 */
	public void store(final PropertyStore storage) {
		// Only sets the value in the store; writing the store out is left to its owner.
		storage.set(MAK_PROJECT_ID, m_projectID);
	}

}
