/*
 * Checks that a program source under a Program path has no compiled inner classes in
 * bin/mvx/app/pgm, and fails with a MAKException if it has any. It extends
 * IncrementalProjectBuilder directly and, like the other builders, hands itself to BuilderUtil,
 * with checkType selecting java files and generate doing the check.
 */
package com.galtarel.mak.ui.resources.builders;

import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ProgramPostprocessor extends IncrementalProjectBuilder implements IGenerator {

    private static final Logger LOGGER = Logger.getLogger(ProgramPostprocessor.class);

    @SuppressWarnings("unchecked")
    @Override
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        Profiler.trace("Java builder executed");
        return BuilderUtil.build(this, kind, args, monitor);
    }

    public boolean checkType(IResource resource) {

        if (resource == null) {
            return false;
        }
        IPath path = resource.getFullPath();
        if (path == null || path.isEmpty()) {
            return false;
        }

        // Accepts any path containing Program with extension exactly java, such as
        // /proj/Program/Orders.java.
        if (path.toString().indexOf("Program") == -1) {
            return false;
        }
        if ("java".equals(resource.getFileExtension())) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    public void generate(final IResource resource, IProgressMonitor monitor) throws MAKException {
        LOGGER.debug("Postprocessing program " + resource);
        BuilderUtil.checkCancel(this, monitor);
        IPath location = resource.getProject().getLocation();
        IPath bin = location.append("bin").append("mvx").append("app").append("pgm");
        // When the output folder is absent, nothing is checked and generate returns normally.
        if (bin.toFile().exists()) {
            // Compiled inner classes of the program show up as files named <program>$...
            File[] innerClasses = bin.toFile().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    String resourceName = resource.getProjectRelativePath().removeFileExtension().lastSegment();
                    // Matches only names with $ right after the program name: for Orders.java,
                    // Orders$1.class matches but Orders.class and OrdersX$1.class do not.
                    if (name.startsWith(resourceName + "$")) {
                        return true;
                    }
                    return false;
                }
            });
            // Nothing is deleted; a single match is enough to fail, and the message joins two
            // localized texts with a period and a space.
            if (innerClasses.length > 0) {
                throw new MAKException(Messages.getString("ProgramCompiler.warn.inner_class", resource.getName()) + ". "
                        + Messages.getString("ProgramCompiler.warn.inner_class_compiled", resource.getName()));
            }
        }
    }
}
