package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.tests.M3Fixture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * N15: replace with latest deployed (ReplaceWithLatestAction) and delete (DeployWizard's delete) of an Out interface
 * got into the environment project. The latest deployed MMS001OUT is the VFix one (no HFix copy): its MMSTAT field
 * comes back over a local change; the delete removes the local file and leaves the M3 tree alone.
 */
public class EntityDeleteReplaceTest {

	/**
	 * This is a per-test rule, so each test gets a fresh copy. The delete test removes the local
	 * file that the replace test works on.
	 */
	@Rule
	public final M3Fixture.Resource m_fixture = M3Fixture.resource(true);
	private Entity m_entity;

	/**
	 * Both tests start from MMS001OUT, first got into the environment project and then opened.
	 */
	@Before
	public void getEntity() throws Exception {
		Project project = m_fixture.get().getProject();
		FileObject source = project.listRemoteSources("OutInterface", "MMS001OUT", new NullProgressMonitor())[0];
		project.get("OutInterface", source, new EntityProperties(), new NullProgressMonitor());
		m_entity = project.open("OutInterface", source, new NullProgressMonitor());
	}

	@Test
	public void replacesLocalChangeWithLatestDeployed() throws Exception {
		IFile file = m_entity.getFileResource();
		// With force set to true, the write goes ahead even if the workspace is out of sync with
		// the file. No local history is kept.
		file.setContents(new ByteArrayInputStream("changed".getBytes(StandardCharsets.UTF_8)), true, false, null);
		m_entity.replaceWithLatestDeployed(new NullProgressMonitor());
		// The file is read from disk, not through the workspace, so the check sees what was
		// actually written.
		String content = Files.readString(file.getLocation().toFile().toPath());
		assertNotEquals("changed", content);
		assertTrue(content, content.contains("MMSTAT"));
	}

	@Test
	public void deleteRemovesLocalFileOnly() throws Exception {
		IFile file = m_entity.getFileResource();
		List<String> errors = new ArrayList<String>();
		m_entity.delete(new NullProgressMonitor(), new ConsoleWriter() {
			public void info(String string) {}

			public void warning(String string) {}

			public void error(String string) {
				errors.add(string);
			}
		}, false);
		assertFalse(file.exists());
		assertFalse(file.getLocation().toFile().exists());
		// The list is compared as a string so that any error messages show up in the failure
		// output.
		assertEquals("[]", errors.toString());
		// The VFix copy in the M3 tree must still exist after the delete.
		assertTrue(new File(m_fixture.get().getRoot(), "env/DEV/Fix/MVX/VFix/src/mvx/out/obj/MMS001OUT.java").exists());
	}
}
