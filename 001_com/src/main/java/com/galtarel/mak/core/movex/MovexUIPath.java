package com.galtarel.mak.core.movex;

import org.eclipse.core.runtime.IPath;

/**
 * Class representing a MovexUI path together with its source and deploy flags.
 */
public final class MovexUIPath 
{
	/**
	 * The path is fixed at construction and is not checked for null. The source and deploy flags
	 * can change later.
	 */
	private final IPath m_path;
	private boolean m_isSource;
	private boolean m_isDeploy;
	
	/**
	 * Constructor for MovexUIPath class
	 *
	 * @param path
	 * @param isSource
	 * @param isDeploy
	 */
	public MovexUIPath(final IPath path, final boolean isSource, final boolean isDeploy)
	{
		m_path = path;
		m_isSource = isSource;
		m_isDeploy = isDeploy;
	}
	
	/**
	 * Returns path
	 * 
	 * @return
	 */
	public IPath getPath()
	{
		return m_path;
	}
	
	/**
	 * Returns "isSource"
	 * 
	 * @return 
	 */
	public boolean isSource()
	{
		return m_isSource;
	}
	
	/**
	 * Sets "isSource"
	 * 
	 * @param isSource
	 */
	public void setSource(final boolean isSource)
	{
		m_isSource = isSource;
	}
	
	/**
	 * Returns "isDeploy"
	 * 
	 * @return 
	 */
	public boolean isDeploy()
	{
		return m_isDeploy;
	}
	
	/**
	 * Sets "isDeploy"
	 * 
	 * @param isDeploy
	 */
	public void setDeploy(final boolean isDeploy)
	{
		m_isDeploy = isDeploy;
	}
}
