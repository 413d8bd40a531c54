/*
 * A compact picker for action numbers, made of a read-only combo filled from the action logs of
 * the current Movex system and a "..." button that opens a chooser dialog. An optional "New..."
 * button creates an action log through a dialog, and a check box narrows the list to logs that are
 * unused or owned by the preferences user. Calling setMovexSystem starts loading:
 * loadActionNumbers fetches logs on a background thread and hands every widget change to the
 * display thread, disabling the buttons meanwhile. Each selection change is passed to the
 * registered ActionLogSelectionListeners. The chosen id is stored as the "recent" dialog setting
 * so the next load can reselect it.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogException;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public final class OldActionNumberSelector extends Composite {

	/**
	 * fixFolders and logStatuses are kept and passed to ActionLogManager.listActionLogs on every
	 * load; the widgets are created in grid order: combo, browse button, New button only when LPD
	 * is disabled, then the check box.
	 */
	public OldActionNumberSelector(final Composite parent, final int style, final String[] fixFolders, final String[] logStatuses) {
		super(parent, style);
		
		this.m_fixFolders = fixFolders;
		this.m_logStatuses = logStatuses;
		
		// Layout composite
		GridData layoutData = new GridData(SWT.FILL, SWT.NONE, true, false);
		this.setLayoutData(layoutData);
		GridLayout layout = new GridLayout();
		// The column count matches the first row: without the New button two columns hold the
		// combo and "...", with it three, so in both cases the check box wraps to its own row.
		if (LPD.isEnabled()) {
			layout.numColumns = 2;	
		}
		else {
			layout.numColumns = 3;
		}
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);
		
		createCombo();
		createBrowser();
		if (!LPD.isEnabled()) {
			createNewActionNumberButton(this);	
		}
		createFilterButton();

		this.pack();
	}
	
	private void createBrowser() {
		m_browser = new Button(this, SWT.NONE);
		// Enabled only when loadActionNumbers finishes, after the chooser has been given the
		// loaded logs.
		m_browser.setEnabled(false);
		m_browser.setText("...");
		m_browser.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				// Opens the chooser with the current combo text and filter state, then copies its
				// pick back; setActionNumber ignores ids that are not combo items, so a pick
				// hidden by the filter leaves the selection as it was.
				m_chooser.open(getSelectedActionNumber(), filterSelection);
				setActionNumber(m_chooser.getSelectedActionNumber());
			}
			
		});
	}

	private void createFilterButton() {
		m_filterButton = new Button(this, SWT.CHECK);
		m_filterButton.setText("Show only action numbers that are unused or belonging to " + MAKPreferences.getUser());
		// filterSelection is static, starting as true; a change made in one selector is the
		// starting state of selectors created afterwards.
		m_filterButton.setSelection(filterSelection);
		m_filterButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// Toggling reloads the whole list from ActionLogManager rather than filtering the
				// items already in the combo.
				filterSelection = m_filterButton.getSelection();
				loadActionNumbers();
			}
			
		});
	
	}

	private void createCombo() {
		// READ_ONLY keeps the text equal to one of the items, so getSelectedActionLog can find the
		// ActionLog stored with setData under that same id.
		m_existingLogs = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.CENTER; 
		m_existingLogs.setLayoutData(data);
		m_existingLogs.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// Listeners are told first, then the selection is stored as the "recent" value so
				// the next load preselects it.
				notifyAllListeners();
				rememberRecentActionNumber();
				ActionLog selectedLog = getSelectedActionLog();
				if (selectedLog != null) {
					m_existingLogs.setToolTipText(selectedLog + ": "+selectedLog.getDescription());			
				}
			}
			
		});
	}
	
	/**
	 * The blank first item added by every load yields an empty string here.
	 */
	public String getSelectedActionNumber() {
		String selection = m_existingLogs.getText();
		if (selection == null) {
			selection = ""; //$NON-NLS-1$
		}
		return selection;
	}
	
	/**
	 * Returns null for the blank item or no selection, otherwise the ActionLog that addToCombo
	 * attached under that id.
	 */
	public ActionLog getSelectedActionLog() {
		String selection = m_existingLogs.getText();
		if (selection != null && selection.length() > 0) {
			return (ActionLog) m_existingLogs.getData(selection);	
		}		
		return null;
	}

	protected void loadActionNumbers() {
		// Runs off the UI thread so listing action logs does not block the display; each widget
		// access is wrapped in syncExec or asyncExec.
		new Thread(new Runnable() {

			public void run() {
		        Display display = PlatformUI.getWorkbench().getDisplay();
		        final Cursor cursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
				try {					
			        // Disables the browse, filter and New buttons while loading so the user cannot
			        // act on a half-filled list.
			        if (!display.isDisposed() && !m_browser.isDisposed()) {
				        display.syncExec(new Runnable() {

							public void run() {
								if (m_browser != null && !m_browser.isDisposed()) {	
									m_browser.setEnabled(false);
									m_filterButton.setEnabled(false);
									if (!LPD.isEnabled()) {
										m_newActionLog.setEnabled(false);
									}
								}
							}
			        		
			        	});
			        }
					setBusyCursor(display, cursor);					
					// clearCombo, addToCombo and setSelectedLog post with asyncExec from this one
					// thread, and the display runs them in posting order, so the combo is cleared
					// before it is filled and the selection is set only after all items exist.
					clearCombo(display);
					
					// Read before listing so the log chosen last, matched by id ignoring case, is
					// reselected after the reload.
					String recentValue = DialogSettings.get(DIALOG_SETTINGS_SECTION, "recent"); //$NON-NLS-1$ 
					ActionLog[] logs = ActionLogManager.listActionLogs(m_movexSystem, m_fixFolders, null, m_logStatuses, null);
					// The chooser gets the full unfiltered list; only the combo below applies the
					// filter.
					m_chooser.setActionLogs(logs);
					
					String wsUser = MAKPreferences.getUser();
					ActionLog selectedLog = null;
					// A blank first item lets the combo show no action number.
					addToCombo(display, null);
					for (int i=0; i < logs.length; i++) {
						// With the filter on, a log is kept when it is not in use or its user
						// equals wsUser; e.g. a log in use by another user is skipped, one in use
						// by wsUser is shown.
						if (!filterSelection || !logs[i].isInUse() || logs[i].getUser().equals(wsUser)) {
							addToCombo(display, logs[i]);
							if (recentValue != null && recentValue.equalsIgnoreCase(logs[i].getId())) {
								selectedLog = logs[i];
							}
						}
					}
					
					// selectedLog stays null when the recent id is absent or filtered out, which
					// clears the selection; listeners are notified in both cases.
					setSelectedLog(display, selectedLog);
			        if (!display.isDisposed() && !m_browser.isDisposed()) {
				        display.syncExec(new Runnable() {

							public void run() {
								if (m_browser != null && !m_browser.isDisposed()) {	
									m_browser.setEnabled(true);
									m_filterButton.setEnabled(true);
									if (!LPD.isEnabled()) {
										m_newActionLog.setEnabled(true);	
									}
								}
							}
			        		
			        	});
			        }
				}
				finally {
					// Runs even when listing throws, so the wait cursor is removed and the Cursor
					// released.
					setBusyCursor(display, null);
					cursor.dispose();
				}
			}

			// Blocks until the cursor is set; does nothing once the display is disposed, and a
			// disposed combo is left alone.
			private void setBusyCursor(final Display display, final Cursor cursor) {
				if (display.isDisposed()) {
					return;
				}
				display.syncExec(new Runnable() {

					public void run() {
						if (m_existingLogs != null && !m_existingLogs.isDisposed()) {
							m_existingLogs.setCursor(cursor);
						}
					}
					
				});
			}

			private void clearCombo(Display display) {
				display.asyncExec(new Runnable() {

					public void run() {
						m_chooser.removeAll();
						if (m_existingLogs != null && !m_existingLogs.isDisposed()) {
							m_existingLogs.removeAll();
						}
					}
					
				});
			}

			// A null log adds the blank item; otherwise the id is added once, and the ActionLog is
			// attached to the combo under that id for getSelectedActionLog.
			private void addToCombo(Display display, final ActionLog log) {
				display.asyncExec(new Runnable() {

					public void run() {
						if (m_existingLogs != null && !m_existingLogs.isDisposed()) {
							if (log == null) {
								m_existingLogs.add("");	
							}
							else {
								if (!isDuplicate(log.getId())) {
									m_existingLogs.add(log.getId());	
									m_existingLogs.setData(log.getId(), log);
								}	
							}
						}
					}

					// Linear scan of the current items; the match is case-sensitive, unlike the
					// "recent" match.
					private boolean isDuplicate(String string) {
						String[] items = m_existingLogs.getItems();
						for (int i = 0; i < items.length; i++) {
							if (string.equals(items[i])) {
								return true;
							}
						}
						return false;
					}
					
				});
			}

			// select(-1) leaves no item selected; a log sets the combo text to its id, which
			// addToCombo added earlier in the queue.
			private void setSelectedLog(Display display, final ActionLog log) {
				display.asyncExec(new Runnable() {

					public void run() {
						if (m_existingLogs != null && !m_existingLogs.isDisposed()) {
							if (log == null) {
								m_existingLogs.select(-1);
							}
							else {
								m_existingLogs.setText(log.getId());
								m_existingLogs.setToolTipText(log.getId()+": "+log.getDescription());
							}
							notifyAllListeners();
						}
					}
					
				});
			}
			
		}).start();
	}
	
	/**
	 * Selects the item equal to actionNumber and fires a Selection event, which runs the combo
	 * listener (listeners, "recent" setting, tooltip), then notifies the listeners once more. An
	 * id that is not an item changes nothing; null clears the selection without notifying.
	 */
	public void setActionNumber(String actionNumber) {
		if (actionNumber != null) {
			String[] items = m_existingLogs.getItems();
			for (int i = 0; i < items.length; i++) {
				if (actionNumber.equals(items[i])) {
					m_existingLogs.select(i);
					m_existingLogs.notifyListeners(SWT.Selection, null);
					notifyAllListeners();
					return;
				}
			}	
		}
		else {
			m_existingLogs.deselectAll();
		}

	}
	
	/**
	 * Starts a load for the new system, then builds a chooser whose folders and statuses are set
	 * here rather than taken from the constructor arguments.
	 */
	public void setMovexSystem(MovexSystem movexSystem) {
		m_movexSystem = movexSystem;
		loadActionNumbers();
		m_chooser = new com.galtarel.mak.ui.common.widgets.ActionNumberChooser(getShell(), m_movexSystem, new String[] { "archive", MovexCst.getFixFolder(0) }, new String []{"created", "development"});
	}
	
	private void createNewActionNumberButton(Composite parent) {
		m_newActionLog = new Button(parent, SWT.NONE);
		// Enabled by loadActionNumbers once a load completes.
		m_newActionLog.setEnabled(false);
		m_newActionLog.setText("New...");
		m_newActionLog.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				ActionNumberInputDialog newDialog = new ActionNumberInputDialog(getShell());
				// okPressed already stored the new id as "recent", so the reload preselects it as
				// well.
				if (newDialog.open() == Dialog.OK) {
					loadActionNumbers();
					setActionNumber(newDialog.getValue());
				}
			}
			
		});
	}

	/**
	 * Stores the current combo text, which may be empty.
	 */
	protected void rememberRecentActionNumber() {
		rememberRecentActionNumber(null);
	}

	protected void rememberRecentActionNumber(String actionNr) {
		String number = actionNr;
		if (number == null) {
			number = getSelectedActionNumber();	
		}
		DialogSettings.put(DIALOG_SETTINGS_SECTION, "recent", number); //$NON-NLS-1$
	}

	/**
	 * Dialog for a new action number and description: OK stays disabled until the id matches the
	 * allowed pattern, and an ActionLogException message is shown in the dialog, which stays open.
	 */
	private class ActionNumberInputDialog extends IconAndMessageDialog {

		public ActionNumberInputDialog(Shell shell) {
			super(shell);
			// An empty message makes getImage return the question icon; okPressed sets an error
			// text, which switches it to the error icon.
			message = ""; //$NON-NLS-1$
		}

		protected Image getImage() {
			if (message != null && message.length() > 0) {
				return Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);					
			}
			else {
				return getQuestionImage();
			}
		}

		protected Text m_id;
		private String m_newId;
		private Text m_description;

		protected Control createDialogArea(Composite parent) {

			parent.getShell().setText("New Action Number");

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			parent.setLayout(layout);

			createMessageArea(parent);

			Composite composite = (Composite) super.createDialogArea(parent);
			GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
			gridData.horizontalSpan = 2;
			composite.setLayoutData(gridData);
			GridLayout layout2 = new GridLayout();
			layout2.numColumns = 1;
			composite.setLayout(layout2);

			new Label(composite, SWT.NONE).setText("Action Number:");
			m_id = new Text(composite, SWT.BORDER);
			GridData gridData2 = new GridData(SWT.FILL, SWT.NONE, true, false);
			m_id.setLayoutData(gridData2);
			// Id limited to 14 characters of uppercase letters, digits and hyphens; the listener
			// below re-checks the same pattern to set OK, e.g. "AB-12" enables it and an empty
			// field disables it.
			m_id.setTextLimit(14);
			TextUtil.applyAllowedInputFormat(m_id, "[A-Z0-9\\-]{1,14}", 0); //$NON-NLS-1$
			m_id.addModifyListener(new ModifyListener() {

				private final Pattern m_p = Pattern.compile("[A-Z0-9\\-]{1,14}");
				
				public void modifyText(ModifyEvent e) {
					// Validate id
	                Matcher m = m_p.matcher(m_id.getText());
	                setOkButtonStatus(m.matches());
				}
				
			});

			new Label(composite, SWT.NONE).setText("Description:");
			m_description = new Text (composite, SWT.MULTI | SWT.WRAP | SWT.BORDER);
			GridData gridData3 = new GridData(GridData.FILL, GridData.FILL, true, true);
			m_description.setLayoutData(gridData3);
			// heightHint is set before the second setLayoutData so the description box asks for
			// about 100 pixels of height.
			gridData3.heightHint = 100;
			m_description.setLayoutData(gridData3);

			return composite;
		}

		protected Control createButtonBar(Composite parent) {
			Control ctrl = super.createButtonBar(parent);
			// OK starts disabled because the id field starts empty.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return ctrl;
		}

		protected void setOkButtonStatus(boolean enabled) {
			getButton(IDialogConstants.OK_ID).setEnabled(enabled);	
		}

		protected void okPressed() {
			try {
				// The log is created first; m_newId is set, the dialog closed and the id stored as
				// "recent" only when creation succeeds.
				ActionLogManager.createNewActionLog(m_movexSystem, m_id.getText(), m_description.getText());
				m_newId = m_id.getText();
				super.okPressed();
				rememberRecentActionNumber(m_newId);
				return;
			} catch (ActionLogException e) {
				message = e.getMessage();
			} catch (MAKException e) {
				MAKUIPlugin.getDefault().showError("Failed to create new action number", e);
			}
			// Reached after either exception; after a MAKException the message keeps its earlier
			// text, and the id is then selected for editing.
			messageLabel.setText(message);
			messageLabel.pack();
			imageLabel.setImage(getImage());
			m_id.setFocus();
			m_id.setSelection(0, m_id.getText().length());
		}

		public String getValue() {
			return m_newId;
		}

	}

	protected MovexSystem m_movexSystem;
	protected Button m_filterButton;
	protected Combo m_existingLogs;
	protected String[] m_logStatuses;
	protected String[] m_fixFolders;
	protected com.galtarel.mak.ui.common.widgets.ActionNumberChooser m_chooser;
	protected Button m_browser;
	protected Button m_newActionLog;
	protected final static String DIALOG_SETTINGS_SECTION = "ActionNumber";
	/**
	 * Static, so shared by all selectors for the life of the class.
	 */
	protected static boolean filterSelection = true;

	private List<ActionLogSelectionListener> m_listeners = new ArrayList<ActionLogSelectionListener>();

	/**
	 * Toggles the combo too, unlike loadActionNumbers, which only toggles the buttons.
	 */
	public void setEnabled(boolean enabled) {
		m_existingLogs.setEnabled(enabled);
		m_browser.setEnabled(enabled);
		m_filterButton.setEnabled(enabled);
		if (!LPD.isEnabled()) {
			m_newActionLog.setEnabled(enabled);
		}
	}
	
	public void addActionLogChangedListener(ActionLogSelectionListener listener) {
		m_listeners.add(listener);
	}

	public void removActionLogChangedListener(ActionLogSelectionListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Each listener gets null when nothing or the blank item is selected, otherwise a new
	 * ActionLogSelectionEvent for the selected log.
	 */
	protected void notifyAllListeners() {
		Iterator<ActionLogSelectionListener> iter = m_listeners.iterator();
		while (iter.hasNext()) {
			ActionLogSelectionListener listener = iter.next();
			if (getSelectedActionLog() == null) {
				listener.actionLogSelected(null);
			}
			else {
				ActionLogSelectionEvent event = new ActionLogSelectionEvent(getSelectedActionLog());
				listener.actionLogSelected(event);
			}
		}
	}

	/**
	 * Same effect as setEnabled.
	 */
	public void setEnabledTotally(boolean enabled) {
		setEnabled(enabled);
	}
	
}
