package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.ClassRule;
import org.junit.Test;

/** N14: deploy of an entity into env/DEV/Fix/&lt;COMP&gt;/HFix of the M3 tree copy, and the licence guard. */
public class DeployTest {


	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	/**
	 * The OUT interface MMS001out got under an A/N, locked, its Java (what the OUT generator, an outside tool not
	 * here, writes from the XML: the VFix source) built by the workspace, deployed to HFix; changed and deployed
	 * again: the first copy is backed up, both deploys are entries of the action log.
	 */
	@Test
	public void deploysAnOutInterfaceToHFix() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		Project project = FIXTURE.get().getProject();
		ActionLogManager.createNewActionLog(system, "AN14", "Out interface fix");
		FileObject remote = system.listOutInterfaces("MMS001out", new NullProgressMonitor())[0];
		EntityProperties properties = new EntityProperties();
		properties.setActionNumber("AN14");
		project.get("OutInterface", remote, properties, new NullProgressMonitor());
		Entity entity = project.open("OutInterface", remote, new NullProgressMonitor());
		entity.lock();
		entity.setActionNumber("AN14");

		File root = FIXTURE.get().getRoot();
		String generated = Files.readString(new File(root, "env/DEV/Fix/MVX/VFix/src/mvx/out/obj/MMS001out.java").toPath());
		deploy(entity, generated);
		File deployed = new File(root, "env/DEV/Fix/MVX/HFix/src/mvx/out/obj/MMS001out.java");
		assertEquals(generated, Files.readString(deployed.toPath()));
		assertTrue(new File(root, "env/DEV/Fix/MVX/HFix/bindbg/mvx/out/obj/MMS001out.class").isFile());

		deploy(entity, generated + "// changed\n");
		assertTrue(Files.readString(deployed.toPath()).endsWith("// changed\n"));
		File[] backups = new File(root, "tools/mak/DEV/backups/Fix/MVX/HFix/src/mvx/out/obj").listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName(), backups[0].getName().endsWith("." + MAKPreferences.getUser() + ".bak"));
		assertEquals(generated, Files.readString(backups[0].toPath()));

		String log = Files.readString(ActionLogManager.getActionLog(system, "AN14").toFile().toPath());
		assertTrue(log, log.contains("<filename>MMS001out.java</filename>") && log.contains("<filename>MMS001out.class</filename>"));
		assertTrue(entity.getLockInfo().isLockedByCurrentUser());
	}

	private static void deploy(Entity entity, String java) throws Exception {
		IFile source = entity.getProject().getComponent("MVX").getComponentProject().getFile("src/mvx/out/obj/MMS001out.java");
		Files.createDirectories(source.getLocation().toFile().toPath().getParent());
		Files.writeString(source.getLocation().toFile().toPath(), java);
		source.getProject().refreshLocal(IFile.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		M3Fixture.waitForJobs();
		entity.deploy("MMS001out deployed", false, false, new NullProgressMonitor(), HFixLog.CONSOLE);
	}

}
