/*
 * Gives each MovexSystem a set of entity locks, where each lock is a ".lck" properties file in the
 * system's lock folder and is held exactly while that file exists. getLockFor and getLocks build a
 * FileLock from entity coordinates or from a file on disk. They then swap it for an equal instance
 * from a per-system static cache, so callers share one object per lock file. Locking writes user,
 * IP and creation time to the file, and unlocking deletes it. Lock details are reread only when
 * the file's modification time changes, and the findMatching methods filter getLocks in memory.
 */
package com.galtarel.mak.core.lock;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

final class FileLockManager implements LockManager {

    static final Logger LOGGER = Logger.getLogger(FileLockManager.class);
    /**
     * Per-system cache that maps a lock to itself, so a freshly built FileLock can be looked up by
     * its file and replaced with the instance created first; the inner maps are created on demand
     * by getCachedLocks.
     */
    private static final Map<MovexSystem, Map<Lock, Lock>> LOCK_CACHE = new HashMap<MovexSystem, Map<Lock, Lock>>();

    @Override
    public Lock getLockFor(MovexSystem system, String type, String component, String name) throws MAKException {
        try {
            // Built first to serve as the lookup key; since equality is by lock file, it finds a
            // lock made earlier for the same entity, whether here or in getLocks.
            final Lock lock = new FileLock(system, type, component, name);
            final Map<Lock, Lock> locks = getCachedLocks(system);
            final Lock cached = locks.get(lock);
            if (cached != null) {
                return cached;
            }
            // Only the first instance for a file is kept, so later calls for the same entity
            // return that same object.
            locks.put(lock, lock);
            return lock;
        } catch (final MAKException e) {
            throw new MAKException("Failed to get lock for " + type + " " + name + " in component " + component + " in cfg " + system.getConfigurationProperties().getName(), e);
        }
    }

    /**
     * A lock backed by one file; the owner details are cached in the superclass fields and
     * refreshed from the file by update().
     */
    private class FileLock extends AbstractLock implements Lock {

        private static final String USER = "User";
        private static final String IP = "IP";
        private static final String CREATED = "Created";
        private static final String ACTION_NUMBER = "ActionNumber";
        private File m_file;
        private long m_lastModified;
        private MovexSystem m_system;

        /**
         * Used when scanning the lock folder: the entity coordinates are recovered from the file
         * name instead of being passed in.
         */
        public FileLock(MovexSystem system, File lockFile) {
            m_system = system;
            m_file = lockFile;
            parseFileName();
        }

        public FileLock(MovexSystem system, String type, String component, String id) throws MAKException {
            // Slashes in the id become dots, so "a/b/C" is kept as "a.b.C".
            super(type, component, id.replaceAll("/", "\\."));
            m_system = system;
            // The file name is type, component and converted id joined by dots plus ".lck", e.g.
            // Program.ABC.a.b.C.lck.
            m_file = system.getFileLocksPath().append(createLockName(getEntityName())).addFileExtension("lck").toFile();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            final FileLock l = (FileLock) obj;
            // Identity is the lock file alone, which lets the caches treat two instances for the
            // same path as one lock.
            if (m_file == l.m_file) {
                return true;
            }
            if (m_file != null) {
                return m_file.equals(l.m_file);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (m_file != null) {
                return m_file.hashCode();
            }
            return 0;
        }

        /**
         * Inverse of createLockName: for "Program.ABC.a.b.C.lck" the type is "Program", the
         * component "ABC", and the middle parts are rejoined into "a.b.C".
         */
        private void parseFileName() {
            final String[] nameParts = m_file.getName().split("\\.");
            m_entityType = textAtIndex(nameParts, 0);
            m_component = textAtIndex(nameParts, 1);
            // qualified entity name might have been broken down to parts using dot(.) as separator
            // so build it back
            final StringBuffer name = new StringBuffer();
            // Stops before the last part, the "lck" extension; with fewer than four parts the name
            // stays empty.
            for (int i = 2; i < nameParts.length - 1; i++) {
                if (name.length() != 0)
                    name.append(".");
                name.append(nameParts[i]);
            }
            m_entityName = name.toString();
        }

        /**
         * Missing parts yield "" rather than an exception, so short file names still produce a
         * lock.
         */
        private String textAtIndex(String[] nameParts, int index) {
            if ((nameParts == null) || (nameParts.length <= index)) {
                return "";
            }
            return nameParts[index];
        }

        /**
         * Reads m_entityType and m_component, so it must run after they are set; a null id throws.
         */
        private String createLockName(String id) throws MAKException {
            if (id == null) {
                final String msg = "Lock file name can not be created. Lock file relative path is missing";
                LOGGER.error("Lock file name can not be created. Lock file relative path is missing");
                throw new MAKException("Lock file name can not be created. Lock file relative path is missing");
            }
            final String name = m_entityType + "." + m_component + "." + id;
            return name;
        }

        /***********************************************************************
         *                                                                     *
         * Implementation of Lock                                              *
         *                                                                     *
         **********************************************************************/
        /* (non-Javadoc)
         * @see
         * com.galtarel.mak.core.lock.Lock#isLocked()
         */
        @Override
        public boolean isLocked() {
            // The file's existence is the lock state; its contents only describe who holds it.
            return m_file.exists();
        }

        /**
         * A missing file reports a last-modified time of 0, the same value reset() stores, so an
         * absent lock counts as up to date and is not reset on every call.
         */
        private boolean isUpToDate() {
            if (m_file.lastModified() == m_lastModified) {
                return true;
            }
            return false;
        }

        @Override
        protected void update() throws MAKException {
            if (isUpToDate()) {
                return;
            }
            if (isLocked()) {
                final Properties properties = getValuesFromFile();
                setValues(properties);
                // Recorded only after a successful read, so a failed read is tried again on the
                // next update.
                m_lastModified = m_file.lastModified();
            } else {
                // The file vanished since the last read, so the cached owner details are cleared.
                reset();
            }
        }

        /**
         * Each value falls back to a second key when the first is missing or empty; the action
         * number has no fallback.
         */
        private void setValues(Properties properties) {
            m_user = properties.getProperty(USER, "");
            if ("".equals(m_user)) {
                m_user = properties.getProperty("UserID", "");
            }
            m_ip = properties.getProperty(IP, "");
            if ("".equals(m_ip)) {
                m_ip = properties.getProperty("MachineName", "");
            }
            m_created = properties.getProperty(CREATED, "");
            if ("".equals(m_created)) {
                m_created = properties.getProperty("Timestamp", "");
            }
            m_actionNumber = properties.getProperty(ACTION_NUMBER, "");
        }

        /**
         * IO errors become MAKException, and the stream is closed whether or not loading succeeds.
         */
        private Properties getValuesFromFile() throws MAKException {
            InputStream is = null;
            try {
                final Properties properties = new Properties();
                is = new BufferedInputStream(new FileInputStream(m_file));
                properties.load(is);
                return properties;
            } catch (final IOException e) {
                throw new MAKException("Failed to load lock info", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        /* (non-Javadoc)
         * @see
         * com.galtarel.mak.core.lock.Lock#lock()
         */
        @Override
        public void lock() throws MAKException {
            try {
                // A free lock is claimed by writing a new file; a lock the current user already
                // holds is left as is, and one held by anyone else fails.
                if (!isLocked()) {
                    final Properties properties = createProperties();
                    store(properties);
                    // Observers are told only when the file was newly written.
                    setChanged();
                    notifyObservers();
                } else if (!isLockedByCurrentUser()) {
                	throw new MAKException("Already locked by " + this.getUser());
                }
            } catch (final MAKException e) {
                throw new MAKException("Failed to lock " + m_entityName, e);
            }
        }

        private void store(Properties properties) throws MAKException {
            OutputStream os = null;
            try {
                // Creates or overwrites the file, so a store replaces all its contents with the
                // given properties.
                os = new BufferedOutputStream(new FileOutputStream(m_file));
                properties.store(os, "MAK Lock File");
                LOGGER.info("Lock file info updated (" + m_file + ") " + properties.toString());
            } catch (IOException e) {
                throw new MAKException("Failed to store lock info", e);
            } finally {
                IOUtils.closeQuietly(os);
            }
        }

        /**
         * No action number is written here; setActionNumber adds it later.
         */
        private Properties createProperties() throws MAKException {
            try {
                final Properties properties = new Properties();
                properties.put(USER, createUser());
                properties.put(IP, createIP());
                properties.put(CREATED, currentDateAsString());
                return properties;
            } catch (MAKException e) {
                throw new MAKException("Failed to gather lock info", e);
            }
        }

        /* (non-Javadoc)
         * @see
         * com.galtarel.mak.core.lock.Lock#unlock()
         */
        @Override
        public void unlock() {
            // The owner is read before deleting, because reset() below clears it and the messages
            // still need it.
            final String user = getUser();
            boolean isUnlockedByOwner = user.equalsIgnoreCase(MAKPreferences.getUser());
            // The second check makes sure the file is really gone even when delete reports
            // success.
            if (m_file.delete() && !m_file.exists()) {
            	reset();
                setChanged();
                notifyObservers();
                /* Writes log for lock file deletion even if unlocked by owner */
                if (!isUnlockedByOwner) {
                    // Removal by someone other than the owner also goes to the system log; the
                    // logger line below records every successful removal.
                    m_system.log(getEntityName() + " locked by " + user + ", was unlocked by " + MAKPreferences.getUser());
                }
                LOGGER.info(getEntityName() + " locked by " + user + ", was unlocked by " + MAKPreferences.getUser());
            } else {
                if (m_file.exists())
                	retryLockFileRemoval(user);
            }
            // The outcome is judged from the file itself, so a success during the retries is
            // logged as unlocked.
            if(!m_file.exists())
        		LOGGER.info("Entity unlocked (user='" + user + "', file='" + m_file + "')");
            else
            	LOGGER.warn("Failed to unlock entity (user='" + user + "', file='" + m_file + "')");
        }

        /**
         * Unable to delete lock file. Try again after a while, we might win after some retries.
         * @param user - name of actual user
         */
        private void retryLockFileRemoval(String user) {
            // Retries every 500 ms while i is at most 20 and the file remains; i starts at 1, so
            // there are up to 21 attempts, about 10.5 seconds.
            try {
                int i = 0;
                do {
                	i++;
                    Thread.sleep(500);
                    if (m_file.delete() && !m_file.exists()) {
                        LOGGER.debug("Lock file " + m_file + " removed by " + user + " after " + i + " retries");
                        break;
                    }
                } while (i <= 20 && m_file.exists());
            } catch (InterruptedException e) {
            	// An interrupt ends the retries early and leaves the file as it is.
            	LOGGER.warn(e);
            }
        }

        /**
         * Zeroing m_lastModified matches the 0 a missing file reports, so update() treats the
         * absent file as current.
         */
        private void reset() {
            clear();
            m_lastModified = 0;
        }

        /* (non-Javadoc)
         * @see
         * com.galtarel.mak.core.lock.Lock#setActionNumber(java.lang.
         * String)
         */
        @Override
        public void setActionNumber(String actionNumber) throws MAKException {
            try {
                // Does nothing unless the current user holds the lock.
                if (!isLockedByCurrentUser()) {
                    return;
                }
                LOGGER.info("Setting A/N=" + actionNumber + " in " + m_file + " (WS user=" + MAKPreferences.getUser() + ")");
                String value = "";
                if (actionNumber != null) {
                    value = actionNumber;
                }
                // Rereads the file so the stored user, IP and created values survive the rewrite;
                // a null action number is stored as "".
                Properties properties = getValuesFromFile();
                properties.put(ACTION_NUMBER, value);
                store(properties);
                // Refreshes the cached fields from what was written; m_lastModified keeps the
                // previous read's value, so a later update() rereads the file if its modification
                // time differs.
                setValues(properties);
            } catch (final MAKException e) {
                throw new MAKException("Failed to update lock A/N=" + actionNumber + " for " + toString());
            }
        }

    }

    /***********************************************************************
     *																	   *
     * Implementation LockManager										   *
     *																	   *
     **********************************************************************/
    @Override
    public Lock[] getLocks(MovexSystem system) {
        final Set<Lock> locks = new HashSet<Lock>();
        final File[] files = listLockFiles(system);
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // result.
        if (files != null) {
            final Map<Lock, Lock> cachedLocks = getCachedLocks(system);
            for (int i = 0; i < files.length; i++) {
                // Replaced by the cached instance for the same file if one exists, so callers keep
                // the same object across scans.
                final Lock lock = new FileLock(system, files[i]);
                final Lock cachedLock = cachedLocks.get(lock);
                if (cachedLock != null) {
                    locks.add(cachedLock);
                } else {
                    locks.add(lock);
                    cachedLocks.put(lock, lock);
                }
            }
        }
        // Only locks whose files exist now are returned; cached locks for deleted files stay in
        // the cache but are left out.
        return locks.toArray(new Lock[locks.size()]);
    }

    /**
     * The first call for a system creates and registers its empty map.
     */
    private Map<Lock, Lock> getCachedLocks(MovexSystem system) {
        Map<Lock, Lock> cached = LOCK_CACHE.get(system);
        if (cached == null) {
            cached = new HashMap<Lock, Lock>();
            LOCK_CACHE.put(system, cached);
        }
        return cached;
    }

    private File[] listLockFiles(MovexSystem system) {
        final File folder = system.getFileLocksPath().toFile();
        // Only names ending in ".lck" are taken, matching the extension added when a lock is
        // built.
        return folder.listFiles(new FilenameFilter() {
            @Override
			public boolean accept(File dir, String name) {
                return name.endsWith(".lck");
            }
        });
    }

    @Override
    public Lock[] findMatching(MovexSystem system, String entityTypeName, String component, String qualifiedName) {
        final Lock[] allLocks = this.getLocks(system);
        final List<Lock> matchingLocks = new ArrayList<Lock>();
        for (Lock lock : allLocks) {
            // Type and component match by substring, so "Prog" matches "Program" and an empty
            // string matches any; the name must be equal except for Language locks.
            if ((lock.getEntityType().contains(entityTypeName)) && (lock.getComponent().contains(component))) {
                if (lock.getEntityName().equals(qualifiedName)) {
                    matchingLocks.add(lock);
                } else if (entityTypeName.equals("Language") && lock.getEntityName().contains(qualifiedName)) {
                    // Language locks also match when their entity name contains the given name
                    matchingLocks.add(lock);
                }
            }
        }
        return matchingLocks.toArray(new Lock[matchingLocks.size()]);
    }

    @Override
    public Lock[] findMatching(MovexSystem movexSystem, String[] types, String component, String entityFilter) {
        final Lock[] allLocks = this.getLocks(movexSystem);
        final List<Lock> matchingLocks = new ArrayList<Lock>();
        for (Lock lock : allLocks) {
            // Types must equal an entry exactly and the component is compared ignoring case;
            // entityFilter is a regular expression inside ".*….*", so "A.B" also matches "AxB" and
            // an empty filter matches every name.
            if (isMatchingType(lock.getEntityType(), types) && lock.getComponent().equalsIgnoreCase(component) && lock.getEntityName().matches(".*" + entityFilter + ".*")) {
                matchingLocks.add(lock);
            }
        }
        return matchingLocks.toArray(new Lock[matchingLocks.size()]);
    }

    /**
     * An empty types array matches nothing.
     */
    private boolean isMatchingType(String entityType, String[] types) {
        for (String type : types) {
            if (entityType.equals(type)) {
                return true;
            }
        }
        return false;
    }

}
