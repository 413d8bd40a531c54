package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** N23: field help got from the UI site of the tree copy under an A/N, changed and deployed back to that site. */
public class FieldHelpTest {

	private static final ConsoleWriter CONSOLE = new ConsoleWriter() {
		public void info(String message) {
		}

		public void warning(String message) {
		}

		public void error(String message) {
		}
	};

	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
		// the master UI site as the new-project wizard's UI path page adds it: the tree's help and language folders
		MovexSystem system = m_fixture.getProject().getMovexSystem();
		MovexUISite site = system.listSupportedUITypes()[0];
		site.setName("MNE");
		site.setAsMaster(true);
		site.setFieldHelpPath(new File(m_fixture.getRoot(), "help").getPath());
		site.setLanguagePath(new File(m_fixture.getRoot(), "languages").getPath());
		system.getMovexUISites().add(site);
	}

	@After
	public void tearDown() throws Exception {
		m_fixture.tearDown();
	}

	@Test
	public void getsAndDeploysToTheUISite() throws Exception {
		Project project = m_fixture.getProject();
		MovexSystem system = project.getMovexSystem();
		ActionLogManager.createNewActionLog(system, "AN23", "Field help");
		FileObject remote = system.listFieldHelpFiles("MMITNO", new NullProgressMonitor())[0];
		EntityProperties properties = new EntityProperties();
		properties.setActionNumber("AN23");
		project.get(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, properties, new NullProgressMonitor());
		Entity entity = project.open(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, new NullProgressMonitor());
		entity.lock();
		entity.setActionNumber("AN23");

		File local = entity.getFileResource().getLocation().toFile();
		String changed = Files.readString(local.toPath()).replace("</", "<!-- AN23 --></");
		Files.writeString(local.toPath(), changed);
		entity.deploy("MMITNO help", false, true, new NullProgressMonitor(), CONSOLE);

		assertEquals(changed, Files.readString(new File(m_fixture.getRoot(), "help/GB/FieldHelp/xml/MMITNO.xml").toPath()));
		String log = Files.readString(ActionLogManager.getActionLog(system, "AN23").toFile().toPath());
		assertTrue(log, log.contains("MMITNO.xml"));
	}
}
