/*
 * Wizard page whose only control is a MovexUISiteSelector. Each time its visibility changes it
 * hands the selector the MovexSystem the wizard currently holds, so the sites follow the system
 * built on the earlier page. It is marked complete at creation, so it never holds the wizard back.
 */
package com.galtarel.mak.ui.wizards.project;

import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.ui.common.widgets.movex.ui.MovexUISiteSelector;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public final class UIPathPage extends WizardPage implements IWizardPage {

	private static final String PAGE_NAME = "UI Paths";

	protected final MovexUISiteList m_movexUiSites;

	protected Button m_isMNEButton;

	protected Text m_basePath;
	protected Button m_baseBrowse;

	protected Button m_useDefaultPaths;

	protected Text m_viewSrcPath;
	protected Button m_viewSrcBrowse;

	protected Text m_languagePath;
	protected Button m_languageBrowse;

	protected Text m_fieldHelpPath;
	protected Button m_fieldBrowse;

	protected Table m_viewDplPaths;
	protected Button m_viewDplPathsAddButton;
	protected Button m_viewDplPathsRemoveButton;

	protected final EnvironmentProperties m_environmentProperties;
	protected ConfigurationProperties m_configurationProperties;

	private MovexUISiteSelector m_siteSelector;

	/**
	 * Wizard page for selecting the UI sites of a new project.
	 */
	UIPathPage(final EnvironmentProperties environmentProperties,
			final ConfigurationProperties configurationProperties,
			final MovexUISiteList uiSites) {
		super(PAGE_NAME);
		this.setTitle(PAGE_NAME);
		this.setDescription("Enter paths for language, field help and view defintions folders.");
		this.m_environmentProperties = environmentProperties;
		this.m_configurationProperties = configurationProperties;
		this.m_movexUiSites = uiSites;
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		composite.setLayoutData(layoutData);

		final GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		// The selector is created here, so setValues depends on createControl having run before
		// setVisible.
		this.m_siteSelector = new MovexUISiteSelector(composite, SWT.NONE, null);

		this.setPageComplete(true);
		this.setControl(composite);
	}

	private void setValues() {
		final NewProjectWizard wizard = (NewProjectWizard) this.getWizard();
		m_siteSelector.setM3System(wizard.getMovexSystem());
	}

	@Override
	public void setVisible(final boolean visible) {
		// Runs when the page is hidden as well as shown, pushing the wizard's current system each
		// time.
		this.setValues();

		super.setVisible(visible);
	}

}
