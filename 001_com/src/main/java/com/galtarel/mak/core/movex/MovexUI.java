package com.galtarel.mak.core.movex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Class used as info object for all relevant MovexUI settings.
 */
public final class MovexUI 
{
	private boolean m_isMNE;
	/**
	 * Source paths stay null until set. Once set, a source path cannot be cleared, because every
	 * setter rejects null with IllegalArgumentException.
	 */
	private IPath m_fieldHelpSourcePath;
	/**
	 * Deploy lists only grow. Duplicates are kept, and nothing removes entries.
	 */
	private List m_fieldHelpDeployPaths = new ArrayList();
	private IPath m_languageSourcePath;
	private List m_languageDeployPaths = new ArrayList();
	private IPath m_viewDefSourcePath;
	private List m_viewDefDeployPaths = new ArrayList();
	
	/**
	 * Sets "isMNE"
	 * 
	 * @param isMNE
	 */
	public void setMNE(final boolean isMNE)
	{
		m_isMNE = isMNE;
	}
	
	/**
	 * Sets absolute source field help path
	 * 
	 * @param path
	 */
	public void setFieldHelpSourcePath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_fieldHelpSourcePath = path;
	}

	/**
	 * Adds absolute field help deploy path
	 * 
	 * @param path
	 */
	public void addFieldHelpDeployPath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_fieldHelpDeployPaths.add(path);
	}

	/**
	 * Sets absolute view definitions source path
	 * 
	 * @param path
	 */
	public void setViewDefSourcePath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_viewDefSourcePath = path;
	}

	/**
	 * Adds absolute view definitions deploy path
	 * 
	 * @param path
	 */
	public void addViewDefDeployPath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_viewDefDeployPaths.add(path);
	}

	/**
	 * Sets absolute language source path
	 * 
	 * @param path
	 */
	public void setLanguageSourcePath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_languageSourcePath = path;
	}

	/**
	 * Adds absolute language deploy path
	 * 
	 * @param path
	 */
	public void addLanguageDeployPath(final IPath path)
	{
		if (path == null) throw new IllegalArgumentException("Path can not be null");
		m_languageDeployPaths.add(path);
	}

	/**
	 * Returns "isMNE"
	 * 
	 * @return
	 */
	public boolean isMNE()
	{
		return m_isMNE;
	}

	/**
	 * Returns field help source path
	 * 
	 * @return
	 */
	public IPath getFieldHelpSourcePath()
	{
		return m_fieldHelpSourcePath;
	}
	
	/**
	 * Lists field help deploy paths.
	 * 
	 * @return
	 */
	public IPath[] listFieldHelpDeployPaths()
	{
		// Each call returns a new array in insertion order, so changing it does not touch the
		// list. The cast holds because only the add methods insert, and they take IPath.
		return (IPath[]) m_fieldHelpDeployPaths.toArray(new IPath[m_fieldHelpDeployPaths.size()]);
	}
	
	/**
	 * Returns view definitions source path
	 * 
	 * @return
	 */
	public IPath getViewDefSourcePath()
	{
		return m_viewDefSourcePath;
	}
	
	/**
	 * Lists view definitions deploy paths.
	 * 
	 * @return
	 */
	public IPath[] listViewDefDeployPaths()
	{
		return (IPath[]) m_viewDefDeployPaths.toArray(new IPath[m_viewDefDeployPaths.size()]);
	}
	
	/**
	 * Returns language source path.
	 * 
	 * @return
	 */
	public IPath getLanguageSourcePath()
	{
		return m_languageSourcePath;
	}
	
	/**
	 * Lists language deploy paths.
	 * 
	 * @return
	 */
	public IPath[] listLanguageDeployPaths()
	{
		return (IPath[]) m_languageDeployPaths.toArray(new IPath[m_languageDeployPaths.size()]);
	}
}
