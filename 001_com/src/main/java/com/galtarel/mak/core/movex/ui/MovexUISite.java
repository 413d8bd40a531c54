/*
 * Contract for one UI site: its name, type, view-definition and language source and deploy paths,
 * field-help paths and lookups, and a master flag. It extends MAKProperties, so MovexUISiteList
 * can load and store each site through a shared PropertyStore. That list sets each site's storage
 * index to its position before every load and store. It also uses isMaster to keep the master site
 * first and isDirty to decide whether it needs saving.
 */
package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

public interface MovexUISite extends MAKProperties {
	public String getName();

	public void setName(String name);

	public IPath getViewDefSourcePath();

	public void setViewDefSourcePath(String path);

	public IPath getViewDefDeployPath();

	public void setViewDefDeployPath(String path);

	public IPath getViewDefDeployPath(String userId, MovexSystem system,
			String language, String viewDefName) throws MAKException;

	public void setLanguagePath(String languagePath);

	public void setFieldHelpPath(String path);

	public IPath getFieldHelpPath();

	public IPath getFieldHelpDeployPath(String userId, String language);

	public IPath getLanguagePath();

	/**
	 * MovexUISiteList passes the site's position in the list, both before load and before store.
	 */
	public void setStorageIndex(int storageIndex);

	/**
	 * MovexUISiteList places a site that answers true here at index 0, replacing any earlier
	 * master.
	 */
	public boolean isMaster();

	public void setAsMaster(boolean isMaster);

	public FieldHelpObject[] listFieldHelpObjects(String[] programNames,
			String[] fieldNames, String language);

	public FieldHelpObject[] listFieldHelpObjects(String[] programNames,
			String[] fieldNames, String language, String module);

	public IPath getRealFieldHelpPath(String program, IPath slavePath);

	public IPath getFieldHelpSPPath(String program, String language,
			IPath masterPath);

	public void initialize(MovexUISite targetSite);

	public IPath getViewDefVFixPath(String userId, MovexSystem system,
			String viewDefName) throws MAKException;

	public IPath getViewDefHFixPath(String userId, MovexSystem system,
			String viewDefName) throws MAKException;

	public IPath getViewDefDeployPath(MovexSystem system,
			String language) throws MAKException;

	public String getViewDefSourceFileExtension();

	public IPath getLanguageDeployPath(MovexSystem system) throws MAKException;

	/**
	 * MovexUISiteList.isDirty reports true when any one site returns true here, even if the list
	 * itself is unchanged.
	 */
	public boolean isDirty();

	public String getType();
	
	public String getTypeName();
}
