package com.galtarel.mak.tests;

import com.galtarel.mak.core.http.AbstractCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.ui.MNEXMLSite;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.stubs.m3.M3Server;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.rules.ExternalResource;

/**
 * Shared set-up of the tests inside the platform: a copy of the stand-in M3 tree (stubs/m3 of the repository,
 * found through $MAK_TEST_STUBS that test.sh sets) in a temp folder, the M3 BE server stand-in on 127.0.0.1 with an
 * ephemeral port over that copy, the M3 system of configuration DEV as the new-project wizard builds it, and the
 * MAK projects (environment, configuration, components) the wizard's finish creates through Projects. The UI site
 * (master, .xml view definitions) is the copy itself: languages/, help/ and MVX/1420/base/viewDefs.
 */
public final class M3Fixture {

	public static final String CONFIGURATION = "DEV";

	/** What UIProject's credentials dialog stands for: the stand-in server asks for no credentials. */
	public static final AbstractCredentialsProvider NO_CREDENTIALS = new AbstractCredentialsProvider() {
		@Override
		public UsernamePasswordCredentials getCredentialsFromUser(String host, int port) {
			return null;
		}
	};

	private final File m_root;
	private final M3Server m_server;
	private final MovexSystem m_system;
	private final String m_configuration;

	private M3Fixture(String configuration) throws Exception {
		m_configuration = configuration;
		String stubs = System.getenv("MAK_TEST_STUBS");
		if (stubs == null) {
			throw new IllegalStateException("MAK_TEST_STUBS (the repository's stubs folder) is not set: run ./test.sh");
		}
		m_root = Files.createTempDirectory("mak-m3-").toFile();
		copy(new File(stubs, "m3").toPath(), m_root.toPath());
		// Port 0 lets the system pick a free port, so newSystem must run after start to read it
		// through getPort.
		m_server = new M3Server("127.0.0.1", 0, m_root, new File(stubs, "mi/MRS001MI.txt"), null);
		m_server.start();
		// The constructor throws here, so no fixture exists whose tearDown could stop the server;
		// it is stopped before rethrowing.
		try {
			m_system = newSystem();
		} catch (Exception e) {
			m_server.stop();
			throw e;
		}
	}

	/**
	 * Copies stubs/m3, starts the server stand-in on it and builds the M3 system of configuration DEV the way
	 * NewProjectWizard.createMovexSystem does.
	 */
	public static M3Fixture start() throws Exception {
		return new M3Fixture(CONFIGURATION);
	}

	/** Starts as {@link #start()} and creates the MAK projects of DEV as NewProjectWizard.performFinish does. */
	public static M3Fixture startWithProjects() throws Exception {
		return startWithProjects(CONFIGURATION);
	}

	/** Starts as {@link #startWithProjects()}, with the system and projects of the configuration given. */
	public static M3Fixture startWithProjects(String configuration) throws Exception {
		M3Fixture fixture = new M3Fixture(configuration);
		try {
			fixture.createProjects();
		} catch (Exception | Error e) {
			fixture.tearDown();
			throw e;
		}
		return fixture;
	}

	/**
	 * @param projects whether the MAK projects are created too
	 * @return a rule (for {@code @ClassRule} or {@code @Rule}) that starts a fixture before and tears it down after
	 */
	public static Resource resource(boolean projects) {
		return new Resource(projects);
	}

	/** A fixture as a JUnit rule; {@link #get()} gives it while the rule is in force. */
	public static final class Resource extends ExternalResource {

		private final boolean m_projects;
		private M3Fixture m_fixture;

		private Resource(boolean projects) {
			m_projects = projects;
		}

		@Override
		protected void before() throws Throwable {
			// If before throws, ExternalResource runs neither the test nor after, so after never
			// sees a null fixture.
			m_fixture = m_projects ? startWithProjects() : start();
		}

		@Override
		protected void after() {
			try {
				m_fixture.tearDown();
			} catch (Exception e) {
				// after cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(e);
			}
		}

		public M3Fixture get() {
			return m_fixture;
		}
	}

	private MovexSystem newSystem() throws Exception {
		EnvironmentProperties ep = new EnvironmentProperties();
		ep.setServerAddress("127.0.0.1");
		ep.setServerPort(m_server.getPort());
		ep.setRootPath(m_root.getPath());
		ConfigurationProperties cp = new ConfigurationProperties();
		cp.setName(m_configuration);
		M3Runtime runtime = M3RuntimeFactory.getRuntime(m_root.getPath(), ep.getServerAddress(), ep.getServerPort(), NO_CREDENTIALS);
		cp.setClassPath(runtime.getClassPath(m_configuration));
		cp.setViewPath(runtime.getViewPath(m_configuration));
		MNEXMLSite site = new MNEXMLSite();
		site.load(org.eclipse.core.runtime.Path.fromOSString(m_root.getPath()), CONFIGURATION, CONFIGURATION, "1420");
		site.setAsMaster(true);
		MovexUISiteList sites = new MovexUISiteList();
		sites.add(site);
		return MovexSystemFactory.newMovexSystem(ep, cp, sites);
	}

	/** Runs the project factory of the wizard's default type (Java) and waits for its jobs; fails on a job's error. */
	public void createProjects() throws Exception {
		ProjectDescription description = new ProjectDescription();
		description.clear();
		description.setProjectType(Projects.getTypes()[0]);
		description.setMovexUser(MAKPreferences.getUser());
		description.setPreferredLanguage("GB");
		List<IStatus> errors = new ArrayList<IStatus>();
		// The listener is added before create so that it sees every job that create schedules. It
		// collects errors of any job in the job manager, not only of these.
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult() != null && event.getResult().getSeverity() == IStatus.ERROR) {
					errors.add(event.getResult());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			Projects.getFactory(description.getProjectType()).create(m_system, description, "Creating project for " + m_configuration);
			waitForJobs();
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		if (!errors.isEmpty()) {
			IStatus error = errors.get(0);
			// Only the first error is reported.
			throw new AssertionError(error.getMessage(), error.getException());
		}
		// the project model (ProjectRoot) takes the new projects up from resource change notifications
		for (int i = 0; i < 1200; i++) {
			try {
				// The model is ready once the configuration project has as many components as the
				// system lists.
				if (getProject().getComponents().length == m_system.listComponents().length) {
					return;
				}
			} catch (MAKException e) {
				// not recognised yet
			}
			Thread.sleep(50);
		}
		throw new AssertionError("The project model did not take up the projects of " + m_configuration);
	}

	/**
	 * Waits (60 s at most) until no job runs or waits to run. On the UI thread it runs the UI's events meanwhile, so
	 * that a job waiting for the UI thread (syncExec) can end, and OKs the dialog titled Warning that a project's
	 * validation job opens (HFix/VFix not activated in the stub tree).
	 */
	public static void waitForJobs() throws InterruptedException {
		Display display = Display.getCurrent();
		// The flag is an array so that the Runnable can see it change after the Runnable is
		// created.
		boolean[] running = { true };
		if (display != null) {
			// The timer runs only while this thread dispatches events. It schedules itself again
			// every 300 ms until the finally block clears the flag.
			display.timerExec(300, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						if ("Warning".equals(shell.getText()) && shell.isVisible() && shell.getDefaultButton() != null) {
							shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						}
					}
					if (running[0]) {
						display.timerExec(300, this);
					}
				}
			});
		}
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!Job.getJobManager().isIdle()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Jobs still running after 60 s");
				}
				// When no event was dispatched, the loop sleeps instead of spinning: 20 ms on the
				// UI thread, 50 ms elsewhere.
				if (display == null || !display.readAndDispatch()) {
					Thread.sleep(display == null ? 50 : 20);
				}
			}
			// what the last jobs handed to the UI thread
			while (display != null && display.readAndDispatch()) {
				// dispatched
			}
		} finally {
			running[0] = false;
		}
	}

	/** @return the copy of stubs/m3 the server and the system work on */
	/**
	 * Adds the master UI site to the project's system as the new-project wizard's UI path page does: the copy's
	 * help and language folders.
	 */
	public void addUISite() throws Exception {
		MovexSystem system = getProject().getMovexSystem();
		// The first supported UI type is taken as the master site.
		MovexUISite site = system.listSupportedUITypes()[0];
		site.setName("MNE");
		site.setAsMaster(true);
		site.setFieldHelpPath(new File(m_root, "help").getPath());
		site.setLanguagePath(new File(m_root, "languages").getPath());
		system.getMovexUISites().add(site);
	}

	public File getRoot() {
		return m_root;
	}

	public M3Server getServer() {
		return m_server;
	}

	public MovexSystem getSystem() {
		return m_system;
	}

	/** @return the environment project &lt;HOST&gt;_&lt;PORT&gt; */
	public IProject getEnvironmentProject() {
		return Projects.getProject(Projects.getEnvironmentProjectName(m_system));
	}

	/** @return the configuration project &lt;HOST&gt;_&lt;PORT&gt;_&lt;configuration&gt; */
	public IProject getConfigurationProject() {
		return Projects.getProject(Projects.getConfigurationProjectName(m_system));
	}

	/** @return the component project &lt;HOST&gt;_&lt;PORT&gt;_DEV_&lt;component&gt; */
	public IProject getComponentProject(String component) {
		return Projects.getProject(Projects.getComponentProjectName(getConfigurationProject().getName(), component));
	}

	/** @return the MAK project the model recognises in the configuration project */
	public Project getProject() throws Exception {
		return Projects.getProject(getConfigurationProject());
	}

	/**
	 * Gets a remote entity into the MAK project under an action number, as the Get wizard does, and opens it.
	 *
	 * @param type the entity type, such as FieldHelpEntityContainer.ENTITY_TYPE_NAME
	 */
	public Entity get(String type, FileObject remote, String actionNumber) throws Exception {
		EntityProperties properties = new EntityProperties();
		properties.setActionNumber(actionNumber);
		Project project = getProject();
		project.get(type, remote, properties, new NullProgressMonitor());
		return project.open(type, remote, new NullProgressMonitor());
	}

	/** Deletes the projects of this server (with their contents), stops the server and deletes the copy. */
	public void tearDown() throws Exception {
		try {
			// The configuration and component project names start with the environment project
			// name, so this prefix catches all three kinds.
			String prefix = Projects.getEnvironmentProjectName(m_system);
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.getName().startsWith(prefix)) {
					// The projects are deleted with their contents, and forced.
					project.delete(true, true, null);
				}
			}
			// Waiting lets the jobs started by the deletions end while the server still runs.
			waitForJobs();
		} finally {
			// The server is stopped and the copy deleted even when deleting the projects fails.
			m_server.stop();
			delete(m_root.toPath());
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk gives a folder before its contents, so each folder exists before its
			// files are copied. The root is relativized to an empty path, which resolves to the
			// existing temp folder; REPLACE_EXISTING lets that first copy succeed.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(Path root) throws IOException {
		try (Stream<Path> paths = Files.walk(root)) {
			// Reverse order puts a path such as a/b/c before a/b, so each folder is empty when it
			// is deleted.
			for (Path path : (Iterable<Path>) paths.sorted((a, b) -> b.compareTo(a))::iterator) {
				Files.delete(path);
			}
		}
	}
}
