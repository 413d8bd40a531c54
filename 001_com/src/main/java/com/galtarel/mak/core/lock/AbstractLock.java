package com.galtarel.mak.core.lock;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.util.MAKException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Holder fields (user, IP, created, action number) are refreshed through update(); entity type,
 * component and name are fixed at construction.
 */
abstract class AbstractLock extends Observable implements Lock {

	protected static final String DATE_FORMAT = "yyyy-MM-dd (HH:mm)";

	private static final Logger LOGGER = Logger.getLogger(AbstractLock.class);

	/** user name of the user locking the entity */
	protected String m_user;

	/** ip number of the host machine */
	protected String m_ip;

	/** timestamp for when lock was created */
	protected String m_created;

	/** container type, e.g. java folder */
	protected String m_entityType;

	/** component that this entity is found on */
	protected String m_component;

	/** name entity for this lock */
	protected String m_entityName;

	/** action number associated with this lock */
	protected String m_actionNumber;

	public AbstractLock(String entityType, String component, String entityName) {
		clear();

		m_entityType = entityType;
		m_component = component;
		m_entityName = entityName;
	}

	public AbstractLock() {
		clear();

		m_entityType = "";
		m_component = "";
		m_entityName = "";
	}

	/**
	 * @param user name of user whose lock state is to be checked.
	 * @return true if this lock is locked by the supplied user, else false.
	 */
	@Override
	public final boolean isLockedBy(String user) {
		// Exact, case-sensitive match; a null or blank user never matches. getUser() refreshes
		// first.
		return user != null && user.trim().length() > 0 && getUser().equals(user);
	}

	/**
	 * Resets only the holder fields, leaving entity identity untouched.
	 */
	protected final void clear() {
		m_user = "";
		m_ip = "";
		m_created = "";
		m_actionNumber = "";
	}

	/**
	 * @return true if locked by the user set in MAK preferences, else false.
	 */
	@Override
	public final boolean isLockedByCurrentUser() {
		// Unlike isLockedBy, this comparison ignores case.
		return isLocked() && getUser().equalsIgnoreCase(MAKPreferences.getUser());
	}

	/**
	 * Fails rather than returning a blank user.
	 */
	protected final String createUser() throws MAKException {
		String user = MAKPreferences.getUser();

		if (user.trim().length() > 0) {
			return user;
		}
		throw new MAKException("No workspace user has been set in MAK preferences");
	}

	protected final String currentDateAsString() {
		return dateAsString(new Date().getTime());
	}

	/**
	 * A new formatter per call, because SimpleDateFormat is not thread-safe.
	 */
	private String dateAsString(long timestamp) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(timestamp));
	}

	protected final String createIP() throws MAKException {
		try {
			InetAddress ia = InetAddress.getLocalHost();
			return ia.getHostAddress();
		} catch (UnknownHostException e) {
			throw new MAKException("Failed to lookup IP", e);
		}
	}

	@Override
	public final String toString() {
		// Each getter here calls update(), so one toString() triggers four updates.
		return "User=" + getUser() + ", IP=" + getIP() + ", Created=" + getCreated() + ", A/N=" + getActionNumber();
	}

	/**
	 * @return the user
	 */
	@Override
	public final String getUser() {
		return getUser(true);
	}

	/**
	 * @return the user
	 */
	@Override
	public final String getUser(boolean checkIfUpToDate) {
		// Refreshes when the value is empty or when asked to. A failed update is only logged, and
		// the previous value is returned.
		if (isEmpty(m_user) || checkIfUpToDate) {
			try {
				update();
			} catch (MAKException e) {
				LOGGER.warn("Error when updating lock info before getting user", e);
			}
		}

		return m_user;
	}

	/**
	 * @return the ip
	 */
	@Override
	public final String getIP() {
		return getIP(true);
	}

	/**
	 * @return the ip
	 */
	@Override
	public final String getIP(boolean checkIfUpToDate) {
		if (isEmpty(m_ip) || checkIfUpToDate) {
			try {
				update();
			} catch (MAKException e) {
				LOGGER.warn("Error when updating lock info before getting IP", e);
			}
		}

		return m_ip;
	}

	private boolean isEmpty(String string) {
		return string == null || string.length() < 1;
	}

	/**
	 * @return the created date
	 */
	@Override
	public final String getCreated() {
		return getCreated(true);
	}

	/**
	 * @return the created date
	 */
	@Override
	public final String getCreated(boolean checkIfUpToDate) {
		if (isEmpty(m_created) || checkIfUpToDate) {
			try {
				update();
			} catch (MAKException e) {
				LOGGER.warn("Error when updating lock info before getting timestamp", e);
			}
		}

		return m_created;
	}

	/**
	 * Gets the name of the component where this lock is found.
	 * 
	 * @return the name of the component where this lock is found.
	 */
	@Override
	public final String getComponent() {
		return m_component;
	}

	/**
	 * Gets the entire name of entity for this lock.
	 * 
	 * @return the entire name of entity for this lock.
	 */
	@Override
	public final String getEntityName() {
		return m_entityName;
	}

	/**
	 * Gets the type of entity.
	 * 
	 * @return the type of entity.
	 */
	@Override
	public final String getEntityType() {
		return m_entityType;
	}

	/**
	 * @return the actionNumber
	 */
	@Override
	public final String getActionNumber() {
		return getActionNumber(true);
	}

	/**
	 * @return the actionNumber
	 */
	@Override
	public String getActionNumber(boolean checkIfUpToDate) {
		if (isEmpty(m_actionNumber) || checkIfUpToDate) {
			try {
				update();
			} catch (MAKException e) {
				LOGGER.warn("Error when updating lock info before getting A/N", e);
			}
		}

		return m_actionNumber;
	}

	@Override
	public final void addLockStateChangeObserver(Observer observer) {
		// A null observer is ignored.
		if (observer != null) {
			addObserver(observer);
		}
	}

	@Override
	public final void removeLockStateChangeObserver(Observer observer) {
		if (observer != null) {
			deleteObserver(observer);
		}
	}

	@Override
	public final void removeObservers() {
		deleteObservers();
	}

	protected abstract void update() throws MAKException;

}
