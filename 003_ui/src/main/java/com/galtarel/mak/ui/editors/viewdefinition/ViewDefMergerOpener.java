/*
 * Runs an external merge tool on a view definition and a contribution file, then writes the merged
 * output back into the workspace file. createCommand derives a result file under the project's
 * temp folder, stores it in m_resultFile and builds the tool's command line, or cancels when
 * either input is missing. editorClosed later reads that same m_resultFile, so it only has an
 * effect after createCommand has run; it copies the result into the original file and deletes the
 * result. No parameters are added here, so an input file is written only if the superclass
 * supplies some.
 */
package com.galtarel.mak.ui.editors.viewdefinition;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.editors.AbstractExternalEditorOpener;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * An opener to launch the external program for merging two file resources.
 */
public final class ViewDefMergerOpener extends AbstractExternalEditorOpener {
    /**
     * Path of the file merged into the original; a null value makes createCommand cancel the
     * launch.
     */
    private IPath m_contributionFile;
    /**
     * Set by createCommand and read by editorClosed; while it stays null, editorClosed does
     * nothing.
     */
    private File m_resultFile;
    private IFile m_originalFile;

    /**
     * Create a new Merger editor opener that will launch the Merger external
     * program using the information in the selected entity to pass the right
     * informations to the external program.
     * 
     * @param movexSystem the system information from the associated project.
     * @param originalFile the original file, updated with the merge result.
     * @param contributionFile the contribution file.
     */
    public ViewDefMergerOpener(MovexSystem movexSystem, IFile originalFile, IPath contributionFile) {
        super(movexSystem);
        m_originalFile = originalFile;
        m_contributionFile = contributionFile;
        m_exitOK = 1;
    }

    protected String[] createCommand(File viewDefinition, File parameterFile) {
        // Without both files there is nothing to merge, so the opener is flagged as canceled and
        // no command is returned.
        if (m_contributionFile == null || m_originalFile == null) {
            setCanceled(true);
            return null;
        }

        // Keeping the last two segments of the location, e.g. /ws/proj/views/A.vd (4 segments)
        // minus the first 2 gives views/A.vd, places the result at <project
        // location>/temp/views/A.vd.
        IPath originalPath = m_originalFile.getLocation();
        // keep the last two segments: the folder and the file name
        IPath relativePath = originalPath.removeFirstSegments(originalPath.segmentCount() - 2);

        // Temp folder for the merge result
        IPath tempFolder = m_originalFile.getProject().getLocation().append("temp");

        m_resultFile = tempFolder.append(relativePath).toFile();
        // The tool writes the result into this folder, so the whole folder chain under temp must
        // exist before launch.
        m_resultFile.getParentFile().mkdirs();

        int i = 0;
        // One slot per element below: the quoted executable, three flag and value pairs, then the
        // original's raw location after -b, the contribution after -1 and the result after -r,
        // each path quoted.
        String[] command = new String[13];
        command[i++] = "\"" + getPluginRootPath().append("tools").append("IDSViewDefMerger.exe").toOSString() + "\"";
        command[i++] = "-cok";
        command[i++] = "0";
        command[i++] = "-auto";
        command[i++] = "0";
        command[i++] = "-u";
        command[i++] = "1";
        command[i++] = "-b";
        command[i++] = "\"" + m_originalFile.getRawLocation().toOSString() + "\"";
        command[i++] = "-1";
        command[i++] = "\"" + m_contributionFile.toOSString() + "\"";
        command[i++] = "-r";
        command[i++] = "\"" + m_resultFile.getAbsolutePath() + "\"";
        return command;
    }

    /**
     * Adds nothing, so any parameters come only from the superclass's createParameters.
     */
    protected void addParameters(Properties parameters) throws MAKException {
        return;
    }

    /**
     * Returns null when there are no parameters; otherwise writes them as a properties file to a
     * new temp file named with the MAK prefix and the default suffix, closing the stream in every
     * case and wrapping any IOException in a MAKException.
     */
    protected File createInputFile() throws MAKException {
        OutputStream os = null;
        try {
            LOGGER.debug("Preparing input file");

            Properties parameters = createParameters();
            if (parameters.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No parameters supplied, no input file created");
                }
                return null;
            }

            File tmpFile = File.createTempFile("MAK", null);
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            parameters.store(os, null);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(tmpFile.getAbsolutePath() + " created");
            }

            return tmpFile;
        } catch (IOException e) {
            throw new MAKException("Failed to create an input parameter file", e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    protected void editorClosed(IFile file) throws CoreException {
        try {
            // Only a result the tool actually wrote is copied; its content replaces m_originalFile
            // with force set and no local history kept, then the temp copy is removed. The file
            // argument is not used.
            if (m_resultFile != null && m_resultFile.exists()) {
                m_originalFile.setContents(new FileInputStream(m_resultFile), true, false, new NullProgressMonitor());
                m_resultFile.delete();
            }
        } catch (IOException ioe) {
            // A missing result file surfaces here as an IOException and is only logged, while a
            // CoreException from setContents propagates to the caller.
            LOGGER.error("View Definition " + m_originalFile.getName() + " failed to get updated with merged content.", ioe);
        }
    }

    /**
     * Only exit code 0 counts as success.
     */
    public boolean isExitCodeOK(int exitCode) {
        if (exitCode == 0) {
            return true;
        } else {
            return false;
        }
    }
}
