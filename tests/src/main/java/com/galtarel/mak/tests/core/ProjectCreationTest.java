package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.MAKProjectNature;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.tests.M3Fixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * N11: the new-project wizard's finish (JavaProjectFactory.create through Projects) for configuration DEV of the
 * stand-in tree: the environment project with a folder per component and type, the configuration project, and one
 * component project per component with src and the type folders linked to the environment project; Java and MAK
 * natures, MAK's Java build options, and build paths from the M3 class path.
 */
public class ProjectCreationTest {

	/**
	 * One fixture with projects is shared by every test in the class. A test needing another
	 * configuration starts its own fixture and tears it down.
	 */
	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	@Test
	public void createsEnvironmentConfigurationAndComponentProjects() throws Exception {
		IProject env = FIXTURE.get().getEnvironmentProject();
		assertEquals("127.0.0.1_" + FIXTURE.get().getServer().getPort(), env.getName());
		assertTrue(env.isOpen());
		String[] components = FIXTURE.get().getSystem().listComponents();
		assertEquals(2, components.length);
		for (String component : components) {
			IProject project = FIXTURE.get().getComponentProject(component);
			assertTrue(project.getName(), project.isOpen());
			assertTrue(project.getFolder("src").exists());
			for (String type : ProjectRoot.getTypeNames()) {
				IFolder folder = project.getFolder(type);
				assertTrue(folder.toString(), folder.isLinked());
				// Each type folder links to <component>/<type> in the environment project, so both
				// projects see the same files on disk.
				assertEquals(env.getFolder(component + "/" + type).getLocation(), folder.getLocation());
				assertTrue(folder.getLocation().toFile().isDirectory());
			}
			assertJavaMAKProject(project);
		}
		IProject cfg = FIXTURE.get().getConfigurationProject();
		assertEquals(env.getName() + "_DEV", cfg.getName());
		assertJavaMAKProject(cfg);
	}

	@Test
	public void buildPathsComeFromM3ClassPath() throws Exception {
		// Only library entries are compared, so source and project entries do not affect the
		// expected list.
		List<String> libraries = libraries(FIXTURE.get(), "MVX");
		// the MVX entries of DEV's class path, in its order, and the foundation
		assertEquals("[<root>/env/DEV/Fix/MVX/HFix/bindbg, <root>/env/DEV/Fix/MVX/TFix/bindbg, <root>/env/DEV/Fix/MVX/VFix/bindbg, "
			+ "<root>/MVX/1420/base/bindbg, <root>/FND/F14200/Foundation.jar]", libraries.toString());
		IClasspathEntry[] cfg = JavaCore.create(FIXTURE.get().getConfigurationProject()).getRawClasspath();
		// The configuration project's build path is its own src folder, then one project entry.
		assertEquals(2, cfg.length);
		assertEquals(FIXTURE.get().getConfigurationProject().getFullPath().append("src"), cfg[0].getPath());
		assertEquals(IClasspathEntry.CPE_PROJECT, cfg[1].getEntryKind());
	}

	/**
	 * The standard configuration MVX, which the wizard always offers: its projects are of the standard component alone,
	 * on the environment's fixes of it and its base.
	 */
	@Test
	public void createsProjectsOfStandardConfiguration() throws Exception {
		// Passing "MVX" builds the fixture for the standard configuration instead of DEV.
		M3Fixture fixture = M3Fixture.startWithProjects("MVX");
		try {
			assertEquals(fixture.getEnvironmentProject().getName() + "_MVX", fixture.getProject().getName());
			assertEquals("[MVX]", Arrays.toString(fixture.getSystem().listComponents()));
			// Even though the project is named _MVX, the system still reports environment DEV,
			// whose fixes it uses.
			assertEquals("DEV", fixture.getSystem().getEnvironmentName());
			assertEquals("[<root>/env/DEV/Fix/MVX/HFix/bindbg, <root>/env/DEV/Fix/MVX/TFix/bindbg, <root>/env/DEV/Fix/MVX/VFix/bindbg, "
				+ "<root>/MVX/1420/base/bindbg, <root>/FND/F14200/Foundation.jar]", libraries(fixture, "MVX").toString());
		} finally {
			fixture.tearDown();
		}
	}

	private static List<String> libraries(M3Fixture fixture, String component) throws Exception {
		List<String> libraries = new ArrayList<String>();
		for (IClasspathEntry entry : JavaCore.create(fixture.getComponentProject(component)).getRawClasspath()) {
			if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
				// The fixture root is replaced by <root>, so the expected strings do not depend on
				// the temporary folder.
				libraries.add(entry.getPath().toString().replace(fixture.getRoot().getPath(), "<root>"));
			}
		}
		return libraries;
	}

	private static void assertJavaMAKProject(IProject project) throws Exception {
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertTrue(project.hasNature(MAKProjectNature.MAK_NATURE));
		IJavaProject java = JavaCore.create(project);
		// With false, getOption reads only the project's own setting, so a workspace default
		// cannot make the check pass.
		assertEquals("*.ignore,META-INF/,*.xml,*.mvx,*.lng", java.getOption(JavaCore.CORE_JAVA_BUILD_RESOURCE_COPY_FILTER, false));
	}
}
