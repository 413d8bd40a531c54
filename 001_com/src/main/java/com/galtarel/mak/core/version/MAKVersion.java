/*
 * Records which MAK versions have run against a home directory in a version.mak properties file.
 * setVersion loads or creates the file, compares the running version from MAKCst.MAK_VERSION with
 * the stored mak.version entry using the inner VersionNumber, and rewrites the file only when
 * something changed. A newer running version replaces the whole file, and an older version not
 * seen before is appended as the next mak.version.N entry. Each recorded version also gets
 * mak.<version>.ip and mak.<version>.timestamp entries.
 */
package com.galtarel.mak.core.version;

import com.galtarel.mak.core.MAKCst;
import com.galtarel.mak.core.util.PropertiesUtil;
import com.galtarel.mak.core.util.TimeAndDateUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class knows the version number and more importantly
 * it can store/load it from a file and deside if this instance
 * has a new/old/unknown version number.
 */
public final class MAKVersion {
    
    private static final String VERSION_FILE = "version.mak";
    private static final String MAK = "mak";
    private static final String VERSION = "version";
    private static final String IP = "ip";
    private static final String TIMESTAMP = "timestamp";
    
    /**
     * A dotted version string split into parts that are compared numerically, part by part; each
     * compared part must parse as an int, or a NumberFormatException is thrown.
     */
    public final class VersionNumber {
        
        private String[] m_versionNumberArray;
        private String m_versionString;
    
        public VersionNumber(String versionString) {
            m_versionString = versionString;
            m_versionNumberArray = versionString.split("\\.");
        }
        
        /**
         * A null other version counts as older. Example: 1.0.1 against 1.0 matches on parts 0 and
         * 1, then finds extra parts whose sum is 1, so it is newer; 1.2 against 1.10 compares 2
         * with 10 and is not newer.
         */
        public boolean isNewerThan(VersionNumber otherVersion) {
            if (otherVersion == null || otherVersion.m_versionNumberArray == null || otherVersion.m_versionNumberArray.length < 1) {
                return true;
            }
            
            return isNewerThan(otherVersion, 0);
        }
        
        private boolean isNewerThan(VersionNumber otherVersion, int i) {
            // This version has run out of parts without being larger, so it is equal or shorter
            // and thus not newer; 1.0 against 1.0.1 ends here as false.
            if (i > m_versionNumberArray.length - 1) {
                // This actually means that this version is the same as other
                // version, but yet isNewerThan has been called. All tests
                // should already have been performed at this point, i.e
                // expensive array equals test.
                return false;
            }
            else if (i > otherVersion.m_versionNumberArray.length - 1) {
                // This version number is greater (i.e 1.0.1 compared with 1.0)
                // unless all this versions remaining array elements have the value 0.
                // In case the array elements are not equal to zero,
                // the sum will be greater than zero.
                if (remainingSum(m_versionNumberArray, i) > 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else if (getIntAt(i) != otherVersion.getIntAt(i)) {
                // The first differing part decides, and the comparison is numeric, so 10 beats 9.
                if (this.getIntAt(i) > otherVersion.getIntAt(i)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            
            return isNewerThan(otherVersion, ++i);
        }
        
        private int getIntAt(int i) {
            return Integer.parseInt(m_versionNumberArray[i]);
        }
        
        /**
         * Sums the parts from index i to the end; 1.0.0 against 1.0 sums to 0, so trailing zeros
         * never make a version newer.
         */
        private int remainingSum(String[] versionNumbers, int i) {
            int result = 0;
            
            for (int j = i; j < versionNumbers.length; j++) {
                result += Integer.parseInt(versionNumbers[j]);
            }
            
            return result;
        }
        
        public String toString() {
            return m_versionString;
        }

        /**
         * Generated source code hashcode method.
         *
         * @return The hashcode.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Includes the enclosing MAKVersion to match equals, so equal numbers from different
            // MAKVersion instances hash and compare as different.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + Arrays.hashCode(m_versionNumberArray);
            result = prime * result + ((m_versionString == null) ? 0 : m_versionString.hashCode());
            return result;
        }

        /**
         * Generated source code equals method.
         *
         * @param obj The object to compare to.
         * @return True if equal, false otherwise.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VersionNumber other = (VersionNumber) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            // Compares both the split parts and the raw string, so 1.0 and 1.0.0 are not equal
            // even though neither is newer than the other.
            if (!Arrays.equals(m_versionNumberArray, other.m_versionNumberArray))
                return false;
            if (m_versionString == null) {
                if (other.m_versionString != null)
                    return false;
            } else if (!m_versionString.equals(other.m_versionString))
                return false;
            return true;
        }

        private MAKVersion getOuterType() {
            return MAKVersion.this;
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(MAKVersion.class);
    
    /**
     * Built once per instance from the constant; every comparison and every entry written uses it.
     */
    private final VersionNumber m_versionNumber = new VersionNumber(MAKCst.MAK_VERSION);
    
    /**
     * Reads or creates version.mak under makHomePath; the file is written only when
     * checkAndSetVersion reports a change or when the file did not exist.
     */
    public void setVersion(File makHomePath) {
        
        File file = new File(makHomePath, VERSION_FILE);
        
        if (file.exists()) {
            Properties properties = PropertiesUtil.load(file);
            
            if (checkAndSetVersion(properties)) {
                saveAs(properties, file);
            }
        }
        else {
            Properties properties = new Properties();
            setLatestVersion(properties);
            saveAs(properties, file);
        }
    }
    
    /**
     * Store and close failures are logged rather than thrown, so saving never throws on an
     * IOException; the stream is closed in finally even when store fails.
     */
    private void saveAs(Properties properties, File file) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            properties.store(out, null);
        }
        catch (IOException e) {
            LOGGER.error("Failed to store MAK version info file, " + file, e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    LOGGER.error("Failed to close MAK version info file, " + file, e);
                }
            }
        }
    }
    
    /**
     * Walks mak.version.1, mak.version.2 and so on until the running version is found (no change,
     * false) or a gap is hit, where it is recorded (true). Example: with mak.version.1=1.5 and
     * running 1.4, index 1 differs and index 2 is missing, so mak.version.2=1.4 is added.
     */
    private boolean checkAndSetOldVersion(Properties properties, int i) {
        String versionEntry = properties.getProperty("mak.version." + i);
        
        if (versionEntry == null) {
            addThisVersion(properties, i);
            
            return true;
        }
        else {
            VersionNumber version = new VersionNumber(versionEntry);
            
            if (m_versionNumber.equals(version)) {
                return false;
            }
            else {
                return checkAndSetOldVersion(properties, ++i);
            }
        }
    }
    
    private void addThisVersion(Properties properties, int i) {
        properties.put("mak.version." + i, m_versionNumber.toString());
        properties.put(MAK + "." + m_versionNumber + "." + IP, getIP());
        properties.put(MAK + "." + m_versionNumber + "." + TIMESTAMP, getTimestamp());
    }
    
    /**
     * A missing or empty mak.version, or an older stored version, makes this the latest and
     * returns true; an equal version returns false; a newer stored version falls through to the
     * history of older versions, starting at index 1.
     */
    private boolean checkAndSetVersion(Properties properties) {
        String currentEntry = properties.getProperty(MAK + "." + VERSION);
        
        if (currentEntry == null || currentEntry.length() < 1) {
            setLatestVersion(properties);
            return true;
        }
        
        VersionNumber existingVersion = new VersionNumber(currentEntry);
        
        if (m_versionNumber.isNewerThan(existingVersion)) {
            setLatestVersion(properties);
            return true;
        }
        else if (m_versionNumber.equals(existingVersion)) {
            // This might just be the latest version (if same result twice)
            return false;
        }
        else {
            return checkAndSetOldVersion(properties, 1);
        }
    }
    
    private void setLatestVersion(Properties properties) {
        // Clearing drops every earlier entry, including the mak.version.N history and old ip and
        // timestamp keys, so the file then holds only this version.
        properties.clear();
        properties.put(MAK + "." + VERSION, m_versionNumber.toString());
        
        String versionKey = MAK + "." + m_versionNumber.toString();
        properties.put(versionKey + "." + IP, getIP());
        properties.put(versionKey + "." + TIMESTAMP, getTimestamp());
    }
    
    /**
     * The local host address as text, or N/A when it cannot be resolved, so recording a version
     * never fails on the lookup.
     */
    private String getIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            LOGGER.error("Failed to resolve IP address for this machine", e);
            return "N/A";
        }
    }
    
    /**
     * @return A formatted timestamp using current time in milliseconds.
     */
    private String getTimestamp() {
        return TimeAndDateUtil.format((new Date()).getTime());
    }
}
