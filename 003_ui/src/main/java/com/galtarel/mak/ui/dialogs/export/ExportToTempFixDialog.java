/*
 * Collects the settings for exporting the checked action logs into a tempfix. The settings are a
 * fix-folder filter in the header, a prefix, a name, a destination directory and a keep-locks
 * flag. Listeners on the name and destination fields rerun isValid, which enables OK only when
 * every check passes. getExportHandler copies the current widget values into a
 * TempfixExportHandler. Its export creates the tempfix through the Movex system, adds the selected
 * entities, closes it, marks non-customer logs approved and releases matching locks.
 * createNamePrefixControls reads m_fixFolderCombo, so the header area must already exist when the
 * type-specific controls are built.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManager;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Fills the dialog's type-specific area and supplies the handler that performs the tempfix export.
 */
public final class ExportToTempFixDialog extends AbstractActionLogExportDialog {

  protected static final Logger LOGGER = Logger.getLogger(ExportToTempFixDialog.class);
  
  private static final String USE_DELTA_LANGUAGE = "UseDeltaLanguage";
  /**
   * Settings key for the keep-locks checkbox's initial state; "false" is passed as the fallback
   * value.
   */
  private static final String KEEP_LOCKS = "KeepLocks";

  /**
   * Header filter whose items HFix, TFix and VFix sit at indices 0 to 2, matching the prefix
   * combo's item order.
   */
  protected Combo m_fixFolderCombo;
  protected Combo m_namePrefixCombo;
  protected Text m_destinationPathText; 
  protected ModifyListener m_destinationPathTextListener; 
  private Text m_nameText;
  /**
   * The name most recently filled in automatically, so isNameProvided can tell a typed name from
   * an auto-filled one.
   */
  private String m_defaultName;
  private Button m_keepLocksCheck;

  public ExportToTempFixDialog(Shell parentShell, IStructuredSelection selection) {
    super(parentShell, selection);
  }

  @Override
  protected void initialized() {
    // Pre-fills the name with the id of the only selected action log, but only if the name field
    // is still blank.
    setDefaultName();
  }
  
  @Override
  protected void createTypeSpecificControls(Composite parent) {
    setTitle("Export To Tempfix");
    GridLayout layout = new GridLayout();
    // Five columns fit each row. The first row holds the Prefix label and combo, the Name label
    // and field, and an empty label. The second holds the Destination label, the path field
    // spanning three columns and the browse button. Keep-locks then spans all five.
    layout.numColumns = 5;
    parent.setLayout(layout);
    
    createNameGroup(parent);
    createDestinationControls(parent);
    
    createKeepLocksControls(parent);
  }

  /**
   * Keeps the prefix index in step with the header filter. Clearing the name fires its modify
   * listener, so validation reruns and flags the empty name.
   */
  protected void updateFixFolderSelection(int fixFolderSelection) {
    setFixFolder(fixFolderSelection);
    m_namePrefixCombo.select(fixFolderSelection);
    m_nameText.setText("");
  }

  private void createNameGroup(Composite parent) {
    createNamePrefixControls(parent);
    createNameControls(parent);
  }

  private void createNamePrefixControls(Composite parent) {
    new Label(parent, SWT.NONE).setText("Prefix:");
    m_namePrefixCombo = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);
    // Items are added in index order 0, 1, 2, so a header index selects the matching prefix.
    m_namePrefixCombo.add(MovexCst.getFixFolder(0));
    m_namePrefixCombo.add(MovexCst.getFixFolder(1));
    m_namePrefixCombo.add(MovexCst.getFixFolder(2));  
    // Starts with the same fix folder the header filter shows; this throws if the header combo has
    // not been created yet.
    m_namePrefixCombo.select(m_fixFolderCombo.getSelectionIndex());
    
    GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false, false);
    layoutData.widthHint = 50;
    m_namePrefixCombo.setLayoutData(layoutData);
    
    // Counts the distinct fix types across all checked logs. For example, two logs with types A
    // and B give a set of size 2 and disable the prefix, so getPrefix returns null and isValid
    // skips the prefix check. No checked logs give size 0 and keep the prefix enabled.
    m_exportSelector.addActionLogCheckStateListener(new ICheckStateListener () {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        Object[] checkedObjects = ((CheckboxTableViewer) event.getSource()).getCheckedElements();
        Set<String> fixTypes = new HashSet<String>();
        for (int i = 0; i < checkedObjects.length; i++) {
          String[] tmp = ((ActionLog) checkedObjects[i]).getFixTypes();
          for (int j = 0; j < tmp.length; j++) {
            fixTypes.add(tmp[j]);
          }
        }
        if(fixTypes.size() > 1) {
          m_namePrefixCombo.setEnabled(false);
        } else {
          m_namePrefixCombo.setEnabled(true);
        }
      }
    });
  }

  @Override
  protected boolean isValid() {    
    // Checks run in a fixed order and stop at the first failure, whose message is shown and which
    // disables OK. The first three failures are flagged as errors; the prefix and action-log
    // messages carry no type.
    if (m_destinationPathText.getText().trim().length() < 1) {
      setMessage("Destination path must be supplied", IMessageProvider.ERROR);
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      
      return false;
    }
    if (!new Path(m_destinationPathText.getText()).toFile().exists()) {
      setMessage("The supplied destination path does not exist", IMessageProvider.ERROR);
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      
      return false;
    }
    if (m_nameText.getText().trim().length() < 1) {
      setMessage("A name for the tempfix must be supplied", IMessageProvider.ERROR);
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      
      return false;
    }
    // A prefix is required only while the combo is enabled, that is while the checked logs share
    // at most one fix type.
    if (m_namePrefixCombo.isEnabled() && m_namePrefixCombo.getSelectionIndex() < 0) {
      setMessage("A prefix must be selected");
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      
      return false;
    }
    if (getExportData().listSelectedActionLogs().length == 0) {
      setMessage("An Action Log must be selected");
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      
      return false;
    }
      
    getButton(IDialogConstants.OK_ID).setEnabled(true);
    return true;
  }
  
  private void createNameControls(Composite parent) {
    new Label(parent, SWT.NONE).setText("Name:");
    m_nameText = new Text(parent, SWT.BORDER);
    
    // The 30-character limit matches the upper bound of the allowed-input pattern of letters,
    // digits and hyphens.
    m_nameText.setTextLimit(30);
    TextUtil.applyAllowedInputFormat(m_nameText, "[a-zA-Z0-9\\-]{1,30}", 2);
    
    GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false, false);
    layoutData.widthHint = 100;
    m_nameText.setLayoutData(layoutData);
    // Each edit clears the old message and revalidates, so OK tracks the field as the user types.
    m_nameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
          setMessage(null);
          isValid();
      }
    }); 
    
    // Empty label filling the fifth column of the first row.
    new Label(parent, SWT.NONE).setText("");
    // Auto-names only while the user has not typed a name of their own. Checking a single log "X"
    // sets the name to "X". Checking a second log leaves "X" equal to the default, so it is
    // replaced by "".
    m_exportSelector.addActionLogCheckStateListener(new ICheckStateListener () {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        Object[] checkedObjects = ((CheckboxTableViewer) event.getSource()).getCheckedElements();
      
        if (!ExportToTempFixDialog.this.isNameProvided()) {
        
          if (checkedObjects.length == 1) {
            setDefaultName(((ActionLog) checkedObjects[0]).getId());
          } else {
            setDefaultName("");
          }
        }                  
      }
    });   
  }

  protected boolean isNameProvided() {
    // True only when the text is non-blank and differs from the last auto-filled name.
    if (m_nameText.getText().trim().length() > 0 && !m_nameText.getText().equals(m_defaultName)) {
      return true;
    }
    return false;
  }

  protected void setDefaultName(String name) {
    m_nameText.setText(name);
    // Reads the value back from the widget, so m_defaultName equals exactly what getText later
    // returns.
    m_defaultName = m_nameText.getText();
  }

  /**
   * Unlike the one-argument overload, this leaves m_defaultName unchanged.
   */
  protected void setDefaultName() {
    if (m_nameText.getText().trim().length() < 1) {
      ActionLogEntities selected = getExportData().getSelectedActionLogEntities();
      if (selected.listActionLogs().length == 1) {
        m_nameText.setText(selected.listActionLogs()[0].getId());
      }
    }
  }

  private void createKeepLocksControls(Composite parent) {
    m_keepLocksCheck = new Button(parent, SWT.CHECK);
    m_keepLocksCheck.setText("Keep locks");
    m_keepLocksCheck.setToolTipText("If checked the locks on the entities exported are retained");
    // The checkbox starts from the stored setting, falling back to unchecked.
    m_keepLocksCheck.setSelection(
        Boolean.parseBoolean(DialogSettings.get(KEEP_LOCKS, "recent", Boolean.FALSE.toString())));
    
    m_keepLocksCheck.setEnabled(true);
    GridData data = new GridData();
    data.horizontalSpan = 5;
    m_keepLocksCheck.setLayoutData(data);
  }

  private void createDestinationControls(Composite parent) {
    new Label(parent, SWT.NONE).setText("Destination:");
    m_destinationPathText = new Text(parent, SWT.BORDER);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
    layoutData.widthHint = 200;
    layoutData.horizontalSpan = 3;
    m_destinationPathText.setLayoutData(layoutData);
    
    m_destinationPathTextListener = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
          setMessage(null);
          isValid();
      }
    };
    m_destinationPathText.addModifyListener(m_destinationPathTextListener);
    
    Button browseButton = new Button(parent, SWT.NONE);
    browseButton.setText("...");
    browseButton.addSelectionListener(new SelectionListener() {
      
      // Created on the first click and reused afterwards; its filter path is reset on each click
      // to the current destination text.
      private DirectoryDialog m_dialog;
      
      private DirectoryDialog getDirectory(String path) {
        if (m_dialog == null) {
          m_dialog = new DirectoryDialog(getShell());
        }
        m_dialog.setFilterPath(path);
        return m_dialog;
      }
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        // DirectoryDialog.open returns null on cancel, and setDestinationPath ignores null, so
        // cancelling keeps the current path.
        setDestinationPath(getDirectory(getDestinationPath().toOSString()).open());
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  protected void setDestinationPath(final String path) {
    if (path != null) {
      m_destinationPathText.setText(path);
    }
  }
  
  /**
   * Returns null until the destination field has been created.
   */
  protected IPath getDestinationPath() {
    if (m_destinationPathText != null) {
      return new Path(m_destinationPathText.getText());
    } else {
      return null;
    }
  }
  
  /**
   * Null when the prefix combo is disabled because the checked logs have mixed fix types, or
   * before it exists.
   */
  private String getPrefix() {
    if (m_namePrefixCombo != null && m_namePrefixCombo.isEnabled()) {
      return m_namePrefixCombo.getText();
    } else {
      return null;
    }
  }

  /**
   * Falls back to "MAK" when the name field has not been created.
   */
  protected String getName() {
    if (m_nameText != null) {
      return m_nameText.getText();
    } else {
      return "MAK";
    }
  }

  @Override
  protected ExportHandler getExportHandler() {
    TempfixExportHandler handler = new TempfixExportHandler();
    handler.setDestinationPath(getDestinationPath());
    handler.setPrefix(getPrefix());
    handler.setName(getName());
    handler.setUseDelta(true);
    handler.setKeepLocks(m_keepLocksCheck.getSelection());
    return handler;
  }

  /**
   * Holds the export settings as plain fields, so export works from values captured out of the
   * widgets.
   */
  protected final class TempfixExportHandler implements ExportHandler {
    private IPath m_destinationPath;
    private String m_prefix;
    private String m_name;
    private boolean m_useDeltaLanguage;
    private boolean m_keepLocks;
    
    @Override
    public void export(ExportData exportData, 
        IProgressMonitor monitor, 
        ConsoleWriter console) throws MAKException {
      LOGGER.debug("Exporting to tempfix '" + m_name + "'");
      // All 1000 units of work go to the sub-monitor that tempfix.add reports on.
      int scale = 1000;
      monitor.beginTask("Exporting to Tempfix", scale);
      TempFix tempfix = null;
      try {
        // The steps run in order: create, add, close, approve, unlock. A MAKException at any step
        // skips the rest and is rethrown wrapped, after the monitor is ended.
        ActionLogEntities logEntities = exportData.getSelectedActionLogEntities();
        tempfix = exportData
            .getMovexSystem().createTempFix(m_destinationPath, m_prefix, m_name, m_useDeltaLanguage);
        ExportFileExistHandler exportFileExistHandler = new ExportFileExistHandler();
        IProgressMonitor subMonitor = new SubProgressMonitor(monitor, scale);
        // A single ExportFileExistHandler is shared by add and close.
        tempfix.add(logEntities, exportFileExistHandler, subMonitor);
        tempfix.close(console, exportFileExistHandler);
        setToApproved(logEntities.listActionLogs());
        unlockResetActionNumber(exportData.getMovexSystem(), logEntities.listEntities());
      } catch (MAKException cause) {
        monitor.done();
        throw new MAKException("Failed to create tempfix", cause);
      }
    }
    
    public void setKeepLocks(boolean keepLocks) {
      m_keepLocks = keepLocks;
    }
   
    public void setUseDelta(boolean useDelta) {
      m_useDeltaLanguage = useDelta;
    }
    
    /**
     * For each entity, finds locks matching its system, entity type, component and qualified name.
     * It releases those tied to the entity's action log, and only when keep-locks was not chosen.
     */
    private void unlockResetActionNumber(MovexSystem movexSystem, ActionLogEntity[] entities) {
      LOGGER.debug("Unlocking " + entities.length + " entities");
      LockManager lockManager = LockManagerFactory.getInstance();
      for (ActionLogEntity entity : entities) {
        Lock[] matchingLocks = lockManager.findMatching(
            movexSystem, 
            entity.getEntityTypeName(), 
            entity.getComponent(), 
            entity.getQualifiedName());      
        LOGGER.debug("Found " + matchingLocks.length
            + " locks matching " + entity.getQualifiedName());
        for (Lock lock : matchingLocks) {
          if (actionNoMatches(lock.getActionNumber(), entity.getActionLog().getId())) {
            if (!m_keepLocks) {
              LOGGER.info("Unlocking " + lock.getEntityName());
              lock.unlock();
            }
          }
        }
      }
    }

    /**
     * True only when the lock carries a non-empty action number equal to the log's id. For
     * example, "A1" against "A1" gives true, while a null or "" lock number gives false.
     */
    private boolean actionNoMatches(String lockActionNumber, String entityActionNumber){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("lockAction=" + lockActionNumber + ", action=" + entityActionNumber);
      }
      if (lockActionNumber == null || lockActionNumber.length() <= 0 || !lockActionNumber.equals(entityActionNumber)) {
        return false;
      } 
      return true;
    }
    
    
    public void setDestinationPath(IPath destinationPath) {
      this.m_destinationPath = destinationPath;
    }
    public void setPrefix(String m_prefix) {
      this.m_prefix = m_prefix;
    }

    public void setName(String name) {
      this.m_name = name;
    }
  }
  
  @Override
  protected void createHeaderArea(Composite composite) {

    new Label(composite, SWT.NONE).setText("Show:");
    m_fixFolderCombo = new Combo(composite, SWT.READ_ONLY);
    
    m_fixFolderCombo.add("HFix");
    m_fixFolderCombo.select(0);
    // Stores each item's index keyed by its text, so the selection listener can look the index up
    // from getText.
    m_fixFolderCombo.setData("HFix", 0);
    
    m_fixFolderCombo.add("TFix");
    m_fixFolderCombo.setData("TFix", 1);
    
    m_fixFolderCombo.add("VFix");
    m_fixFolderCombo.setData("VFix", 2);
    
    SelectionListener listener = new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // Ignores events that leave no item selected, since the data lookup would then find no
        // index.
        if (m_fixFolderCombo.getSelectionIndex() >= 0) {
          updateFixFolderSelection(
              (Integer) m_fixFolderCombo.getData(m_fixFolderCombo.getText()));
        } 
      }
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    };
    m_fixFolderCombo.addSelectionListener(listener);
  }
  
  @Override
  protected ExportSelector selectExportSelector(Composite composite) {
    return new ExportSelector(composite, SWT.NONE, null, true, true);
  }

  /**
   * Looks up the project for the system id and clears the matching entity's action number. A
   * missing entity is skipped, and a MAKException is logged rather than thrown.
   */
  protected void resetActionNumber(MovexSystem movexSystem, ActionLogEntity entity) {
    try {
      
      Project project = WorkspaceUtil.getProjectRoot().getProjectRoot().getProject(movexSystem.getID());
      Entity entityToReset = project.find(
          entity.getComponent(), 
          entity.getEntityTypeName(), 
          entity.getQualifiedName());
      if(entityToReset != null) {
        entityToReset.setActionNumber(null);
      }
    } catch (MAKException cause) {
      LOGGER.error("Error when resetting the action number of: " + entity.getName(), cause);
    }
  }

  protected void setToApproved(ActionLog[] actionLogs) {
    for(ActionLog log: actionLogs) {
      // Logs of customer components keep their current status.
      if(!MAKUtil.isCustomerComponent(log.getComponent()))
        log.setMakStatus("approved");
    }
  }
  
  @Override
  protected boolean isOKToFinish() {
    try {
      // When any DBI zip is out of sync with its extracted files, the user must confirm before the
      // export continues. A failure while checking also asks for confirmation rather than blocking
      // the export.
      IPath[] zipFilesOutOfSync = listDBIZipFilesOutOfSync();
      if (zipFilesOutOfSync.length > 0) {
        String fixType = m_fixFolderCombo.getText();
        setMessage(
            "The contents of DBI zip files are not in sync with the extracted .java and .class files in " + fixType,
            IMessageProvider.WARNING);
        return MessageDialog.openConfirm(getShell(), "Confirm", "The contents of DBI zip files are not in sync with "
            + "the extracted .java and .class files in " + fixType + "\n\n"
                + "OK to continue?\n"
                + "MAK will Export the .java and .class files from the zip file");
      } else {
        return true;
      }
    } catch (MAKException cause) {
      setMessage("Error while validating export selection", IMessageProvider.WARNING);
      LOGGER.error("Error while validating export selection", cause);
      return MessageDialog.openConfirm(getShell(), "Confirm", "Failed to validate export selection (See MAK log)\n\n"
          + "Continue anyway?");
    }
  }
  
  @Override
  protected boolean confirmDependencyCheck() {
    // Uses the header filter's current text as the fix type to check.
    return confirmDependencyCheck(m_fixFolderCombo.getText());
  }
  
  @Override
  protected void initFromProject(final Project project) {
    if(project != null) {
      // Posted with asyncExec, so the destination field is filled later on the UI thread. A null
      // project leaves it unchanged.
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          m_destinationPathText.setText(project.getDefaultExportPath());
        }
      });
    }
    
  }

  @Override
  protected void saveSettings(final Project project) {
    // The runnable reads the destination text when it runs, so the project receives the value the
    // field holds at that point.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

      @Override
      public void run() {
        project.setDefaultExportPath(m_destinationPathText.getText());
      }
    });
  }
}
