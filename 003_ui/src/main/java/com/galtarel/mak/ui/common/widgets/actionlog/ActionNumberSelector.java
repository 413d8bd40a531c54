/*
 * Builds a composite for choosing an action number: a text field with content assist, a browse
 * button, a read-only description field, an optional New button and an optional checkbox that
 * filters logs by the current user. Every edit of the text field runs updateSelection, which
 * matches the text against the provider's elements, shows the matching log's description, stores
 * the choice in dialog settings under "recent" and notifies the registered listeners. The browse,
 * New and filter controls all change the text or the provider's filters, so they all reach
 * updateSelection through that same modify listener or a direct call. The constructor creates the
 * controls before setting the initial text, because that first text change already triggers
 * updateSelection.
 */
package com.galtarel.mak.ui.common.widgets.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.BlankActionID;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.DialogSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * User interface component (Browser and Text box) for selecting an action log/number.
 * 
 */
public final class ActionNumberSelector extends Composite {

	private static final Logger LOGGER = Logger.getLogger(ActionNumberSelector.class);

	private static final String DIALOG_SETTINGS_SECTION = "ActionNumber";

	protected Text m_textActionLog;

	protected Text m_textDescription;

	protected Button m_buttonBrowser;

	protected Button m_buttonNew;

	protected Button m_filterButton;

	protected IActionLogContentProvider m_actionLogContentProvider;

	protected IActionLogFilter m_userFilter;

	/**
	 * Starts as a blank id and is reset to one on every updateSelection and clear, so the getter
	 * returns a blank id rather than null when nothing matches.
	 */
	protected ActionID m_selectedActionID = new BlankActionID();

	private ContentProposalAdapter m_adapter;

	private ActionNumberChooser m_chooserDialog;

	private List<ActionLogSelectionListener> m_listeners;

	private ModifyListener m_modifyListener;

	private boolean m_withNewButton;

	private boolean m_withUserFilter;

	/**
	 * Set by updateSelection: true when the text names an action id from the provider, or when the
	 * text is empty and LPD is enabled.
	 */
	private boolean m_isCurrentSelectionValid;

	/**
	 * Constructor. A New Action Log button is displayed when {@link LPD#isEnabled()} is <code>false</code>.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the SWT style flags
	 * @param actionLogContentProvider
	 *            the action log content provider
	 */
	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider) {
		// Without an explicit choice, the New button is shown only when LPD is disabled, the user
		// filter is on and the initial text comes from the remembered selection.
		this(parent, style, actionLogContentProvider, !LPD.isEnabled(), null);
	}

	/* CHECKSTYLE:OFF Javadoc */
	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider, final boolean withNewButton) {
		this(parent, style, actionLogContentProvider, withNewButton, true, null);

	}
	/* CHECKSTYLE:ON */

	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider, final String defaultValue) {
		this(parent, style, actionLogContentProvider, !LPD.isEnabled(), defaultValue);
	}

	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider, final boolean withNewButton, final String defaultValue) {
		this(parent, style, actionLogContentProvider, withNewButton, true, defaultValue);
	}

	/* CHECKSTYLE:OFF Javadoc */
	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider, final boolean withNewButton, final boolean withUserFilter) {
		this(parent, style, actionLogContentProvider, withNewButton, withUserFilter, null);
	}
	/* CHECKSTYLE:ON */

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the SWT style flags
	 * @param actionLogContentProvider
	 *            the action log content provider
	 * @param withNewButton
	 *            <code>true</code> if a New Action Log button should be displayed.
	 * @param withUserFilter
	 *            <code>true</code> if a user filter button should be displayed.
	 * @param defaultValue
	 *            default value for the ActionlogEditBox.
	 */
	public ActionNumberSelector(final Composite parent, final int style,
			final IActionLogContentProvider actionLogContentProvider, final boolean withNewButton, final boolean withUserFilter,
			final String defaultValue) {
		super(parent, style);
		m_actionLogContentProvider = actionLogContentProvider;
		m_listeners = new ArrayList<ActionLogSelectionListener>();
		m_withNewButton = withNewButton;
		m_withUserFilter = withUserFilter;

		final GridLayout layout = new GridLayout();
		// Text, browse button and description take three columns; the New button adds a fourth,
		// and the filter checkbox goes on its own row spanning all of them.
		layout.numColumns = getLayoutColumns();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// The description field must exist before initSelection, since the first text change runs
		// updateSelection, which writes to it; the filter must also be installed first so that
		// this initial match already uses it.
		createANText();
		createBrowser();
		createDescription();
		if (m_withNewButton) {
			createNewButton();
		}
		if (m_withUserFilter) {
			createFilterButton();
		}
		initSelection(defaultValue);
	}

	private int getLayoutColumns() {
		if (m_withNewButton) {
			return 4;
		} else {
			return 3;
		}
	}

	/**
	 * Creates the action id Text with content assist.
	 */
	private void createANText() {
		m_textActionLog = new Text(this, SWT.BORDER | SWT.SINGLE);
		m_textActionLog.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This pattern admits a space as well, unlike the one used by the input dialog.
		TextUtil.applyAllowedInputFormat(m_textActionLog, "[A-Z0-9\\- ]{1,14}", 0);
		startActionLogModifyListener();

		final ControlDecoration dec = new ControlDecoration(m_textActionLog, SWT.LEFT | SWT.TOP);
		final Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL)
				.getImage();
		dec.setShowOnlyOnFocus(true);
		dec.setImage(image);
		dec.setDescriptionText("Content Assist Available (Ctrl+Space)");
		KeyStroke strokes = null;
		try {
			// If the key stroke cannot be parsed, strokes stays null and the adapter is still
			// created with it.
			strokes = KeyStroke.getInstance("Ctrl+Space");
		} catch (ParseException e) {
			LOGGER.error(e);
		}
		m_adapter = new ContentProposalAdapter(m_textActionLog, new TextContentAdapter(), m_actionLogContentProvider, strokes, null);
		// An accepted proposal replaces the whole field text instead of being inserted at the
		// caret.
		m_adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		// Keys typed while the proposal popup is open are still passed to the text field.
		m_adapter.setPropagateKeys(true);
		m_adapter.setLabelProvider(new ActionProposalLabelProvider());
		m_adapter.addContentProposalListener(new IContentProposalListener() {

			@Override
			public void proposalAccepted(final IContentProposal proposal) {
				// Moves the caret to the end of the replaced text.
				m_textActionLog.setSelection(m_textActionLog.getText().length());
			}

		});
	}

	private void startActionLogModifyListener() {
		// Guarded by the null check so that repeated enabling never attaches a second listener.
		if (m_modifyListener == null) {
			m_modifyListener = new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					updateSelection();
				}
			};
			m_textActionLog.addModifyListener(m_modifyListener);
		}
	}

	private void stopActionLogModifyListener() {
		if (m_modifyListener != null) {
			// Nulling the field lets startActionLogModifyListener attach a fresh listener later.
			m_textActionLog.removeModifyListener(m_modifyListener);
			m_modifyListener = null;
		}
	}

	private void createBrowser() {
		m_buttonBrowser = new Button(this, SWT.NONE);
		m_buttonBrowser.setText(Labels.getString("browse.short"));
		m_buttonBrowser.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		m_buttonBrowser.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				openBrowser();
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
	}

	private void createDescription() {
		m_textDescription = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 200;
		m_textDescription.setLayoutData(data);
	}

	private void createNewButton() {
		m_buttonNew = new Button(this, SWT.NONE);
		m_buttonNew.setText(Labels.getString("new"));
		m_buttonNew.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		m_buttonNew.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				openNew();
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
	}

	private void createFilterButton() {
		m_filterButton = new Button(this, SWT.CHECK);
		m_filterButton.setText(Labels.getString("action_number.filter", MAKPreferences.getUser()));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = getLayoutColumns();
		m_filterButton.setLayoutData(data);
		m_userFilter = new IActionLogFilter() {
			@Override
			public boolean match(final ActionLog actionLog) {
				// Hides a log only when it is in use by someone other than the current user: a log
				// in use by another user is dropped, while a free log or one used by the current
				// user is kept.
				if (actionLog.isInUse() && !(MAKPreferences.getUser().equals(actionLog.getUser()))) {
					return false;
				}
				return true;
			}
		};
		m_filterButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (m_filterButton.getSelection()) {
					m_actionLogContentProvider.addActionLogFilter(m_userFilter);
				} else {
					m_actionLogContentProvider.removeActionLogFilter(m_userFilter);
				}
				// The provider's element list changed, so the current text is matched again; if it
				// no longer matches, the text is cleared, which fires the modify listener once
				// more.
				updateSelection();
				if (m_selectedActionID == null || m_selectedActionID.isBlank()) {
					m_textActionLog.setText("");
				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// The filter is active from the start, which is why the checkbox is checked here.
		m_actionLogContentProvider.addActionLogFilter(m_userFilter);
		m_filterButton.setSelection(true);
	}

	/**
	 * Opens the action number chooser and shows the chosen action number in the Text.
	 */
	protected void openBrowser() {
		// The chooser dialog is created once and reused for later browses.
		if (m_chooserDialog == null) {
			m_chooserDialog = new ActionNumberChooser(getShell(), m_actionLogContentProvider);
		}
		m_chooserDialog.open(m_textActionLog.getText());
		// Nothing is written when the chooser returns no log; otherwise setting the text runs
		// updateSelection through the modify listener.
		if (m_chooserDialog.getSelectedActionLog() != null) {
			m_textActionLog.setText(m_chooserDialog.getSelectedActionLog().toString());
		}
	}

	protected void openNew() {
		final ActionNumberInputDialog newDialog = new ActionNumberInputDialog(getShell(), m_actionLogContentProvider.getMovexSystem());

		if (newDialog.open() == Window.OK) {
			// The provider is refreshed before the text is set, so the new number is already among
			// its elements when updateSelection searches them.
			m_actionLogContentProvider.refresh();
			m_textActionLog.setText(newDialog.getValue());
		}
	}

	/**
	 * Update the selected action log ID.
	 */
	protected void updateSelection() {
		// reset current selection
		m_selectedActionID = new BlankActionID();

		// An empty field counts as valid only when LPD is enabled; in every other case the text
		// must equal an element's toString, for example text "AB-12" matches the id whose string
		// is "AB-12".
		m_isCurrentSelectionValid = m_textActionLog.getText().length() < 1 && LPD.isEnabled();
		if (!m_isCurrentSelectionValid) {
			for (final Object object : m_actionLogContentProvider.getElements(null)) {
				final ActionID actionID = (ActionID) object;
				if (m_textActionLog.getText().equals(actionID.toString())) {
					m_selectedActionID = actionID;
					m_isCurrentSelectionValid = true;
					break;
				}
			}
		}

		// Tooltip and description come from the provider's cached log for the matched id; a blank
		// id clears both.
		if (!m_selectedActionID.isBlank()) {
			final ActionLog actionLog = m_actionLogContentProvider.getCachedActionLog(m_selectedActionID.getActionLogIDString());
			m_textActionLog.setToolTipText(actionLog.getDescription());
			m_textDescription.setText(actionLog.getDescription());
		} else {
			m_textActionLog.setToolTipText("");
			m_textDescription.setText("");
		}

		// The selection is stored and listeners are notified on every text change, including
		// changes that match nothing.
		rememberSelection();
		// Listeners receive null and must read the choice through getSelectedActionLog.
		notifyAllListeners();
	}

	private void initSelection(final String defaultValue) {

		final String initialValue;
		// A null default falls back to the number stored under "recent" by rememberSelection.
		if (defaultValue == null) {
			initialValue = DialogSettings.get(DIALOG_SETTINGS_SECTION, "recent");
		} else {
			initialValue = defaultValue;
		}

		setSelection(initialValue);
	}

	/**
	 * Sets the action number to be displayed in the Text.
	 * 
	 * @param actionNumber
	 *            action number to set.
	 */
	public void setSelection(final String actionNumber) {
		// Null is shown as an empty field; either way the modify listener runs updateSelection.
		if (actionNumber != null) {
			m_textActionLog.setText(actionNumber);
		} else {
			m_textActionLog.setText("");
		}

	}

	protected void rememberSelection() {
		if (m_selectedActionID == null) {
			DialogSettings.put(DIALOG_SETTINGS_SECTION, "recent", "");
		} else {
			DialogSettings.put(DIALOG_SETTINGS_SECTION, "recent", m_selectedActionID.toString());
		}
	}

	public void addActionLogChangedListener(final ActionLogSelectionListener listener) {
		// Adding a listener that is already registered has no effect, so each one is notified at
		// most once per change.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeActionLogChangedListener(final ActionLogSelectionListener listener) {
		m_listeners.remove(listener);
	}

	protected void notifyAllListeners() {
		for (final ActionLogSelectionListener listener : m_listeners) {
			listener.actionLogSelected(null);
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		m_textActionLog.setEnabled(enabled);
		m_buttonBrowser.setEnabled(enabled);
		// The New button and the filter checkbox exist only when their flags were set, so they are
		// touched only then.
		if (m_withNewButton) {
			m_buttonNew.setEnabled(enabled);
		}
		if (m_withUserFilter) {
			m_filterButton.setEnabled(enabled);
		}
		// clear this component when disabled
		if (!enabled) {
			// The listener is detached before clearing, so the cleared text neither overwrites the
			// remembered selection nor notifies listeners; enabling reattaches it without matching
			// the text again.
			stopActionLogModifyListener();
			clear();
		} else {
			startActionLogModifyListener();
		}

	}

	public void clear() {
		m_textActionLog.setText("");
		m_textActionLog.setToolTipText("");
		m_textDescription.setText("");
		m_selectedActionID = new BlankActionID();
	}

	public ActionID getSelectedActionLog() {
		return m_selectedActionID;
	}

	public String getText() {
		return m_textActionLog.getText();
	}

	public boolean isCurrentSelectionValid() {
		return m_isCurrentSelectionValid;
	}
}
