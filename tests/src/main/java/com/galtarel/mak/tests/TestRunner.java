package com.galtarel.mak.tests;

import org.eclipse.equinox.app.IApplication;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs JUnit 4 test classes inside the running platform. It prints each test, each failure with its
 * trace and, alone on the last line, <code>N passed, N failed</code>.
 */
final class TestRunner extends RunListener {

	private int m_passed;
	private boolean m_failing;

	private TestRunner() {}

	/**
	 * Runs the tests of some classes.
	 * 
	 * @param classes the test classes
	 * @return the exit code of the application: 0 when tests ran and none failed, 1 otherwise
	 */
	static Integer run(Class<?>... classes) {
		TestRunner runner = new TestRunner();
		JUnitCore core = new JUnitCore();
		core.addListener(runner);
		Result result = core.run(classes);
		int failed = result.getFailureCount();
		System.out.println(runner.m_passed + " passed, " + failed + " failed");
		return failed == 0 && runner.m_passed > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void testStarted(Description description) {
		m_failing = false;
		System.out.println("TEST " + description.getDisplayName());
	}

	@Override
	public void testFailure(Failure failure) {
		m_failing = true;
		System.out.println("FAILED " + failure.getTestHeader());
		System.out.println(failure.getTrace());
	}

	@Override
	public void testFinished(Description description) {
		if (!m_failing) {
			m_passed++;
		}
	}
}
