package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * N13: Get (GetWizard's GetInstruction: Project.get) and open (OpenInstruction: Project.open) of an entity listed
 * from the stand-in tree (Project.listRemoteSources), for types the licence does not guard (OutInterface, FieldHelp;
 * the refusal of the guarded ones is in LicenceGuardedEntitiesTest).
 */
public class EntityGetTest {

	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	/** Lists, gets and opens one entity; returns its local file in the environment project. */
	static IFile getAndOpen(String type, String name) throws Exception {
		Project project = FIXTURE.get().getProject();
		assertTrue(AccessControl.isAccessAllowed(project.getMovexSystem(), type));
		FileObject[] sources = project.listRemoteSources(type, name, new NullProgressMonitor());
		assertTrue(type + " " + name + " not listed", sources.length > 0);
		FileObject source = sources[0];
		EntityProperties properties = new EntityProperties();
		project.get(type, source, properties, new NullProgressMonitor());
		Entity entity = project.open(type, source, new NullProgressMonitor());
		IFile file = entity.getFileResource();
		assertTrue(file + " missing", file.exists());
		// in the component's type folder of the environment project (linked into the component project)
		IFolder folder = FIXTURE.get().getEnvironmentProject().getFolder(source.getComponent() + "/" + type);
		assertTrue(file.getLocation().toString(), folder.getLocation().isPrefixOf(file.getLocation()));
		assertEquals(source.getPath().toOSString(), file.getPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE));
		return file;
	}

	@Test
	public void getsAndOpensOutInterface() throws Exception {
		getAndOpen("OutInterface", "MMS001OUT");
	}

	/** Field help comes from the master UI site (the copy's help/GB/FieldHelp/xml). */
	@Test
	public void getsAndOpensFieldHelp() throws Exception {
		getAndOpen("FieldHelp", "MMITNO");
	}

	/**
	 * View definitions are listed from the folders of the configuration's view path (the runtime's getviewpath:
	 * viewDef_1420S_HFix, viewDef_1420S under the copy's MVX/1420/base/viewDefs); one that the UI site's env fix folder
	 * also holds is listed and got from there.
	 */
	@Test
	public void getsAndOpensViewDefinition() throws Exception {
		// the env fix folder of the UI site is named from the server's view definition port (as UIProject sets it up)
		FIXTURE.get().getProject().setMAKCredentialsProvider(M3Fixture.NO_CREDENTIALS);
		MovexSystem system = FIXTURE.get().getProject().getMovexSystem();
		IPath fixFolder = system.getMNEEnvFixPath(system.getMovexUISites().getMasterSite().getViewDefSourcePath());
		File fix = fixFolder.append("viewDef_1420S/MM/MMS001E0.xml").toFile();
		fix.getParentFile().mkdirs();
		Files.copy(new File(FIXTURE.get().getRoot(), "env/DEV/Fix/MVX/HFix/viewDefs/MM/MMS001E0.xml").toPath(), fix.toPath());
		try {
			List<String> names = new ArrayList<String>();
			for (FileObject source : FIXTURE.get().getProject().listRemoteSources("ViewDefinition", "MMS001", new NullProgressMonitor())) {
				names.add(source.getPath().lastSegment());
				if (source.getPath().lastSegment().equals("MMS001E0.xml")) {
					assertEquals(fix.getPath(), source.getPath().toOSString());
				}
			}
			assertEquals(Arrays.asList("MMS001B0.xml", "MMS001E0.xml"), names);
			IFile file = getAndOpen("ViewDefinition", "MMS001E0");
			assertEquals("ViewDefinition/MM/MMS001E0.xml", file.getProjectRelativePath().toString());
			assertTrue(Files.readString(file.getLocation().toFile().toPath()).contains("version=\"MAK-2001_130415\""));
		} finally {
			Files.delete(fix.toPath());
		}
	}

}
