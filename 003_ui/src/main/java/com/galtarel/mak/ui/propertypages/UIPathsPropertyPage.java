/*
 * Builds a property page that shows a MovexUISiteSelector for the project's Movex system and keeps
 * that system's UI site list in step with the environment project's property store. createContents
 * looks up the environment project and the site list; a missing environment project is logged and
 * shown as an error, and a missing system leaves the list null, which the save, cancel and
 * defaults steps each check. Apply and OK store the list to the environment store, while Cancel
 * and Restore Defaults load it from there.
 */
package com.galtarel.mak.ui.propertypages;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.ui.common.widgets.movex.ui.MovexUISiteSelector;
import com.galtarel.mak.ui.model.UIProject;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Provides pages for a Environment property.
 */
public final class UIPathsPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

  private static final Logger LOGGER = Logger.getLogger(UIPathsPropertyPage.class);

  /** The environment project. */
  protected IProject m_environmentProject;
  /**
   * Null when the project has no Movex system; save, cancel and defaults then skip it.
   */
  private MovexUISiteList m_movexUiSites;

  /***************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
   **************************************************************************/
  protected Control createContents(Composite parent) {
    UIProject uiProj = (UIProject) getElement();
    m_environmentProject = uiProj.getProject().getEnvironmentProject();
    if (m_environmentProject == null) {
      LOGGER.error("Failed to retrieve environment project for " + uiProj);
      // The page still opens; the message points the user to the log.
      setMessage("Internal errors (see mak.log for details)", IMessageProvider.ERROR);
    }
    MovexSystem system = uiProj.getProject().getMovexSystem();
    if (system != null) {
      m_movexUiSites = system.getMovexUISites();
    }
    Composite composite = new Composite(parent, SWT.NONE);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
    composite.setLayoutData(layoutData);
    composite.setLayout(new GridLayout(2, false));
    // The selector is given the system rather than the cached list, and the page keeps no
    // reference to it.
    new MovexUISiteSelector(composite, SWT.NONE, uiProj.getProject().getMovexSystem());
    return composite;
  }

  /***************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
   **************************************************************************/
  protected void performDefaults() {
    super.performDefaults();
    if (m_movexUiSites != null) {
      m_movexUiSites.load(getPropertyStore());
    }
  }

  /**
   * Builds a new store over the environment project on each call.
   */
  private PropertyStore getPropertyStore() {
    return new EnvironmentPropertyStore(m_environmentProject);
  }

  /***************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#performCancel()
   **************************************************************************/
  public boolean performCancel() {
    // Reads the list back from the environment store on cancel; skipped when either the list or
    // the environment project is missing.
    if ((m_movexUiSites != null) && (m_environmentProject != null)) {
      m_movexUiSites.load(getPropertyStore());
    }
    return super.performCancel();
  }

  /*****************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#performApply()
   ****************************************************************************/
  protected void performApply() {
    // Stores before the base class runs, the same order as performOk.
    save();
    super.performApply();
  }

  private void save() {
    if (m_movexUiSites != null) {
      m_movexUiSites.store(getPropertyStore());
    }
  }

  /*****************************************************************************
   * @see org.eclipse.jface.preference.PreferencePage#performOk()
   ****************************************************************************/
  public boolean performOk() {
    save();
    return super.performOk();
  }
}
