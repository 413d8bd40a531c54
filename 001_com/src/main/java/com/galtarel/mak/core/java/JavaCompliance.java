package com.galtarel.mak.core.java;

import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Class that handles the compilation task's compliance level.
 *
 */
public final class JavaCompliance {

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(JavaCompliance.class);

    /**
     * The java compiler compliance level.
     */
    private String m_compiler;

    /**
     * The java source compliance level.
     */
    private String m_source;

    /**
     * The java target compliance level.
     */
    private String m_target;

    /**
     * Set java level 1.4.
     */
    public JavaCompliance() {
        // Same levels as set("1.4"), so the two must be kept in step.
        this.set("1.4", "1.3", "1.2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Build a new java compliance object from a java level string.
     * @param version
     * @throws MAKException when the java level is not supported.
     */
    public JavaCompliance(final String version) throws MAKException {
        this.set(version);
    }

    /**
     * Build a new java compliance object from a class or directory of classes.
     * @param file The file to analyze.
     * @throws MAKException When it is not possible to get the java level from the file.
     */
    public JavaCompliance(final File file) throws MAKException {
        try {
            int[] minorMajorVersion = this.getMinorMajorVersion(file);
            String version = this.getVersion(minorMajorVersion);

            // getVersion still yields "1.4" for an unrecognised class file version. This
            // constructor therefore only fails when no class file can be read at all.
            this.set(version);
        } catch (MAKException e) {
            throw new MAKException("Failed to handle java compliance settings", e); //$NON-NLS-1$
        }
    }

    /**
     * Set the java compliance information.
     * @param compiler
     *            The java compiler compliance level.
     * @param source
     *            The java source compliance level.
     * @param target
     *            The java target compliance level.
     */
    private void set(final String compiler, final String source, final String target) {
        m_compiler = compiler;
        m_source = source;
        m_target = target;
    }

    /**
     * Set java compliance information from a java level (like 1.3, 1.4, 1.5).
     * @param version The java version and compile level.
     */
    private void set(final String version) throws MAKException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Java version set:" + version); //$NON-NLS-1$
        }

        if ("1.3".equals(version)) { //$NON-NLS-1$
            // For 1.3 and 1.4 the source and target levels stay below the compiler level. From 1.5
            // on all three are equal.
            this.set("1.3", "1.3", "1.1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if ("1.4".equals(version)) { //$NON-NLS-1$
            this.set("1.4", "1.3", "1.2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if ("1.5".equals(version)) { //$NON-NLS-1$
            this.set("1.5", "1.5", "1.5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if ("1.6".equals(version)) { //$NON-NLS-1$
            this.set("1.6", "1.6", "1.6"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            // Also reached for a null version, in which case the message reads "null".
            throw new MAKException("Unsupported Java compliance level: " + version); //$NON-NLS-1$
        }
    }

    /**
     * Resolve the java version from the minor and major versions.
     * @param minorMajorVersion An array with two int values representing the
     *            minor and major versions
     * @return The java version that corresponds to the versions specified
     */
    private String getVersion(final int[] minorMajorVersion) {
        // Index 0 is the minor and index 1 the major version, the order lookInFile returns. Major
        // 45 gives "1.3" only with minor 3; any other minor falls through to "1.4". Majors not
        // listed, such as 47, 48 or 51, reach the default with a warning.
        switch (minorMajorVersion[1]) {
            case 45:
                {
                    if (minorMajorVersion[0] == 3) {
                        return "1.3"; //$NON-NLS-1$
                    }
                }
                //$FALL-THROUGH$
            case 46:
                return "1.4"; //$NON-NLS-1$
            case 49:
                return "1.5"; //$NON-NLS-1$
            case 50:
                return "1.6"; //$NON-NLS-1$
            default:
                LOGGER.warn("Failed to identify java level from minor/major:" + minorMajorVersion[0] + "/" + //$NON-NLS-1$//$NON-NLS-2$
                    minorMajorVersion[1]);
                // returning something to keep the process going...
                return "1.4"; //$NON-NLS-1$
        }
    }

    /**
     * Get the minor and major java versions.
     * @param file The file to get the versions from (can be a class file or a
     *            directory of class files).
     * @return An array that contains the minor and major java versions.
     * @throws MAKException If it is not possible to get the minor/major versions from the specified file.
     */
    private int[] getMinorMajorVersion(final File file) throws MAKException {
        try {
            if (file.isDirectory()) {
                // A directory is searched recursively, and the first readable class decides the
                // level.
                return this.lookInDirectory(file);
            }

            if (file.exists()) {
                try {
                    return this.lookInFile(file);
                } catch (MAKException e) {
                    // get some help from the folder...
                    LOGGER.warn(e);
                }
            } else {
                LOGGER.warn(file + " was not found. Will try to use its parent folder instead"); //$NON-NLS-1$
            }

            // since there was no usable file - try looking into its parent folder...
            File folder = file.getParentFile();

            // The parent folder is used both when the file is missing and when it is not a
            // readable class. A sibling class may then decide the level.
            if (folder != null && folder.exists()) {
                return this.lookInDirectory(folder);
            }

            // folder is null here when the file has no parent, and the message then reads "null".
            throw new MAKException("Folder " + folder + " was not a valid folder"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (MAKException e) {
            throw new MAKException("Failed to lookup minor/major java version from " + file, e); //$NON-NLS-1$
        }
    }

    /**
     * Get the minor and major java version from a class file.
     * @param file The class file to read the information from.
     * @return An array containing the minor and major java version.
     * @throws MAKException If the class file could not be read.
     */
    private int[] lookInFile(final File file) throws MAKException {
        DataInputStream in = null;

        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 4096));

            // A class file starts with the magic number 0xCAFEBABE, followed by unsigned 16-bit
            // minor and major versions. readInt is signed, but the int literal has the same bit
            // pattern, so the comparison holds. A file shorter than 8 bytes raises EOFException,
            // which is wrapped below.
            int magic = in.readInt();

            if (magic != 0xcafebabe) {
                throw new MAKException(file + " is not a valid class!"); //$NON-NLS-1$
            }

            int minor = in.readUnsignedShort();
            int major = in.readUnsignedShort();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Java compliance level looked up using " + file); //$NON-NLS-1$
            }

            return new int[] {minor, major};
        } catch (IOException e) {
            throw new MAKException("Failed to lookup minor/major java version from file " + file, e); //$NON-NLS-1$
        } catch (MAKException e) {
            // The "not a valid class" exception is wrapped with the file name, the same way I/O
            // failures are.
            throw new MAKException("Failed to lookup minor/major java version from file " + file, e); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Get the minor and major java versions from a class file.
     * @param folder The folder to read the information from.
     * @return An array containing the minor and major java versions.
     * @throws MAKException If a valid class file could not be found in the directory structure.
     */
    private int[] lookInDirectory(final File folder) throws MAKException {
        if (folder != null) {
            File[] files = folder.listFiles();

            if (files != null) {
                // listFiles order is not guaranteed, so with mixed class versions the chosen one
                // may vary. The first entry that yields a version ends the search, even a
                // subdirectory. Entries that fail, such as non-class files or directories without
                // classes, are logged and skipped.
                for (File file : files) {
                    try {
                        if (file.isDirectory()) {
                            return this.lookInDirectory(file);
                        }

                        return this.lookInFile(file);
                    } catch (MAKException e) {
                        LOGGER.warn(e);
                    }
                }
            }
        }

        // Reached for a null folder, an unreadable or empty directory, or one where no entry
        // yields a version.
        throw new MAKException("Failed to lookup minor/major from files in folder " + folder); //$NON-NLS-1$
    }

    /**
     * Get the java compile level.
     * @return The java compile level.
     */
    public String getCompilerLevel() {
        return m_compiler;
    }

    /**
     * Get the java source level.
     * @return The java source level.
     */
    public String getSourceLevel() {
        return m_source;
    }

    /**
     * Get the java target level.
     * @return The java target level.
     */
    public String getTargetLevel() {
        return m_target;
    }

    /**
     * @return The java compiler compliance level.
     */
    public String toString() {
        return m_compiler;
    }

    /**
     * @return A display string representation of this object.
     */
    public String toDisplayString() {
        StringBuffer result = new StringBuffer("Compiler: ") //$NON-NLS-1$
            .append(m_compiler).append(", Source: ") //$NON-NLS-1$
            .append(m_source).append(", Target: ") //$NON-NLS-1$
            .append(m_target);

        return result.toString();
    }
}
