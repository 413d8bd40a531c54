/*
 * Implements M3Runtime on top of several backing runtimes. Each operation wraps its arguments in a
 * request-handler object, passes it to handle(), and reads the result from that object once
 * handle() returns. handle() tries the runtimes in array order until one runs without
 * MAKException, then remembers that runtime as preferred. Later requests go straight to the
 * preferred runtime with no fallback. getServerViewURL and getIntProperty bypass the handlers and
 * call the preferred runtime directly.
 */
package com.galtarel.mak.core.m3.foundation.factory;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.factory.handlers.ActivateDebugUser;
import com.galtarel.mak.core.m3.foundation.factory.handlers.DeactivateDebugUser;
import com.galtarel.mak.core.m3.foundation.factory.handlers.DumpProperties;
import com.galtarel.mak.core.m3.foundation.factory.handlers.GetActiveSubsystem;
import com.galtarel.mak.core.m3.foundation.factory.handlers.GetClassPath;
import com.galtarel.mak.core.m3.foundation.factory.handlers.GetViewPath;
import com.galtarel.mak.core.m3.foundation.factory.handlers.IsActiveDebugUser;
import com.galtarel.mak.core.m3.foundation.factory.handlers.ListActiveSubsystems;
import com.galtarel.mak.core.m3.foundation.factory.handlers.ListConfigurations;
import com.galtarel.mak.core.m3.foundation.factory.handlers.ShutdownDebugSubsystem;
import com.galtarel.mak.core.m3.foundation.factory.handlers.StartDebugSubsystem;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.apache.log4j.Logger;

public final class M3RuntimeHandler implements M3Runtime {

	private static final Logger LOGGER = Logger.getLogger(M3RuntimeHandler.class);
	
	private M3Runtime[] m_runtimes;
	/**
	 * Null until a request succeeds. This class never clears it, so a later failure of this
	 * runtime is reported to the caller rather than retried on the others.
	 */
	private M3Runtime m_preferredRuntime;

	public M3RuntimeHandler(M3Runtime[] runtimes) {
		this.m_runtimes = runtimes;
	}

	private void handle(RequestHandler requestHandler) throws MAKException {
		try {
			// With a preferred runtime, a MAKException from run() is not caught per runtime. It
			// goes straight to the outer catch and is wrapped there.
			if (m_preferredRuntime != null) {
				requestHandler.setRuntime(m_preferredRuntime);
				requestHandler.run();
				return;
			}
			// Example: with runtimes [A, B], if A's run() throws and B's succeeds, B becomes
			// preferred and A is not tried on later calls. Failures along the way are logged only
			// at debug level.
			for (int i = 0; i < m_runtimes.length; i++) {
				try {
					// The same handler object is reused for every attempt; setRuntime before each
					// run() points it at the next runtime.
					requestHandler.setRuntime(m_runtimes[i]);
					requestHandler.run();
					this.m_preferredRuntime = m_runtimes[i];
					return;
				}
				catch (MAKException e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Failed to use "+m_runtimes[i], e);
					}
				}
			}
			// Reached when the array is empty or every runtime threw. The outer catch wraps this
			// too, so callers always see "Failed to handle request" with the real cause chained.
			throw new MAKException("No foundation runtime has been set");
		} catch (MAKException e) {
			throw new MAKException("Failed to handle request", e);
		}
	}

	@Override
	public M3ConfigurationInfo[] listConfigurations() throws MAKException {
		// getResult() is read only after handle() returns normally; if handle() throws, no result
		// is returned.
		ListConfigurations listConfigurations = new ListConfigurations();
		handle(listConfigurations);
		return listConfigurations.getResult();
	}

	@Override
	public String getClassPath(String configuration) throws MAKException {
		GetClassPath getClassPath = new GetClassPath(configuration);
		handle(getClassPath);
		return getClassPath.getResult();
	}

	@Override
	public String getViewPath(String configuration) throws MAKException {
		GetViewPath getViewPath = new GetViewPath(configuration);
		handle(getViewPath);
		return getViewPath.getResult();
	}
	
	@Override
	public boolean activateDebugUser(String user) throws MAKException {
		ActivateDebugUser activateDebugUser = new ActivateDebugUser(user);
		handle(activateDebugUser);
		return activateDebugUser.getResult();
	}
	
	@Override
	public boolean deactivateDebugUser(final String configuration, final String user) throws MAKException {
		DeactivateDebugUser activateDebugUser = new DeactivateDebugUser(configuration, user);
		handle(activateDebugUser);
		return activateDebugUser.getResult();
	}
	
	@Override
	public DebugSubsystem[] listActiveSubsystems(String configuration, String user) throws MAKException {
		ListActiveSubsystems listActiveSubsystems = new ListActiveSubsystems(configuration, user);
		handle(listActiveSubsystems);
		return listActiveSubsystems.getResult();
	}

	@Override
	public boolean isActiveDebugUser(String user) throws MAKException {
		IsActiveDebugUser isActiveDebugUser = new IsActiveDebugUser(user);
		handle(isActiveDebugUser);
		return isActiveDebugUser.getResult();
	}

	@Override
	public boolean shutdownDebugSubsystem(DebugSubsystem debugSystem) throws MAKException {
		ShutdownDebugSubsystem shutdownDebugSubsystem = new ShutdownDebugSubsystem(debugSystem);
		handle(shutdownDebugSubsystem);
		return shutdownDebugSubsystem.getResult();
	}

	@Override
	public boolean startDebugSubsystem(final String configuration, String user) throws MAKException {
		StartDebugSubsystem startDebugSubsystem = new StartDebugSubsystem(configuration, user);
		handle(startDebugSubsystem);
		return startDebugSubsystem.getResult();
	}
	 
	@Override
	public boolean startDebugSubsystem(String configuration, String user, String cono, String divi) throws MAKException {
		StartDebugSubsystem startDebugSubsystem = new StartDebugSubsystem(configuration, user, cono, divi);
		handle(startDebugSubsystem);
		return startDebugSubsystem.getResult();
	}
	
	@Override
	public File[] dumpProperties(File outputDir) throws MAKException {
		DumpProperties dumpProperties = new DumpProperties(outputDir);
		handle(dumpProperties);
		return dumpProperties.getResult();
	}
	
	@Override
	public DebugSubsystem getActiveSubsystem(String configuration, String user) throws MAKException {
		GetActiveSubsystem getActiveSubsystem = new GetActiveSubsystem(configuration, user);
		handle(getActiveSubsystem);
		return getActiveSubsystem.getResult();
	}

	@Override
	public String getServerViewURL() throws MAKException {
		// listConfigurations() is called here only to pick a preferred runtime, and its result is
		// discarded. If no runtime works, it throws before the next line is reached.
		if(this.m_preferredRuntime == null) {
			this.listConfigurations();
		}
		return m_preferredRuntime.getServerViewURL();
	}

	@Override
	public int getIntProperty(String key) throws MAKException {
		// The same lazy selection as getServerViewURL: a preferred runtime is forced before the
		// key is read from it.
		if(this.m_preferredRuntime == null) {
			this.listConfigurations();
		}
		return m_preferredRuntime.getIntProperty(key);
	}
}
