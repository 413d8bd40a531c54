/*
 * First wizard page, choosing where initial settings come from: an exported properties file, an
 * existing environment project in the workspace, or new default settings; under LPD only the
 * environment combo is built. Each choice starts with clearValues and then fills the environment
 * properties, UI site list and project description shared with the wizard, so values from an
 * earlier choice do not mix in. updateStatus disables controls of unselected options, blocks an
 * environment project containing a .svn folder when the team support bundle is missing, and
 * completes the page only when settings were loaded or new settings are chosen.
 */
package com.galtarel.mak.ui.wizards.project;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.FilePropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.PathSelector;
import com.galtarel.mak.ui.util.MAKDefaultValues;
import com.galtarel.mak.ui.util.UILayoutUtil;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

class StartPage extends WizardPage implements IWizardPage
{
	private static final Logger LOGGER = Logger.getLogger(StartPage.class);
	private static final String PAGE_NAME = "Start";

	protected Text m_propFilePathText;
	protected IPath m_propFilePath;
	protected Button m_importButton;
	protected Button m_envButton;
	protected Combo m_envCombo;
	protected final EnvironmentProperties m_environmentProperties;
	/**
	 * True after settings were loaded from a file or environment project; false after an invalid
	 * path or deselecting import; updateStatus uses it to allow completion.
	 */
	protected boolean m_importProperties;
	protected IProject m_selectedEnvProject;
	protected MovexUISiteList m_movexUiSites;
	protected ProjectDescription m_projectProperties;
	private Button m_newButton;

	StartPage(final EnvironmentProperties env, final MovexUISiteList uiSites, final ProjectDescription projectDescription)
	{
		super(PAGE_NAME);
		setTitle("Create new MAK project");
		setDescription("Create a new project by import project settings or enter new settings.");
		m_environmentProperties = env;
		m_movexUiSites = uiSites;
		m_projectProperties = projectDescription;
	}

	@Override
	public void createControl(final Composite parent)
	{
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;

		composite.setLayout(layout);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(layoutData);

		// Under LPD the radio buttons and file field are never created, and updateStatus reads
		// them only when LPD is not enabled.
		if (!LPD.isEnabled())
		{
			addAllProjectCreationControls(composite);
		}
		else
		{
			createEnvCombo(composite);
		}

		setControl(composite);
		// Sets the initial completion state; with "New settings" preselected the page starts
		// complete.
		updateStatus();
	}

	private void addAllProjectCreationControls(final Composite composite)
	{
		m_importButton = new Button(composite, SWT.RADIO);
		m_importButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				m_propFilePathText.setEditable(m_importButton.getSelection());
				if (m_importButton.getSelection())
				{
					// An empty field is prefilled with the last exported file; setText fires the
					// field's modify listener, which validates and loads that file.
					if (m_propFilePathText.getText() == null || m_propFilePathText.getText().trim().length() < 1)
					{
						m_propFilePathText.setText(MAKDefaultValues.getLastExportedPropertiesFile().toOSString());
					}
					else
					{
						if (validatePropFilePath())
						{
							setPropertyValues();
							updateStatus();
						}
					}
				}
				else
				{
					// Deselecting import clears the flag but leaves already loaded values in
					// place.
					m_importProperties = false;
				}
				updateStatus();
			}
		});

		createImport(composite);

		m_envButton = new Button(composite, SWT.RADIO);
		m_envButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Only enables the combo; settings are loaded when an entry is picked, through the
				// combo's modify listener.
				m_envCombo.setEnabled(m_envButton.getSelection());
				updateStatus();
			}
		});

		createEnvCombo(composite);

		m_newButton = new Button(composite, SWT.RADIO);
		m_newButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Choosing new settings resets all shared state to defaults, discarding anything
				// imported before.
				clearValues();
				updateStatus();
			}
		});

		UILayoutUtil.createLabel(composite, "New settings");
		m_newButton.setSelection(true);
	}

	protected void clearValues()
	{
		m_environmentProperties.clear();
		// New settings start from a cleared environment with port 6666 and the JAVA project type.
		m_environmentProperties.setServerPort(6666);
		m_movexUiSites.clear();
		m_projectProperties.clear();

		m_projectProperties.setMovexUser(MAKPreferences.getUser());
		m_projectProperties.setPreferredLanguage(getDefaultLanguageCode());
		m_projectProperties.setProjectType(Projects.JAVA);
	}

	private String getDefaultLanguageCode()
	{
		if (LPD.isEnabled())
		{
			return "GB";
		}
		else
		{
			return Locale.getDefault().getCountry();
		}
	}

	private void createImport(final Composite composite)
	{
		final Group importPropGroup = UILayoutUtil.createGroup(composite, "Import project settings from file", 1, true);

		final PathSelector propFileSelector = new PathSelector(importPropGroup, SWT.NONE, true);
		m_propFilePathText = propFileSelector.getText();
		// Every edit revalidates, so a path is loaded as soon as it names an existing regular
		// file.
		m_propFilePathText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				if (validatePropFilePath())
				{
					setPropertyValues();
				}
				updateStatus();
			}
		});
	}

	private void createEnvCombo(final Composite composite)
	{
		final Group envGroup = UILayoutUtil.createGroup(composite, "Get settings from an environment in the workspace", 1, true);

		m_envCombo = new Combo(envGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		m_envCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		m_envCombo.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				// The combo holds only names, so the project is found again by name before its
				// settings are loaded.
				m_selectedEnvProject = getSelectedProject();
				getSettingsFromProject();
				updateStatus();
			}

			// Matches the combo text against the current environment projects ignoring case,
			// returning null when none matches.
			private IProject getSelectedProject()
			{
				final String selEnv = m_envCombo.getText();
				final List<IProject> projectList = Projects.getEnvironmentProjects();
				for (int i = 0; i < projectList.size(); i++)
				{
					final IProject project = (projectList).get(i);
					if (selEnv.equalsIgnoreCase(project.getName()))
					{
						return project;
					}
				}

				return null;
			}
		});

		// Items are project names in the order Projects.getEnvironmentProjects returns them.
		final List<IProject> projectList = Projects.getEnvironmentProjects();
		for (int i = 0; i < projectList.size(); i++)
		{
			final IProject project = (projectList).get(i);
			m_envCombo.add(project.getName());
		}
	}

	protected void updateStatus()
	{
		setMessage(null, ERROR);

		if (!LPD.isEnabled())
		{
			// This only disables; re-enabling happens in the radio button listeners.
			if (!m_importButton.getSelection())
			{
				m_propFilePathText.setEditable(false);
			}

			if (!m_envButton.getSelection())
			{
				m_envCombo.setEnabled(false);
			}
		}

		// Under LPD the environment combo is the only source, so the .svn check always applies
		// there.
		if (svnInvalidityCheck(LPD.isEnabled() ? true : m_envButton.getSelection()))
		{
			setMessage("The selected project is SVN enabled. To be able to use it you must have the MAK SVN Team Support plug-in installed",
				ERROR);
			setPageComplete(false);
			return;
		}

		// Under LPD the page is complete without a loaded environment; otherwise, e.g. import
		// selected with no valid file, m_importProperties is false and the page stays incomplete.
		setPageComplete(LPD.isEnabled() ? true : m_importProperties || m_newButton.getSelection());
	}

	private boolean svnInvalidityCheck(final boolean isEnvSelected)
	{
		if (isEnvSelected)
		{
			if ((m_selectedEnvProject != null) && (isSVNEnabled(m_selectedEnvProject)) && !isMakSvnPluginInstalled())
			{
				return true;
			}
		}

		return false;
	}

	private boolean isSVNEnabled(final IProject project)
	{
		// A project counts as version-controlled when a .svn entry exists directly under its
		// location.
		return project.getLocation().append(".svn").toFile().exists();
	}

	private boolean isMakSvnPluginInstalled()
	{
		// Platform.getBundle returns null when no bundle with that symbolic name is installed.
		if (Platform.getBundle("com.infor.mak.ui.team.svn") != null)
		{
			return true;
		}
		return false;
	}

	protected void getSettingsFromProject()
	{
		clearValues();
		if (m_selectedEnvProject == null)
		{
			final String mess = "Could not find environment project";
			LOGGER.error(mess);
			MAKUIPlugin.getDefault().showError(getShell(), mess, null);
		}

		final EnvironmentPropertyStore envStore = new EnvironmentPropertyStore(m_selectedEnvProject);
		m_environmentProperties.load(envStore);
		// Marks settings as loaded, which lets updateStatus complete the page outside LPD.
		m_importProperties = true;
	}

	protected boolean validatePropFilePath()
	{
		// The path is rebuilt from the field on each call and kept in m_propFilePath, which
		// setPropertyValues then reads, so validation must succeed before loading.
		m_propFilePath = new Path(m_propFilePathText.getText());
		setMessage(null, ERROR);
		if (m_propFilePath.toFile().exists() && m_propFilePath.toFile().isFile())
		{
			return true;
		}
		else if (!m_propFilePath.isEmpty())
		{
			setMessage("Invalid property file path", ERROR);
		}
		m_importProperties = false;
		return false;
	}

	protected void setPropertyValues()
	{
		// Clears first so fields missing from the file do not keep values from an earlier choice.
		clearValues();
		final PropertyStore storage = new FilePropertyStore(m_propFilePath);
		m_environmentProperties.load(storage);
		m_movexUiSites.load(storage);
		m_movexUiSites.setDirty();
		m_projectProperties.load(storage);
		m_importProperties = true;
		// Saves the path so that selecting import again with an empty field prefills this file.
		MAKDefaultValues.setLastExportedPropertiesFile(m_propFilePath);
	}
}
