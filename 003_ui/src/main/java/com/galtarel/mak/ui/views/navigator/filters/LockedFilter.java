/*
 * Hides navigator entities whose lock is held by a user other than the current one. setEnabled
 * only records a pending flag. apply adds or removes the filter on the viewer to match that flag
 * and then schedules a refresh, and cancel resets the pending flag to the current state.
 */
package com.galtarel.mak.ui.views.navigator.filters;

import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Filter out entities locked by other users.
 */
public final class LockedFilter extends ViewerFilter implements MAKNavigatorFilter {

	private static final Logger LOGGER = Logger.getLogger(LockedFilter.class);

	/**
	 * True while the filter is registered on the viewer; select filters nothing otherwise.
	 */
	private boolean m_enabled;
	private StructuredViewer m_viewer;
	/**
	 * Pending state from setEnabled, acted on by apply and reset by cancel.
	 */
	private boolean m_toBeEnabled;

	public LockedFilter(StructuredViewer viewer) {
		m_viewer = viewer;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Only UIEntity elements are tested; other tree nodes are always shown.
		if (isEnabled() && element instanceof UIEntity) {
			return isOK(((UIEntity) element).getEntity());
		}
		return true;
	}

	/**
	 * An unlocked entity, or one locked by the current user, is shown. A failure reading the lock
	 * info is logged and the entity is shown.
	 */
	private boolean isOK(Entity entity) {
		try {
			LockInfo lock = entity.getLockInfo();
			if (lock.isLocked() && !lock.isLockedByCurrentUser()) {
				return false;
			}
			return true;
		} catch (MAKException e) {
			LOGGER.error("Failed to determine filter status for " + entity, e);
		}
		return true;
	}

	@Override
	public boolean setEnabled(boolean enable) {
		// Always accepted because no user input is needed; the viewer is unchanged until apply.
		m_toBeEnabled = enable;
		return true;
	}

	@Override
	public String toString() {
		return "Hide entities locked by others";
	}

	@Override
	public void apply() {
		// The viewer's filter list changes only when the pending flag differs from the current
		// state, so repeated applies never call enable twice in a row.
		if (!isEnabled() && m_toBeEnabled) {
			enable();
		} else if (isEnabled() && !m_toBeEnabled) {
			disable();
		}
		refreshViewer();
	}

	@Override
	public void cancel() {
		m_toBeEnabled = isEnabled();
	}

	private void disable() {
		m_viewer.removeFilter(this);
		m_enabled = false;
	}

	private void enable() {
		m_viewer.addFilter(this);
		m_enabled = true;
	}

	private void refreshViewer() {
		// asyncExec queues the refresh on the UI thread without waiting for it.
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				getViewer().refresh();
			}

		});
	}

	protected StructuredViewer getViewer() {
		return m_viewer;
	}

	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	@Override
	public String getDescription() {
		return "Entities locked by others will not be shown";
	}
}
