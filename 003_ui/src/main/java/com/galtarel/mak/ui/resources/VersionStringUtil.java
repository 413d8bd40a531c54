package com.galtarel.mak.ui.resources;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ResourceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the version string of M3 programs up to date. An M3 program carries its
 * version in the string constant <code>version</code> (the constant that the MAK info
 * file reads from the program classes).
 */
public final class VersionStringUtil {

    private static final Logger LOGGER = Logger.getLogger(VersionStringUtil.class);

    /** The declaration of the version constant; group 2 is its value. */
    private static final Pattern VERSION = Pattern.compile("(\\bString\\s+version\\s*=\\s*\")([^\"\\r\\n]*)(\")");

    private VersionStringUtil() {
    }

    /**
     * Sets the version string of a program source that the current user changed: the
     * M3 version label of its component (e.g. <code>1412C</code>), the date
     * (<code>yyMMdd</code>) and the MAK user. Files without a version constant, or
     * that are no MAK entity, are left as they are.
     * 
     * @param file the saved program source
     * @param monitor the progress monitor
     */
    public static void setMovexVersion(IFile file, IProgressMonitor monitor) {
        try {
            Entity entity = Projects.getEntity(file);
            if (entity == null) {
                return;
            }
            String content = ResourceUtil.getContentsAsString(file);
            Matcher matcher = VERSION.matcher(content);
            // Only the first match outside a comment line is handled; the method returns after it.
            while (matcher.find()) {
                if (!isComment(content, matcher.start())) {
                    String component = entity.getEntityContainer().getComponent().getName();
                    // Label, yyMMdd date and user joined by single spaces, e.g. label 1412C and
                    // user ABC give "1412C yyMMdd ABC" with today's date.
                    String version = new StringBuilder(entity.getMovexSystem().getVersionLabel(component))
                            .append(' ').append(new SimpleDateFormat("yyMMdd").format(new Date()))
                            .append(' ').append(MAKPreferences.getUser()).toString();
                    // The file is written only when the value changes, so saving again on the same
                    // day by the same user writes nothing.
                    if (!version.equals(matcher.group(2))) {
                        // Only group 2 is replaced; the declaration and the quotes stay as they
                        // were.
                        String changed = content.substring(0, matcher.start(2)) + version + content.substring(matcher.end(2));
                        ResourceUtil.setResourceContent(file, changed, monitor);
                        LOGGER.debug("Version string of " + file + " set to " + version);
                    }
                    return;
                }
            }
        } catch (CoreException e) {
            LOGGER.error("Failed to set the version string of " + file, e);
        }
    }

    /**
     * Tells whether a position is in a line or block comment line.
     */
    private static boolean isComment(String content, int index) {
        // Only the start of the line up to the match is checked. With no earlier line break,
        // lastIndexOf gives -1 and the line starts at 0.
        String line = content.substring(content.lastIndexOf('\n', index) + 1, index).trim();
        return line.startsWith("//") || line.startsWith("*") || line.startsWith("/*");
    }
}
