package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKException;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * N9 and N12: the M3 system of DEV over the stand-in tree (version, components) and the project model that
 * ProjectRoot builds from the created projects: the configuration project recognised from its stored class path,
 * its components and its "Local" folder; a project that is no configuration project is refused.
 */
public class SystemModelTest {

	/**
	 * One fixture with projects serves the whole class. The test that deletes a project starts its
	 * own, so these shared projects stay intact.
	 */
	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	@Test
	public void systemOfDEVListsItsComponents() {
		MovexSystem system = FIXTURE.get().getSystem();
		assertEquals("1420", system.getVersion());
		// Sorted through a TreeSet, since the order of listComponents is not checked.
		assertEquals("[CUS, MVX]", new TreeSet<String>(Arrays.asList(system.listComponents())).toString());
		assertEquals(FIXTURE.get().getRoot(), system.getRootPath().toFile());
	}

	@Test
	public void projectIsRecognisedFromItsStoredClassPath() throws Exception {
		Project project = FIXTURE.get().getProject();
		assertEquals(FIXTURE.get().getConfigurationProject().getName(), project.getName());
		assertEquals(FIXTURE.get().getEnvironmentProject(), project.getEnvironmentProject());
		// The project is recognised by its stored class path, which must equal the class path of
		// the system's configuration.
		assertEquals(FIXTURE.get().getSystem().getConfigurationProperties().getClassPath(),
			project.getConfigurationProperties().getClassPath());
		assertEquals("1420", project.getMovexSystem().getVersion());
		Set<String> components = new TreeSet<String>();
		for (Component component : project.getComponents()) {
			components.add(component.getName());
			assertEquals(FIXTURE.get().getComponentProject(component.getName()), component.getComponentProject());
		}
		assertEquals("[CUS, MVX]", components.toString());
		// The "Local" folder is backed by the configuration project's src folder.
		assertEquals(FIXTURE.get().getConfigurationProject().getFolder("src"), project.getLocalFolder().getActualResource());
		// A component project leads to the very Project object of its configuration, not to an
		// equal copy.
		assertSame(project, Projects.getProject(FIXTURE.get().getComponentProject("CUS")));
	}

	/**
	 * The environment project is not a configuration project, so asking for its Project throws.
	 */
	@Test(expected = MAKException.class)
	public void environmentProjectIsNoMAKProject() throws Exception {
		Projects.getProject(FIXTURE.get().getEnvironmentProject());
	}

	/** A configuration project closed, then deleted from the workspace, leaves the model and the register. */
	@Test
	public void deletedClosedProjectLeavesTheModel() throws Exception {
		M3Fixture fixture = M3Fixture.startWithProjects();
		try {
			IProject configuration = fixture.getConfigurationProject();
			// Closed first, so the case covered is deleting a project that is already closed.
			configuration.close(null);
			configuration.delete(true, true, null);
			// Removal from the model runs in jobs after the deletion, so the checks wait for them.
			M3Fixture.waitForJobs();
			for (Project project : ProjectRoot.getInstance().getProjects()) {
				assertNotEquals(configuration.getName(), project.getName());
			}
			// The register must forget the project too, not only the model's project list.
			assertNull(Projects.getRegistered(configuration.getName()));
		} finally {
			fixture.tearDown();
		}
	}
}
