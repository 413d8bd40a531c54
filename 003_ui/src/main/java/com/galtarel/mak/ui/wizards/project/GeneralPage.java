/*
 * Wizard page that edits the shared ProjectDescription: project type, local cache and source
 * attachment flags, user ID, preferred language and custom language-file prefix. createControl
 * builds the widgets and seeds the description with defaults from preferences. Each time the page
 * is shown, setVisible copies the description back into the widgets and revalidates while the
 * modify listeners are muted. After that, widget listeners call updateStatus, which writes widget
 * values into the description and completes the page only when the prefix is empty or exactly
 * three upper-case letters.
 */
package com.galtarel.mak.ui.wizards.project;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.util.UILayoutUtil;

import java.util.Locale;
import java.util.regex.Pattern;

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

class GeneralPage extends WizardPage implements IWizardPage
{
	private static final String PAGE_NAME = "General";

	/**
	 * Lets setVisible fill widgets without each programmatic change rerunning updateStatus; only
	 * the modify listeners check it, not the checkbox listeners.
	 */
	protected boolean m_enabledListeners;

	private Text m_languagePrefix;
	private Text m_movexUserID;
	private final ProjectDescription m_projectDescription;
	private Combo m_projectTypeCombo;
	private Combo m_preferedLanguage;
	private Button m_useCache;
	private Button m_useSourceAttachment;

	GeneralPage(final ProjectDescription projectDescription)
	{
		super(PAGE_NAME);
		setTitle(PAGE_NAME);
		setDescription("Select project type. Enter M3 user, prefered language and custom language file prefix.");
		m_projectDescription = projectDescription;
	}

	@Override
	public void createControl(final Composite parent)
	{
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(layoutData);
		createProjectType(composite);
		createMovexUserID(composite);
		createLanguageSettings(composite);
		// These defaults go into the description before the page is first shown, so setValues can
		// copy them into the widgets on setVisible.
		m_projectDescription.setMovexUser(MAKPreferences.getUser());
		m_projectDescription.setPreferredLanguage(getDefaultLanguageCode());
		m_projectDescription.setCustomPrefix("");
		final String localCachePath = MAKPreferences.getLocalBECacheLocation();
		// Cache use defaults to on only when a non-blank local cache location is configured, the
		// same rule the checkbox uses in createProjectType.
		m_projectDescription.setUseLocalCache(localCachePath != null && localCachePath.trim().length() > 0);
		setControl(composite);
	}

	private String getDefaultLanguageCode()
	{
		// Under LPD the language is fixed to "GB"; otherwise it is the country of the JVM default
		// locale, e.g. "SE" for a Swedish locale, or an empty string if the locale has no country.
		if (LPD.isEnabled())
		{
			return "GB";
		}
		else
		{
			return Locale.getDefault().getCountry();
		}
	}

	protected void updateStatus()
	{
		// The page is marked incomplete first, so an early return for a bad prefix leaves it
		// incomplete; user, cache and source attachment are copied only after the prefix passes.
		setPageComplete(false);
		setMessage(null, WizardPage.ERROR);
		// The combo label is the data key registered in createProjectType, so this maps the
		// visible text back to its ProjectType object.
		m_projectDescription.setProjectType((Projects.ProjectType) m_projectTypeCombo.getData(m_projectTypeCombo.getText()));
		// A negative index means no language item is selected, so the description keeps its
		// previous language.
		if (m_preferedLanguage.getSelectionIndex() >= 0)
		{
			m_projectDescription.setPreferredLanguage(m_preferedLanguage.getText());
		}

		final String prefix = m_languagePrefix.getText();
		if (prefix.length() > 0)
		{
			// The pattern rejects anything but one to three upper-case letters; with the length
			// check below only exactly three pass, e.g. "ABC" is accepted, "AB" fails on length
			// and "ab1" fails the pattern.
			if (!Pattern.matches("[A-Z]{1,3}", m_languagePrefix.getText()))
			{
				setMessage("Invalid language file prefix. Only upper case letters are valid.", WizardPage.ERROR);
				return;
			}

			if (m_languagePrefix.getText().length() < 3)
			{
				setMessage("Language file prefix must be 3 chars long.", WizardPage.ERROR);
				return;
			}

			m_projectDescription.setCustomPrefix(m_languagePrefix.getText());
		}
		else
		{
			// An empty field clears any prefix stored earlier, for example by an import on the
			// start page.
			m_projectDescription.setCustomPrefix("");
		}

		m_projectDescription.setMovexUser(m_movexUserID.getText());
		m_projectDescription.setUseLocalCache(m_useCache.getSelection());
		m_projectDescription.setUseSourceAttachment(m_useSourceAttachment.getSelection());

		// Stores the source-attachment choice under the checkbox label as key; createProjectType
		// reads it back as the checkbox's initial state.
		DialogSettings.put("recent", m_useSourceAttachment.getText(), Boolean.toString(m_useSourceAttachment.getSelection()));

		setPageComplete(true);
	}

	private void setValues()
	{
		final Projects.ProjectType selType = m_projectDescription.getProjectType();
		final String[] types = m_projectTypeCombo.getItems();
		int selection = 0;
		// There is no break, so the last matching label wins; if nothing matches, index 0 is
		// selected.
		for (int i = 0; i < types.length; i++)
		{
			if (types[i].equals(selType.toString()))
			{
				selection = i;
			}
		}
		m_projectTypeCombo.select(selection);
		final String userID = m_projectDescription.getMovexUserID();
		if (userID != null && userID.length() > 0)
		{
			// Pads with ten spaces, cuts to ten characters and trims, so "ABCDEFGHIJKL" becomes
			// "ABCDEFGHIJ" and "AB" stays "AB", matching the 10-character text limit.
			m_movexUserID.setText((userID + "          ").substring(0, 10).trim());
		}
		setLanguageValues();
	}

	private void setLanguageValues()
	{
		final String preferedLanguage = m_projectDescription.getPreferredLanguage();
		if (preferedLanguage != null && preferedLanguage.length() > 0)
		{
			// Comparison ignores case; if no item matches, the combo keeps its current selection.
			for (int i = 0; i < m_preferedLanguage.getItemCount(); i++)
			{
				if (preferedLanguage.equalsIgnoreCase(m_preferedLanguage.getItem(i)))
				{
					m_preferedLanguage.select(i);
					break;
				}
			}
		}
		final String customPrefix = m_projectDescription.getCustomLanguagePrefix().trim();
		if (customPrefix != null && customPrefix.length() > 0)
		{
			m_languagePrefix.setText(customPrefix);
		}
	}

	@Override
	public void setVisible(final boolean visible)
	{
		// Listeners are muted while setValues fills the widgets, then the single explicit
		// updateStatus validates the final state before listeners are re-enabled.
		m_enabledListeners = false;
		setValues();
		updateStatus();
		m_enabledListeners = true;
		super.setVisible(visible);
	}

	private void createProjectType(final Composite composite)
	{
		final Group projectTypeGroup = UILayoutUtil.createGroup(composite, Labels.getString("LocalTab.Project.title"), 2, true);
		UILayoutUtil.createLabel(projectTypeGroup, Labels.getString("LocalTab.Project.select_type"));
		// Read-only, so the combo text is always one of the labels added below, which are also the
		// setData keys used in updateStatus.
		m_projectTypeCombo = new Combo(projectTypeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		final Projects.ProjectType[] types = Projects.getTypes();
		for (int i = 0; i < types.length; i++)
		{
			m_projectTypeCombo.add(types[i].toString());
			m_projectTypeCombo.setData(types[i].toString(), types[i]);
			// Preselects the JAVA type; setValues later replaces this with the description's type
			// when the page is shown.
			if (types[i].equals(Projects.JAVA))
			{
				m_projectTypeCombo.select(i);
			}
		}
		m_projectTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		m_projectTypeCombo.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				if (m_enabledListeners)
				{
					updateStatus();
				}
			}
		});

		m_useCache = new Button(projectTypeGroup, SWT.CHECK);
		m_useCache.setText("Use local cache");

		final String localCachePath = MAKPreferences.getLocalBECacheLocation();
		m_useCache.setSelection(localCachePath != null && localCachePath.trim().length() > 0);
		// Disabled when no cache location is configured, so caching cannot be switched on without
		// one.
		m_useCache.setEnabled(localCachePath != null && localCachePath.trim().length() > 0);
		// SWT sends selection events only for user clicks, not for setSelection calls, so this
		// listener calls updateStatus without checking m_enabledListeners.
		m_useCache.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			public void widgetSelected(final SelectionEvent e)
			{
				updateStatus();
			}
		});

		m_useSourceAttachment = new Button(projectTypeGroup, SWT.CHECK);
		m_useSourceAttachment.setText("Use source attachments");
		// Boolean.parseBoolean returns false for a missing setting, so the box starts unchecked
		// until a choice has been saved by updateStatus.
		m_useSourceAttachment.setSelection(Boolean.parseBoolean(DialogSettings.get("recent", m_useSourceAttachment.getText())));
		m_useSourceAttachment.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			public void widgetSelected(final SelectionEvent e)
			{
				updateStatus();
			}
		});
	}

	private void createMovexUserID(final Composite composite)
	{
		final Group idGroup = UILayoutUtil.createGroup(composite, Labels.getString("MovexTab.User.title"), 2, false);
		m_movexUserID = UILayoutUtil.createTextEditor(idGroup, Labels.getString("MovexTab.User.id"), 1);
		// The limit of 10 matches the allowed-input pattern below (up to ten upper-case letters,
		// digits or underscores) and the truncation in setValues.
		m_movexUserID.setTextLimit(10);
		TextUtil.applyAllowedInputFormat(m_movexUserID, "[A-Z0-9_]{1,10}", 0);
		m_movexUserID.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				if (m_enabledListeners)
				{
					updateStatus();
				}
			}
		});
	}

	private void createLanguageSettings(final Composite composite)
	{
		final Group languageGroup = UILayoutUtil.createGroup(composite, Labels.getString("LocalTab.Lang.title"), 2, false);
		m_preferedLanguage = UILayoutUtil.createLanguageCombo(languageGroup, Labels.getString("LocalTab.Lang.text"), null, true);
		m_preferedLanguage.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				if (m_enabledListeners)
				{
					updateStatus();
				}
			}
		});
		m_languagePrefix = UILayoutUtil.createTextEditor(languageGroup, Labels.getString("LocalTab.Prefix.text"), 1);
		m_languagePrefix.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent e)
			{
				if (m_enabledListeners)
				{
					updateStatus();
				}
			}
		});
		// The 3-character limit matches the prefix rule enforced in updateStatus.
		m_languagePrefix.setTextLimit(3);
	}
}
