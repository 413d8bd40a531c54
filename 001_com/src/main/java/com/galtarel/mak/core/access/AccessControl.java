package com.galtarel.mak.core.access;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the access control to different functionalities within MAK.
 *
 */
public final class AccessControl
{
    private static final Logger LOGGER = Logger.getLogger(AccessControl.class);

    private static final String USER_FILE = "users.properties";

    private static final String EXTENDED_ACCESS_MODE = "Extended Access Mode";

    private AccessControl() {
    }

    /**
     * Returns true if access to specified entity type is allowed in specified system, false if not
     * @param movexSystem MovexSystem
     * @param entityType String, entity type
     */
    public static boolean isAccessAllowed(MovexSystem movexSystem, String entityType)
    {
        // With a key, only entity types under license control need a passed check and, when LPD is
        // enabled, admin rights for this system; all other types are allowed.
        if (License.isKeySpecified()) {
            if (License.isControl(entityType)) {
                if (!License.isPassOK()) {
                    return false;
                } else if (LPD.isEnabled() && !LPD.isAdminFor(movexSystem, entityType)) {
                    return false;
                }
            }
            return true;
        }
        // Without a license key, a fixed default per entity type decides.
        return getDefaultAccessFor(entityType);
    }

    /**
     * Returns true if entity type is defined to be accessible per default when no license key is specified, false otherwise.
     * @param entityType String, entity type
     */
    private static boolean getDefaultAccessFor(String entityType)
    {
        // Program, DatabaseInterface and Datastructure are denied without a key; every other type
        // is allowed. entityType must not be null.
        if (entityType.equals ("Program") || entityType.equals ("DatabaseInterface") || entityType.equals ("Datastructure"))
            return false;
        return true;
    }

    /**
     * Returns true if debugging is allowed, false otherwise.
     */
    public static boolean isDebuggingAllowed()
    {
        // Debugging is refused only when a key is set, debugging is under control and the pass
        // check fails.
        if (License.isKeySpecified ()) {
            if (License.isControlDebug ()) {
                if (!License.isPassOK ()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if specified user is an Extended Access Mode user, false otherwise
     * @param userName String, user ID
     */
    public static boolean isExtendedAccessModeUser(String userName) {
        // The file is read again on every call. Only the presence of the key matters, and a
        // missing file means no user has extended access.
        Properties users = loadUsers();
        if (users.get(userName) != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads all Extended Access Mode users
     */
    private static Properties loadUsers() {
        // Never returns null; a missing file gives empty properties, and read failures are only
        // logged.
        Properties users = new Properties();
        InputStream is = null;
        try {
            File file = new File(MAKPreferences.getLocalDataFolder(), USER_FILE);
            if (file.exists()) {
                is = new BufferedInputStream(new FileInputStream(file));
                users.load(is);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Could not find properties file " + file);
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.warn("Failed to load Extended Access Mode users", e);
        } catch (IOException e) {
            LOGGER.warn("Failed to load Extended Access Mode users", e);
        } finally {
            // is is still null when the file does not exist; closeQuietly accepts that.
            IOUtils.closeQuietly(is);
        }
        return users;
    }

    /**
     * Adds specified user, if already added nothing happens
     * @param user String, user ID
     */
    public static void addUser(String user) {
        // Read, change and rewrite of the whole file. The stored value is a fixed label; only the
        // key is used.
        Properties users = loadUsers();

        if (!users.containsKey(user)) {
            users.put(user, EXTENDED_ACCESS_MODE);
            storeUsers(users);
        }
    }

    /**
     * Stores specified users to the Extended Access Mode user file.
     * @param users Properties, the properties to store
     */
    private static void storeUsers(Properties users) {
        // The whole file is overwritten. Failures are logged and not thrown, so callers are not
        // told when the user was not saved.
        File file = new File(MAKPreferences.getLocalDataFolder(), USER_FILE);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            users.store(os, "MAK users with Extended Access Mode");
        } catch (IOException e) {
            LOGGER.error("Failed to store properties to " + file, e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Removes specified user from Extended Access Mode user file.
     * @param user String, user ID to remove
     */
    public static void removeUser(String user) {
        Properties users = loadUsers();
        // The file is rewritten only when the user was actually present.
        if (users.remove(user) != null) {
            storeUsers(users);
        }
    }

}
