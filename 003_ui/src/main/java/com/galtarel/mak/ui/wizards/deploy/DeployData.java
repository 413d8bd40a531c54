package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The data container for the deploy wizard.
 */
public final class DeployData {

	private String m_comment;
	private Entity[] m_entities;
	private Project[] m_projects;
	private boolean m_isSandbox;
	private boolean m_isUnlock;
	private boolean m_isToBeRemoved;
	private boolean m_setToTest;

	/**
	 * Create this instance with entities to be deployed.
	 * @param entities The Entities we want to deploy.
	 */
	public DeployData(Entity[] entities) {
		// The array passed here is not sorted; only setEntities sorts.
		m_entities = entities;
		// Projects start as an empty array, not null, until setProjects is called.
		m_projects = new Project[0];
	}

	/**
	 * Set the entities, sorted by display name.
	 * @param entities the entities
	 */
	public void setEntities(Entity[] entities) {
		m_entities = entities;
		// Sorts the given array in place, so the caller's array is reordered too.
		Arrays.sort(m_entities, new Comparator<Entity>() {
			public int compare(Entity e1, Entity e2) {
				return e1.getDisplayName().compareTo(e2.getDisplayName());
			}
		});
	}

	/**
	 * Set Projects
	 * @param projects the projects
	 */
	public void setProjects(Project[] projects) {
		m_projects = projects;
	}

	/**
	 * Get the projects associated with this deploy.
	 * @return a list of projects.
	 */
	public Project[] getProjects() {
		return m_projects;
	}

	/**
	 * Get the comment
	 * @return the comment
	 */
	public String getComment() {
		// Null until setComment is called.
		return m_comment;
	}

	/**
	 * Get the entities for this deploy
	 * @return the entities
	 */
	public Entity[] getEntities() {
		return m_entities;
	}

	/**
	 * Set the comment
	 * @param comment A string
	 */
	public void setComment(String comment) {
		m_comment = comment;
	}

	/**
	 * Set the flag for if its going to Sandbox
	 * @param isSandbox <code>true</code> if its a deploy to sandbox
	 */
	public void setDeployToSandbox(boolean isSandbox) {
		m_isSandbox = isSandbox;
	}

	/**
	 * Check if we're going to deploy to sandbox
	 * @return true if we're doing a deploy to sandbox.
	 */
	public boolean isDeployToSandbox() {
		return m_isSandbox;
	}

	/**
	 * Set the flag for if its going unlock after a successful deploy.
	 * @param isUnlock <code>true</code> if its to be unlocked after deploy
	 */
	public void setUnlock(boolean isUnlock) {
		this.m_isUnlock = isUnlock;
	}

	/**
	 * Should we unlock this after deploy
	 * @return true if we're doing a deploy to unlock this after deploy.
	 */
	public boolean isUnlock() {
		// Unlocking never applies to a sandbox deploy. The stored flag is kept, so turning sandbox
		// off restores it.
		if (m_isUnlock && !m_isSandbox)
			return true;
		else
			return false;
	}

	public void setToBeRemoved(boolean isToBeRemoved) {
		this.m_isToBeRemoved = isToBeRemoved;
	}

	public boolean isToBeRemoved() {
		// As with unlock, removal never applies to a sandbox deploy, whatever flag was stored.
		if (m_isToBeRemoved && !m_isSandbox)
			return true;
		else
			return false;
	}

	/**
	 * Should we verify after deploy
	 * @param setToVerify true if we should verify the objects
	 */
	public void setToTest(boolean setToVerify) {
		this.m_setToTest = setToVerify;
	}

	/**
	 * Should we verify after deploy
	 * @return true if we should verify the objects
	 */
	public boolean isSetToTest() {
		return m_setToTest;
	}
}
