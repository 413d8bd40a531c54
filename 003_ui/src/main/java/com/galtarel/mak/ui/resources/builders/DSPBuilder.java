/*
 * Turns a ViewDefinition XML file into a Java source by running the external DSPGen generator in a
 * separate JVM and placing its output under src/mvx/dsp/obj in the project. build hands itself to
 * BuilderUtil as the generator, checkType selects resources, and generate handles one resource,
 * assembling the command through getClassPath. When generation fails, the first Error: line of the
 * generator's log in the shared temp directory is folded into the thrown exception.
 */
package com.galtarel.mak.ui.resources.builders;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class DSPBuilder extends AbstractBuilder implements IGenerator {

    private static final Logger LOGGER = Logger.getLogger(DSPBuilder.class);

    @SuppressWarnings("unchecked")
    @Override
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        // Per-resource work is left to checkType and generate, which BuilderUtil receives through
        // this.
        return BuilderUtil.build(this, kind, args, monitor);
    }

    /**
     * The match is case-sensitive: /proj/ViewDefinition/Orders.xml passes, while Orders.XML, a
     * file with no extension or a path lacking ViewDefinition fails.
     */
    public boolean checkType(IResource resource) {

        if (resource == null) {
            return false;
        }
        IPath path = resource.getFullPath();
        if (path == null || path.isEmpty()) {
            return false;
        }

        if (path.toString().indexOf("ViewDefinition") == -1) {
            return false;
        }
        if ("xml".equals(resource.getFileExtension())) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    public void generate(IResource resource, IProgressMonitor monitor) throws MAKException {
        String tempDir = BuilderUtil.getTempDir();
        // Orders.xml gives the generator argument Orders and the expected output OrdersDSP.java.
        String name = resource.getFullPath().removeFileExtension().lastSegment();
        // The command's -o option points the generator at tempDir. This file is handed to
        // createResource and is deleted in finally whether or not generation succeeded.
        File tempFile = new File(new File(tempDir), name + "DSP.java");

        try {

            // Returns quietly when the generated source exists but its compiled class does not;
            // finally still deletes the temp file and calls done.
            if (isInvalidState(resource))
                return;

            LOGGER.debug("Generate ViewDefinition from "+resource);

            BuilderUtil.checkCancel(this, monitor);
            int scale = 1000;
            // Of the 5000 units, three worked calls report 1000 each and createResource gets a
            // 1000-unit sub-monitor; done in finally closes the task.
            monitor.beginTask("Generating Viewdef", scale * 5);

            Project project = Projects.getProject(resource.getProject());

            IPath absolute = resource.getLocation().makeAbsolute();
            // The project's own relative path is empty, so this is just src/mvx/dsp/obj.
            IPath outDir = resource.getProject().getProjectRelativePath().append("src").append("mvx").append("dsp")
                    .append("obj");

            StringBuffer command = new StringBuffer();

            IPath binFolderPath = resource.getProject().getLocation().append("bin");

            // Runs first because it writes the java executable and the quoted classpath, which
            // must come before the main class.
            getClassPath(project, command, binFolderPath);

            command.append(" tools.generator.dsp.DSPGen");

            command.append(" -o \"" + tempDir + "\"");
            command.append(" -l");
            // -l gets the folder two levels above the XML file, so
            // /ws/proj/a/ViewDefinition/Orders.xml gives /ws/proj/a.
            command.append(" \"" + absolute.removeLastSegments(2).toOSString() + "\"");
            command.append(" " + name);

            monitor.worked(scale);

            IProject proj = resource.getProject();
            IFolder dtaFolder = ResourceUtil.ensureFolder(outDir, proj);
            BuilderUtil.checkCancel(this, monitor);

            runGenerator(command);

            monitor.worked(scale);

            Profiler.trace("Viewdef generator executed for " + name);

            IFile localFile = dtaFolder.getFile(name + "DSP.java");
            ResourceUtil.createResource(tempFile, localFile, new SubProgressMonitor(monitor, scale));
            monitor.worked(scale);

            Profiler.trace("Created local Viewdef resources");

            BuilderUtil.checkCancel(this, monitor);
        } catch (MAKException e) {
            String msg = "Failed to run ViewDef Builder for " + resource;
            String viewDefGenLog = getErrorFromDSPGenErrorLog();
            if(viewDefGenLog.length() > 0)
                msg += "\n\r" + viewDefGenLog;
            throw new MAKException(msg, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to run ViewDef Builder for " + resource, e);

        } finally {
            tempFile.delete();
            monitor.done();

        }

    }

    /**
     * True only when src/mvx/dsp/obj/<name>DSP.java exists on disk and
     * bin/mvx/dsp/obj/<name>DSP.class does not; both checks go to the file system, not the
     * workspace.
     */
    private boolean isInvalidState(IResource resource) {
        String name = resource.getLocation().removeFileExtension().lastSegment();
        IPath binFile = resource.getProject().getLocation().append("bin").append("mvx").append("dsp").append("obj")
                .append(name + "DSP").addFileExtension("class");

        IPath srcFile = resource.getProject().getLocation().append("src").append("mvx").append("dsp").append("obj")
                .append(name + "DSP").addFileExtension("java");

        if (srcFile.toFile().exists() && !binFile.toFile().exists()) {
            return true;
        }

        return false;
    }

    /**
     * Logs the whole file, then returns the trimmed text after the first line starting with
     * Error:, so "Error:  bad field" gives "bad field". Returns an empty string when the log is
     * missing or empty, when no line matches, or when reading fails.
     */
    private String getErrorFromDSPGenErrorLog() {
        final String dSPGenLog = "DSPGen_E.log";
        final File errorLogFile = new File(BuilderUtil.getTempDir() + File.separator + "DSPGen_E.log");
        final String error = "Error:";
        try {
            if (errorLogFile.exists() && errorLogFile.length() > 0) {
                LOGGER.error(errorLogFile + ":\n" + FileUtils.readFileToString(errorLogFile, null));
                List lines = FileUtils.readLines(errorLogFile, null);
                Iterator it = lines.iterator();

                while (it.hasNext()) {
                    String line = (String) it.next();
                    if (line.startsWith(error)) {
                        String errorMsg = line.substring(error.length()).trim();
                        return errorMsg;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (IOException e) {
            return "";
        }

        return "";
    }

    /**
     * Puts the plugin lib jars first, then the project's bin folder, then each system classpath
     * entry, every one followed by the path separator; earlier entries win when a class appears
     * twice. The closing quote and space end the JVM options.
     */
    private void getClassPath(Project project, StringBuffer command, IPath binPath) {
        command.append(ExternalProgram.JAVA);
        command.append(" -classpath \"");

        command.append(MAKCorePlugin.getPath("lib").append("mne_metadata_util-5.2.3.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("Common.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("foundation.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("generatorV12_M9.jar").toFile().getAbsolutePath() + File.pathSeparator);


        command.append(MAKCorePlugin.getPath("lib").append("log4j-1.2.15.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("xml-apis.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("xercesImpl.jar").toFile().getAbsolutePath() + File.pathSeparator);
        command.append(binPath.toFile().getAbsolutePath() + File.pathSeparator);

        M3ClassPathEntry[] classpath = project.getMovexSystem().getClasspath();
        for (int i = 0; i < classpath.length; i++) {
            command.append(classpath[i].getPath().toFile().getAbsolutePath() + File.pathSeparator);
        }

        command.append("\" ");
    }

}
