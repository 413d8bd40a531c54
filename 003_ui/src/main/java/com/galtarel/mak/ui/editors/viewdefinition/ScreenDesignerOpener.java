package com.galtarel.mak.ui.editors.viewdefinition;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.editors.AbstractExternalEditorOpener;
import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * An opener to launch the external program for the Screen Designer.
 */
public final class ScreenDesignerOpener extends AbstractExternalEditorOpener {
    /**
     * Language passed to the UI parameters; may be null, as it is forwarded unchanged.
     */
    private String m_preferredLanguage;
    private String m_customPrefix;
    private String m_actionNumber;

    /*
     * Mandatory registrations of ActiveX components before the editor can be
     * used.
     */
    static {
        // Runs once per class load, so the first use of this opener may spawn regsvr32 before any
        // editor opens.
        registerComponents();
    }

    /**
     * Create a new Screen Designer opener that will launch the ScreenDesigner
     * external program using the information in the selected entity to pass the
     * right informations to the external program.
     * 
     * @param movexSystem the system information from the associated project.
     * @param preferredLanguage the language that should be default.
     * @param customPrefix a customer prefix, if any. customPrefix can be
     *        <code>null</code> or empty string to omit.
     * @param actionNumber The LPD action number to be used when saving the
     *        ViewDefinition.
     * @param projectName not used.
     */
    public ScreenDesignerOpener(MovexSystem movexSystem, String preferredLanguage, String customPrefix, String actionNumber, String projectName) {
        super(movexSystem);
        m_preferredLanguage = preferredLanguage;
        m_customPrefix = customPrefix;
        // Null becomes an empty string because Properties rejects null values, and addParameters
        // always stores this field under "action_number".
        if (actionNumber == null) {
            m_actionNumber = "";
        } else {
            m_actionNumber = actionNumber;
        }
    }

    // Runs once, from the static initializer of this class.
    private static void registerComponents() {

        // The marker file is written only when every component registered, so a failure is retried
        // the next time the class is loaded.
        IPath toolsPath = MAKCorePlugin.getPath("tools");
        IPath path = toolsPath.append("registered");
        boolean registered = true;
        // The marker file tells that the components have already been registered
        if (!path.toFile().exists()) {
            final String[] toBeRegistered = {"GanttOCX.ocx", "Graphs32.ocx"};
            // Slot 2 is overwritten with each component's absolute path before the command runs.
            final String[] cmd = {"regsvr32", "/s", null};
            for (int i = 0; i < toBeRegistered.length; i++) {
                cmd[2] = toolsPath.append(toBeRegistered[i]).toFile().getAbsolutePath();
                ExternalProgram ext = new ExternalProgram(cmd);
                if (ext.execute() == 0) {
                    LOGGER.info("Register " + cmd[2] + " successful");
                } else {
                    LOGGER.warn("Register " + cmd[2] + " failed");
                    registered = false;
                }
            }
            if (registered) {
                store(toBeRegistered, path);
            }
        }
    }

    /**
     * Writes one component name per line into the marker file. Only its existence is checked, so
     * failures here are logged and not thrown.
     */
    private static void store(String[] toBeRegistered, IPath path) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(path.toFile()))));
            for (int i = 0; i < toBeRegistered.length; i++) {
                bw.write(toBeRegistered[i]);
                bw.newLine();
            }
            bw.close();
        } catch (FileNotFoundException e) {
            LOGGER.error("Failed to store info about component registration", e);
        } catch (IOException e) {
            LOGGER.error("Failed to store info about component registration", e);
        } finally {
            IOUtils.closeQuietly(bw);
        }
    }

    /**
     * Each path is wrapped in quotes so paths with spaces stay single arguments. The array has
     * exactly four slots: executable, "-h", parameter file, view definition.
     */
    protected String[] createCommand(File viewDefinition, File parameterFile) {
        int i = 0;
        String[] command = new String[4];
        command[i++] = "\"" + getPluginRootPath().append("tools").append("ScreenDesigner.exe").toOSString() + "\"";
        command[i++] = "-h";
        command[i++] = "\"" + parameterFile.getAbsolutePath() + "\""; //$NON-NLS-1$
        command[i++] = "\"" + viewDefinition.getAbsolutePath() + "\""; //$NON-NLS-1$
        return command;
    }

    /**
     * Returns null when there are no parameters, so callers must accept a missing input file.
     * Properties.store writes ISO-8859-1 with escapes.
     */
    protected File createInputFile() throws MAKException {
        OutputStream os = null;
        try {
            LOGGER.debug("Preparing input file");
            final Properties parameters = createParameters();

            if (parameters.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No parameters supplied, no input file created");
                }
                return null;
            }

            // A null suffix makes File.createTempFile use ".tmp".
            final File tmpFile = File.createTempFile("MAK", null);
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

    /**
     * The usability flag is stored as the string "true" or "false".
     */
    protected void addParameters(Properties parameters) throws MAKException {
        addMovexUiParameters(parameters, m_preferredLanguage, m_customPrefix);
        addDataDictionaryParameters(parameters);
        parameters.put("tools_path", getPluginRootPath().append("tools").toFile().getAbsolutePath());
        // Provide info about the view definition usability when global variable
        // is supported
        parameters.put("usability", Boolean.toString(getMovexSystem().isViewDefUsabilitySupported()));
        parameters.put("action_number", m_actionNumber);
    }

    /**
     * The external program writes the file outside Eclipse, so the file is touched and its parent
     * refreshed to deep depth for the workspace to see the new content.
     */
    protected void editorClosed(IFile file) throws CoreException {
        /*
         * After saving the file it may be outdated so we ask eclipse to resync.
         */
        file.touch(null);
        file.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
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
