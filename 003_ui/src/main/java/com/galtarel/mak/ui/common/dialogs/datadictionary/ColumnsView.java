/*
 * Shows the columns of one data-dictionary table in a filterable, sortable SWT table. The class is
 * at once the viewer's content provider and label provider, a listener for selections in the
 * tables list, and a listener for edits in the filter fields. A table selection reaches
 * selectionChanged, which asks the ModelManager to load that table's column dictionary and passes
 * this view along. A TableDetails set as viewer input reaches inputChanged and becomes the rows.
 * Edits in the FilterPanel update m_nameFilter or m_descFilter, and the ViewerFilter built in
 * createPartControl rereads them on each refresh.
 */
package com.galtarel.mak.ui.common.dialogs.datadictionary;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.FilterUtil;
import com.galtarel.mak.ui.common.dialogs.datadictionary.sorters.ColumnSorter;
import com.galtarel.mak.ui.common.dialogs.datadictionary.sorters.HeadingSorter;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.util.generators.TableDescription;
import com.galtarel.mak.util.generators.TableDetails;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ColumnsView 
extends LabelProvider 
implements IStructuredContentProvider, ITableLabelProvider, ISelectionChangedListener, ModifyListener { 

	protected TableViewer m_tableViewer;
	/**
	 * Name filter text, stored upper-cased by modifyText; an empty string turns name filtering
	 * off.
	 */
	protected String m_nameFilter = "";
	/**
	 * Description filter text, stored lower-cased by modifyText and matched against the
	 * lower-cased field heading; empty turns it off.
	 */
	protected String m_descFilter = "";
	private MovexSystem m_system;
	private ModelManager m_model;
	/**
	 * Table whose columns are listed. It stays null until inputChanged receives a TableDetails,
	 * and while it is null getElements returns no rows.
	 */
	private TableDetails m_tableDetails;
	private FilterPanel m_filterPanel;
	/**
	 * Selection style passed to the TableViewer. It is SWT.SINGLE unless the constructor receives
	 * MODE_MULTISELECT.
	 */
	private int m_mode = SWT.SINGLE;
	
	/**
	 * Only MODE_MULTISELECT switches to SWT.MULTI; MODE_SELECT and MODE_BROWSE both keep single
	 * selection.
	 */
	public ColumnsView (ModelManager model, MovexSystem system, int mode) {
		m_system = system;
		m_model = model;
		if (mode == DataDictionaryBrowser.MODE_MULTISELECT) {
			m_mode = SWT.MULTI;
		} 
	}
	
	/**
	 * Returns null until createPartControl has built the viewer.
	 */
	public final TableViewer getViewer() {
		return m_tableViewer;
	}
	
	/**
	 * Stacks the filter panel above the table in a FormLayout and makes columns 0 and 1 sortable
	 * by header click. The initial input comes from getElements(null), so the table starts empty
	 * when no TableDetails is held yet.
	 */
	public final Composite createPartControl (Composite parent) {
		
		Composite panel = new Composite (parent, SWT.NONE);
		panel.setLayout(new FormLayout());
		
		m_filterPanel = new FilterPanel (panel, SWT.NONE);
		m_filterPanel.addModifyListener (this);
		
		// Create viewer and data binding
		ViewerFilter filter = new ViewerFilter() {
			// A row passes only when each non-empty filter matches, and an empty filter accepts
			// every row. The column name goes to checkMatch unchanged, while the heading is
			// lower-cased to match how m_descFilter is stored.
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				TableDetails.Column column = (TableDetails.Column) element;
				int nameFilterLength = m_nameFilter.length();
				int descFilterLength = m_descFilter.length();
				if (
						(nameFilterLength == 0 || FilterUtil.checkMatch (m_nameFilter, column.getName())) &&
						(descFilterLength == 0 || FilterUtil.checkMatch (m_descFilter, getFieldHeading(column).toLowerCase()))
				)
					return true;
				else
					return false;
			}
		};
		
		// Pins the filter panel to the top edge and stretches it across the full width.
		FormData filterData = new FormData();
		filterData.left = new FormAttachment (0,0);
		filterData.top = new FormAttachment (0,0);
		filterData.right = new FormAttachment(100,0);
		m_filterPanel.setLayoutData(filterData);
		
		m_tableViewer = new TableViewer (
				panel,
				SWT.FULL_SELECTION | SWT.BORDER | m_mode | SWT.V_SCROLL);
		m_tableViewer.addFilter (filter);
		m_tableViewer.setContentProvider(this);
		m_tableViewer.setLabelProvider(this);
		FormData dataTable = new FormData();
		dataTable.right = new FormAttachment(100,0);
		dataTable.left = new FormAttachment(0,0);
		// The table starts 5 pixels below the filter panel and fills the rest of the panel.
		dataTable.top = new FormAttachment(m_filterPanel, 5);
		dataTable.bottom = new FormAttachment(100,0);
		m_tableViewer.getTable().setLayoutData(dataTable);
			
		// Layout the viewer
		final TableColumn colColumn;
		final TableColumn colDesc; 
		Table table = m_tableViewer.getTable();
		table.setLinesVisible (true);
		table.setHeaderVisible (true);
		for (int i = table.getColumnCount() - 1; i >= 0; i++)
			table.getColumn(i).dispose();
		
		// Create columns
		String [] titles = {
				Labels.getString ("FieldChooser.field_name"),
				Labels.getString ("FieldChooser.word"),
				Labels.getString ("FieldChooser.type"),
				Labels.getString ("FieldChooser.max_length"),
				Labels.getString ("FieldChooser.total_digits"),
				Labels.getString ("FieldChooser.fraction_digits"),
				Labels.getString ("FieldChooser.edit_code")
		};
		// Creates seven headers in the same order as the indexes handled by getColumnText.
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
		}
		
		// Column 0
		colColumn = table.getColumn (0);
		// The sorter is stored in the column's data under "sort", and setSorting reads it back
		// from there.
		colColumn.setData ("sort", new ColumnSorter ());
		colColumn.setWidth (76);
		colColumn.setResizable (true);
		// Each click on the header flips the direction through setSorting, then refreshes so the
		// rows are reordered.
		colColumn.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected (SelectionEvent e) {
				setSorting (colColumn);
				m_tableViewer.refresh();
			}});
		
		// Column 1
		colDesc = table.getColumn (1);
		// The heading column sorts with a HeadingSorter built from this view, the model and the
		// system.
		colDesc.setData ("sort", new HeadingSorter (this, m_model, m_system));
		colDesc.setWidth (145);
		colDesc.setResizable (true);
		colDesc.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected (SelectionEvent e) {
				setSorting (colDesc);
				m_tableViewer.refresh();
			}});

		// Remaining columns
		for (int i = 2; i < titles.length; i++) {
			// pack runs before any input is set, so these widths follow the header texts.
			table.getColumn(i).pack();
		}
		
		// Set the viewer input
		m_tableViewer.setInput (getElements (null));
		
		return panel;
	}	

	/**
	 * Toggles the table-wide sort direction: SWT.UP becomes SWT.DOWN, and any other value,
	 * including the initial SWT.NONE, becomes SWT.UP. The first click therefore gives UP. Because
	 * the direction belongs to the table, switching to another column still flips whatever
	 * direction was last set. The column's stored sorter is then installed on the viewer.
	 */
	protected final void setSorting (final TableColumn col) {
		Table table = col.getParent();
		int direction = table.getSortDirection();
		if (direction == SWT.UP)
			direction = SWT.DOWN;
		else
			direction = SWT.UP;
		table.setSortDirection (direction);
		table.setSortColumn (col);
		m_tableViewer.setSorter ((ViewerSorter)col.getData ("sort"));
	}
	
	/**
	 * Ignores its argument and reads the held TableDetails instead, returning an empty array when
	 * there is none.
	 */
	public final Object[] getElements (@SuppressWarnings("unused") Object inputElement) {
		if (this.getTableDetails() != null)
			return getTableDetails().getColumns();
		else 
			return new Object[0];
	}


	public void dispose() {
	}

	public final void inputChanged (Viewer viewer, @SuppressWarnings("unused") Object oldInput,
			Object newInput) {
		// Only TableDetails input replaces the current table. Any other input, including null,
		// keeps the previous details.
		if (newInput instanceof TableDetails) {
			m_tableDetails = (TableDetails)newInput;
			viewer.refresh();
		}
		
	}

	public final Image getColumnImage (@SuppressWarnings("unused") Object element,
			@SuppressWarnings("unused") int columnIndex) {
		return null;
	}

	/**
	 * Maps each column index to a Column property in header order. Any index above 6 yields "Not
	 * implemented".
	 */
	public final String getColumnText (Object element, int columnIndex) {
		TableDetails.Column column = (TableDetails.Column)element;
		if (columnIndex == 0) {
			return column.getName ();
		} else if (columnIndex == 1) {
			return getFieldHeading (column);
		} else if (columnIndex == 2) {
			return column.getType();
		} else if (columnIndex == 3) {
			return column.getMaxLength();
		} else if (columnIndex == 4) {
			return column.getTotalDigits();
		} else if (columnIndex == 5) {
			return column.getFractionDigits();
		} else if (columnIndex == 6) {
			return column.getEditCode();
		}
		return "Not implemented";
	}
	
	/**
	 * Looks up a translation of the heading key, using the current table's name and the system's
	 * environment name. The key itself is returned when no translation exists. Table details must
	 * already be set.
	 */
	protected final String getFieldHeading (TableDetails.Column column) {
		String key = column.getFieldHeading();
		String translation = m_model.getTranslation (getTableDetails().getName(), key, m_system.getEnvironmentName());
		if (translation == null)
			return key;
		else
			return translation;		
	}	

	/**
	 * Fired by the tables viewer. An empty selection is ignored. Otherwise the first element is
	 * treated as a TableDescription and its column dictionary is loaded, with this view passed to
	 * the model.
	 */
	public final void selectionChanged (SelectionChangedEvent event) {
		TableViewer tableView = (TableViewer)event.getSource ();
		IStructuredSelection sel = (IStructuredSelection)tableView.getSelection();
		if (sel.isEmpty())
			return;
		TableDescription table = (TableDescription)sel.getFirstElement();
		m_model.loadColumnDictionary (tableView.getTable().getShell(), m_system, this, table.getName ());
		// When "MOP" occurs at index 3 or later in the table name, an information dialog with a
		// single OK button opens. Loading has already been requested by this point.
		if ((table.getName().indexOf("MOP")) >= 3) {
			String dialogButtonLabels[] = { "OK" };
			String dialogMessage = "MOP files are not supported";
			MessageDialog warningDialog = new MessageDialog (tableView.getTable().getShell(),
					"Not Supported", null, dialogMessage, MessageDialog.INFORMATION,
					dialogButtonLabels, 0);
			warningDialog.open();
		}

	}
	
	/**
	 * Text data "name" marks the name field, which FilterPanel tags, and any other source counts
	 * as the description field. The refresh is posted with asyncExec so it runs after this event.
	 * The table is hidden while the refresh rebuilds its rows and shown again afterwards.
	 */
	public final void modifyText (final ModifyEvent e) {
		Text text = (Text)e.getSource();
		if ("name".equals (text.getData ()))
			m_nameFilter = text.getText().toUpperCase();
		else 
			m_descFilter = text.getText().toLowerCase();
		// Refresh the viewer
		Display.getDefault().asyncExec (new Runnable() {
			public void run() {
				m_tableViewer.getTable().setVisible (false);
				m_tableViewer.refresh();
				m_tableViewer.getTable().setVisible (true);
			}});
	}
	
	public final TableDetails getTableDetails() {
		return m_tableDetails;
	}

}
