/*
 * Dialog that pairs a tables list with a ColumnsView in a horizontal sash, for browsing a data
 * dictionary or picking one or several columns. Selecting a table makes the ColumnsView load its
 * columns and retitles the shell. Selecting columns stores them for getSelectedTable,
 * getSelectedField and getSelectedFields. The mode set in the constructor decides blocking, the
 * OK/Cancel buttons, double-click confirmation and single versus multiple selection. Cancelling or
 * closing the shell clears the stored selection, so the getters then return null.
 */
package com.galtarel.mak.ui.common.dialogs.datadictionary;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.generators.TableDescription;
import com.galtarel.mak.util.generators.TableDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataDictionaryBrowser extends Dialog
implements ISelectionChangedListener, IDoubleClickListener {

	/**
	 * In both select modes, open blocks and OK/Cancel buttons are shown; MODE_BROWSE shows
	 * neither.
	 */
	public static final int MODE_MULTISELECT = 0;
	public static final int MODE_SELECT = 1;
	public static final int MODE_BROWSE = 2;

	private static final Logger LOGGER = Logger.getLogger (DataDictionaryBrowser.class);	

	/**
	 * Handed to TablesView when the dialog area is built; open(column, table) sets it before the
	 * dialog opens.
	 */
	protected String m_preSelectTable;
	protected String m_preSelectedColumn;
	protected TableDetails m_selectedTable;
	protected TableDetails.Column m_selectedColumn;
	/**
	 * Filled only in MODE_MULTISELECT; m_selectedTable and m_selectedColumn are filled only in the
	 * other modes.
	 */
	protected TableDetails.Column[] m_selectedColumns;
	protected ColumnsView m_columnsView;
	// Modes MODE_MULTISELECT, MODE_SELECT or MODE_BROWSE 
	private int m_mode;
	private SashForm m_form;
	private TablesView m_tablesView;
	// Needed for column sorters
	private MovexSystem m_movexSystem;
	private ModelManager m_model;
	private IProject m_configProject;

	public DataDictionaryBrowser(Shell parentShell, MovexSystem system,
			IProject configProject, int mode) {
		super (parentShell);
		m_mode = mode;
		m_movexSystem = system;
		m_configProject = configProject;
		// One ModelManager per dialog, built from the configuration project and shared by both
		// views.
		m_model = new ModelManager (configProject);
		// In the select modes, open blocks until the dialog closes, so the caller can read the
		// selection afterwards. In browse mode, open returns at once.
		setBlockOnOpen (m_mode == MODE_SELECT ||  m_mode == MODE_MULTISELECT);
	}


	/**
	 * The tables view is created first, so it sits in the left pane, with weights 43/57. The
	 * ColumnsView listens to the tables viewer so that a table selection loads its columns. The
	 * dialog listens to the columns viewer to record picked columns.
	 */
	protected final Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		m_form = new SashForm (container, SWT.HORIZONTAL | SWT.SMOOTH);
		m_tablesView = new TablesView (m_model, m_movexSystem, m_preSelectTable);
		m_tablesView.createPartControl(m_form);
		m_columnsView = new ColumnsView (m_model, m_movexSystem, m_mode);
		m_columnsView.createPartControl (m_form);
		m_columnsView.getViewer().addSelectionChangedListener (this);
		if (m_mode == MODE_SELECT || m_mode == MODE_MULTISELECT)
			m_columnsView.getViewer().addDoubleClickListener(this);
		m_form.setLayout(new FillLayout());
		m_form.setWeights (new int [] {43, 57 });
		m_tablesView.getViewer ().addSelectionChangedListener (m_columnsView);
		m_tablesView.getViewer ().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection sel = (IStructuredSelection)event.getSelection();
						TableDescription table = (TableDescription)sel.getFirstElement();
						// A null first element, from an empty selection, resets the title so it
						// shows no table.
						if (table != null)
							setTitle (table.getName());
						else 
							setTitle (null);
					}
		});
		setTitle();
		return container;
	}
	
	protected final void setTitle() {
		setTitle (null);
	}

	/**
	 * Builds the label, then " - table", then " (project)". For example, in multiselect mode with
	 * table "X", the title is the FieldChooser.title text plus "s - X" plus the project suffix.
	 */
	protected final void setTitle (String title) {
		String titleMsg = "";
		String selectedTable = "";
		if (title != null)
			selectedTable = " - " + title;
		if (m_mode == MODE_BROWSE)
			titleMsg += Labels.getString ("FieldChooser.title.viewer") + selectedTable;
		else {
			String s = "";
			if (m_mode == MODE_MULTISELECT)
				s = "s";
			titleMsg += Labels.getString ("FieldChooser.title") + s + selectedTable;
		}
		titleMsg += getProjectName();
		getShell().setText (titleMsg);
	}
	
	/**
	 * Returns " (name)", or "" when there is no project. When the lookup throws MAKException, the
	 * failure is logged and "" is returned.
	 */
	private String getProjectName() {
		// Get the MAK project name
		try {
			Project project = Projects.getProject (m_configProject);
			if (project == null)
				return "";
			else
				return " (" + project.getName() + ")";
		} catch (MAKException e) {
			// Could not get project name
			LOGGER.error ("Failed to lookup MAK project name from " + m_configProject);
		}
		return "";
	}
	
	/**
	 * The preselection must be stored before super.open, because createDialogArea runs inside open
	 * and reads m_preSelectTable.
	 */
	public final void open (String column, String table) {
		m_preSelectTable = table;
		m_preSelectedColumn = column;
		super.open();
	}

	/**
	 * Browse mode creates no buttons at all.
	 */
	protected final void createButtonsForButtonBar (Composite parent) {
		if (m_mode == MODE_SELECT ||  m_mode == MODE_MULTISELECT) {
			createButton (parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton (parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	} 

	protected final Point getInitialSize(){
		return new Point (870, 500);
	}

	public final TableDetails getSelectedTable () {
		return m_selectedTable;
	}

	public final TableDetails.Column getSelectedField () {
		return m_selectedColumn;
	}

	public final TableDetails.Column[] getSelectedFields () {
		return m_selectedColumns;
	}

	public void dispose() {
	}	

	/**
	 * Acts only when the first selected element is a Column. In multiselect mode it copies every
	 * selected element into m_selectedColumns and leaves m_selectedTable alone. Otherwise it
	 * records the ColumnsView's current table and that column.
	 */
	public final void selectionChanged (SelectionChangedEvent event) {
		IStructuredSelection sel = (IStructuredSelection)event.getSelection ();
		Object o = sel.getFirstElement();
		if (o instanceof TableDetails.Column) {
			if (m_mode == MODE_MULTISELECT) {
				List<TableDetails.Column> cols = new ArrayList<TableDetails.Column> ();
				Iterator<Object> it = sel.iterator();
				TableDetails.Column c;
				while (it.hasNext()) {
					c = (TableDetails.Column)it.next();
					cols.add (c);
				}
				m_selectedColumns = (TableDetails.Column[])cols.toArray(new TableDetails.Column [cols.size()]);
			} else {				
				m_selectedTable = m_columnsView.getTableDetails();
				m_selectedColumn = (TableDetails.Column)o;
			}
		}
	}


	/**
	 * Double-click confirms only in the select modes, because the listener is registered only
	 * there.
	 */
	public final void doubleClick (@SuppressWarnings("unused") DoubleClickEvent event) {
		okPressed();
	}


	/**
	 * Clears all three selection results before closing, so the getters return null after a
	 * cancel.
	 */
	public final void cancelPressed() {
		m_selectedTable = null;
		m_selectedColumn = null;
		m_selectedColumns = null;
		super.cancelPressed();
	}

	/**
	 * Closing the window goes through cancelPressed, so the selection is cleared there as well.
	 */
	public final void handleShellCloseEvent() {
		cancelPressed();
	}


}
