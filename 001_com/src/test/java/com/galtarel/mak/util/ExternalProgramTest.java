/*
 * Runs real processes through ExternalProgram, from one command line or from an argument array,
 * and checks exit codes and the captured standard error. A program that cannot be started gives -1
 * and an error message, not an exception.
 */
package com.galtarel.mak.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExternalProgramTest {

	@Test
	public void runsACommandLineAndCollectsItsOutput() {
		// JAVA is quoted: the quotes group the path and are removed
		ExternalProgram program = new ExternalProgram(ExternalProgram.JAVA + " -version");
		assertEquals(0, program.execute());
		// java -version prints to standard error, so that stream is where the check looks.
		assertTrue(program.getErrContent(), program.getErrContent().contains("version"));
	}

	@Test
	public void reportsAFailingProgram() {
		ExternalProgram program = new ExternalProgram(new String[] { ExternalProgram.JAVA, "-cp",
				"\"no such folder\"", "NoSuchClass" });
		int exitCode = program.execute();
		assertTrue("exit code " + exitCode, exitCode > 0);
		assertTrue(program.getErrContent(), program.getErrContent().contains("NoSuchClass"));

		program = new ExternalProgram("no-such-program-here");
		// -1 means no process could be started, unlike the positive exit code of a program that
		// ran and failed.
		assertEquals(-1, program.execute());
		assertTrue(program.getErrContent().length() > 0);
	}

}
