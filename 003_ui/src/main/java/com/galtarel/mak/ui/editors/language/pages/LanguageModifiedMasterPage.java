/*
 * Builds the master side of a master/details form that lists modified language records in a
 * sortable table, with search filters above it and a details page book beside it. createContent
 * lays out a sash form, then the master part (an optional TOD section, the search section, then
 * the table with its action toolbar), then the details part and the orientation toolbar. The
 * search start control, the Enter key listeners and startTOD all lead to startSearch, which stops
 * any running LanguageModifiedFillTableThread and starts a new one with the current filter texts.
 * When a TOD extraction has run, its ids are passed along as an extra filter. Selecting a table
 * row enables or disables the record actions through setButtonStates and hands the selection to
 * the managed form, which shows the page registered for LanguageModifiedRecord.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatus;
import com.galtarel.mak.core.model.language.tod.LanguageTODExtractor;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.actions.DeleteAction;
import com.galtarel.mak.ui.editors.language.actions.LockAction;
import com.galtarel.mak.ui.editors.language.actions.NewAction;
import com.galtarel.mak.ui.editors.language.actions.RevisionAction;
import com.galtarel.mak.ui.editors.language.actions.SetStatusAction;
import com.galtarel.mak.ui.editors.language.actions.SyncAction;
import com.galtarel.mak.ui.editors.language.actions.SyncAllAction;
import com.galtarel.mak.ui.editors.language.actions.UnlockAction;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedComparator;
import com.galtarel.mak.ui.editors.language.model.LanguageModifiedFillTableThread;
import com.galtarel.mak.ui.editors.language.util.LanguageFocusListener;
import com.galtarel.mak.ui.editors.language.util.LanguageSearchStartListener;
import com.galtarel.mak.ui.editors.language.util.LanguageSearchStopListener;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The master page.
 */
public final class LanguageModifiedMasterPage extends MasterDetailsBlock implements IMasterViewer {

	/**
	 * First entry of the panel list; if it is among the selected panels, startTOD passes null
	 * instead of a panel list to the extractor.
	 */
	private static final String SELECT_ALL = "[Select All]";
	/**
	 * First entry of the view definition combo; while it is shown, no TOD extraction runs and no
	 * extractor is set up.
	 */
	private static final String NONE_SELECTED = "[None Selected]";
	/** The SashForm composite. */
	protected SashForm m_sashForm;
	/** The Viewer. */
	protected TableViewer m_viewer;
	/** The search start button. */
	protected Button m_start;
	/** The search stop button. */
	protected Button m_stop;
	/** The view definition combo. */
	protected CCombo m_viewDef;
	/** The viewer selection listener. */
	private ISelectionChangedListener m_viewerSelectionListener;
	/** The editor. */
	private LanguageModifiedEditor m_editor;
	/** The add action. */
	private NewAction m_newAction;
	/** The delete action. */
	private DeleteAction m_deleteAction;
	/** The edit action. */
	private LockAction m_editAction;
	/** The unlock action. */
	private UnlockAction m_unlockAction;
	/** The synchronize action. */
	private SyncAction m_syncAction;
	/** The synchronize all action. */
	private SyncAllAction m_syncAllAction;
	/** The revision action. */
	private RevisionAction m_revisionAction;
	/** Page book. */
	private ScrolledPageBook m_pageBook;
	/** Map with available detail pages. */
	private Map m_pages;
	/** The parent composite. */
	private Composite m_parent;
	/** Search text area. */
	private Text m_searchId;
	/** Search text area. */
	private Text m_searchMsg;
	/** Search show text area. */
	private CCombo m_searchLimit;
	/**
	 * Worker that fills the table for the current search; replaced on each startSearch and stopped
	 * by stopSearch.
	 */
	private LanguageModifiedFillTableThread m_thread;
	/**
	 * Enter key listeners for the search fields, created with the search section but attached only
	 * by addCRKeyListener; the status listener exists only when LPD is enabled.
	 */
	private KeyListener m_stsCRListener;
	private KeyListener m_idCRListener;
	private KeyListener m_msgCRListener;
	private KeyListener m_limitCRListener;
	/**
	 * Panel letters for the chosen view definition; null, like m_viewDef and m_startTOD, when the
	 * TOD section is not built.
	 */
	private List m_viewDefPanel;
	private Button m_startTOD;
	/**
	 * Extractor built by setAvailablePanels for the chosen view definition; startTOD resets it to
	 * null when no definition applies, and startSearch uses its ids as a filter only when it is
	 * not null.
	 */
	private LanguageTODExtractor m_extractor;
	/**
	 * Status filter combo, created only when LPD is enabled; every other access to it is guarded
	 * by the same check.
	 */
	private CCombo m_searchSts;

	/**
	 * Constructor.
	 * 
	 * @param anEditor
	 *            the editor
	 */
	public LanguageModifiedMasterPage(LanguageModifiedEditor anEditor) {
		super();
		m_editor = anEditor;
		// Holds the extra details pages by key for showPage; a Hashtable accepts neither null keys
		// nor null pages.
		m_pages = new Hashtable();
	}

	/**
	 * register pages.
	 * 
	 * @param details
	 *            details part
	 */
	public final void registerPages(DetailsPart details) {
		// The page shown for a selected LanguageModifiedRecord depends on the editor's con file
		// flag; the new-record pages are kept apart in m_pages and are only shown on demand by
		// showPage.
		if (m_editor.isConFile()) {
			details.registerPage(LanguageModifiedRecord.class, new LanguageModifiedEditConPage(m_editor));
		} else {
			details.registerPage(LanguageModifiedRecord.class, new LanguageModifiedEditMsgPage(m_editor));
		}
		registerOtherPages("NEW_CON", new LanguageModifiedNewConPage(m_editor));
		registerOtherPages("NEW_MSG", new LanguageModifiedNewMsgPage(m_editor));
	}

	/**
	 * Called by createContent with the sash form as parent, so m_parent ends up referring to that
	 * same sash form.
	 */
	@Override
	protected final void createMasterPart(final IManagedForm managedForm, final Composite parent) {
		final FormToolkit toolkit = managedForm.getToolkit();
		final Composite client = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		client.setLayout(layout);
		toolkit.paintBordersFor(client);
		m_parent = parent;
		// The TOD section is skipped only when LPD is enabled and the source system version starts
		// with "12"; in that case the TOD widgets stay null, and startTOD and startSearch check
		// for that.
		if ((!LPD.isEnabled())
				|| (LPD.isEnabled() && !getEditor().getSourceEntity().getMovexSystem().getVersion().startsWith("12"))) {
			createTODSection(managedForm, client, toolkit);
		}
		createSearchSection(managedForm, client, toolkit);
		createTableSection(managedForm, client, toolkit);
		// Passing false skips the file check, so on first layout only the new action is enabled
		// and the synchronize-all action stays off.
		resetButtonStates(false);
	}

	/**
	 * reset the button state whether the server master file is exist or not.
	 */
	protected final void resetButtonStates(boolean force) {
		// With force false the server master file is not checked and the record counts as new;
		// with force true it is new only if the server master XML file is missing.
		boolean isNew = true;
		if (force) {
			isNew = !m_editor.getModel().getServerMasterXML().toFile().exists();
		}
		// Index order is new, delete, lock, unlock, synchronize, synchronize all; for example, if
		// the server master file exists the array is {true, false, false, false, false, true}, so
		// only new and synchronize all are enabled.
		setButtonStates(new boolean[] { true, false, false, false, false, !isNew });
	}

	/**
	 * creates TOD section.
	 * 
	 * @param managedForm
	 *            form
	 * @param parent
	 *            composite area
	 * @param toolkit
	 *            toolkit
	 */
	private void createTODSection(final IManagedForm managedForm, final Composite parent, final FormToolkit toolkit) {
		// Collapsible section with a view definition combo, a multi-select panel list and a start
		// button, laid out in a five-column grid.
		final Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE);
		section.setText(Labels.getString("LanguageModifiedMasterPage.tod"));
		section.marginWidth = 10;
		section.marginHeight = 5;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		section.setLayoutData(data);
		final Composite client = toolkit.createComposite(section, SWT.WRAP);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		layout.marginWidth = 2;
		layout.marginHeight = 5;
		client.setLayout(layout);
		toolkit.paintBordersFor(client);
		final Label labelViewDef = toolkit.createLabel(client, Labels.getString("LanguageModifiedMasterPage.view_def"),
				SWT.FLAT);
		labelViewDef.setLayoutData(new GridData());
		((GridData) labelViewDef.getLayoutData()).verticalAlignment = SWT.TOP;
		m_viewDef = new CCombo(client, SWT.FLAT);
		toolkit.adapt(m_viewDef, true, false);
		m_viewDef.setToolTipText(Labels.getString("LanguageModifiedMasterPage.view_def"));
		m_viewDef.setLayoutData(new GridData(130, SWT.DEFAULT));
		((GridData) m_viewDef.getLayoutData()).verticalAlignment = SWT.TOP;
		// The combo starts with only the placeholder; real definitions are loaded when the user
		// presses the mouse on it.
		m_viewDef.add(NONE_SELECTED);
		m_viewDef.select(0);
		m_viewDef.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			// Rebuilding the list resets the selection to the placeholder, so the text read first
			// is written back to keep the user's current choice visible.
			public void mouseDown(MouseEvent e) {
				String selection = m_viewDef.getText();
				setAvailableViewDefinitions(m_viewDef);
				m_viewDef.setText(selection);
			}

			public void mouseUp(MouseEvent e) {
			}
		});
		m_viewDef.addFocusListener(new LanguageFocusListener());
		m_viewDef.setEditable(false);
		// Each change of the shown definition rebuilds the panel list and the extractor from that
		// definition's file.
		m_viewDef.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				setAvailablePanels();
			}
		});
		final Label labelViewDefPanel = toolkit.createLabel(client, Labels.getString("LanguageModifiedMasterPage.panels"),
				SWT.FLAT);
		labelViewDefPanel.setLayoutData(new GridData());
		((GridData) labelViewDefPanel.getLayoutData()).verticalAlignment = SWT.TOP;
		((GridData) labelViewDefPanel.getLayoutData()).horizontalIndent = 7;
		m_viewDefPanel = new List(client, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		m_viewDefPanel.getVerticalBar().setEnabled(true);
		toolkit.adapt(m_viewDefPanel, true, false);
		m_viewDefPanel.setToolTipText(Labels.getString("LanguageModifiedMasterPage.panels"));
		m_viewDefPanel.setLayoutData(new GridData(50, 60));
		((GridData) m_viewDefPanel.getLayoutData()).verticalAlignment = SWT.TOP;
		m_viewDefPanel.addFocusListener(new LanguageFocusListener());
		m_startTOD = new Button(client, SWT.PUSH);
		m_startTOD.setText(Labels.getString("LanguageModifiedMasterPage.start"));
		m_startTOD.setLayoutData(new GridData(80, SWT.DEFAULT));
		((GridData) m_startTOD.getLayoutData()).verticalAlignment = SWT.TOP;
		((GridData) m_startTOD.getLayoutData()).horizontalIndent = 10;
		// Default selection, such as Enter on the focused button, is handled the same way as a
		// click.
		m_startTOD.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				startTOD();
			}
		});
		section.setClient(client);
	}

	/**
	 * Runs the TOD extraction for the chosen view definition and selected panels, then always
	 * starts a search; if the TOD section does not apply or no definition is chosen, the extractor
	 * is dropped so the search runs without id filtering.
	 */
	public final void startTOD() {
		if (((!LPD.isEnabled()) || (LPD.isEnabled() && !getEditor().getSourceEntity().getMovexSystem().getVersion()
				.startsWith("12")))
				&& (!m_viewDef.getText().trim().equals(NONE_SELECTED)) && m_viewDef.getText().trim().length() > 0) {
			// For example, selecting panels A and B gives the filter list [A, B], while any
			// selection that contains the select-all entry gives null.
			java.util.List<String> panelFilters = new ArrayList<String>();
			String[] selectedPanels = m_viewDefPanel.getSelection();
			for (int i = 0; i < selectedPanels.length; i++) {
				if (SELECT_ALL.equals(selectedPanels[i])) {
					panelFilters = null;
					break;
				}
				panelFilters.add(selectedPanels[i]);
			}
			m_extractor.setPanelLetterFilters(panelFilters);
			m_extractor.extract();
		} else {
			m_extractor = null;
		}
		startSearch();
	}

	/**
	 * Clears the panel list first, so choosing the placeholder or an empty text leaves it empty;
	 * otherwise the entity stored under the definition name is read to build a new extractor and
	 * list its panel letters.
	 */
	protected final void setAvailablePanels() {
		m_viewDefPanel.removeAll();
		final String viewDef = m_viewDef.getText();
		if (viewDef != null && viewDef.length() > 0 && !viewDef.equals(NONE_SELECTED)) {
			java.util.List<String> emptyList = new ArrayList<String>();
			emptyList.add("NoPanel");
			// The entity was stored with the combo item name as its key by
			// setAvailableViewDefinitions.
			Entity entity = (Entity) m_viewDef.getData(viewDef);
			m_extractor = new LanguageTODExtractor(entity.getFileResource().getLocation(), 0, emptyList);
			java.util.List<String> panelLetters = m_extractor.extractPanels();
			m_viewDefPanel.setItems(panelLetters.toArray(new String[] {}));
			// Inserted at index 0 after the letters are set, so the select-all entry always heads
			// the list.
			m_viewDefPanel.add(SELECT_ALL, 0);
		}
	}

	/**
	 * Refills the combo with the placeholder followed by the model's view definition names in
	 * sorted order, and stores each definition's entity under its name for setAvailablePanels.
	 */
	protected final void setAvailableViewDefinitions(CCombo def) {
		def.removeAll();
		def.add(NONE_SELECTED);
		def.select(0);
		final Map<String, Entity> viewDefs = getEditor().getModel().getAvailableViewDefinitions();
		final java.util.List<String> list = new ArrayList<String>(viewDefs.keySet());
		Collections.sort(list);
		for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
			final String key = iter.next();
			def.add(key);
			def.setData(key, viewDefs.get(key));
		}
	}

	/**
	 * creates search section.
	 * 
	 * @param managedForm
	 *            form
	 * @param parent
	 *            composite area
	 * @param toolkit
	 *            toolkit
	 */
	private void createSearchSection(final IManagedForm managedForm, final Composite parent, final FormToolkit toolkit) {
		// Lays out the filter row in a six-column grid: an optional status combo, the id field,
		// the message field, start and stop buttons and the row limit combo.
		final Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE);
		section.setText(Labels.getString("LanguageModifiedMasterPage.search"));
		section.marginWidth = 10;
		section.marginHeight = 5;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		section.setLayoutData(data);
		final Composite client = toolkit.createComposite(section, SWT.WRAP);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 6;
		layout.marginWidth = 2;
		layout.marginHeight = 5;
		client.setLayout(layout);
		toolkit.paintBordersFor(client);
		GridData grid = null;
		if (LPD.isEnabled()) {
			m_searchSts = new CCombo(client, SWT.NONE);
			toolkit.adapt(m_searchSts, true, true);
			grid = new GridData(40, SWT.DEFAULT);
			m_searchSts.setLayoutData(grid);
			m_searchSts.addFocusListener(new LanguageFocusListener(true));
			// The status and id filters are converted to upper case as they are typed.
			m_searchSts.addVerifyListener(LanguageUtils.createToUpperListener());
			// An empty first entry lets the user search without any status filter.
			m_searchSts.add("");
			for (LanguageStatus status : LanguageStatus.values()) {
				m_searchSts.add(status.symbol());
			}
		}
		m_searchId = toolkit.createText(client, "");
		m_searchId.setLayoutData(new GridData(84, SWT.DEFAULT));
		m_searchId.addFocusListener(new LanguageFocusListener(true));
		m_searchId.addVerifyListener(LanguageUtils.createToUpperListener());
		m_searchMsg = toolkit.createText(client, "");
		m_searchMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		m_searchMsg.addFocusListener(new LanguageFocusListener());
		final Image imageSearch = MAKUIPlugin.getImageDescriptor("icons/search.gif").createImage();
		m_start = LanguageUtils.createButton(client, toolkit, "", Labels.getString("LanguageModifiedMasterPage.start_search"),
				imageSearch);
		m_start.setLayoutData(new GridData(26, SWT.DEFAULT));
		m_start.addFocusListener(new LanguageFocusListener());
		m_start.addSelectionListener(new LanguageSearchStartListener(this));
		final Image imageStop = MAKUIPlugin.getImageDescriptor("icons/stop.gif").createImage();
		m_stop = LanguageUtils.createButton(client, toolkit, "", Labels.getString("LanguageModifiedMasterPage.stop_search"),
				imageStop);
		m_stop.setLayoutData(new GridData(26, SWT.DEFAULT));
		m_stop.addFocusListener(new LanguageFocusListener());
		m_stop.addSelectionListener(new LanguageSearchStopListener(this));
		m_searchLimit = new CCombo(client, SWT.FLAT);
		toolkit.adapt(m_searchLimit, true, false);
		m_searchLimit.setToolTipText(Labels.getString("LanguageModifiedMasterPage.show"));
		m_searchLimit.setLayoutData(new GridData(70, SWT.DEFAULT));
		m_searchLimit.setItems(LanguageUtils.SHOW_CONTENTS);
		m_searchLimit.addFocusListener(new LanguageFocusListener());
		// The limit combo starts at the second entry of LanguageUtils.SHOW_CONTENTS and accepts at
		// most eight characters.
		m_searchLimit.setText(LanguageUtils.SHOW_CONTENTS[1]);
		m_searchLimit.setTextLimit(8);
		// Add search listener CR to FILL table
		if (LPD.isEnabled()) {
			m_stsCRListener = LanguageUtils.createKeyCRListener(this);
		}
		m_idCRListener = LanguageUtils.createKeyCRListener(this);
		m_msgCRListener = LanguageUtils.createKeyCRListener(this);
		m_limitCRListener = LanguageUtils.createKeyCRListener(this);
		section.setClient(client);
	}

	/**
	 * Attaches the Enter listeners to each search field that is not yet disposed; the LPD check
	 * must match the one used when the search section was built, since the status combo and its
	 * listener exist only then.
	 */
	public final void addCRKeyListener() {
		if (LPD.isEnabled()) {
			if (!m_searchSts.isDisposed()) {
				m_searchSts.addKeyListener(m_stsCRListener);
			}
		}
		if (!m_searchId.isDisposed()) {
			m_searchId.addKeyListener(m_idCRListener);
		}
		if (!m_searchMsg.isDisposed()) {
			m_searchMsg.addKeyListener(m_msgCRListener);
		}
		if (!m_searchLimit.isDisposed()) {
			m_searchLimit.addKeyListener(m_limitCRListener);
		}
	}

	/**
	 * Detaches the Enter listeners so that Enter cannot start a second search while one is
	 * running; startSearch calls this and stopSearch calls addCRKeyListener again.
	 */
	public final void removeCRKeyListener() {
		if (LPD.isEnabled()) {
			if (!m_searchSts.isDisposed()) {
				m_searchSts.removeKeyListener(m_stsCRListener);
			}
		}
		if (!m_searchId.isDisposed()) {
			m_searchId.removeKeyListener(m_idCRListener);
		}
		if (!m_searchMsg.isDisposed()) {
			m_searchMsg.removeKeyListener(m_msgCRListener);
		}
		if (!m_searchLimit.isDisposed()) {
			m_searchLimit.removeKeyListener(m_limitCRListener);
		}
	}

	/**
	 * creates table section.
	 * 
	 * @param managedForm
	 *            form
	 * @param parent
	 *            composite area
	 * @param toolkit
	 *            toolkit
	 */
	private void createTableSection(final IManagedForm managedForm, final Composite parent, final FormToolkit toolkit) {
		// Builds the record table and, in a second grid column, a vertical toolbar of record
		// actions, then connects row selection to the details part.
		final Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(Labels.getString("LanguageModifiedMasterPage.title_table"));
		section.marginWidth = 10;
		section.marginHeight = 5;
		GridData data = new GridData(GridData.FILL_BOTH);
		section.setLayoutData(data);
		final Composite client = toolkit.createComposite(section, SWT.WRAP);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		client.setLayout(layout);
		toolkit.paintBordersFor(client);
		// Multiple selection lets the toolbar actions apply to several rows; the revision action
		// is still enabled only for exactly one.
		final Table table = toolkit.createTable(client, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.addFocusListener(new LanguageFocusListener());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		gd.widthHint = 190;
		table.setLayoutData(gd);
		final TableLayout tLayout = new TableLayout();
		table.setLayout(tLayout);
		final String[] arrTitles = { "", Labels.getString("LanguageModifiedMasterPage.title_msg_id"),
				Labels.getString("LanguageModifiedMasterPage.title_msg") };
		if (m_editor.isConFile()) {
			arrTitles[1] = Labels.getString("LanguageModifiedMasterPage.title_head_id");
			arrTitles[2] = Labels.getString("LanguageModifiedMasterPage.title_head");
		}
		// The viewer must exist before the first column is created, because that column is
		// attached to it as a TableViewerColumn.
		createViewer(table);
		// Column Changed
		tLayout.addColumnData(new ColumnWeightData(1, 15, false));
		// Only this first column has its own cell label provider; the remaining columns are
		// rendered by the viewer's label provider.
		final TableViewerColumn tc0 = new TableViewerColumn(m_viewer, SWT.NONE);
		tc0.setLabelProvider(new LanguageModifiedCellLabelProvider());
		tc0.getColumn().setText(arrTitles[0]);
		tc0.getColumn().setAlignment(SWT.CENTER);
		// Column Dirty status
		tLayout.addColumnData(new ColumnWeightData(1, 18, false));
		final TableColumn tc1 = new TableColumn(table, SWT.NONE);
		tc1.setText(arrTitles[0]);
		tc1.setAlignment(SWT.CENTER);
		// Column sts if enabled
		if (LPD.isEnabled()) {
			tLayout.addColumnData(new ColumnWeightData(1, 30, false));
			final TableColumn tc4 = new TableColumn(table, SWT.NONE);
			tc4.setText("Sts");
			tc4.setAlignment(SWT.CENTER);
		}
		// Column Message-Id
		tLayout.addColumnData(new ColumnWeightData(1, 75, true));
		final TableColumn tc2 = new TableColumn(table, SWT.NONE);
		tc2.setText(arrTitles[1]);
		tc2.setAlignment(SWT.LEFT);
		// Column Message
		tLayout.addColumnData(new ColumnWeightData(97, 300, true));
		final TableColumn tc3 = new TableColumn(table, SWT.NONE);
		tc3.setText(arrTitles[2]);
		tc3.setAlignment(SWT.LEFT);
		// Table buttons
		final Composite buttons = toolkit.createComposite(client, SWT.WRAP);
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		buttons.setLayoutData(gd);
		final GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonLayout.marginWidth = 2;
		buttonLayout.marginHeight = 2;
		buttons.setLayout(buttonLayout);
		section.setClient(client);
		final SectionPart spart = new SectionPart(section);
		managedForm.addPart(spart);
		createButtons(buttons, toolkit, SWT.FLAT | SWT.VERTICAL);
		// Before a new row is shown, the current details page is validated; if its input is
		// invalid, the row being edited is selected again so the user stays on it.
		m_viewerSelectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				boolean inputOk = true;
				final DetailsPart part = getCurrentDetailsPart();
				if (part.getCurrentPage() instanceof IValidatableDetails) {
					final IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();
					Object editedObject = details.getObject();
					inputOk = details.checkInput();
					if (!inputOk && editedObject != null) {
						// The listener is removed around setSelection because that call would fire
						// this listener again for the same invalid page.
						removeSelectionListener();
						m_viewer.setSelection(new StructuredSelection(editedObject));
						addSelectionListener();
					}
				}
				if (inputOk) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					final LanguageModifiedRecord record = (LanguageModifiedRecord) selection.getFirstElement();
					// An empty selection means no record is active, so the buttons go back to
					// their initial states with the server file checked.
					if (record == null) {
						resetButtonStates(true);
					}
					// Passing the selection to the managed form lets the details part pick the
					// page registered for the selected record's class.
					managedForm.fireSelectionChanged(spart, selection);
				}
			}
		};
		addSelectionListener();
	}

	/**
	 * Used with addSelectionListener to change the selection in code without running the
	 * validation listener.
	 */
	protected final void removeSelectionListener() {
		m_viewer.removeSelectionChangedListener(m_viewerSelectionListener);
	}

	protected final void addSelectionListener() {
		m_viewer.addSelectionChangedListener(m_viewerSelectionListener);
	}

	/**
	 * Returns the details part that createDetailsPart stores in the inherited field; it is null
	 * until createContent has run.
	 */
	public final DetailsPart getCurrentDetailsPart() {
		return detailsPart;
	}

	@Override
	public final Viewer getViewer() {
		return m_viewer;
	}

	/**
	 * creates buttons.
	 * 
	 * @param parent
	 *            composite
	 * @param toolkit
	 *            tool kit form
	 * @param style
	 *            buttons orientation
	 */
	private void createButtons(final Composite parent, final FormToolkit toolkit, final int style) {
		// Each action starts enabled; resetButtonStates, called at the end of createMasterPart,
		// then sets their real states.
		m_newAction = new NewAction(m_editor);
		m_newAction.setEnabled(true);
		m_deleteAction = new DeleteAction(m_editor);
		m_deleteAction.setEnabled(true);
		m_editAction = new LockAction(m_editor);
		m_editAction.setEnabled(true);
		m_unlockAction = new UnlockAction(m_editor);
		m_unlockAction.setEnabled(true);
		m_syncAction = new SyncAction(m_editor);
		m_syncAction.setEnabled(true);
		m_syncAllAction = new SyncAllAction(m_editor);
		m_syncAllAction.setEnabled(true);
		// The revision action exists only when LPD is enabled, and addActions and setButtonStates
		// use the same check before touching it.
		if (LPD.isEnabled()) {
			m_revisionAction = new RevisionAction(m_editor);
			m_revisionAction.setEnabled(true);
		}
		final ToolBarManager manager = new ToolBarManager(style);
		addActions(manager);
		final ToolBar tb = manager.createControl(parent);
		toolkit.adapt(tb);
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		tb.setLayoutData(gd);
		// Add status context menu if allowed
		if (LPD.isEnabled() && LPD.isLngStatusAdmin(m_editor.getEntity().getMovexSystem())) {
			addContextMenu();
		}
	}

	/**
	 * Attaches the menu to the table control, so it opens on right-click over the records.
	 */
	private void addContextMenu() {
		final MenuManager menuManager = new MenuManager();
		initMenu(menuManager);
		final Menu menu = menuManager.createContextMenu(getViewer().getControl());
		getViewer().getControl().setMenu(menu);
	}

	/**
	 * Builds a "Set status" submenu with one SetStatusAction per LanguageStatus value, in the
	 * order the enum declares them.
	 */
	protected void initMenu(IMenuManager mm) {
		IMenuManager subMenu = new MenuManager("Set status");
		mm.add(subMenu);
		for (LanguageStatus status : LanguageStatus.values()) {
			subMenu.add(new SetStatusAction(getEditor(), status));
		}
	}

	/**
	 * Items appear in the toolbar in the order they are added here.
	 */
	private void addActions(ToolBarManager manager) {
		manager.add(new ActionContributionItem(m_newAction));
		manager.add(new ActionContributionItem(m_deleteAction));
		manager.add(new ActionContributionItem(m_editAction));
		manager.add(new ActionContributionItem(m_unlockAction));
		manager.add(new ActionContributionItem(m_syncAction));
		manager.add(new ActionContributionItem(m_syncAllAction));
		if (LPD.isEnabled()) {
			manager.add(new ActionContributionItem(m_revisionAction));
		}
	}

	/**
	 * create viewer.
	 * 
	 * @param table
	 *            table
	 * @return viewer
	 */
	protected TableViewer createViewer(Table table) {
		// Hash lookup speeds up the update and remove calls that find a record's row; rows are
		// sorted by LanguageModifiedComparator.
		m_viewer = new TableViewer(table);
		m_viewer.setUseHashlookup(true);
		m_viewer.setContentProvider(new LanguageModifiedContentProvider());
		m_viewer.setLabelProvider(new LanguageModifiedLabelProvider(m_editor));
		m_viewer.setComparator(new LanguageModifiedComparator());
		m_viewer.setInput(m_editor.getEditorInput());
		// When the table gains focus while it is empty, a valid validatable details page is
		// committed, since no selection change will occur to trigger its validation.
		m_viewer.getTable().addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				DetailsPart part = getCurrentDetailsPart();
				if (part.getCurrentPage() instanceof IValidatableDetails && m_viewer.getTable().getItemCount() == 0) {
					final IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();
					if (details.checkInput()) {
						part.getCurrentPage().commit(false);
					}
				}
			}

			public void focusLost(FocusEvent e) {
			}
		});
		ColumnViewerToolTipSupport.enableFor(m_viewer, ToolTip.NO_RECREATE);
		return m_viewer;
	}

	/**
	 * Getter.
	 * 
	 * @return editor
	 */
	public LanguageModifiedEditor getEditor() {
		return m_editor;
	}

	/**
	 * Copies the inherited sash form into m_sashForm, so this must run after createContent has
	 * created it; the two radio actions switch the sash between horizontal and vertical and reflow
	 * the form.
	 */
	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
		m_sashForm = sashForm;
		final ScrolledForm form = managedForm.getForm();
		final Action haction = new Action("hor", Action.AS_RADIO_BUTTON) {

			@Override
			public void run() {
				m_sashForm.setOrientation(SWT.HORIZONTAL);
				form.reflow(true);
			}
		};
		// Horizontal starts checked, which matches the sash form created with SWT.NONE.
		haction.setChecked(true);
		haction.setToolTipText(Labels.getString("LanguageModifiedMasterPage.horizontal"));
		haction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_horizontal.gif"));
		final Action vaction = new Action("ver", Action.AS_RADIO_BUTTON) {

			@Override
			public void run() {
				m_sashForm.setOrientation(SWT.VERTICAL);
				form.reflow(true);
			}
		};
		vaction.setChecked(false);
		vaction.setToolTipText(Labels.getString("LanguageModifiedMasterPage.vertical"));
		vaction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_vertical.gif"));
		form.getToolBarManager().add(haction);
		form.getToolBarManager().add(vaction);
	}

	/**
	 * creates page book.
	 * 
	 * @param mform
	 *            form
	 * @return page book
	 */
	private ScrolledPageBook createPageBook(IManagedForm mform) {
		// The page book is created inside the sash form, so the details appear next to the master
		// part.
		return mform.getToolkit().createPageBook(sashForm, SWT.H_SCROLL | SWT.V_SCROLL);
	}

	/**
	 * Shows a page registered with registerOtherPages, such as "NEW_CON" or "NEW_MSG"; an unknown
	 * key gives a null page and createContents then fails.
	 */
	public final void showPage(Object aKey) {
		final IDetailsPage page = (IDetailsPage) m_pages.get(aKey);
		// A fresh page book page is created under the key, filled with the page contents and given
		// the page as its data before it is shown.
		final Composite parent = m_pageBook.createPage(aKey);
		page.createContents(parent);
		parent.setData(page);
		m_pageBook.showPage(aKey);
	}

	/**
	 * register page.
	 * 
	 * @param aKey
	 *            key
	 * @param aPage
	 *            page
	 */
	public final void registerOtherPages(Object aKey, IDetailsPage aPage) {
		// Pages kept here are disposed and removed from the map by dispose.
		m_pages.put(aKey, aPage);
	}

	/**
	 * Order matters: the master part must come first so it takes the first sash pane, the details
	 * part needs the sash form for its page book, and the toolbar actions read the sash form
	 * created here.
	 */
	@Override
	public final void createContent(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		final FormToolkit toolkit = managedForm.getToolkit();
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		form.getBody().setLayout(layout);
		sashForm = new SashForm(form.getBody(), SWT.NONE);
		toolkit.adapt(sashForm, false, false);
		sashForm.setMenu(form.getBody().getMenu());
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMasterPart(managedForm, sashForm);
		createDetailsPart(managedForm, sashForm);
		createToolBarActions(managedForm);
		form.updateToolBar();
	}

	/**
	 * creates details page.
	 * 
	 * @param mform
	 *            details pages
	 * @param parent
	 *            parent composite
	 */
	private void createDetailsPart(IManagedForm mform, Composite parent) {
		// The details part must be created and added to the form before registerPages can register
		// the record page on it.
		m_pageBook = createPageBook(mform);
		detailsPart = new DetailsPart(mform, m_pageBook);
		mform.addPart(detailsPart);
		registerPages(detailsPart);
	}

	/**
	 * start searching.
	 */
	public final void startSearch() {
		startSearch(false);
	}

	/**
	 * start searching.
	 * 
	 * @param refreshLocks
	 *            Refresh locks
	 */
	public final void startSearch(boolean refreshLocks) {
		// A disabled start button means a search is already running, so a second request returns
		// at once.
		if (!m_start.isEnabled()) { // prevent double searching
			return;
		}
		stopSearch();
		m_start.setEnabled(false);
		if (m_startTOD != null) {
			m_startTOD.setEnabled(false);
		}
		// Enter listeners are removed while the search runs; the start buttons are handed to the
		// thread together with the filters.
		removeCRKeyListener();
		final java.util.List<Button> buttons = new ArrayList<Button>();
		buttons.add(m_start);
		if (m_startTOD != null) {
			buttons.add(m_startTOD);
		}
		((TableViewer) getViewer()).refresh();
		m_thread = new LanguageModifiedFillTableThread(m_editor.getModel(), m_editor.getReader(), buttons, refreshLocks,
				this);
		// With an extractor, the TOD ids are added to the status, id, message and limit filters.
		if (m_extractor != null) {
			m_thread.setFilters(getSearchStatusText(), m_searchId.getText(), m_searchMsg.getText(), m_searchLimit.getText(),
					m_extractor.getIds());
		} else {
			m_thread.setFilters(getSearchStatusText(), m_searchId.getText(), m_searchMsg.getText(), m_searchLimit.getText());
		}
		LanguageUtils.setCursor(m_editor.getComposite(), SWT.CURSOR_WAIT);
		m_thread.start();
		// The details page is cleared, and the buttons are reset with the server file checked,
		// since no row is selected after a new search.
		showEmptyPage();
		resetButtonStates(true);
	}

	/**
	 * Returns null when LPD is disabled, because the status combo was never created.
	 */
	private String getSearchStatusText() {
		if (LPD.isEnabled()) {
			return m_searchSts.getText();
		}
		return null;
	}

	/**
	 * show empty detail page.
	 */
	public final void showEmptyPage() {
		m_pageBook.showEmptyPage();
	}

	/**
	 * stop searching.
	 */
	public final void stopSearch() {
		// Does nothing until a search has been started; otherwise it asks the thread to stop,
		// enables the start button and Enter keys again if the widgets still exist, and then waits
		// for the thread.
		if (m_thread != null) {
			m_thread.stopSearch();
			if (!m_start.isDisposed()) {
				m_start.setEnabled(true);
				addCRKeyListener();
			}
			waitThread();
		}
	}

	/**
	 * wait for another thread.
	 */
	private void waitThread() {
		// Spins while the thread is alive, up to 500000 checks, so it can return while the thread
		// is still running.
		int i = 0;
		while (m_thread.isAlive() && i++ < 500000) {
			// nothing
		}
	}

	/**
	 * set button states.
	 * 
	 * @param states
	 *            button states
	 */
	public final void setButtonStates(boolean[] states) {
		// Maps each array entry to an action in the order new, delete, lock, unlock, synchronize,
		// synchronize all; the array needs at least six entries.
		m_newAction.setEnabled(states[0]);
		m_deleteAction.setEnabled(states[1]);
		if (LPD.isEnabled()) {
			Entity entity = m_editor.getEntity();
			// With LPD enabled, the lock action also needs access control to allow the entity
			// container type on its system; for example, states[2] true with access denied leaves
			// it disabled.
			m_editAction.setEnabled(states[2] && AccessControl.isAccessAllowed(entity.getMovexSystem(),
					entity.getEntityContainer().getTypeName()));
		} else {
			m_editAction.setEnabled(states[2]);
		}
		m_unlockAction.setEnabled(states[3]);
		m_syncAction.setEnabled(states[4]);
		m_syncAllAction.setEnabled(states[5]);
		if (LPD.isEnabled()) {
			// The revision state ignores the array and depends only on the viewer having exactly
			// one selected record.
			m_revisionAction.setEnabled(!(m_viewer.getSelection().isEmpty())
					&& ((IStructuredSelection) m_viewer.getSelection()).toList().size() == 1);
		}
	}

	/**
	 * clear dirty records.
	 */
	public final void clearDirtyRecords() {
		// Walks every table row in display order, clears the dirty flag on each dirty record and
		// refreshes only those rows, then clears the model's own dirty records.
		for (int index = 0; index < m_viewer.getTable().getItemCount(); index++) {
			LanguageModifiedRecord record = (LanguageModifiedRecord) m_viewer.getElementAt(index);
			if (record.isDirty()) {
				record.setDirty(false);
				m_viewer.update(record, null);
			}
		}
		m_editor.getModel().clearDirtyRecords();
	}

	/**
	 * delete record.
	 * 
	 * @param lngRecord
	 *            record
	 */
	public final void delete(LanguageModifiedRecord lngRecord) {
		((TableViewer) getViewer()).remove(lngRecord);
	}

	/**
	 * Refreshes only the row of the given record; passing null as the property list updates all
	 * its labels.
	 */
	public final void updateRecord(LanguageModifiedRecord record) {
		((TableViewer) getViewer()).update(record, null);
	}

	/** Dispose. */
	public final void dispose() {
		// The search thread is stopped first so that it no longer runs while the widgets it fills
		// are being disposed.
		stopSearch();
		m_thread = null;
		m_viewerSelectionListener = null;
		m_newAction = null;
		m_deleteAction = null;
		m_editAction = null;
		m_unlockAction = null;
		m_syncAction = null;
		m_syncAllAction = null;
		m_revisionAction = null;
		m_searchId.dispose();
		m_searchMsg.dispose();
		m_searchLimit.dispose();
		m_start.dispose();
		m_stop.dispose();
		if (!m_viewer.getTable().isDisposed()) {
			m_viewer.getTable().removeAll();
			m_viewer.getTable().dispose();
		}
		m_viewer = null;
		// Each registered page is disposed and then removed through the iterator, which avoids
		// modifying the map while iterating it.
		Iterator iter = m_pages.keySet().iterator();
		while (iter.hasNext()) {
			IDetailsPage page = (IDetailsPage) m_pages.get(iter.next());
			if (page != null) {
				page.dispose();
				iter.remove();
			}
		}
		iter = null;
		m_pageBook.dispose();
		// m_sashForm, sashForm and m_parent all refer to the sash form created in createContent.
		m_sashForm.dispose();
		sashForm.dispose();
		m_parent.dispose();
	}
}
