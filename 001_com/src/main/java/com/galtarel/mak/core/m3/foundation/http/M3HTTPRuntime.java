/*
 * Implements an M3 runtime by sending HTTP GET requests to the server's view address and letting a
 * handler object parse each response body. Each operation builds a handler, passes it to run,
 * which executes the request and streams the body to the handler, and then reads the handler's
 * result. Debug status is fetched lazily and cached in m_debugStatus. Operations that change debug
 * state call refresh to drop that cache, so the next read fetches it again. Requests to the same
 * address and port are serialized through a lock shared by all instances, and a 401 response leads
 * to a retry with credentials asked from the user.
 */
package com.galtarel.mak.core.m3.foundation.http;

import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.AbstractM3Runtime;
import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.DebugUser;
import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.http.handlers.ActivateDebugUserHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.DeactivateDebugUserHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.DebugStatusHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.DumpPageHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.GetClassPathHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.GetServerViewLinksHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.GetViewPathHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.ListConfigurationHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.ServerViewHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.ShutdownDebugSubsystemHandler;
import com.galtarel.mak.core.m3.foundation.http.handlers.StartDebugSubsystemHandler;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public final class M3HTTPRuntime extends AbstractM3Runtime implements M3Runtime {

	private static final Logger LOGGER = Logger.getLogger(M3HTTPRuntime.class);

	/**
	 * Maps an "address:port" key to its lock object and is shared across all instances; entries
	 * are added by getSyncLock and never removed.
	 */
	private static final Map<String, Object> LOCKS = new Hashtable<String, Object>();

	/**
	 * Supplies cached credentials for the first attempt of each request and asks the user for
	 * credentials when the server answers 401.
	 */
	private MAKCredentialsProvider m_credentialsProvider;

	/**
	 * Cached debug status; null means it is not loaded yet or was invalidated by refresh, and
	 * getDebugStatus will fetch it on next access.
	 */
	private DebugStatus m_debugStatus;

	public M3HTTPRuntime(final String address, final int port, final MAKCredentialsProvider credentialsProvider) {
		super(address, port);
		m_credentialsProvider = credentialsProvider;
	}

	@Override
	public M3ConfigurationInfo[] listConfigurations() throws MAKException {
		try {
			final ListConfigurationHandler handler = new ListConfigurationHandler();
			// run fills the handler from the response, so getResult is only meaningful after run
			// returns normally.
			run(handler);
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Failed to list configurations", e);
		}
	}

	@Override
	protected String getRawClassPath(final String configuration)
			throws MAKException {
		try {
			final GetClassPathHandler handler = new GetClassPathHandler(
					configuration);
			run(handler);
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Failed to get the classpath for configuration " + configuration, e);
		}
	}

	@Override
	protected String getRawViewPath(final String configuration) throws MAKException {
		try {
			final GetViewPathHandler handler = new GetViewPathHandler(configuration);
			run(handler);
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Failed to get the viewpath for configuration " + configuration, e);
		}
	}

	@Override
	public boolean activateDebugUser(final String user) throws MAKException {
		try {
			final ActivateDebugUserHandler handler = new ActivateDebugUserHandler(user);
			run(handler);
			// The cache is cleared before returning so later calls such as isActiveDebugUser see
			// the new activation instead of stale status.
			refresh();
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Failed to activate debug user " + user, e);
		}
	}

	/**
	 * Only clears the cache and makes no request; the cost of refetching is paid by the next
	 * getDebugStatus call.
	 */
	private void refresh() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Debug status will be refreshed on next access");
		}
		m_debugStatus = null;
	}

	@Override
	public boolean deactivateDebugUser(final String configuration, final String user) throws MAKException {
		try {
			// A shutdown failure is only logged, so deactivation is still attempted even when
			// subsystems could not be stopped.
			shutdownSubSystemsForUser(configuration, user);
		} catch (final MAKException e) {
			LOGGER.warn("Error shutting down debug subsystems when deactivating user=" + user + ", configuration=" + configuration, e);
		}

		try {
			final DebugUser debugUser = getDebugUser(user);
			// A user missing from the debug status counts as already deactivated, so the method
			// reports success without a request.
			if (debugUser == null) {
				return true;
			}
			return deactivateDebugUser(debugUser);
		} catch (final MAKException e) {
			throw new MAKException("Failed to deactivate debug user=" + user + ", configuration=" + configuration, e);
		}

	}

	private DebugUser getDebugUser(final String user)
			throws MAKException {
		try {
			// May trigger a status request when the cache is empty.
			return getDebugStatus().getDebugUser(user);
		} catch (final MAKException e) {
			throw new MAKException("Failed to get debug user " + user, e);
		}
	}

	private boolean deactivateDebugUser(final DebugUser debugUser) throws MAKException {
		try {
			final DeactivateDebugUserHandler handler = new DeactivateDebugUserHandler(debugUser);
			run(handler);
			refresh();
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Failed to deactivate debug user " + debugUser, e);
		}
	}

	@Override
	public File[] dumpProperties(final File outputDir) throws MAKException {
		try {
			final GetServerViewLinksHandler handler = new GetServerViewLinksHandler();
			run(handler);
			// Maps each link name to the value passed to DumpPageHandler; the name becomes part of
			// the output file name.
			final Map<String, String> links = handler.getResult();
			final List<File> files = new ArrayList<File>();
			final Iterator<Map.Entry<String, String>> iter = links.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<String, String> entry =  iter.next();
				final String linkName = entry.getKey();
				// For example, address "host", port 8080 and link "env" give "host_8080_env.html"
				// inside outputDir.
				final File dumpFile = new File(outputDir, m_address + "_" + m_port + "_" + linkName + ".html");
				final DumpPageHandler pageHandler = new DumpPageHandler(entry.getValue(), dumpFile);
				// A failure on one page is logged and skipped, so the returned array holds only
				// the pages dumped successfully; only a failure to list the links aborts the whole
				// call.
				try {
					run(pageHandler);
					files.add(dumpFile);
				} catch (final MAKException e) {
					LOGGER.error("Failed to dump " + linkName + " to " + dumpFile, e);
				}
			}

			return files.toArray(new File[files.size()]);
		} catch (final MAKException e) {
			throw new MAKException("Failed to dump properties files to " + outputDir, e);
		}
	}

	@Override
	public boolean isActiveDebugUser(final String user) throws MAKException {
		try {
			return getDebugStatus().isActiveDebugUser(user);
		} catch (final MAKException e) {
			throw new MAKException("Failed to check if user " + user + " is an active debug user", e);
		}
	}

	private DebugStatus getDebugStatus() throws MAKException {
		try {
			// The status is requested only on the first access after construction or a refresh;
			// later calls return the cached object.
			if (m_debugStatus == null) {
				final DebugStatusHandler handler = new DebugStatusHandler();
				run(handler);
				m_debugStatus = handler.getResult();
			}

			return m_debugStatus;
		} catch (final MAKException e) {
			throw new MAKException("Failed to get debug status", e);
		}
	}

	@Override
	public DebugSubsystem[] listActiveSubsystems(final String configuration, final String user) throws MAKException {
		try {
			return getDebugStatus().listActiveSubsystems(configuration, user);
		} catch (final MAKException e) {
			throw new MAKException("Failed to list active debug subsystems for user=" + user
					+ " and configuration=" + configuration, e);
		}
	}

	@Override
	public boolean shutdownDebugSubsystem(final DebugSubsystem dbgSys) throws MAKException {
		try {
			final ShutdownDebugSubsystemHandler handler = new ShutdownDebugSubsystemHandler(dbgSys);
			run(handler);
			refresh();
			return handler.getResult();
		} catch (final MAKException e) {
			throw new MAKException("Error stopping debug subsystem " + dbgSys, e);
		}
	}

	@Override
	public boolean startDebugSubsystem(final String configuration, final String user) throws MAKException {
		try {
			// The configuration is not sent to the handler; it appears only in the error message.
			return startDebugSubsystem(new StartDebugSubsystemHandler(user));
		} catch (final MAKException e) {
			throw new MAKException("Failed to start debug subsystem for user=" + user + ", configuration=" + configuration, e);
		}
	}

	@Override
	public boolean startDebugSubsystem(final String configuration, final String user, final String cono, final String divi) throws MAKException {
		try {
			return startDebugSubsystem(new StartDebugSubsystemHandler(user, cono, divi));
		} catch (final MAKException e) {
			throw new MAKException("Failed to start debug subsystem for user=" + user + ", configuration=" + configuration + ", cono=" + cono + ", divi=" + divi, e);
		}
	}

	/**
	 * Shared by both public overloads so each one clears the debug status cache after a start
	 * request.
	 */
	private boolean startDebugSubsystem(final StartDebugSubsystemHandler handler)
			throws MAKException {
		run(handler);
		refresh();
		return handler.getResult();
	}

	private void run(final ServerViewHandler handler) throws MAKException {
		final GetMethod method = new GetMethod(handler.getCommand(getServerViewAddress()));
		try {
			// The cached credentials may be null, in which case the first attempt is sent without
			// setting credentials.
			final Credentials cached = m_credentialsProvider.getCachedCredentials(getAddress(), getPort());
			execute(method, cached);
			// The body is read here, inside the try, because the connection is released in the
			// finally block and the stream is unusable after that.
			handler.handleResponse(method.getResponseBodyAsStream());
		} catch (final IOException e) {
			throw new MAKException("Failed to run command: " + handler.getCommand(getServerViewAddress()), e);
		} catch (final MAKException e) {
			throw new MAKException("Failed to run command: " + handler.getCommand(getServerViewAddress()), e);
		} finally {
			// Releasing in finally returns the connection whether the request, the retry or the
			// handler failed.
			method.releaseConnection();
		}
	}

	// One shared lock per address:port, so requests against the same server are serialized.
	private Object getSyncLock(final String address, final int port) {
		final String key = address + ":" + port;
		final Object syncLock;
		// Synchronizing on the map makes the lookup and insert one step, so two threads cannot
		// create different locks for the same key.
		synchronized (LOCKS) {
			final Object existing = LOCKS.get(key);
			if (existing == null) {
				syncLock = new Object();
				LOCKS.put(key, syncLock);
			} else {
				syncLock = existing;
			}
		}
		return syncLock;
	}

	private void execute(final GetMethod method, final Credentials credentials) throws MAKException {
		try {
			final Object syncLock = getSyncLock(getAddress(), getPort());
			// The lock is held across the whole request, including a 401 retry that calls execute
			// again; Java monitors are reentrant, so the nested synchronized block on the same
			// lock does not deadlock.
			synchronized (syncLock) {
				final HttpClient client = new HttpClient();
				if (credentials != null) {
					final AuthScope authScope = new AuthScope(getAddress(), getPort());
					client.getState().setCredentials(authScope, credentials);
					// Lets the client answer the server's authentication challenge with the
					// credentials placed in its state for this host and port.
					method.setDoAuthentication(true);
				}

				final int response = client.executeMethod(method);
				// A 401 leads to a retry with user-supplied credentials; any other status is
				// checked, and only 200 passes.
				if (response == HttpStatus.SC_UNAUTHORIZED) {
					executeWithUserCredentials(method);
				} else {
					checkResponse(method, response);
				}
			}
		} catch (final HttpException e) {
			throw new MAKException("Could not execute HTTP request against "
					+ m_address + ":" + m_port, e);
		} catch (final IOException e) {
			throw new MAKException("Could not execute HTTP request against "
					+ m_address + ":" + m_port, e);
		} catch (final MAKException e) {
			throw new MAKException("Could not execute HTTP request against "
					+ m_address + ":" + m_port, e);
		}
	}

	private void executeWithUserCredentials(final GetMethod method)
			throws MAKException {
		final String host = getAddress();
		final int port = getPort();
		// Each further 401 asks the user again through the nested execute; if the user supplies no
		// credentials, nothing is thrown and run goes on to give the handler the response body.
		final Credentials credentials = m_credentialsProvider.getCredentialsFromUser(host, port);
		if (credentials != null) {
			execute(method, credentials);
		}
	}

	private static void checkResponse(final GetMethod method, final int response)
			throws MAKException {
		// Only 200 is accepted; for example, a 302 or 500 raises an exception that includes the
		// status line.
		if (response != HttpStatus.SC_OK) {
			throw new MAKException("GET failed, " + method.getStatusLine());
		}
	}

	private String getServerViewAddress() {
		// Has no trailing slash; handlers append their own command path to it.
		return new StringBuffer("http://").append(m_address).append(":").append(
				m_port).toString();
	}

	@Override
	public DebugSubsystem getActiveSubsystem(final String configuration, final String user) throws MAKException {
		try {
			return getDebugStatus().getActiveSubsystem(configuration, user);
		} catch (final MAKException e) {
			throw new MAKException("Failed to get active debug subsystem for user=" + user
					+ " and configuration=" + configuration, e);
		}
	}

	@Override
	public String getServerViewURL() {
		return getServerViewAddress();
	}

	@Override
	public String toString() {
		return new StringBuilder("Http runtime handler for ").append(m_address).append(", ").append(m_port).toString();
	}

	@Override
	public int getIntProperty(final String key) throws MAKException {
		// Always throws the unchecked UnsupportedOperationException, never a MAKException, so
		// callers catching MAKException will not catch it.
		throw new UnsupportedOperationException("Looking up MOVEX properties is not supported for current M3 system");
	}
}
