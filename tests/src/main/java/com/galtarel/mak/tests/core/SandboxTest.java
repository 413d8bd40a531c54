/*
 * Lays out a user's sandbox by writing one-byte files under HFix/TESTER, reads it back as a tree
 * (component, then entity per qualified name, then files), deletes one entity and reads the tree
 * again. describe turns entity nodes into a sorted "name (n files)" list so the assertions do not
 * depend on listing order, and the anonymous ConsoleWriter collects every message the delete
 * reports into m_console.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.sandbox.Sandbox;
import com.galtarel.mak.core.movex.sandbox.SandboxContainer;
import com.galtarel.mak.core.movex.sandbox.SandboxNode;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * N36: a user's sandbox (what the Administrative view's sandbox tab lists and deletes): the classes and sources a
 * user deployed under env/DEV/Fix/&lt;COMP&gt;/HFix/&lt;user&gt;, one entity per qualified name; deleting an entity
 * removes its files; another user's sandbox is empty.
 */
public class SandboxTest {

	/**
	 * A rule rather than a class rule gives each test method its own fixture while it writes and
	 * deletes files in the tree.
	 */
	@Rule
	public final M3Fixture.Resource m_fixture = M3Fixture.resource(false);
	private final List<String> m_console = new ArrayList<String>();

	@Test
	public void listsThenDeletesUsersSandbox() throws Exception {
		File user = new File(m_fixture.get().getRoot(), "env/DEV/Fix/MVX/HFix/TESTER");
		// A source under src and a class under bindbg with the same qualified name form one entity
		// of two files; MMS001OUT has only a class.
		File source = write(new File(user, "src/mvx/app/pgm/MMS001.java"));
		File binary = write(new File(user, "bindbg/mvx/app/pgm/MMS001.class"));
		File out = write(new File(user, "bindbg/mvx/out/obj/MMS001OUT.class"));
		MovexSystem system = m_fixture.get().getSystem();

		Sandbox sandbox = system.getSandbox("TESTER");
		SandboxNode[] components = sandbox.listChildren();
		assertEquals(1, components.length);
		assertEquals("MVX", components[0].getName());
		SandboxNode[] entities = ((SandboxContainer) components[0]).listChildren();
		// An entity's name is its path below src or bindbg, dotted, without extension:
		// src/mvx/app/pgm/MMS001.java gives mvx.app.pgm.MMS001.
		assertEquals("[mvx.app.pgm.MMS001 (2 files), mvx.out.obj.MMS001OUT (1 files)]", describe(entities));
		// OTHER has no folder under HFix, so its sandbox has no children.
		assertFalse(system.getSandbox("OTHER").hasChildren());

		// The listing order is not fixed, so the program entity is picked by name.
		SandboxNode program = entities[0].getName().equals("mvx.app.pgm.MMS001") ? entities[0] : entities[1];
		program.delete(new ConsoleWriter() {
			public void info(String string) {
				m_console.add(string);
			}

			public void warning(String string) {
				m_console.add(string);
			}

			public void error(String string) {
				m_console.add(string);
			}
		});
		assertFalse(source.exists());
		assertFalse(binary.exists());
		// The MMS001OUT class is untouched: the delete removes only the chosen entity's files.
		assertTrue(out.exists());
		// Two messages are expected, whatever their level, since info, warning and error all go
		// into the same list.
		assertEquals(2, m_console.size());
		assertEquals("[mvx.out.obj.MMS001OUT (1 files)]",
			describe(((SandboxContainer) system.getSandbox("TESTER").listChildren()[0]).listChildren()));
	}

	private static String describe(SandboxNode[] entities) {
		List<String> names = new ArrayList<String>();
		for (SandboxNode entity : entities) {
			names.add(entity.getName() + " (" + ((SandboxContainer) entity).listChildren().length + " files)");
		}
		// A null comparator sorts the strings in natural order.
		names.sort(null);
		return names.toString();
	}

	private static File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		return file;
	}
}
