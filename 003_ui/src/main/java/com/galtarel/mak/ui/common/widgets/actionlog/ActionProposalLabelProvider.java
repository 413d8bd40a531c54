/*
 * Builds the popup label for a content-assist proposal from its content and, when present, its
 * description. Objects that are not proposals get a null label, no image is provided and the
 * listener methods keep no state.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for action log proposals.
 * 
 */
public class ActionProposalLabelProvider implements ILabelProvider {

	@Override
	public final Image getImage(final Object obj) {
		return null;
	}

	@Override
	public final String getText(final Object obj) {
		if (obj instanceof IContentProposal) {
			final IContentProposal proposal = (IContentProposal) obj;
			String newText = proposal.getContent();
			final String description = proposal.getDescription();
			// A null or whitespace-only description leaves the content alone; content "AB-12" with
			// description "Fix login" gives "AB-12 - Fix login".
			if (description != null && description.trim().length() > 0) {
				newText += " - " + description;
			}
			return newText;
		}
		return null;
	}

	@Override
	public final boolean isLabelProperty(final Object obj, final String property) {
		return false;
	}

	@Override
	public void addListener(final ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void removeListener(final ILabelProviderListener listener) {
	}

}
