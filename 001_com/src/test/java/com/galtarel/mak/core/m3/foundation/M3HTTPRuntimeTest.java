/*
 * Builds a minimal 12.4.3 root in a temporary folder, so the inherited tests run against the
 * runtime chosen for that version, with exactly the folders and jar that the expected class path
 * names.
 */
package com.galtarel.mak.core.m3.foundation;

import java.io.File;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A 12.4.3 root (MVX/1243 only): the factory gives the server view runtime (M3HTTPRuntime).
 */
public class M3HTTPRuntimeTest extends AbstractM3RuntimeTest {

	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	@Override
	protected File getRoot() throws Exception {
		File root = m_root.getRoot();
		new File(root, "MVX/1243/base/bindbg").mkdirs();
		new File(root, "env/DEV/Fix/MVX/HFix/bindbg").mkdirs();
		new File(root, "FND/F12430").mkdirs();
		new File(root, "FND/F12430/Foundation.jar").createNewFile();
		return root;
	}

	@Override
	protected String[] getExpectedClassPath() {
		// The fix folder comes first and the Foundation jar last, the same order as in the 14.2
		// expectation.
		return new String[] {"env/DEV/Fix/MVX/HFix/bindbg", "MVX/1243/base/bindbg", "FND/F12430/Foundation.jar"};
	}
}
