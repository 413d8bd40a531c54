package com.galtarel.mak.ui.resources.builders;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The build steps shared by the MAK builders: which files a build covers, the
 * problem markers of failed generations, cancelling and the generators' temp folder.
 */
public final class BuilderUtil {

    private static final Logger LOGGER = Logger.getLogger(BuilderUtil.class);

    private BuilderUtil() {
    }

    /**
     * Runs the builder's generator on each file of its type that was added or changed since
     * the last build (on every such file of the project for a full build, or when the changes
     * are not known). A failed generation leaves a problem marker on its file.
     * 
     * @param builder the builder
     * @param kind the build kind
     * @param args the build arguments (not used)
     * @param monitor the progress monitor
     * @return <code>null</code>: the builder needs no deltas of other projects
     * @throws CoreException if the project cannot be visited
     */
    @SuppressWarnings("rawtypes")
    public static <B extends IncrementalProjectBuilder & IGenerator> IProject[] build(final B builder, int kind, Map args,
            IProgressMonitor monitor) throws CoreException {
        IProject project = builder.getProject();
        IResourceDelta delta = null;
        // A full build never uses a delta. A builder that is not an AbstractBuilder cannot reach
        // getDelta, so it always scans the whole project.
        if (kind != IncrementalProjectBuilder.FULL_BUILD && builder instanceof AbstractBuilder) {
            delta = ((AbstractBuilder) builder).getProjectDelta();
        }
        final List<IResource> resources = new ArrayList<IResource>();
        // A null delta means the changes are not known, as after checkCancel has called
        // forgetLastBuiltState. Every matching file of the project is then rebuilt.
        if (delta == null) {
            project.accept(new IResourceVisitor() {
                public boolean visit(IResource resource) {
                    if (resource.getType() == IResource.FILE && builder.checkType(resource)) {
                        resources.add(resource);
                    }
                    // Returning true lets the visitor go down into folders.
                    return true;
                }
            });
        } else {
            delta.accept(new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta change) {
                    IResource resource = change.getResource();
                    // Only additions and content changes count. Removals, and changes of markers
                    // or properties only, regenerate nothing.
                    boolean changed = change.getKind() == IResourceDelta.ADDED
                            || (change.getKind() == IResourceDelta.CHANGED && (change.getFlags() & IResourceDelta.CONTENT) != 0);
                    if (changed && resource.getType() == IResource.FILE && builder.checkType(resource)) {
                        resources.add(resource);
                    }
                    // Returning true lets the visitor reach changed files in sub folders.
                    return true;
                }
            });
        }

        // One unit of work per file, matching the SubProgressMonitor of 1 given to each generate
        // call.
        monitor.beginTask("Building " + project.getName(), resources.size());
        try {
            for (IResource resource : resources) {
                // Checked before each file, so a cancel takes effect between two generations and
                // never during one.
                checkCancel(builder, monitor);
                monitor.subTask(resource.getName());
                // The builder's class name is the SOURCE_ID of its markers. Each builder thus
                // removes only its own markers and keeps those of other builders on the same file.
                String source = builder.getClass().getName();
                // Old markers go first, so a file that now generates cleanly loses its earlier
                // error.
                deleteMarkers(resource, source);
                try {
                    builder.generate(resource, new SubProgressMonitor(monitor, 1));
                } catch (MAKException e) {
                    LOGGER.error(e.getMessage(), e);
                    IMarker marker = resource.createMarker(IMarker.PROBLEM);
                    marker.setAttribute(IMarker.MESSAGE, messageOf(e));
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    marker.setAttribute(IMarker.SOURCE_ID, source);
                }
            }
        } finally {
            // In finally, so the monitor is also closed on cancel or on a CoreException.
            monitor.done();
        }
        return null;
    }

    /**
     * Ends the build if the user cancelled it; the next build then covers everything again.
     * 
     * @param builder the running builder
     * @param monitor its progress monitor
     * @throws OperationCanceledException if the monitor is cancelled
     */
    public static void checkCancel(IncrementalProjectBuilder builder, IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            // With the state forgotten, the next build gets no delta and covers all files again,
            // including those this build did not reach.
            builder.forgetLastBuiltState();
            throw new OperationCanceledException();
        }
    }

    /**
     * @return the folder the generators write into, created if missing
     */
    public static String getTempDir() {
        // For example, a java.io.tmpdir of /tmp gives /tmp/MAK/build.
        File dir = new File(new File(System.getProperty("java.io.tmpdir"), "MAK"), "build"); //$NON-NLS-1$ //$NON-NLS-2$
        // A failed mkdirs is only logged; the path is returned all the same.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOGGER.error("Failed to create " + dir);
        }
        return dir.getAbsolutePath();
    }

    private static void deleteMarkers(IResource resource, String source) throws CoreException {
        // Only problem markers of exactly this type, set directly on the file (depth zero).
        IMarker[] markers = resource.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
        for (int i = 0; i < markers.length; i++) {
            // Markers without a SOURCE_ID read as null here and are kept.
            if (source.equals(markers[i].getAttribute(IMarker.SOURCE_ID, null))) {
                markers[i].delete();
            }
        }
    }

    /*
     * The message of the exception and of its MAK causes, one a line.
     */
    private static String messageOf(Throwable e) {
        // String.valueOf turns a null message into the text "null", where the StringBuilder
        // constructor would throw.
        StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
        // The chain is followed only while the causes are MAKExceptions. A MAKException "A" caused
        // by a MAKException "B" caused by an IOException gives "A\nB".
        for (Throwable cause = e.getCause(); cause instanceof MAKException; cause = cause.getCause()) {
            message.append('\n').append(cause.getMessage());
        }
        return message.toString();
    }
}
