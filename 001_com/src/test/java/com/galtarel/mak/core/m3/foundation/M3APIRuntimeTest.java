package com.galtarel.mak.core.m3.foundation;

import java.io.File;

/**
 * The 14.2 stand-in tree (stubs/m3): the factory gives the Foundation API runtime (M3APIRuntime).
 */
public class M3APIRuntimeTest extends AbstractM3RuntimeTest {

	@Override
	protected File getRoot() {
		// Relative to the working directory, so the tests run from a folder beside stubs.
		return new File("../stubs/m3");
	}

	@Override
	protected String[] getExpectedClassPath() {
		return new String[] {"env/DEV/Fix/CUS/HFix/bindbg", "CUS/1420/base/bindbg", "env/DEV/Fix/MVX/HFix/bindbg",
			"env/DEV/Fix/MVX/TFix/bindbg", "env/DEV/Fix/MVX/VFix/bindbg", "MVX/1420/base/bindbg", "FND/F14200/Foundation.jar"};
	}
}
