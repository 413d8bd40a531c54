package com.galtarel.mak.ui.wizards.deploy;

/**
 * DeployComment and a flag if should be used for all remaining deploys.
 */
public final class DeployComment {
	private boolean m_applyToAll;
	/**
	 * Starts empty, and setText maps null to empty, so getText never returns null.
	 */
	private String m_text = "";

	/**
	 * Set to true if you want to use this comment on all remaining deployments.
	 * @param applyToAll
	 */
	public void setApplyToAll(boolean applyToAll) {
		m_applyToAll = applyToAll;
	}

	/**
	 * Should this comment be applied all remaining deployments?
	 * @return true if its to be used.
	 */
	public boolean isApplyToAll() {
		return m_applyToAll;
	}

	/**
	 * Set the deployment comment.
	 */
	public void setText(String text) {
		if (text == null) m_text = "";
		else m_text = text;
	}

	/**
	 * Get the deployment comment,
	 * @return the comment
	 */
	public String getText() {
		return m_text;
	}
}
