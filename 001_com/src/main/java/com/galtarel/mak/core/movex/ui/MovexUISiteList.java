/*
 * Holds the ordered UI sites and persists them through a PropertyStore under a site count plus
 * per-index site-type keys. A master site, when present, always sits at index 0; getMasterSite
 * relies on this. add, remove, removeAll, clear and load notify Observable observers after
 * changing the list. The list counts as dirty after add, remove or removeAll, or when any site is
 * dirty. A successful load or store resets the flag.
 */
package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public final class MovexUISiteList extends Observable implements MAKProperties {
	private static final Logger LOGGER = Logger.getLogger(MovexUISiteList.class);
	/**
	 * Stored values are strings, and the type key is suffixed with the index, e.g. "site_type0"
	 * for the first site.
	 */
	private static final String SITE_COUNT = "site_count";
	private static final String SITE_TYPE = "site_type";

	private List<MovexUISite> m_sites = new ArrayList<MovexUISite>();
	private boolean m_isDirty;

	public int size() {
		return m_sites.size();
	}

	public boolean isEmpty() {
		return m_sites.isEmpty();
	}

	public boolean contains(final MovexUISite site) {
		return m_sites.contains(site);
	}

	public Iterator<MovexUISite> iterator() {
		return m_sites.iterator();
	}

	public MovexUISite[] toArray() {
		return m_sites.toArray(new MovexUISite[m_sites.size()]);
	}

	public void add(final MovexUISite site) {
		if (site == null) {
			return;
		}
		// Removing first means re-adding an equal site moves it instead of duplicating it.
		m_sites.remove(site);
		if (site.isMaster()) {
			addSourceSite(site);
		} else {
			m_sites.add(site);
		}
		m_isDirty = true;
		setChanged();
		notifyObservers();
	}

	public boolean remove(final MovexUISite site) {
		if (m_sites.remove(site)) {
			m_isDirty = true;
			setChanged();
			notifyObservers();
			return true;
		}
		return false;
	}

	public boolean removeAll(final Collection<MovexUISite> sitesToDelete) {
		if (m_sites.removeAll(sitesToDelete)) {
			m_isDirty = true;
			setChanged();
			notifyObservers();
			return true;
		}
		return false;
	}

	public void clear() {
		m_sites.clear();
		setChanged();
		notifyObservers();
	}

	@Override
	public void load(final PropertyStore properties) {
		m_sites.clear();
		// A missing count defaults to "0", so an empty store yields an empty list; a non-numeric
		// value throws NumberFormatException.
		final int siteCount = Integer.parseInt(properties.get(SITE_COUNT, "0"));
		for (int i = 0; i < siteCount; i++) {
			final MovexUISite site = createSite(properties.get(SITE_TYPE + i, ""));
			// The index is set before load, so each site is loaded for its own position in the
			// list.
			site.setStorageIndex(i);
			site.load(properties);
			m_sites.add(site);
		}
		m_isDirty = false;
		setChanged();
		notifyObservers();
	}

	/**
	 * "MEX" gives MEXSite and "MNE" gives MNESite12XX. Any other value, including the empty
	 * default for a missing key, gives MNEXMLSite.
	 */
	private MovexUISite createSite(final String siteType) {
		if (siteType.equals("MEX")) {
			return new MEXSite();
		} else if (siteType.equals("MNE")) { 
			return new MNESite12XX();
		} else {
			return new MNEXMLSite();
		}
	}

	@Override
	public synchronized void store(final PropertyStore properties) {
		try {
			// Works on a snapshot array and renumbers the storage indexes from 0, so gaps left by
			// removals are closed on save.
			Object[] sites = this.m_sites.toArray();
			for (int i = 0; i < sites.length; ++i) {
				MovexUISite site = (MovexUISite) sites[i];
				site.setStorageIndex(i);
				site.store(properties);
			}
			properties.set(SITE_COUNT, Integer.toString(this.m_sites.size()));
			properties.store();
			this.m_isDirty = false;
		} catch (MAKException e) {
			LOGGER.error("Failed to store UI site settings", e);
		}
	}

	/**
	 * Only index 0 is checked; a list with no master at the front throws even if a later site is a
	 * master.
	 */
	public MovexUISite getMasterSite() throws MAKException {
		if (m_sites.size() > 0 && m_sites.get(0).isMaster()) {
			return m_sites.get(0);
		} else {
			throw new MAKException("No master site found, check your M3 UI path settings in the project properties");
		}
	}

	/**
	 * Drops any existing master at index 0 so there is at most one master at the front. Observers
	 * are notified by the calling add.
	 */
	private void addSourceSite(final MovexUISite masterSite) {
		if (m_sites.size() > 0 && m_sites.get(0).isMaster()) {
			m_sites.remove(0);
		}
		m_sites.add(0, masterSite);
		m_isDirty = true;
	}

	/**
	 * A null old site just adds the new one; a null new site only removes the old one, without a
	 * notification.
	 */
	public void replace(final MovexUISite oldSite, final MovexUISite newSite) {
		if (oldSite != null) {
			m_sites.remove(oldSite);
		}
		add(newSite);
	}

	public boolean isDirty() {
		return m_isDirty || hasDirtySites();
	}

	private boolean hasDirtySites() {
		for (final MovexUISite site : m_sites) {
			if (site.isDirty()) {
				return true;
			}
		}
		return false;
	}

	public void setDirty() {
		m_isDirty = true;
	}

}
