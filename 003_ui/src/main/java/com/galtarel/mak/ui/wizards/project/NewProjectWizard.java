/*
 * Eclipse new-project wizard that owns the ProjectDescription, environment properties,
 * configuration properties and UI site list, and passes them to its pages in the order Start,
 * System, General. createMovexSystem builds a runtime from the environment properties, stores
 * class and view paths in the configuration, and keeps the resulting MovexSystem in m_system.
 * performFinish refuses to finish until such a system exists, then hands creation to the factory
 * registered for the chosen project type.
 */
package com.galtarel.mak.ui.wizards.project;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.projects.ProjectFactory;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public final class NewProjectWizard extends Wizard implements INewWizard
{
	private final ProjectDescription m_projectDescription;
	/**
	 * Shared with StartPage and SystemPage, which fill them in; createMovexSystem reads them to
	 * build the system.
	 */
	private final EnvironmentProperties m_environmentProperties = new EnvironmentProperties();
	private final ConfigurationProperties m_configurationProperties = new ConfigurationProperties();
	private final MovexUISiteList m_movexUiSites;
	private MovexSystem m_system;

	public NewProjectWizard()
	{
		super();
		m_projectDescription = new ProjectDescription();
		// Starts with the first registered project type until a page sets another.
		m_projectDescription.setProjectType(Projects.getTypes()[0]);
		m_movexUiSites = new MovexUISiteList();
	}

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection)
	{
		setWindowTitle("New MAK Project");
	}

	@Override
	public void addPages()
	{
		addPage(new StartPage(m_environmentProperties, m_movexUiSites, m_projectDescription));
		addPage(new SystemPage(m_environmentProperties, m_configurationProperties));
		addPage(new GeneralPage(m_projectDescription));
	}

	@Override
	public boolean performFinish()
	{
		// m_system stays null until createMovexSystem completes, so finishing earlier shows an
		// error and returns false to keep the wizard open.
		if (m_system == null)
		{
			final IStatus status = new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getPluginName(), IStatus.ERROR,
				"Internal MAK error. Movex system could not be set", null);
			ErrorDialog.openError(getShell(), "Error", "Could not create the project", status);
			return false;
		}
		final ProjectFactory factory = Projects.getFactory(m_projectDescription.getProjectType());
		factory.create(m_system, m_projectDescription, "Creating project for " + m_configurationProperties.getName());
		return true;
	}

	public MovexSystem createMovexSystem() throws MAKException
	{
		// Cleared first so that if any step below throws, m_system stays null and performFinish
		// blocks finishing.
		m_system = null;
		Cursor busy = null;
		try
		{
			// A busy cursor is shown while the runtime is contacted; the finally block resets the
			// shell cursor and disposes the Cursor, since SWT cursors hold OS resources until
			// disposed.
			busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
			getShell().setCursor(busy);
			final UserCredentialsProvider credentialsProvider = new UserCredentialsProvider();
			final M3Runtime m3Runtime = M3RuntimeFactory.getRuntime(m_environmentProperties.getServerRootPath().toString(),
				m_environmentProperties.getServerAddress(), m_environmentProperties.getServerPort(), credentialsProvider);
			// Both paths are looked up by configuration name, so the name must already be set on
			// m_configurationProperties.
			m_configurationProperties.setClassPath(m3Runtime.getClassPath(m_configurationProperties.getName()));
			m_configurationProperties.setViewPath(m3Runtime.getViewPath(m_configurationProperties.getName()));
			// The environment project, if one exists for this ID, decides which UI site list is
			// passed to the system.
			final IProject project = Projects.getEnvironmentProjectFromId(m_environmentProperties.getId());
			m_system = MovexSystemFactory.newMovexSystem(m_environmentProperties, m_configurationProperties, getUISitesToUse(project));
		}
		finally
		{
			getShell().setCursor(null);
			if (busy != null)
			{
				busy.dispose();
			}
		}
		return m_system;
	}

	private MovexUISiteList getUISitesToUse(final IProject project)
	{
		// Without an existing environment project the wizard's own list is used, even when it is
		// empty.
		if (project == null)
		{
			return m_movexUiSites;
		}

		// Fall back to the UI sites stored in the existing environment project
		if (m_movexUiSites.isEmpty())
		{
			// Loads into a new list, so the wizard's shared list is left unchanged.
			final MovexUISiteList tmp = new MovexUISiteList();
			tmp.load(new EnvironmentPropertyStore(project));
			return tmp;
		}
		return m_movexUiSites;
	}

	private boolean confirmUseExisting()
	{
		return WorkspaceUtil.confirmYesNo("Please Confirm", Messages.getString("NewProjectWizard.info.confirm_use_existing"));
	}

	public MovexSystem getMovexSystem()
	{
		return m_system;
	}
}
