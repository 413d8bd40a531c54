package com.galtarel.mak.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The application <code>com.galtarel.mak.tests.core</code>: runs the tests that need the platform and
 * the workspace but no workbench.
 */
public final class CoreTestApplication implements IApplication {

	public Object start(IApplicationContext context) {
		// The Integer returned becomes the exit code: 0 only when tests ran and none failed.
		return TestRunner.run("core");
	}

	public void stop() {}
}
