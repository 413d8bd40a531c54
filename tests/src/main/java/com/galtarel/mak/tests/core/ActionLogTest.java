/*
 * Tests action logs against one M3Fixture with the DEV projects, shared by every test in the
 * class, so each test uses its own action numbers (AN16, AN16B, AN16C, AN16D) and does not collide
 * with a log another test already created. The first test follows one log from creation through an
 * added file entry and a status change, checking where its XML file lies and what the listing
 * reads back. The second checks that malformed and duplicate IDs are refused. The third gets two
 * remote entities under one action number and checks that WSActionLogContentProvider groups them.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogCst;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.ActionLogException;
import com.galtarel.mak.core.actionlog.ActionLogID;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.common.widgets.actionlog.WSActionLogContentProvider;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.ClassRule;
import org.junit.Test;

/** N16: action logs, XML files under &lt;makhome&gt;/&lt;env&gt;/actions of the M3 tree copy. */
public class ActionLogTest {

	/**
	 * A class rule starts the fixture once before the first test and tears it down after the last;
	 * the projects are needed because getProject() and getComponent("MVX") are used.
	 */
	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	/** Created in archive/new/created, an entry added moves it to HFix/MVX/development, a status change to test. */
	@Test
	public void createsAddsEntriesAndChangesStatus() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		File actions = new File(FIXTURE.get().getRoot(), "tools/mak/DEV/actions");
		// The log file name is the ID, an underscore and the MAK user, for example
		// AN16_<user>.xml.
		String file = "AN16_" + MAKPreferences.getUser() + ".xml";
		ActionLogManager.createNewActionLog(system, "AN16", "Item master fix");
		assertTrue(new File(actions, "archive/new/created/" + file).isFile());
		assertEquals("Item master fix", ActionLogManager.getDescription(system, "AN16"));

		ActionLog log = ActionLogManager.getActionLog(system, "AN16");
		ActionLogEntries entries = ActionLogEntries.create(log.isNew());
		IPath java = system.getDeployJavaSourcePath("MVX", null).append("mvx/app/pgm/MMS001.java");
		// The entry path comes from the deployed Java source of component MVX; it is read back
		// below as file MMS001.java with target path Fix/MVX/HFix/src/mvx/app/pgm.
		entries.addFile(FIXTURE.get().getProject().getComponent("MVX"), system.getActionLogEntryPathFromRealJavaPath(java), "new field");
		log.addEntries(entries);
		log.save();
		// The status is changed after save(); the assertions below expect the file under
		// HFix/MVX/test and no longer under archive/new/created.
		log.setMakStatus(ActionLogCst.MAKSTATUS_TEST);

		File xml = new File(actions, "HFix/MVX/test/" + file);
		assertTrue(xml.isFile());
		assertFalse(new File(actions, "archive/new/created/" + file).exists());
		String content = Files.readString(xml.toPath());
		// Passing the content as the message prints the whole XML when the check fails.
		assertTrue(content, content.contains("<makstatus>test</makstatus>") && content.contains("<name>HFix_AN16_MVX</name>"));

		// Filters by fix type HFix, component MVX and status test; only AN16 matches.
		ActionLog[] listed = ActionLogManager.listActionLogs(system, new String[] { "HFix" }, new String[] { "MVX" },
				new String[] { ActionLogCst.MAKSTATUS_TEST }, null);
		assertEquals(1, listed.length);
		assertEquals("AN16", listed[0].getId());
		ActionLogEntry[] read = listed[0].listEntries();
		assertEquals(1, read.length);
		assertEquals("MMS001.java", read[0].getFileName());
		assertEquals("Fix/MVX/HFix/src/mvx/app/pgm", read[0].getTargetPath());
		assertEquals("new field", read[0].getDescription());
	}

	/** An ID outside [A-Z0-9-]{1,14} and an ID that already exists are refused. */
	@Test
	public void refusesAnInvalidOrExistingId() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		// "an16" breaks the upper-case rule and "AN16-TOO-LONG-ID" has 16 characters, two over the
		// limit of 14.
		for (String id : new String[] { "an16", "AN16-TOO-LONG-ID" }) {
			try {
				ActionLogManager.createNewActionLog(system, id, "invalid");
				fail(id + " was accepted");
			} catch (MAKException e) {
				// The refusal is a MAKException wrapping an ActionLogException, and no log is left
				// under the refused ID.
				assertTrue(e.getCause() instanceof ActionLogException);
				assertEquals(null, ActionLogManager.getActionLog(system, id));
			}
		}
		ActionLogManager.createNewActionLog(system, "AN16B", "first");
		try {
			ActionLogManager.createNewActionLog(system, "AN16B", "second");
			fail("an existing ID was created again");
		} catch (MAKException e) {
			assertEquals("Action log 'AN16B' already exists", e.getCause().getMessage());
		}
		// The refused second create leaves the first description in place.
		assertEquals("first", ActionLogManager.getDescription(system, "AN16B"));
	}

	/**
	 * Deploy A/N... lists the entities of the projects under one A/N together (WSActionLogContentProvider), and Set
	 * Action Number on one of them leaves the A/N's user while another entity still carries it.
	 */
	@Test
	public void findsTheEntitiesOfAnActionNumberTogether() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		ActionLogManager.createNewActionLog(system, "AN16C", "two entities");
		// AN16D has to exist before help is moved to it.
		ActionLogManager.createNewActionLog(system, "AN16D", "another");
		Entity out = getLocked("OutInterface", system.listOutInterfaces("MMS001OUT", new NullProgressMonitor())[0], "AN16C");
		Entity help = getLocked(FieldHelpEntityContainer.ENTITY_TYPE_NAME, system.listFieldHelpFiles("MMITNO", new NullProgressMonitor())[0], "AN16C");

		WSActionLogContentProvider provider = new WSActionLogContentProvider(new Project[] { FIXTURE.get().getProject() });
		// Only AN16C is expected, because no fetched entity carries AN16D yet.
		assertArrayEquals(new ActionID[] { new ActionLogID("AN16C") }, provider.getActionLogs());
		List<String> listed = provider.getActionsInWS().get(new ActionLogID("AN16C")).stream().map(Entity::getDisplayName)
			.sorted().collect(Collectors.toList());
		// Both lists are sorted, so the order the provider returns does not matter.
		assertEquals(List.of(help.getDisplayName(), out.getDisplayName()).stream().sorted().collect(Collectors.toList()), listed);

		help.setActionNumber("AN16D");
		// The other entity still carries AN16C, so the log keeps its user.
		assertEquals(MAKPreferences.getUser(), ActionLogManager.getActionLog(system, "AN16C").getUser());
	}

	private static Entity getLocked(String type, FileObject remote, String actionNumber) throws Exception {
		Entity entity = FIXTURE.get().get(type, remote, actionNumber);
		// The entity is locked before its action number is set again, on top of the number given
		// through the Get properties.
		entity.lock();
		entity.setActionNumber(actionNumber);
		return entity;
	}
}
