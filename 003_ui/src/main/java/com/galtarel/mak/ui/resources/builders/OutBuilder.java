/*
 * Generates a Java source from an OutInterface XML file by running an external template-based
 * generator in a separate JVM, then placing its output under src/mvx/out/obj in the project. build
 * hands itself to BuilderUtil, checkType selects resources, and generate handles one at a time,
 * building the command with getClassPath before running it. Any MAKException or CoreException is
 * rethrown as a MAKException naming the resource.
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
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class OutBuilder extends AbstractBuilder implements IGenerator {
    private static final Logger LOGGER = Logger.getLogger(OutBuilder.class);
    @SuppressWarnings("unchecked")
    @Override
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        return BuilderUtil.build(this, kind, args, monitor);
    }

    /**
     * Same rule as the ViewDefinition builder but on the text OutInterface: the path must contain
     * it and the extension must be exactly xml.
     */
    public boolean checkType(IResource resource) {

        if (resource == null) {
            return false;
        }
        IPath path = resource.getFullPath();
        if (path == null || path.isEmpty()) {
            return false;
        }

        if (path.toString().indexOf("OutInterface") == -1) {
            return false;
        }
        if ("xml".equals(resource.getFileExtension())) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    public void generate(IResource resource, IProgressMonitor monitor)
            throws MAKException {
        String tempDir = BuilderUtil.getTempDir();
        String name = resource.getFullPath().removeFileExtension().lastSegment();
        // Unlike the DSP builder, the output keeps the bare name, so Orders.xml gives Orders.java.
        File tempFile = new File(tempDir + File.separatorChar + name + ".java");
        // Cleared before running so that a leftover file from an earlier run cannot be taken as
        // this run's output if the generator writes nothing.
        tempFile.delete();
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Generate OutInterface from " + resource);
            }

            BuilderUtil.checkCancel(this, monitor);
            int scale = 1000;
            // Reserves 3000 units: 1000 are reported after the generator runs and a 1000-unit
            // sub-monitor goes to createResource; done in finally ends the task.
            monitor.beginTask("Generating Out", scale * 3);

            StringBuffer command = new StringBuffer();

            Project project = Projects.getProject(resource.getProject());
            getClassPath(project, command);

            IPath absolute = resource.getLocation().makeAbsolute();
            IPath outDir = resource.getProject().getProjectRelativePath().append("src").append("mvx").append("out")
                    .append("obj");
            // -xmllib gets the folder that holds the XML file, one level up, whereas the DSP
            // builder goes two levels up.
            IPath xmlDir = absolute.removeLastSegments(1);

            // The template and model are fixed relative paths written with backslashes; nothing
            // here resolves them against a directory.
            String template = "tools\\dev\\generator\\out\\v12\\";
            template += "OUTTemplateV12.tpl";

            // No leading space is needed because getClassPath ends with a closing quote and a
            // space.
            command.append("tools.dev.generator.Main -metadataprovider tools.dev.generator.out.v12.MetaDataProvider");
            command.append(" -template " + template);
            command.append(" -model tools\\dev\\generator\\out\\v12\\OUTModel.mdl");
            command.append(" -outdirectory \"" + tempDir + "\"");
            command.append(" -xmllib \"" + xmlDir.toOSString() + "\"");
            command.append(" -outname " + name);

            IProject proj = resource.getProject();
            IFolder outFolder = ResourceUtil.ensureFolder(outDir, proj);
            BuilderUtil.checkCancel(this, monitor);

            runGenerator(command);

            monitor.worked(scale);

            Profiler.trace("Out generator executed for " + name);

            IFile localFile = outFolder.getFile(name + ".java");
            ResourceUtil.createResource(tempFile, localFile, new SubProgressMonitor(monitor, scale));
            Profiler.trace("Created local Out resources");
        } catch (MAKException e) {
            throw new MAKException("Failed to run Out Builder for " + resource, e);

        } catch (CoreException e) {
            throw new MAKException("Failed to run Out Builder for " + resource, e);

        } finally {
            tempFile.delete();
            monitor.done();
        }

    }

    /**
     * Builds java -classpath "..." from three plugin lib jars followed by every classpath entry of
     * the project's system, each ending in the path separator. Unlike the DSP builder, it does not
     * add the project's bin folder.
     */
    private void getClassPath(Project project, StringBuffer command) {
        command.append(ExternalProgram.JAVA);
        command.append(" -classpath \"");
        command.append(MAKCorePlugin.getPath("lib").append("generatorV12.jar").toFile().getAbsolutePath()
                + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("commons-logging-1.1.jar").toFile().getAbsolutePath()
                + File.pathSeparator);
        command.append(MAKCorePlugin.getPath("lib").append("crimson.jar").toFile().getAbsolutePath()
                + File.pathSeparator);

        M3ClassPathEntry[] classpath = project.getMovexSystem().getClasspath();
        for (int i = 0; i < classpath.length; i++) {
            command.append(classpath[i].getPath().toFile().getAbsolutePath() + File.pathSeparator);
        }
        command.append("\" ");
    }

}
