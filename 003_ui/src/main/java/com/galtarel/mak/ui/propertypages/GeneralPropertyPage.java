/*
 * Builds a project property page that shows the project's M3 server settings read-only and lets
 * the user edit the Movex user ID, preferred language, language file prefix and local BE cache
 * flag, and export the project's properties to a file. createContents resolves the project and its
 * MovexSystem, builds each group of widgets, then calls restoreDefaults to fill them from the
 * project. Edits stay in the widgets until performOk calls save, which writes them back to the
 * project. The export path field is validated on every edit and enables or disables the Export
 * button. That button merges environment, configuration, project description and UI site
 * properties into one file.
 */
package com.galtarel.mak.ui.propertypages;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.FilePropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.widgets.PathSelector;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.MAKDefaultValues;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Provides pages for a GeneralPropertyPage.
 * 
 */
public final class GeneralPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

  private static final Logger LOGGER = Logger.getLogger(GeneralPropertyPage.class);

  protected Button m_exportButton;
  protected Text m_propExportPath;
  protected Text m_languagePrefix;
  protected Button m_localBECacheCheckbox;
  /**
   * Set by any selection of the cache checkbox, even one that toggles it back; save uses it to
   * decide whether to ask about source attachment and write the cache flag, then clears it.
   */
  protected boolean m_cacheSettingChanged;

  private Combo m_languageCombo;
  private MovexSystem m_system;
  private Project m_project;
  private Text m_movexUserID;
  /**
   * Combo index of the project's preferred language, found by a case-insensitive match in
   * createLanguageSettings; stays 0, the first item, when there is no preference or no match, and
   * restoreDefaults selects it.
   */
  private int m_defaultLanguageIndex;

  /***************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
   **************************************************************************/
  protected Control createContents(Composite parent) {
    UIProject uiProj = (UIProject) getElement();
    m_project = uiProj.getProject();
    m_system = m_project.getMovexSystem();
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    composite.setLayout(layout);
    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
    composite.setLayoutData(layoutData);
    createM3Settings(composite);
    createMovexUserID(composite);
    createLanguageSettings(composite);
    createPropExportPath(composite);

    // Must follow the create calls, because it writes into the text fields, combo and checkbox
    // they build.
    restoreDefaults();
    setValid(true);
    return composite;
  }

  private void createM3Settings(Composite parent) {
    Group movexGroup = UILayoutUtil.createGroup(parent, "M3 settings", 2, false);

    Text serverAddr = UILayoutUtil.createTextEditor(movexGroup, "Server address:", 1);
    serverAddr.setText(m_system.getServerAddress());
    serverAddr.setEditable(false);

    Text serverPort = UILayoutUtil.createTextEditor(movexGroup, "Server port:", 1);
    serverPort.setText(m_system.getServerPort() + "");
    serverPort.setEditable(false);

    Text rootPath = UILayoutUtil.createTextEditor(movexGroup, "Root path:", 1);
    rootPath.setText(m_system.getRootPath().toOSString());
    rootPath.setEditable(false);

    Text configuration = UILayoutUtil.createTextEditor(movexGroup, "Configuration:", 1);
    configuration.setText(m_system.getConfigurationProperties().getName());
    configuration.setEditable(false);

    // Enabled only when the local cache folder from the preferences exists on disk and the project
    // supports caching; otherwise the state is shown but cannot be changed.
    m_localBECacheCheckbox = new Button(movexGroup, SWT.CHECK);
    m_localBECacheCheckbox.setEnabled(isCacheLocationSet()
        && m_project.isCacheSupported());
    m_localBECacheCheckbox.setText("Enable use of local BE cache");
    m_localBECacheCheckbox.addSelectionListener(new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {}
		@Override
		public void widgetSelected(SelectionEvent e) {
			m_cacheSettingChanged = true;
		}
	});
  }

  private boolean isCacheLocationSet() {
    String path = MAKPreferences.getLocalBECacheLocation();
    // A null preference and a path that does not exist both count as unset.
    if(path != null && new File(path).exists()) {
      return true;
    }
    return false;
  }

  private void createMovexUserID(Composite composite) {
    Group idGroup = UILayoutUtil.createGroup(composite, Labels.getString("MovexTab.User.title"), 2, false);
    m_movexUserID = UILayoutUtil.createTextEditor(idGroup, Labels.getString("MovexTab.User.id"), 1);
    m_movexUserID.setTextLimit(30);
    // The pattern given here, together with the 30-character limit, describes upper-case letters,
    // digits and underscores, 1 to 30 of them.
    TextUtil.applyAllowedInputFormat(m_movexUserID, "[A-Z0-9_]{1,30}", SWT.NONE);
  }

  private void createPropExportPath(Composite composite) {
    Group propExportGroup = UILayoutUtil.createGroup(composite, "Export project properties", 2, false);
    UILayoutUtil.createLabel(propExportGroup, "To file:").setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
    PathSelector exportPathSelector = new PathSelector(propExportGroup, SWT.NONE, true);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
    layoutData.widthHint = 300;
    exportPathSelector.setLayoutData(layoutData);
    m_propExportPath = exportPathSelector.getText();
    String defaultFileName = getDefaultFileName();
    IPath lastExportPath = MAKDefaultValues.getLastExportedPropertiesFile();
    // Reuses the folder of the last export but always swaps in this system's default file name,
    // e.g. a last export of /exp/old.properties becomes /exp/srv_6000_PRD.properties; with no last
    // export the workspace root folder is used.
    if (lastExportPath != null && lastExportPath.isEmpty() == false) {
      m_propExportPath.setText(lastExportPath.removeLastSegments(1).append(defaultFileName).toOSString());
    } else {
      m_propExportPath.setText(ResourcesPlugin.getWorkspace().getRoot().getLocation().append(defaultFileName)
          .toOSString());
    }
    // Added after the initial text is set, so the starting path is not validated until the user
    // edits it.
    m_propExportPath.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validateExportPath();
      }
    });
    m_exportButton = new Button(propExportGroup, SWT.PUSH);
    m_exportButton.setText("Export");
    m_exportButton.setEnabled(true);
    m_exportButton.addSelectionListener(new SelectionListener() {
		public void widgetSelected(SelectionEvent e) {
			exportProjectProperty();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			exportProjectProperty();
		}
	});
  }

  /**
   * Joins server address, port and configuration name with underscores, e.g. srv, 6000 and PRD
   * give srv_6000_PRD.properties; String.valueOf turns a null address into the text null instead
   * of failing.
   */
  private String getDefaultFileName() {
    MovexSystem system = m_project.getMovexSystem();
    return new StringBuilder(String.valueOf(system.getServerAddress())).append("_").append(system.getServerPort()).append("_").append(
        system.getConfigurationProperties().getName()).append(".properties").toString();
  }

  protected void validateExportPath() {
    String filename = m_propExportPath.getText();
    IPath filePath = new Path(filename);
    boolean validPath = true;
    // Clears any earlier error first so a path that is now valid leaves no stale message.
    setMessage(null, IMessageProvider.ERROR);
    // Checks run in order and stop at the first failure. Example: /exp/a.properties has two
    // segments, its folder /exp must exist, and its last segment has a dot, so it passes; a bare
    // a.properties has one segment, skips the first two checks and fails the third; empty text has
    // no segments and fails on length.
    if (filePath.segmentCount() > 1 && filePath.removeLastSegments(1).toFile().exists() == false) {
      setMessage("Invalid export path.", IMessageProvider.ERROR);
      validPath = false;
    } else if (filePath.segmentCount() > 0 && filePath.lastSegment().indexOf(".") == -1) {
      setMessage("Invalid export path. Must end with a file name and file extension.", IMessageProvider.ERROR);
      validPath = false;
    } else if (filePath.toString().length() < 4 || filePath.segmentCount() == 1) {
      setMessage("Invalid export path. Full export file path must be provided.", IMessageProvider.ERROR);
      validPath = false;
    }
    m_exportButton.setEnabled(validPath);
  }

  protected void exportProjectProperty() {
    try {
      // The path is remembered before anything is written, so it becomes the next default even if
      // the export then fails.
      MAKDefaultValues.setLastExportedPropertiesFile(new Path(m_propExportPath.getText()));
      IPath filePath = new Path(m_propExportPath.getText());
      PropertyStore exportFile = new FilePropertyStore(filePath);
      EnvironmentProperties environment = new EnvironmentProperties();
      IProject envProject = m_project.getEnvironmentProject();
      // Thrown here so a missing environment project goes through the same log-and-console
      // handling as other export failures.
      if (envProject == null) {
        throw new MAKException("No environment project found for " + m_project);
      }
      // The same environment store feeds both the environment properties and, later, the UI site
      // list.
      EnvironmentPropertyStore envStorage = new EnvironmentPropertyStore(envProject);
      environment.load(envStorage);
      // All four property sets are stored into the one FilePropertyStore in turn: environment,
      // configuration, project description, then UI sites.
      environment.store(exportFile);
      PropertyStore cfgStorage = new ResourcePropertyStore(m_project.getConfigurationProject());
      ConfigurationProperties cfgLangProperties = new ConfigurationProperties();
      cfgLangProperties.load(cfgStorage);
      cfgLangProperties.store(exportFile);
      ProjectDescription project = new ProjectDescription();
      project.load(cfgStorage);
      project.store(exportFile);
      MovexUISiteList uiSites = new MovexUISiteList();
      uiSites.load(envStorage);
      uiSites.store(exportFile);
      UIConsoleWriter2.getInstance().info("Property file " + filePath.toOSString() + " has been created.");
    } catch (MAKException e) {
      LOGGER.error("Failed to export properties for " + m_project, e);
      UIConsoleWriter2.getInstance().error("Failed to export properties");
    }
  }

  private void createLanguageSettings(Composite composite) {
    Group languageGroup = UILayoutUtil.createGroup(composite, Labels.getString("LocalTab.Lang.title"), 2, false);
    String preferedLangCode = m_project.getProperties().getPreferredLanguage();
    m_languageCombo = UILayoutUtil.createLanguageCombo(languageGroup, Labels.getString("LocalTab.Lang.text"),
        preferedLangCode, true);
    // An empty or null preference skips the search, leaving the default index at 0.
    if (preferedLangCode != null && preferedLangCode.length() > 0) {
      for (int i = 0; i < m_languageCombo.getItemCount(); i++) {
        if (preferedLangCode.equalsIgnoreCase(m_languageCombo.getItem(i))) {
          m_defaultLanguageIndex = i;
          break;
        }
      }
    }
    m_languagePrefix = UILayoutUtil.createTextEditor(languageGroup, Labels.getString("LocalTab.Prefix.text"), 1);
    m_languagePrefix.setTextLimit(3);
    m_languagePrefix.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Reset first so that fixing the text clears an earlier error, and an empty prefix counts
        // as valid. Example: AB passes the pattern but fails the length check, ab fails the
        // pattern, and ABC is valid.
        setMessage(null, IMessageProvider.ERROR);
        setValid(true);
        if (m_languagePrefix.getText().length() > 0) {
          if (!Pattern.matches("[A-Z]{1,3}", m_languagePrefix.getText())) {
            setMessage("Invalid language file prefix. Only upper case letters are valid.", IMessageProvider.ERROR);
            setValid(false);
            return;
          } else if (m_languagePrefix.getText().length() < 3) {
            setMessage("Language file prefix must be 3 chars long.", IMessageProvider.ERROR);
            setValid(false);
            return;
          }
        }
      }
    });
  }

  protected void performApply() {
    super.performApply();
  }

  protected void performDefaults() {
    restoreDefaults();
    super.performDefaults();
  }

  /**
   * Copies the widgets into the project; the source attachment question and the cache flag are
   * handled only when the checkbox was touched since the last save.
   */
  private void save() {
    m_project.setCustomPrefix(m_languagePrefix.getText());
    m_project.setMovexUser(m_movexUserID.getText());
    m_project.setPreferredLanguage(m_languageCombo.getItem(m_languageCombo.getSelectionIndex()));
    if(m_cacheSettingChanged) {
      // Cleared before the dialog so a later save without a new checkbox change does not ask
      // again.
      m_cacheSettingChanged = false;
      askForSourceAttachment();
      m_project.setBECacheEnabled(m_localBECacheCheckbox.getSelection());
    }
  }

  /**
   * Shows a yes/no question on the UI thread via syncExec, which blocks until the runnable
   * finishes, records the answer in the project description and only then stores it, so the store
   * sees the answer.
   */
  private void askForSourceAttachment() {
    final ProjectDescription pd = m_project.getProperties();
    final Display display = PlatformUI.getWorkbench().getDisplay();
	display.syncExec(new Runnable() {
		public void run() {
		pd.setUseSourceAttachment(MessageDialog.openQuestion(display.getActiveShell(),
		"", Messages.getString("GeneralPropertyPage.confirm.use_src_attachment")));
		}});
	m_project.store(pd);
  }
  
  private void restoreDefaults() {
    String userID = m_project.getProperties().getMovexUserID();
    // Falls back to the user name from the MAK preferences when the project has no user ID.
    if(userID == null) {
      userID = MAKPreferences.getUser();
    }
    m_movexUserID.setText(userID);
    m_languagePrefix.setText(m_project.getProperties().getCustomLanguagePrefix());
    m_languageCombo.select(m_defaultLanguageIndex);
    m_localBECacheCheckbox.setSelection(m_project.isCacheEnabled());
  }

  public boolean performOk() {
    // Writes the edits back before the base class finishes OK handling.
    save();
    return super.performOk();
  }
}
