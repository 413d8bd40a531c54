package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.ui.views.debug.DebugManager;
import com.galtarel.mak.ui.views.debug.MovexDebugServer;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;

/**
 * Debug Server view > Start and Stop, as its buttons run them (DebugManager): the debug user is activated, the
 * server's debug subsystem started and the debugger attached to its JVM through the local debug server; Stop
 * disconnects the debugger and ends the subsystem.
 */
public class DebugServerTest {

	private final DebugManager m_manager = new DebugManager();
	private M3Fixture m_fixture;

	@After
	public void tearDown() throws Exception {
		if (MovexDebugServer.isRunning()) {
			m_manager.stopDebugServer(true);
		}
		if (m_fixture != null) {
			m_fixture.tearDown();
		}
	}

	@Test
	public void startAttachesToTheSubsystemAndStopEndsBoth() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
		M3Fixture.waitForJobs();
		Project project = m_fixture.getProject();
		String user = project.getProperties().getMovexUserID();
		// the view starts it from a thread of its own; the launch runs on the UI thread
		Thread start = new Thread(() -> m_manager.startDebugServer(project.getDebugProject(), project.getMovexSystem(), user));
		start.start();
		IDebugTarget target = null;
		Display display = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 60000; target == null && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch()) {
				// dispatched
			}
			Thread.sleep(20);
			for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
				if (!start.isAlive() && !t.isDisconnected()) {
					target = t;
				}
			}
		}
		assertNotNull("no debugger attached", target);
		M3Runtime runtime = project.getMovexSystem().getRuntime(new UserCredentialsProvider());
		DebugSubsystem subsystem = runtime.getActiveSubsystem(M3Fixture.CONFIGURATION, user);
		assertNotNull(subsystem);
		// the JVM attached to is the subsystem's
		String query = subsystem.getRemoteURL(0).getQuery();
		String debugPort = query.replaceAll(".*dbgPort=(\\d+).*", "$1");
		assertEquals(debugPort, target.getLaunch().getLaunchConfiguration()
			.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map<String, String>) null).get("port"));

		// Start again while the session runs: reported as started already, the debugger stays attached to the same JVM
		boolean[] again = { false };
		Thread second = new Thread(() -> again[0] = m_manager.startDebugServer(project.getDebugProject(), project.getMovexSystem(), user));
		second.start();
		for (long end = System.currentTimeMillis() + 60000; second.isAlive() && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch()) {
				// dispatched
			}
			Thread.sleep(20);
		}
		assertTrue("the second Start failed", again[0]);
		assertFalse(target.isDisconnected());
		assertEquals(1, Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getDebugTargets()).filter(t -> !t.isDisconnected()).count());

		m_manager.stopDebugServer(true);
		assertTrue(target.isDisconnected());
		assertNull(runtime.getActiveSubsystem(M3Fixture.CONFIGURATION, user));
		boolean listening = true;
		for (long end = System.currentTimeMillis() + 10000; listening && System.currentTimeMillis() < end;) {
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(debugPort))) {
				Thread.sleep(100);
			} catch (IOException e) {
				listening = false;
			}
		}
		assertTrue("the subsystem's JVM still listens on " + debugPort, !listening);
	}
}
