package com.galtarel.mak.tests;


import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The application <code>com.galtarel.mak.tests.ui</code>: opens the workbench, runs the UI tests in it
 * and closes it.
 */
public final class UITestApplication implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			TestAdvisor advisor = new TestAdvisor();
			PlatformUI.createAndRunWorkbench(display, advisor);
			// The result stays 1 when the workbench closes before the tests run.
			return advisor.m_result;
		} finally {
			display.dispose();
		}
	}

	public void stop() {}

	private static final class TestAdvisor extends WorkbenchAdvisor {

		/** Stays 1 (failed) when the tests do not run. */
		private Integer m_result = Integer.valueOf(1);

		@Override
		public String getInitialWindowPerspectiveId() {
			return "org.eclipse.ui.resourcePerspective";
		}

		/** Runs the tests once the workbench has announced that it has started, and then closes it. */
		@Override
		public void preStartup() {
			IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
			workbench.getService(IEventBroker.class).subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE,
					event -> workbench.getDisplay().asyncExec(() -> {
						try {
							m_result = TestRunner.run("ui");
						} finally {
							// the other handlers of that event first
							while (workbench.getDisplay().readAndDispatch()) {
								// dispatched
							}
							// Closing the workbench makes createAndRunWorkbench return, so start
							// can return the result.
							workbench.close();
						}
					}));
		}
	}
}
