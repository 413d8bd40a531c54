package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.RequestThread;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class DebugManager extends Observable implements Observer {
	
	protected static final Logger LOGGER = Logger.getLogger(DebugManager.class);
	
	private MovexSystem m_movexSystem;
	private String m_movexUser;
	private boolean m_isStarted;
	private boolean m_isCancelled;

	/**
	 * Simple sleep that swallows interrupts.
	 * @param timeMillis
	 */
	private void sleep(long timeMillis)
	{
		try
		{
			Thread.sleep(timeMillis);
		}
		catch (InterruptedException ie)
		{
			// swallow
		}
	}
	
	private boolean createLaunchConfiguration() {
		try
		{
			ILaunchConfiguration workLaunchConfig;
			workLaunchConfig = DebugUtil.getLaunchConfiguration("M3BE Remote Debug Working Copy");
			if (workLaunchConfig == null)
			{
				createNewRemoteApplicationLaunchConfiguration("M3BE Remote Debug Working Copy");
				workLaunchConfig = DebugUtil.getLaunchConfiguration("M3BE Remote Debug Working Copy");
			}
			// really, this shouldn't be possible but you can never be too defensive
			if (workLaunchConfig == null)
			{
				final String msg = "Failed to create a ILaunchConfiguration";
				LOGGER.error(msg);
				throw new MAKException(msg);
			}
		}
		catch (MAKException e)
		{
			MAKUIPlugin.getDefault().showError("Failed to initiate a M3 debug session", e);
			return false;
		}
		return true;
	}
	
	private boolean isServerReady()
	{
		int i;
		for (i = 0; this.isActiveDebugSession() && i++ < 5;)
		{
			// Give the server a little time to finish shutting down
			// and size things after a restart
			sleep(1000);
		}
		return !isActiveDebugSession();
	}
	
	public boolean isActiveDebugSession()
	{
		if (m_isStarted && MovexDebugServer.isRunning())
		{
			return true;
		}
		return false;
	}
	
	public boolean startDebugServer(IProject project, MovexSystem movexSystem, String movexUser)
	{
		m_movexSystem = movexSystem;
		m_movexUser = movexUser;
		if (!isServerReady()) {
			final String msg = Messages.getString("DebugManager.info.already_started"); //$NON-NLS-1$
			
			sendNotification(msg);
			
			sendNotification("There seems to be an existing debug session running. It is recommended to press Stop and then Start to get a new debug session");
			return true;
		}
		m_isStarted  = false;
		
		sendNotification(Messages.getString("DebugManager.info.debug_server_starting")); //$NON-NLS-1$
		
		if (!createLaunchConfiguration()) {
			return false;
		}
		
		DebugUtil.setDebugProject(project);
		
		try
		{
			if (!MovexDebugServer.startServer(m_movexSystem.getRootPath(), this))
			{
				// server may have failed to start for one of several reasons, notify and return
				sendNotification(Messages.getString("DebugManager.info.failed_to_start"));
				return false;
			}
		}
		catch (MAKException e)
		{
			sendNotification("Errors starting the MAK Debug Server (see the Error Log)");

			MAKUIPlugin.getDefault().showError("Failed to start a M3 debug session",e);
			return false;
		}
		
		// connect to the debug subsystem
		if (!DebuggerSettings.isAutoConnect() || connectRemote(movexUser))
		{
			sendNotification(Messages.getString("DebugManager.info.ready")); //$NON-NLS-1$
			m_isStarted = true;
			return true;
		}
		stopDebugServer(true);
		sendNotification(Messages.getString("DebugManager.error.debugging_aborted")); //$NON-NLS-1$
		return false;
	}

	private void checkConfiguration(DebugSubsystem subSystem, String user)
	{
		String configuration = m_movexSystem.getConfigurationProperties().getName();
		
		if (!configuration.equals(subSystem.getConfiguration()) &&
			!"MVX".equals(configuration) &&
			"".equals(subSystem.getConfiguration())) {
			
			showWarning(Messages.getString("DebugManager.warn.wrong_subsystem", 
					new String[] { subSystem.getConfiguration(), configuration, user }), false);
		}
	}
	
	private void showWarning(final String msg, boolean sync) {
		show(msg,sync,MessageDialog.WARNING,Labels.getString("warning"));
	}

	private void show(final String msg, boolean sync, final int kind, final String title) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		Runnable runnable = new Runnable() {
            public void run() {
				MessageDialog.open(kind, display.getActiveShell(), title, msg, SWT.NONE);
            }
		};
		if (sync) {
			display.syncExec(runnable);
		} else {
			display.asyncExec(runnable);
		}
	}
	
	/**
	 * Gets an instance for the debug subsystem, attempting to use/start an existing
	 * subsystem if one exists, and connects the debugger to it.
	 * @return true if the debugger was connected to a debug subsystem
	 */
	private boolean connectSubsystem(M3Runtime m3Runtime,String configuration,String user)
	{
		DebugSubsystem subsystem = getSubsystem(m3Runtime, configuration,user);
		if (subsystem != null) {

			checkConfiguration(subsystem,user);
			
			// update the system
			sendNotification(Messages.getString("DebugManager.info.subsystem_connecting", //$NON-NLS-1$
					new String[]{subsystem.getName()})); 

			// connect the debugger
			if (connectTo(subsystem)) {

				if (!subsystem.isSandboxSupported() && m_movexSystem.getSandbox(user).hasChildren()) {
					// sandbox not enabled when it should be
					final Display display = PlatformUI.getWorkbench().getDisplay();
					display.asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openWarning(display.getActiveShell(),"Warning",
									Messages.getString("DebugManager.warn.sandbox_not_in_path"));
						}
					});
					LOGGER.warn("Files were deployed to sandbox but the sandbox functionality was not supported by this M3 system (version " + m_movexSystem.getVersion());
				}
				return true;
			}
		}
		else {
			sendNotification(Messages.getString("DebugManager.info.could_not_start_subsystem")); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Check if there is already an active debug subsystem or start a new one.
	 * @return The started/connected debug subsystem.
	 */
	private DebugSubsystem getSubsystem(M3Runtime m3Runtime,String configuration, String user) {
		m_isCancelled = false;
		
		DebugSubsystem subsystem = null;
		try {
			subsystem = m3Runtime.getActiveSubsystem(configuration,user);
		} catch (MAKException me) {
			LOGGER.error("Error while checking if there is an active debug subsystem",me);
		}
		
		if (subsystem != null && subsystem.hasValidConfiguration() ) {
			// attempt to shutdown the subsystem and then restart it
			if (okToShutdown(subsystem)) {
				try {
					m3Runtime.shutdownDebugSubsystem(subsystem);
					sleep(3000); // wait for the subsystem to be unavailable before starting again
					return getSubsystem(m3Runtime,configuration,user);
				} catch (MAKException me) {
					LOGGER.error("Failed to shutdown " + subsystem, me);
					return null;
				}
			} else {
				// the user cancelled starting the debug session
				m_isCancelled = true;
				return null;
			}
		} else {
			sendNotification(Messages.getString("DebugManager.info.subsystem_starting")); //$NON-NLS-1$
			try {
				m3Runtime.startDebugSubsystem(configuration,user);
				subsystem = m3Runtime.getActiveSubsystem(configuration,user);
			} catch (MAKException me) {
				LOGGER.error(me.getMessage(),me);
			}
		}
		return subsystem;
	}
	
	private boolean okToShutdown(DebugSubsystem subsystem) {

		class Result {
			private boolean m_value;
			public boolean getValue() { return m_value; }
			public void setValue(boolean v) { m_value = v; }
		}
		final Result result = new Result();
		
		final String msg = "A corresponding debug subsystem appears to be running:" +
		"\n" + subsystem.getName() + 
		"\nIt needs to be stopped before MAK can continue starting a debug session" + 
		"\n" + 
		"\nIf you want MAK to try to stop the debug subsystem and retry - click \"Retry\"" +
		"\n" +
		"\nIf you want to cancel starting a MAK debug session - click \"Cancel\"";
		final Display display = PlatformUI.getWorkbench().getDisplay();

		display.syncExec(new Runnable() {
			public void run() {
				MessageDialog dlg = new MessageDialog(display.getActiveShell(),"Problem",null, 
					msg,
					MessageDialog.WARNING,
					new String[] {"Retry","Cancel"},
					0);
				
				result.setValue(dlg.open() == 0);
			}
		});
		
		return result.getValue();
	}

	private boolean connectTo(DebugSubsystem subsystem) {
		try {
			// attach the remote debugger
			// Get a reference to the started/active server
			MovexDebugServer debugServer = MovexDebugServer.getInstance();
			if (debugServer != null)
			{
				int activePort = MovexDebugServer.getInstance().getLocalDebugPort();
				sendNotification("Local debug server listening on port: " + activePort);
				
				RequestThread rt = new RequestThread(subsystem.getRemoteURL(activePort), new UserCredentialsProvider());
	
				rt.start();
				sendNotification(Messages.getString("DebugManager.info.subsystem_connected")); //$NON-NLS-1$
				return true;
			}
			LOGGER.error("No debug server is started");
		} catch (MalformedURLException ex) {
			LOGGER.error("Couldn't connect to debug subsystem " + subsystem, ex);
			sendNotification("Couldn't connect to debug subsystem " + subsystem); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Ensure that the debug user is activate and try to connect to a
	 * running debug subsystem or possibly start one.
	 * @param user The user name of the active user
	 * @return true if a debug subsystem was connected
	 */
	private boolean connectRemote(String user) {
		try { 
			boolean debugUserActivated = false;
			M3Runtime m3Runtime = this.m_movexSystem.getRuntime(new UserCredentialsProvider());
			
			// 1. Try and activate the debug user
			if (!m3Runtime.isActiveDebugUser(user)) {
				sendNotification(Messages.getString("DebugManager.info.user_activating",new String[] {user}));
				if (!m3Runtime.activateDebugUser(user)) {
					sendNotification("Failed to activate debug user " + user);
					return false;
				}
				debugUserActivated = true;
			} else {
				sendNotification("Debug user was already active");
			}
			
			String configuration = m_movexSystem.getConfigurationProperties().getName();
			// 2. Start (or connect) to a debug subsystem
			if (m3Runtime.isActiveDebugUser(user)) {
				if (connectSubsystem(m3Runtime,configuration,user)) {
					return true;
				}
				if (debugUserActivated && !m_isCancelled) {
					// only deactivate the debug user if we were the one who activated it.
					m3Runtime.deactivateDebugUser(configuration,user);
					sendNotification(Messages.getString("DebugManager.info.user_deactivated",new String[] {user}));
				}
			} else {
				sendNotification(Messages.getString("DebugManager.info.could_not_activate_user"));
				sendNotification(Messages.getString("DebugManager.error.check_server_settings"));
			}
		} catch (MAKException me) {
			LOGGER.error("Error while connecting to the remote debug subsystem for user " + user,me.getCause());
		}
		return false;
	}

	/**
	 * Stop the server and the debug session. 
	 * @param autoShutDownSubSystem
	 * @return false if the server could not be stopped
	 */
	public boolean stopDebugServer(boolean autoShutDownSubSystem)
	{
		try
		{
			sendNotification(Messages.getString("DebugManager.info.stopping")); //$NON-NLS-1$
			
			if (!MovexDebugServer.isRunning()) {
				sendNotification(Messages.getString("DebugManager.info.server_not_started"));
				return true;
			}
			MovexDebugServer.stopServer();
			// Deactivate user
			if (autoShutDownSubSystem)
			{
				deactivateDebugUser();
			}
		}
		catch (MAKException e)
		{
			if (MovexDebugServer.isRunning())
			{
				MAKUIPlugin.getDefault().showError("Failed to stop the M3 debug session",e);
				return false;
			}
		}
		m_isStarted = false;
		sendNotification(Messages.getString("DebugManager.info.stopped")); //$NON-NLS-1$
		return true;
	}

	private void deactivateDebugUser() {
		if (m_isCancelled) {
			// nothing to do here 
			return;
		}
		
		try {
			M3Runtime m3Runtime = m_movexSystem.getRuntime(new UserCredentialsProvider());
			m3Runtime.deactivateDebugUser(m_movexSystem.getConfigurationProperties().getName(),m_movexUser);
			sendNotification(Messages.getString("DebugManager.info.user_deactivated",new String[] {m_movexUser}));
		} catch (MAKException me) {
			LOGGER.warn("Could not deactivate debug user " + m_movexUser, me);
			sendNotification(Messages.getString("DebugManager.error.could_not_deactivate_user",new String[] {m_movexUser}));
		}
	}

    /**
     * Create a new remote Java Application launch configuration
     * using the provided name.
     * @param configName name of the new configuration
     * @throws MAKException if the new configuration could not be saved
     */
    private void createNewRemoteApplicationLaunchConfiguration(String configName) throws MAKException 
    {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType confType = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION);
        try 
        {
        	ILaunchConfigurationWorkingCopy wc = confType.newInstance(null,configName);
        	
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,false);
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_SOURCE_PATH,false);
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
        	wc.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID,"org.eclipse.jdt.debug.ui.javaSourceLocator");
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,"");
        	List<String> sourcePathList = new ArrayList<String>();
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_SOURCE_PATH,sourcePathList);
        	Map<String, String> connectMap = new HashMap<String, String>();
        	connectMap.put("port","8000");
        	connectMap.put("hostname", "localhost");
        	wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap );
        	
            wc.doSave();

            if (LOGGER.isDebugEnabled())
            	LOGGER.debug("Added new configuration:" + configName);
            return;
        } 
        catch (CoreException e)
        {
        	throw new MAKException("Failed to add configuration",e);
        }
    }

	public void sendNotification(String msg) {
		setChanged();
		notifyObservers(msg);
	}
	
	public void update(Observable o, Object arg) {
		sendNotification(null);
	}
}
