/*
 * Gets field help MMITNO from a UI site added to the fixture, under action log AN23, then changes
 * it and deploys it. It checks both the site's help file and the log text. A fresh fixture per
 * test keeps the edited file away from other tests.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** N23: field help got from the UI site of the tree copy under an A/N, changed and deployed back to that site. */
public class FieldHelpTest {


	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
		// Adds the UI site that listFieldHelpFiles reads from.
		m_fixture.addUISite();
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
		// Takes the first match, so the fixture must hold at least one MMITNO help file.
		FileObject remote = system.listFieldHelpFiles("MMITNO", new NullProgressMonitor())[0];
		Entity entity = m_fixture.get(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, "AN23");
		entity.lock();
		entity.setActionNumber("AN23");

		File local = entity.getFileResource().getLocation().toFile();
		// Inserts the marker before every closing tag, so each end tag in the file changes.
		String changed = Files.readString(local.toPath()).replace("</", "<!-- AN23 --></");
		Files.writeString(local.toPath(), changed);
		entity.deploy("MMITNO help", false, true, new NullProgressMonitor(), HFixLog.CONSOLE);

		assertEquals(changed, Files.readString(new File(m_fixture.getRoot(), "help/GB/FieldHelp/xml/MMITNO.xml").toPath()));
		// The log file, read as plain text, must name the deployed help file.
		String log = Files.readString(ActionLogManager.getActionLog(system, "AN23").toFile().toPath());
		assertTrue(log, log.contains("MMITNO.xml"));
	}
}
