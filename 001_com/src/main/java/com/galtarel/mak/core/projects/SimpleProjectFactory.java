/*
 * Builds an Ant build.xml in each component project in place of an Eclipse Java classpath.
 * setClasspath schedules one background job that walks the component projects from last to first.
 * Before each script is built, the project is appended to m_componentProjects, so that list holds
 * the projects already processed plus the current one at its end. Each script is assembled as a
 * DOM document with path definitions, an init target and a chain of compile targets, then
 * serialized into build.xml. A project's dependency is the entry just before it in that list, so
 * each compile target depends on the target for the next project of the input array.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.java.JavaCompliance;
import com.galtarel.mak.core.m3.classpath.Classpath;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.util.MAKException;
import com.sun.xml.bind.StringInputStream;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Create a simple project with build.xml.
 */
final class SimpleProjectFactory extends AbstractProjectFactory {
    private static final List<String> TYPE_NAMES = Arrays.asList(ProjectRoot.getTypeNames());
    /**
     * Filled by the job in reverse input order and read by every script-building step; its order
     * defines the dependency chain, so appending must happen before the script for that project is
     * built.
     */
    protected final List<ComponentProject> m_componentProjects = new ArrayList<ComponentProject>();

    @Override
    protected void initialize(MovexSystem system, IProject project, IProgressMonitor monitor) throws MAKException {
        // Only adds the MAK nature; no Java nature or classpath is configured for this type.
        addMAKNature(project, monitor);
    }

    @Override
    protected void setClasspath(final ComponentProject[] cmpProjects, final Classpath m3Classpath) {
        // Cleared on the caller's thread before the job starts, so each scheduling begins with an
        // empty chain.
        m_componentProjects.clear();
        Job job = new Job("Creating build scripts") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    Profiler.start("CREATE_BUILD_SCRIPTS", "Creating build scripts");
                    final int scale = 1000;
                    // Each component project gets 1000 units, handed to a SubProgressMonitor per
                    // project.
                    monitor.beginTask("", cmpProjects.length * scale);
                    // Example with inputs A, B, C: C is added first and its script's compile
                    // target depends on init; then B depends on C; then A depends on B, then C,
                    // then init. Each later script therefore also lists the earlier projects'
                    // paths and bin folders.
                    for (int i = cmpProjects.length - 1; i >= 0; i--) {
                        m_componentProjects.add(cmpProjects[i]);
                        setClasspath(cmpProjects[i], m3Classpath, new SubProgressMonitor(monitor, scale));
                    }
                } catch (MAKException e) {
                    // The catch is outside the loop, so the first failing project stops the
                    // remaining ones; the error is only logged and the job still returns
                    // OK_STATUS.
                    LOGGER.error("Error creating build scripts", e);
                } finally {
                    monitor.done();
                    Profiler.stop("CREATE_BUILD_SCRIPTS");
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    protected void setClasspath(ComponentProject componentProject, Classpath classpath, IProgressMonitor monitor)
            throws MAKException {
        Profiler.trace(componentProject.getComponent());
        final int scale = 1000;
        // Three equal steps of 1000: creating the document, filling it, and saving it (the last
        // through a sub-monitor).
        monitor.beginTask("", 3 * scale);
        Document document = createDocument();
        monitor.worked(scale);
        createScript(document, componentProject);
        monitor.worked(scale);
        save(componentProject, document, new SubProgressMonitor(monitor, scale));
    }

    @Override
    protected void setClasspath(ConfigurationProject cfgProject, IProject dependency) {
    }

    private Document createDocument() throws MAKException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().newDocument();
        } catch (FactoryConfigurationError e) {
            throw new MAKException("Failed to create build xml document", e);
        } catch (ParserConfigurationException e) {
            throw new MAKException("Failed to create build xml document", e);
        }
    }

    private void createScript(Document document, ComponentProject componentProject) throws MAKException {
        try {
            Element project = createProjectNode(document, componentProject);
            createRefIDNodes(document, project);
            createInitNode(document, project);
            createCompileNodes(document, project, componentProject);
        } catch (MAKException e) {
            throw new MAKException("Failed to create script", e);
        }
    }

    private static Element createProjectNode(Document document, ComponentProject componentProject) {
        // A null parent makes this the document root.
        Element project = createElement(document, null, "project");
        project.setAttribute("name", componentProject.getComponent());
        project.setAttribute("default", getCompileTargetName(componentProject.getProject()));
        // basedir ".." points Ant at the directory holding the project folder, so the paths below
        // that start with a project name resolve to sibling projects.
        project.setAttribute("basedir", "..");
        return project;
    }

    private static String getCompileTargetName(IProject componentProject) {
        // Example: stored component name "Core" gives target "compileCore".
        return new StringBuilder("compile").append(Projects.getComponentName(componentProject)).toString();
    }

    private void createRefIDNodes(Document document, Element projectElement) throws MAKException {
        try {
            // Iterates over every project processed so far, not only the current one, because the
            // compile chain refers to each project's source and library paths.
            for (ComponentProject componentProject : m_componentProjects) {
                Element path = createElement(document, projectElement, "path");
                path.setAttribute("id", getSourceRefID(componentProject));
                createElement(document, path, "pathelement").setAttribute("path",
                        new File(componentProject.getProject().getName(), "src").toString());
                MovexSystem m3System = componentProject.getM3System();
                String envProjectName = Projects.getEnvironmentProject(m3System).getName();
                String componentName = componentProject.getComponent();
                for (String entityType : TYPE_NAMES) {
                    // Adds one source folder per model type name, laid out as <environment
                    // project>/<component>/<type>.
                    File file = new File(new File(new File(envProjectName), componentName), entityType);
                    createElement(document, path, "pathelement").setAttribute("path", file.toString());
                }
                Classpath classpath = m3System.getClasspathObject();
                List<IPath> classpaths = classpath.getComponentClasspath(componentName);
                createMovexCPRefIDNode(document, projectElement, classpaths, componentName);
            }
        } catch (DOMException e) {
            throw new MAKException("Failed to create Ref ID nodes", e);
        } catch (MAKException e) {
            throw new MAKException("Failed to create Ref ID nodes", e);
        }
    }

    private void createMovexCPRefIDNode(Document document, Element projectElement, List<IPath> classpath,
            String component) throws MAKException {
        try {
            Element path = createElement(document, projectElement, "path");
            // Id "src.<component>.M3" holds the library classpath; createJavacNode and
            // addCpEntriesFrom refer to it by this exact string.
            path.setAttribute("id", new StringBuilder("src.").append(component).append(".M3").toString());
            createCPEntries(document, path, classpath);
        } catch (DOMException e) {
            throw new MAKException("Failed to set up MovexCPRefIDNode", e);
        } catch (MAKException e) {
            throw new MAKException("Failed to set up MovexCPRefIDNode", e);

        }
    }

    private void createCPEntries(Document document, Element path, List<IPath> classpaths) throws MAKException {
        for (IPath cp : classpaths) {
            // Entries for which ensure returns null are left out of the path.
            IPath classpath = ensure(cp);
            if (classpath == null) {
                continue;
            }
            // Existing files such as jars get a "location" attribute; anything else, such as a
            // directory, gets "path".
            if (classpath.toFile().isFile()) {
                Element jar = createElement(document, path, "pathelement");
                jar.setAttribute("location", classpath.toOSString());
            } else {
                Element dir = createElement(document, path, "pathelement");
                dir.setAttribute("path", classpath.toOSString());
            }
        }
    }

    private IPath ensure(IPath classpath) throws MAKException {
        // Missing entries are skipped unless a fix folder can be created for them.
        if (!classpath.toFile().exists()) {
            if (!createFixFolder(classpath)) {
                LOGGER.warn(new StringBuilder("Classpath entry \"").append(classpath.toOSString())
                        .append("\" does not exist in the file system").toString());
                return null;
            }
        }
        return classpath;
    }

    private void createInitNode(Document document, Element project) {
        Element init = createElement(document, project, "target");
        init.setAttribute("name", "init");
        // One mkdir per processed project, so every bin folder in the chain exists before any
        // javac runs.
        for (ComponentProject prj : m_componentProjects) {
            Element mkdir = createElement(document, init, "mkdir");
            mkdir.setAttribute("dir", new File(new File(prj.getProject().getName()), "bin").toString());
        }

    }

    private void createCompileNodes(Document document, Element projectElement, ComponentProject componentProject) {
        ComponentProject currentProject = componentProject;
        // Walks from the current project back through its dependencies, writing one target per
        // project. The do-while writes at least the current project's target, and the last one
        // written depends on init.
        do {
            Element target = createElement(document, projectElement, "target");
            target.setAttribute("name", getCompileTargetName(currentProject.getProject()));
            ComponentProject dependencyProject = getDependencyProject(currentProject);
            if (dependencyProject != null) {
                target.setAttribute("depends", getCompileTargetName(dependencyProject.getProject()));
            } else {
                target.setAttribute("depends", "init");
            }
            createJavacNode(document, target, currentProject);
            currentProject = dependencyProject;
        } while (currentProject != null);

    }

    private ComponentProject getDependencyProject(ComponentProject project) {
        if (m_componentProjects.isEmpty()) {
            return null;
        }
        // A project at position 0 or absent from the list (-1) has no dependency; otherwise it is
        // the entry just before it.
        int pos = m_componentProjects.indexOf(project);
        if (pos < 1) {
            return null;
        }
        return m_componentProjects.get(pos - 1);
    }

    private void createJavacNode(Document document, Element target, ComponentProject componentProject) {
        Element javac = createElement(document, target, "javac");
        javac.setAttribute("destdir", new File(new File(componentProject.getProject().getName()), "bin").toString());
        javac.setAttribute("includes", "**/*.java");
        JavaCompliance jc = componentProject.getM3System().getJavaCompliance();
        // The compiler name is "javac" followed by the system's compiler level, with source and
        // target levels taken from the same JavaCompliance.
        javac.setAttribute("compiler", new StringBuilder("javac").append(jc.getCompilerLevel()).toString());
        javac.setAttribute("source", jc.getSourceLevel());
        javac.setAttribute("target", jc.getTargetLevel());
        javac.setAttribute("debug", "true");
        Element src = createElement(document, javac, "src");
        src.setAttribute("refid", getSourceRefID(componentProject));
        Element classpath = createElement(document, javac, "classpath");
        Element path = createElement(document, classpath, "path");
        path.setAttribute("refid",
                new StringBuilder("src.").append(componentProject.getComponent()).append(".M3").toString());
        // Appends the bin folders and library paths of every project further down the chain.
        addCpEntriesFrom(document, classpath, getDependencyProject(componentProject));
    }

    /**
     * Recurses down the dependency chain, adding each project's bin folder as a dirset and its
     * "src.<component>.M3" path. It stops when getDependencyProject returns null at the list's
     * first entry.
     */
    private void addCpEntriesFrom(Document document, Element parent, ComponentProject componentProject) {
        if (componentProject == null) {
            return;
        }
        Element dirset = createElement(document, parent, "dirset");
        dirset.setAttribute("dir", getBinFolder(componentProject.getProject()));
        Element path = createElement(document, parent, "path");
        path.setAttribute("refid",
                new StringBuilder("src.").append(componentProject.getComponent()).append(".M3").toString());
        addCpEntriesFrom(document, parent, getDependencyProject(componentProject));
    }

    private String getSourceRefID(ComponentProject project) {
        // Id "src.<stored component name>"; the same string is used when defining the path and
        // when referencing it from javac.
        return new StringBuilder("src.").append(Projects.getComponentName(project.getProject())).toString();
    }

    private String getBinFolder(IProject currentProject) {
        return new File(new File(currentProject.getName()), "bin").toString();
    }

    private static Element createElement(Document document, Element parent, String name) {
        Element result = document.createElement(name);

        if (parent != null) {
            parent.appendChild(result);
        } else {
            document.appendChild(result);
        }
        return result;
    }

    private void save(ComponentProject project, Document document, IProgressMonitor monitor) throws MAKException {
        try {
            final int scale = 1000;
            monitor.beginTask("Saving", 2 * scale);
            IFile buildFile = project.getProject().getFile("build.xml");

            // Default XML output properties, with indenting switched on and set to three spaces
            // through the Xalan-specific key.
            Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
            props.put("indent", "yes");
            props.put("{http://xml.apache.org/xalan}indent-amount", "3");

            Serializer ser = SerializerFactory.getSerializer(props);
            StringWriter out = new StringWriter();
            ser.setWriter(out);
            ser.asDOMSerializer().serialize(document);
            // The first 1000 of 2000 units cover serialization; the file write gets the remaining
            // 1000 through a sub-monitor.
            monitor.worked(scale);
            if (!buildFile.exists()) {
                buildFile.create(new StringInputStream(out.toString()), true, new SubProgressMonitor(monitor, scale));
            } else {
                // An existing build.xml is overwritten with force set and no local history kept.
                buildFile.setContents(new StringInputStream(out.toString()), true, false, new SubProgressMonitor(
                        monitor, scale));
            }
        } catch (IOException e) {
            throw new MAKException(new StringBuilder("Failed to save build.xml for ").append(project).toString(), e);
        } catch (CoreException e) {
            throw new MAKException(new StringBuilder("Failed to save build.xml for ").append(project).toString(), e);
        } finally {
            monitor.done();
        }

    }

    @Override
    protected Projects.ProjectType getProjectType() {
        // SIMPLE is the key this factory is registered under in Projects.
        return Projects.SIMPLE;
    }
}
