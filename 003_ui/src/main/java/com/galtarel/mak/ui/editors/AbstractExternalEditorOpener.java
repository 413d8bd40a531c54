package com.galtarel.mak.ui.editors;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.FilePaths;
import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.generators.DictionaryGenerator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * This class can be used to make it possible to open an {@link IFile} in an
 * editor external to eclipse.
 * 
 * 
 */
public abstract class AbstractExternalEditorOpener {

    protected static final Logger LOGGER =
            Logger.getLogger(AbstractExternalEditorOpener.class);

    protected int m_exitOK;

    private MovexSystem m_movexSystem;

    private IPath m_pluginRootPath;

    private boolean m_canceled;

    /**
     * Creates an instance of {@link AbstractExternalEditorOpener}.
     */
    public AbstractExternalEditorOpener(final MovexSystem movexSystem) {
        m_movexSystem = movexSystem;
        // The plugin root is resolved once. Jars for the dictionary command are looked up under
        // its "lib" folder.
        m_pluginRootPath = MAKCorePlugin.getPath("");
        m_exitOK = 0;
    }

    /**
     * Opens a file in the external editor.
     * 
     * @param file
     *            The file to open in an external editor.
     * @throws MAKException
     *             Thrown if the editor failed to open.
     */
    public final void open(final IFile file) throws MAKException {
        // The input file is created before the command is built. A MAKException from
        // createInputFile propagates to the caller, and no editor is started.
        open(createInputFile(), file);

    }

    /**
     * createCommand runs before the cancel check, so a subclass can call setCanceled while
     * building the command, for example after showing an error. A canceled open returns without
     * starting a thread.
     */
    private void open(File parameterFile, IFile file) {
        final String[] command =
                createCommand(file.getLocation().toFile(), parameterFile);
        if (isCanceled()) {
            LOGGER.info("Open " + file.toString() + " was canceled");
            return;
        }

        // Run the external editor in a separate thread
        final Thread thread = new Thread(new EditorOpener(file, command));
        // The external program runs on its own thread, so open returns at once. isExitCodeOK and
        // editorClosed are therefore called on that thread, not on the caller's.
        thread.start();
    }

    /**
     * Called to determine if the exit code is considered as being OK.
     * 
     * @param exitCode
     *            The exit code returned by the execution.
     * @return True if the code is OK, otherwise false.
     */
    public abstract boolean isExitCodeOK(int exitCode);

    /**
     * Called when the editor is closed.
     * 
     * @param externalFile
     *            The file that has been closed.
     * @throws CoreException
     *             Thrown if error occurs.
     */
    protected abstract void editorClosed(final IFile externalFile)
            throws CoreException;

    /**
     * Called when the user canceled the operation. This is done if an error
     * message is displayed for instance, so it does not make any sense to
     * continue.
     * 
     * @return True if the whole process should be canceled.
     */
    private boolean isCanceled() {
        // The flag is only changed through setCanceled. open never resets it, so once it is true
        // every later open on this instance returns early until setCanceled(false) is called.
        return m_canceled;
    }

    /**
     * Creates an execution command to run.
     * 
     * @param file
     *            The file to open in editor.
     * @param parameterFile
     *            The parameter file for the editor.
     * @return An execution command to run.
     */
    protected abstract String[] createCommand(final File file,
            final File parameterFile);

    /**
     * Creates a model file specific for the external editor to use.
     * 
     * @return A specific model file.
     */
    protected abstract File createInputFile() throws MAKException;

    /**
     * Creates a parameter instance and calls all methods that will add
     * parameters.
     * 
     * @return A properties instance with all parameters.
     * @throws MAKException
     *             Thrown if error occurs.
     */
    protected final Properties createParameters() throws MAKException {
        final Properties parameters = new Properties();
        // General parameters are added first. Properties.put replaces existing keys, so a subclass
        // can override "mak_user" in addParameters.
        addGeneral(parameters);
        addParameters(parameters);

        // The loop exists only to log the parameters. Key order follows Properties' hash order,
        // not insertion order.
        if (LOGGER.isDebugEnabled()) {
            final StringBuffer params = new StringBuffer();
            for (final Enumeration iter = parameters.keys(); iter
                    .hasMoreElements();) {
                final String key = (String) iter.nextElement();
                params.append("\n").append(key).append("=")
                        .append(parameters.get(key));
            }
            LOGGER.debug("Content:" + params.toString());
            return parameters;
        }

        return parameters;

    }

    /**
     * Adds some general parameters to the set.
     * 
     * @param parameters
     *            The set of parameters.
     */
    private void addGeneral(final Properties parameters) {
        parameters.put("mak_user", MAKPreferences.getUser());
    }

    /**
     * Adds programs specific parameters to the set.
     * 
     * @param parameters
     *            The set of parameters.
     * @throws MAKException
     *             Thrown if exception occur.
     */
    protected abstract void addParameters(final Properties parameters)
            throws MAKException;

    /**
     * Adds common parameters which will be used regardless of program. This
     * parameters have a common base for all programs, but in the end it depends
     * on implementation of views if they accept the parameters. A warning is
     * shown if the parameters could not be resolved.
     * 
     * @param parameters
     *            The set of parameters.
     * @param preferredLanguage
     *            The preferred language, or null.
     * @param customPrefix
     *            The custom prefix, or null.
     */
    protected final void addMovexUiParameters(final Properties parameters,
            final String preferredLanguage, final String customPrefix) {
        // Any MAKException shows a warning instead of propagating. Keys put before the failure
        // stay in the set, and the later ones are missing.
        try {
            final MovexUISite mui =
                    m_movexSystem.getMovexUISites().getMasterSite();
            // Add paths with languages
            final String languagePaths = getLanguagePaths(mui);
            parameters.put("language_path", languagePaths);

            final IPath fieldHelpPath = mui.getFieldHelpPath();
            // An empty value is stored instead of skipping or using null, so the key is always
            // present. Properties cannot hold null values.
            if (!fieldHelpPath.isEmpty())
                parameters.put("help_path", fieldHelpPath.toFile()
                        .getAbsolutePath());
            else
                parameters.put("help_path", "");
            if (preferredLanguage != null) {
                parameters.put("preferred_language", preferredLanguage);
            } else {
                parameters.put("preferred_language", "");
            }
            if (customPrefix != null) {
                parameters.put("custom_prefix", customPrefix);
            } else {
                parameters.put("custom_prefix", "");
            }
        } catch (final MAKException e) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                    "", e.getMessage());
        }
    }

    /**
     * Joins the deploy and source language paths that exist on disk, deploy first, with the
     * platform path separator. For example, existing /d and /s give "/d:/s" on Unix. If only /s
     * exists the result is "/s"; if neither exists it is "".
     */
    private String getLanguagePaths(final MovexUISite mui) throws MAKException {
        final IPath lngDeployPath = mui.getLanguageDeployPath(m_movexSystem);
        final IPath lngSrcPath = mui.getLanguagePath();
        String paths = "";
        if (isValid(lngDeployPath)) {
            paths += lngDeployPath.toOSString();
        }
        if (isValid(lngSrcPath)) {
            if (paths.length() > 0) {
                paths += File.pathSeparator;
            }
            paths += lngSrcPath.toOSString();
        }
        return paths;
    }

    /**
     * A path is valid only when it is non-null, non-empty and exists on disk.
     */
    private boolean isValid(final IPath path) {
        boolean ok = false;
        if ((path != null && !path.isEmpty() && path.toFile().exists())) {
            ok = true;
        }

        return ok;
    }

    /**
     * Adds parameters common to all programs dealing with data dictionary.
     * 
     * @param parameters
     *            The data structure parameters to add to.
     * @throws MAKException
     *             Thrown if failed to add the parameters.
     */
    protected final void addDataDictionaryParameters(
            final Properties parameters) throws MAKException {
        // This runs first and throws if the commons-io or log4j jar is missing, and then no other
        // data dictionary parameter is added.
        addDictionaryCmd(parameters);
        parameters.put("output_path", m_movexSystem.getDataDictionaryPath()
                .toFile().getAbsolutePath());
        final List<IPath> classpath = new ArrayList<IPath>();
        // The generator jar goes first, ahead of the system's classpath entries, in the same order
        // as getClasspath returns them.
        classpath.add(MAKCorePlugin.getPath("lib").append("generatorV12.jar"));
        final M3ClassPathEntry[] m3Classpath = m_movexSystem.getClasspath();
        for (final M3ClassPathEntry entry : m3Classpath) {
            classpath.add(entry.getPath());
        }
        final String cpString = asString(classpath);
        parameters.put("class_path", cpString);
        parameters.put("source_path", m_movexSystem.getSourcePath().toString());
    }

    /**
     * Joins the paths with the platform separator and no trailing separator. For example, [a, b]
     * gives "a;b" on Windows, and an empty list gives "".
     */
    private String asString(final List<IPath> classpath) {
        final StringBuffer string = new StringBuffer();
        for (int i = 0; i < classpath.size(); i++) {
            if (i > 0) {
                string.append(File.pathSeparator);
            }
            string.append(classpath.get(i).toOSString());
        }

        return string.toString();
    }

    private void addDictionaryCmd(final Properties parameters)
            throws MAKException {

        final FilePaths paths = new FilePaths("");
        // The plugin root comes first, then the jars in lib.
        paths.addPath(m_pluginRootPath);
        final IPath libPath = m_pluginRootPath.append("lib");
        paths.addPath(findJar(libPath, "commons-io"));
        paths.addPath(findJar(libPath, "log4j"));
        paths.addPath(libPath.append("xalan.jar"));
        paths.addPath(libPath.append("makLanguage.jar"));
        paths.addPath(libPath.append("makUtil.jar"));

        final StringBuffer cmd = new StringBuffer(ExternalProgram.JAVA);
        // The classpath is quoted so paths with spaces stay a single argument. The trailing space
        // lets the consumer append the generator's arguments directly.
        cmd.append(" -cp \"").append(paths.toString()).append("\" ");
        cmd.append(DictionaryGenerator.class.getName()).append(" ");
        parameters.put("dictionary_cmd", cmd.toString());
    }

    /**
     * Find a jar for this plugin.
     * 
     * @param folder
     *            The folder with all libraries.
     * @param filename
     *            The start of the jar name.
     * @return The path to the first matching jar.
     * @throws MAKException
     *             Thrown if no matching jar was found.
     */
    protected final IPath findJar(final IPath folder, final String filename)
            throws MAKException {
        // listFiles returns null when the folder is missing or not a directory. Its order is
        // unspecified, so if several versions of a jar match, any one of them may be returned.
        final File[] files = folder.toFile().listFiles(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                if (name.startsWith(filename) && name.endsWith(".jar")) {
                    return true;
                }
                return false;
            }
        });

        if (files != null && files.length > 0) {
            return new Path(files[0].getAbsolutePath());
        }

        final String msg =
                "Required jar '" + filename + "' was not found in "
                        + folder.toString();
        throw new MAKException(msg);
    }

    public final MovexSystem getMovexSystem() {
        return m_movexSystem;
    }

    public final IPath getPluginRootPath() {
        return m_pluginRootPath;
    }

    /**
     * Sets that the operation was canceled.
     * 
     * @param canceled
     *            True if the operation was canceled by the user.
     */
    protected final void setCanceled(final boolean canceled) {
        m_canceled = canceled;

    }

    /**
     * Opens the file in the external editor in its own thread.
     * 
     */
    private class EditorOpener implements Runnable {

        private IFile m_file;

        private String[] m_command;

        public EditorOpener(final IFile file, final String[] command) {
            m_file = file;
            m_command = command;
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Run the external program
            final ExternalProgram pgm = new ExternalProgram(m_command);
            LOGGER.debug("Running:\n" + pgm.toString());

            final int exitCode = pgm.execute();

            // A bad exit code is only logged, together with any stdout and stderr text.
            if (!AbstractExternalEditorOpener.this.isExitCodeOK(exitCode)) {
                String msg =
                        "Failed to open " + m_file.toString()
                                + " (exit code=" + exitCode + ")";
                if (pgm.getOutContent() != null
                        && pgm.getOutContent().length() > 0) {
                    msg += ". " + pgm.getOutContent();
                }
                if (pgm.getErrContent() != null
                        && pgm.getErrContent().length() > 0) {
                    msg += ". " + pgm.getErrContent();
                }
                LOGGER.error(pgm);
                LOGGER.error(msg);
            }

            try {
                // Called whether or not the exit code was OK.
                editorClosed(m_file);
            } catch (final CoreException e) {
                LOGGER.error("Error when opening external editor", e);
            }
        }
    }

}
