package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.editors.viewdefinition.ViewDefMergerOpener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * A local view definition of the MVX component project (ViewDefinition/MM/MMS001E0.xml, the base one of the M3 tree
 * copy, put there as a got one would be): its DSP class built by the workspace (DSPBuilder and the view definition
 * generator), and a contribution merged into it (Merge..., ViewDefMergerOpener and the merger program).
 */
public class ViewDefinitionTest {

	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	@Test
	public void buildsTheDSPClass() throws Exception {
		IProject component = FIXTURE.get().getComponentProject("MVX");
		IFile viewDefinition = putViewDefinition(component);
		// The file was written with java.nio; without the refresh the workspace does not see it
		// and the builder never runs.
		component.refreshLocal(IResource.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// The DSP source and class are checked only after the workspace jobs have ended.
		M3Fixture.waitForJobs();

		// Depth zero: only markers on the view definition itself count.
		assertEquals(0, viewDefinition.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO).length);
		String dsp = Files.readString(component.getFile("src/mvx/dsp/obj/MMS001E0DSP.java").getLocation().toFile().toPath());
		// The generated source is the failure message, so a failing run shows what was generated.
		assertTrue(dsp, dsp.contains("public class MMS001E0DSP") && dsp.contains("public MvxString WEITDS = new MvxString(30);"));
		assertTrue(component.getFile("bin/mvx/dsp/obj/MMS001E0DSP.class").getLocation().toFile().isFile());
	}

	/** A file of the ViewDefinition folder the generator cannot read: its error (DSPGen_E.log) is the marker's message. */
	@Test
	public void marksAViewDefinitionTheGeneratorRefuses() throws Exception {
		IProject component = FIXTURE.get().getComponentProject("MVX");
		IFile broken = component.getFile("ViewDefinition/MM/MMS001X0.xml");
		Path local = broken.getLocation().toFile().toPath();
		Files.createDirectories(local.getParent());
		// Well-formed XML that is not a view definition; the generator must refuse it.
		Files.writeString(local, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Panel name=\"MMS001X0\"/>\n");
		component.refreshLocal(IResource.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		M3Fixture.waitForJobs();

		IMarker[] markers = broken.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		String message = markers[0].getAttribute(IMarker.MESSAGE, "");
		assertTrue(message, message.contains("MMS001X0.xml is not a view definition"));
		// No DSP source is generated for a refused file.
		assertFalse(component.getFile("src/mvx/dsp/obj/MMS001X0DSP.java").exists());
	}

	@Test
	public void mergesAContribution() throws Exception {
		IProject component = FIXTURE.get().getComponentProject("MVX");
		IFile viewDefinition = putViewDefinition(component);
		component.refreshLocal(IResource.DEPTH_INFINITE, null);
		File contribution = new File(FIXTURE.get().getRoot(), "env/DEV/Fix/MVX/HFix/viewDefs/MM/MMS001E0.xml");

		new ViewDefMergerOpener(FIXTURE.get().getSystem(), viewDefinition, org.eclipse.core.runtime.Path.fromOSString(contribution.getPath()))
			.open(viewDefinition);
		Path merged = viewDefinition.getLocation().toFile().toPath();
		// The merger program writes the file on its own. This polls for at most 300 × 100 ms = 30
		// s, then asserts either way.
		for (int i = 0; i < 300 && !Files.readString(merged).contains("WESTAT"); i++) {
			Thread.sleep(100);
		}
		String xml = Files.readString(merged);
		assertTrue(xml, xml.contains("name=\"WESTAT\"") && xml.contains("name=\"WEITNO\"") && xml.contains("version=\"MAK-1001_120301\""));
	}

	/** Copies the base view definition MMS001E0 of the M3 tree copy into the project's ViewDefinition/MM folder. */
	private static IFile putViewDefinition(IProject component) throws Exception {
		IFile file = component.getFile("ViewDefinition/MM/MMS001E0.xml");
		Path local = file.getLocation().toFile().toPath();
		Files.createDirectories(local.getParent());
		// Both tests of the class share one fixture and put this file, so the second copy must
		// replace the first.
		Files.copy(new File(FIXTURE.get().getRoot(), "MVX/1420/base/viewDefs/viewDef_1420S/MM/MMS001E0.xml").toPath(), local,
			StandardCopyOption.REPLACE_EXISTING);
		return file;
	}
}
