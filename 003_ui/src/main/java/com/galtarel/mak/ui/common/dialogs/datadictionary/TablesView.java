package com.galtarel.mak.ui.common.dialogs.datadictionary;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.FilterUtil;
import com.galtarel.mak.ui.common.dialogs.datadictionary.sorters.DescSorter;
import com.galtarel.mak.ui.common.dialogs.datadictionary.sorters.NameSorter;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.util.generators.TableDescription;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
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

/**
 * This class displays a list of data dictionary tables for a given system. The
 * view also contains inputs to specify filter criterias for tables. Data for
 * this view is aquired from the ModelManager by a specific request to that
 * one. This is done if the list does not already exist in the model.
 */
public class TablesView extends LabelProvider implements
		IStructuredContentProvider, ITableLabelProvider, ModifyListener {

	/**
	 * The view is its own content provider, label provider and filter-text listener. Its rows come
	 * only from m_tables, which is set in inputChanged.
	 */
	protected TableViewer m_tableViewer;
	protected String m_nameFilter = "";
	protected String m_descFilter = "";
	private MovexSystem m_system;
	private ModelManager m_model;
	private TableDescription[] m_tables = new TableDescription[0];
	private FilterPanel m_filterPanel;
	private String m_preSelectedTable;

	public TablesView(ModelManager model, MovexSystem system, String preSelectTable) {
		m_system = system;
		m_model = model;
		m_preSelectedTable = preSelectTable;
	}

	public final TableViewer getViewer() {
		return m_tableViewer;
	}

	public final Composite createPartControl(Composite parent) {

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FormLayout());

		// Panel for table and column filters
		m_filterPanel = new FilterPanel(panel, SWT.NONE);
		m_filterPanel.addModifyListener(this);

		ViewerFilter filter = new ViewerFilter() {

			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// Check if filtering is used
				TableDescription table = (TableDescription) element;
				int nameFilterLength = m_nameFilter.length();
				int descFilterLength = m_descFilter.length();

				if (nameFilterLength == 0 && descFilterLength == 0) {
					return true;
				}

				// An empty filter never matches. A match counts only if the other filter is empty,
				// or if both filters match. With name "MIT" and empty description, the name branch
				// decides. With name "MIT" and description "item", only the third branch can pass,
				// and it needs both to match.
				if (checkMatch(nameFilterLength, m_nameFilter, table.getName(), descFilterLength)) {
					return true;
				} else if (checkMatch(descFilterLength, m_descFilter, table.getDescription().toLowerCase(), nameFilterLength)) {
					return true;
				} else if (checkMatch(nameFilterLength, m_nameFilter, table.getName(), 0) && checkMatch(descFilterLength, m_descFilter, table.getDescription().toLowerCase(), 0)) {
					return true;
				}

				return false;
			}

			// True only when this filter is non-empty, it matches, and partnerLength is 0. Passing
			// 0 as partnerLength skips the partner check.
			private boolean checkMatch(int length, String criteria, String value, int partnerLength) {
				if (length <= 0) return false;
				if (FilterUtil.checkMatch(criteria, value) && partnerLength == 0) return true;
				return false;
			}
		};

		FormData filterData = new FormData();
		filterData.left = new FormAttachment(0, 0);
		filterData.top = new FormAttachment(0, 0);
		filterData.right = new FormAttachment(100, 0);
		m_filterPanel.setLayoutData(filterData);

		m_tableViewer = new TableViewer(panel, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		m_tableViewer.setContentProvider(this);
		m_tableViewer.setLabelProvider(this);
		m_tableViewer.addFilter(filter);

		FormData dataTable = new FormData();
		dataTable.left = new FormAttachment(0, 0);
		dataTable.right = new FormAttachment(100, 0);
		dataTable.top = new FormAttachment(m_filterPanel, 5);
		dataTable.bottom = new FormAttachment(100, 0);
		m_tableViewer.getTable().setLayoutData(dataTable);

		final Table table = m_tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Removes any existing columns so that building the control again adds no duplicates.
		for (int i = table.getColumnCount() - 1; i >= 0; i--) {
			table.getColumn(i).dispose();
		}

		// Table Column
		final TableColumn colTable = new TableColumn(table, SWT.NONE);
		colTable.setText(Labels.getString("FieldChooser.table"));
		colTable.setData("sort", new NameSorter());
		colTable.setWidth(76);
		colTable.setResizable(false);
		colTable.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				setSorting(colTable);
				m_tableViewer.refresh();
			}
		});

		// Description Column
		final TableColumn colDesc = new TableColumn(table, SWT.NONE);
		colDesc.setText(Labels.getString("FieldChooser.description"));
		colDesc.setData("sort", new DescSorter());
		colDesc.setWidth(255);
		colDesc.setResizable(false);
		colDesc.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				setSorting(colDesc);
				m_tableViewer.refresh();
			}
		});

		// Set default sorting
		setSorting(colTable);

		// Starts with an empty array so the viewer has input. loadTableDictionary may call
		// inputChanged at once from the cache, or later from a background thread.
		m_tableViewer.setInput(m_tables);
		m_model.loadTableDictionary(table.getShell(), m_system, this);

		return panel;
	}

	protected final void setSorting(TableColumn col) {
		Table table = col.getParent();
		// Every call flips the direction, even when switching to another column. The first call
		// moves the table from SWT.NONE to SWT.UP.
		int sortDirection = table.getSortDirection();
		if (sortDirection == SWT.UP) {
			table.setSortDirection(SWT.DOWN);
		} else {
			table.setSortDirection(SWT.UP);
		}
		m_tableViewer.setSorter((ViewerSorter) col.getData("sort"));
		table.setSortColumn(col);
		// We should always have a refresh here that will force a redraw of the
		// column that is sorted.
		m_tableViewer.refresh();
	}

	/** Returns input as previously set by the inputChanged method. */
	public final Object[] getElements(Object inputElement) {
		// Do not get info from the model. It might not be loaded yet, but
		// return
		// the tables that where set.
		return m_tables;
	}

	public void dispose() {
	}

	/**
	 * This method can be used to let the viewer know that the model has been
	 * updated. Basicly this occures in two different scenarios; the first one
	 * is the case when entering the page and binding to this view and the
	 * second is when the tables are loaded in the model and a refresh is
	 * requested. In either case this will trigger a visual refresh.
	 */
	public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input sets m_tables to null and skips the refresh.
		m_tables = (TableDescription[]) newInput;
		if (newInput != null) {
			viewer.refresh();
		}
		// Preselection of table
		if (m_preSelectedTable != null && m_tables != null && m_tables.length > 0) {
			// Selects the first table whose name equals the preselected name exactly. Nothing is
			// selected when m_tables is empty, as it is on the initial setInput.
			for (int i = 0; i < m_tables.length; i++) {
				if (m_tables[i].getName().equals(m_preSelectedTable)) {
					viewer.setSelection(new StructuredSelection(m_tables[i]));
					break;
				}
			}
		}
	}

	/** Returns no image. */
	public final Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public final String getColumnText(Object element, int columnIndex) {
		TableDescription table = (TableDescription) element;
		if (columnIndex == 0) {
			return table.getName();
		} else if (columnIndex == 1) {
			return table.getDescription();
		}

		// Only columns 0 and 1 exist, so this text is never expected to show.
		return "Not implemented";
	}

	public final void modifyText(ModifyEvent e) {
		Text text = (Text) e.getSource();
		// Only the text field whose data is "name" sets the name filter. Any other field sets the
		// description filter.
		if (text.getData().equals("name")) {
			m_nameFilter = text.getText().toUpperCase();
		} else {
			m_descFilter = text.getText().toLowerCase();
		}
		// The refresh is deferred to a later UI event, and the table stays hidden while it is
		// filtered.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				m_tableViewer.getTable().setVisible(false);
				m_tableViewer.refresh();
				m_tableViewer.getTable().setVisible(true);
			}
		});
	}

}
