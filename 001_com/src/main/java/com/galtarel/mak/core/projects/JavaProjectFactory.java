/*
 * Sets up Java support and build paths for component and configuration projects. initialize adds
 * the Java nature, applies compiler options from the system's Java compliance level, then adds the
 * MAK nature. Component projects form a chain: walking from last to first, each gets its local
 * source folders, library entries converted from the M3 classpath, and either the JRE container or
 * a reference to the next project. Configuration projects get a src folder plus a reference to one
 * dependency. Each raw classpath is applied by a scheduled workspace job, so the setClasspath
 * methods return before the classpath is in place.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.m3.classpath.Classpath;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * This is the implementation of how Java projects are created.
 */
public final class JavaProjectFactory extends AbstractProjectFactory {

	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.projects.AbstractProjectFactory#setClasspath(
	 * 			com.galtarel.mak.core.projects.ComponentProject[], 
	 * 			com.galtarel.mak.core.m3.classpath.Classpath)
	 */
	protected void setClasspath(final ComponentProject[] cmpProjects, final Classpath classPath) {
		// dependency is null only for the last component, so that one alone gets the JRE
		// container; with [A, B, C], C gets the JRE, B references C and A references B.
		ComponentProject dependency = null;
		for (int i = cmpProjects.length-1; i >= 0; i--) {
			setClasspath(cmpProjects[i], classPath, dependency);
			dependency = cmpProjects[i];
		}
	}
	
	private void setClasspath(final ComponentProject cmpProject, final Classpath classPath, final ComponentProject dependency) {

		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		cpEntries.addAll(getLocalCpEntries(cmpProject.getProject()));
		// The raw classpath order is local source folders, then libraries, then the JRE container
		// or the dependency project.
		cpEntries.addAll(toCPEntries(classPath.getComponentM3ClasspathEntries(cmpProject.getComponent())));
		if (dependency == null) {
			// Both the container and the project entry are exported, so a project referencing this
			// one also sees the JRE or the next project down the chain.
			cpEntries.add(JavaCore.newContainerEntry(new Path(JavaRuntime.JRE_CONTAINER), true));
		} else {
			cpEntries.add(JavaCore.newProjectEntry(dependency.getProject().getFullPath(), true));
		}
		Profiler.trace("Buildpath gathered for " + cmpProject.getComponent(), Thread.currentThread());
		
		setClassPath(cmpProject.getProject(), cpEntries);
	}

	private Collection<? extends IClasspathEntry> toCPEntries(final List<M3ClassPathEntry> m3ClasspathEntries) {

		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		for (M3ClassPathEntry m3Entry : m3ClasspathEntries) {
			cpEntries.add(createClasspathEntry(m3Entry));
		}
		return cpEntries;
	}

	private IClasspathEntry createClasspathEntry(final M3ClassPathEntry cpEntry) {

		/*
		 * Patch that creates the internal location of the BindBG folder.
		 */
		IPath path = cpEntry.getOriginalPath();
		// A library path whose last segment is bindbg is created on disk when absent; other
		// missing paths are left as they are.
		if ("bindbg".equals(path.lastSegment()) && !path.toFile().exists()) {
			path.toFile().mkdirs();
		}

		IPath javaDocPath = cpEntry.getJavaDoc();
		List<IClasspathAttribute> attributes = new ArrayList<IClasspathAttribute>();
		// The javadoc location attribute is added only when the path exists and converts to a URL
		// string; otherwise the entry has no attributes.
		if (javaDocPath != null && javaDocPath.toFile().exists()) {
			String pathStr = javaDocPathToString(javaDocPath);
			if (pathStr != null) {
				attributes.add(JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, 
						  javaDocPathToString(javaDocPath)));				
			}
		}
		
		// With source attachment off, the library entry carries no source path; in both branches
		// the entry is exported.
		if (isUseSourceAttachment()) {
			return JavaCore.newLibraryEntry(cpEntry.getPath(), 
											cpEntry.getSourceAttachment(), 
											null,
											null,
											attributes.toArray(new IClasspathAttribute[attributes.size()]),
											true);
		} else {
			return JavaCore.newLibraryEntry(cpEntry.getPath(), 
					null, 
					null,
					null,
					attributes.toArray(new IClasspathAttribute[attributes.size()]),
					true);
		}

	}
	
	/**
	 * A directory yields its plain file URL; anything else is treated as an archive and wrapped to
	 * address its root, so /doc/api.zip becomes jar:file:/doc/api.zip!/. Returns null on a
	 * malformed URL, which the caller takes as no javadoc.
	 */
	private String javaDocPathToString(final IPath javaDocPath) {
		
		try {
			File file = javaDocPath.toFile();
			String urlString = file.toURI().toURL().toString();
			if (file.isDirectory()) {
				return urlString;
				
			} 
			return new StringBuffer("jar:") 			// strict protocol
								.append(urlString)	
								.append("!/")			// indicates root folder
								.toString();
		} catch (MalformedURLException e) {
			LOGGER.info("Failed to create a valid textual representation of javadoc path=" 
					+ javaDocPath + ". It will not be set in the project's build path");
			return null;
		}
		
	}
	
	private List<IClasspathEntry> getLocalCpEntries(final IProject cmpProject) {

		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		// The src folder is always a source root; an entity-type folder is added as another source
		// root only when hasBuilder reports true for that type.
		cpEntries.add(JavaCore.newSourceEntry(cmpProject.getFullPath().append("src")));
		String[] entityTypes = ProjectRoot.getTypeNames();
		for (String entityType : entityTypes) {
			if (hasBuilder(entityType)) {
				cpEntries.add(JavaCore.newSourceEntry(cmpProject.getFolder(entityType).getFullPath()));	
			}
		}
		return cpEntries;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.projects.AbstractProjectFactory#setClasspath(
	 * 			com.galtarel.mak.core.projects.ConfigurationProject,
	 * 			org.eclipse.core.resources.IProject)
	 */
	protected void setClasspath(ConfigurationProject cfgProject, IProject dependency) {

		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		cpEntries.add(JavaCore.newSourceEntry(cfgProject.getProject().getFullPath().append("src")));
		// A configuration project gets no JRE container of its own; it sees the JRE only through
		// the exported entries of the referenced project, and getProject on a project returns that
		// project itself.
		cpEntries.add(JavaCore.newProjectEntry(dependency.getProject().getFullPath(), true));
		setClassPath(cfgProject.getProject(), cpEntries);
	}
	
	private void setClassPath(final IProject project, final List<IClasspathEntry> cpEntries) {

		// The job runs later in the workspace, so the entry list is read when it runs, not when
		// this method returns.
		Job job = new WorkspaceJob("Setting build path for " + project) {
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {				
				try {
					Profiler.start("SET_BUILDPATH", "Setting build path for " + project);
					monitor.beginTask("", IProgressMonitor.UNKNOWN);
					IJavaProject javaProject = JavaCore.create(project);
					javaProject.setRawClasspath(cpEntries.toArray(new IClasspathEntry[cpEntries.size()]), monitor);
					monitor.done();
					return Status.OK_STATUS;
				} finally {
					monitor.done();
					Profiler.trace("Build path set for " + project);
					Profiler.stop("SET_BUILDPATH");
				}
			}
		};
		job.schedule();
	}
		
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.projects.AbstractProjectFactory#initialize(
	 * 			com.galtarel.mak.core.movex.MovexSystem, 
	 * 			org.eclipse.core.resources.IProject, 
	 * 			org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected void initialize(final MovexSystem system, final IProject project, final IProgressMonitor monitor) throws MAKException {
		// The Java nature is added before the MAK nature.
		addJavaSupport(system, project, monitor);
		addMAKNature(project, monitor);
		
	}
	
	private void addJavaSupport(final MovexSystem system, final IProject project, final IProgressMonitor monitor) throws MAKException {
		
		addJavaNature(project, monitor);
		IJavaProject javaProject = JavaCore.create(project);
		addJavaOptions(system, javaProject);

	}
	
	private void addJavaNature(final IProject project, final IProgressMonitor monitor) throws MAKException {
		addNature(project, JavaCore.NATURE_ID, monitor);
	}
	
	private void addJavaOptions(final MovexSystem system, final IJavaProject project) {
		
		// Passing false returns only the project-specific options, so writing them back does not
		// copy workspace defaults into the project.
		Map<String, String> options = project.getOptions(false);
    	// Files matching these patterns are not copied from source folders to the output folder
    	// during a build.
    	String ignorePaths = "*.ignore,META-INF/,*.xml,*.mvx,*.lng"; 
		options.put(JavaCore.CORE_JAVA_BUILD_RESOURCE_COPY_FILTER, ignorePaths);
		// Sets compliance, source and target levels together from the system's compiler level.
		JavaCore.setComplianceOptions(system.getJavaCompliance().getCompilerLevel(), options);
		// Line numbers, local variable names and source file names are written into class files so
		// debuggers and stack traces can use them.
		options.put(JavaCore.COMPILER_LINE_NUMBER_ATTR, JavaCore.GENERATE);
		options.put(JavaCore.COMPILER_LOCAL_VARIABLE_ATTR, JavaCore.GENERATE);
		options.put(JavaCore.COMPILER_SOURCE_FILE_ATTR, JavaCore.GENERATE);
		project.setOptions(options);
		
	}

	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.projects.AbstractProjectFactory#getProjectType()
	 */
	protected Projects.ProjectType getProjectType() {
		return Projects.JAVA;
	}

}
