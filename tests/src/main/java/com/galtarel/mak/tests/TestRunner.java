package com.galtarel.mak.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs JUnit 4 test classes inside the running platform. It prints each test, each failure with its
 * trace and, alone on the last line, <code>N passed, N failed</code>.
 */
final class TestRunner extends RunListener {

	private int m_passed;
	private boolean m_failing;

	private TestRunner() {}

	/**
	 * Runs the test classes (<code>*Test</code>) of one package of this bundle.
	 * 
	 * @param name the last part of the package name, such as <code>core</code>
	 * @return the exit code of the application: 0 when tests ran and none failed, 1 otherwise
	 */
	static Integer run(String name) {
		Bundle bundle = FrameworkUtil.getBundle(TestRunner.class);
		String folder = "com/galtarel/mak/tests/" + name;
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// false keeps the search to this package, without sub-packages. findEntries gives null
		// when nothing matches.
		Enumeration<URL> entries = bundle.findEntries(folder, "*Test.class", false);
		try {
			for (URL entry : entries == null ? Collections.<URL> emptyList() : Collections.list(entries)) {
				String path = entry.getPath();
				// For example, …/com/galtarel/mak/tests/core/ActionLogTest.class becomes
				// com.galtarel.mak.tests.core.ActionLogTest. Cutting at the folder drops any
				// prefix, and the 6 removes ".class".
				classes.add(bundle.loadClass(path.substring(path.indexOf(folder), path.length() - 6).replace('/', '.')));
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Sorted so the classes run in the same order on every run.
		classes.sort((a, b) -> a.getName().compareTo(b.getName()));
		// MAK_TESTS=ClassA,ClassB runs only those classes
		String only = System.getenv("MAK_TESTS");
		if (only != null && !only.isEmpty()) {
			List<String> names = Arrays.asList(only.split(","));
			// Names are compared exactly with simple class names; spaces after the commas are not
			// trimmed.
			classes.removeIf(c -> !names.contains(c.getSimpleName()));
		}
		TestRunner runner = new TestRunner();
		JUnitCore core = new JUnitCore();
		core.addListener(runner);
		Result result = core.run(classes.toArray(new Class<?>[0]));
		int failed = result.getFailureCount();
		System.out.println(runner.m_passed + " passed, " + failed + " failed");
		// A run in which no test passed, for example when MAK_TESTS matches no class, also exits
		// with 1.
		return failed == 0 && runner.m_passed > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void testStarted(Description description) {
		// The flag is reset per test, which holds only while tests run one after another.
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
