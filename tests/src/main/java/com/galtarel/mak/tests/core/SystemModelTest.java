package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKException;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * N9 and N12: the M3 system of DEV over the stand-in tree (version, components) and the project model that
 * ProjectRoot builds from the created projects: the configuration project recognised from its stored class path,
 * its components and its "Local" folder; a project that is no configuration project is refused.
 */
public class SystemModelTest {

	private static M3Fixture s_fixture;

	@BeforeClass
	public static void createProjects() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s_fixture.tearDown();
	}

	@Test
	public void systemOfDEVListsItsComponents() {
		MovexSystem system = s_fixture.getSystem();
		assertEquals("1420", system.getVersion());
		assertEquals("[CUS, MVX]", new TreeSet<String>(Arrays.asList(system.listComponents())).toString());
		assertEquals(s_fixture.getRoot(), system.getRootPath().toFile());
	}

	@Test
	public void projectIsRecognisedFromItsStoredClassPath() throws Exception {
		Project project = s_fixture.getProject();
		assertEquals(s_fixture.getConfigurationProject().getName(), project.getName());
		assertEquals(s_fixture.getEnvironmentProject(), project.getEnvironmentProject());
		assertEquals(s_fixture.getSystem().getConfigurationProperties().getClassPath(),
			project.getConfigurationProperties().getClassPath());
		assertEquals("1420", project.getMovexSystem().getVersion());
		Set<String> components = new TreeSet<String>();
		for (Component component : project.getComponents()) {
			components.add(component.getName());
			assertEquals(s_fixture.getComponentProject(component.getName()), component.getComponentProject());
		}
		assertEquals("[CUS, MVX]", components.toString());
		assertEquals(s_fixture.getConfigurationProject().getFolder("src"), project.getLocalFolder().getActualResource());
		assertSame(project, Projects.getProject(s_fixture.getComponentProject("CUS")));
	}

	@Test(expected = MAKException.class)
	public void environmentProjectIsNoMAKProject() throws Exception {
		Projects.getProject(s_fixture.getEnvironmentProject());
	}
}
