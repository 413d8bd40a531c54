/*
 * Shows the key/value entries of one language entity in a two-column, sorted, read-only table
 * dialog. The dialog serves as its own content and label provider. createDialogArea builds the
 * table, and setting the viewer input makes the viewer call getElements. getElements reads the
 * entries from the entity's XML file and drops reserved IDs, and getColumnText renders each Map
 * entry as an ID and a text. The column header wording depends on the entity's file type, and only
 * a Cancel button is offered.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog listing the entries of a language entity.
 */
public class LanguageDetailsDialog extends AbstractMAKDialog
        implements
            ITableLabelProvider,
            IStructuredContentProvider {
	private static final Logger LOGGER = Logger
	        .getLogger(LanguageDetailsDialog.class);

	/**
	 * Created in createTable; getElements and getColumnText are reached only through this viewer
	 * once its input is set.
	 */
	private TableViewer m_viewer;

	/**
	 * Supplied at construction; every row and both column headers are derived from it, so it must
	 * be non-null before the dialog area is created.
	 */
	private LanguageEntity m_entity;

	/**
     * Constructs a new <code>LanguageDetailsDialog</code>
     * dialog.
     *
     * @param parentShell current parent shell
     * @param entity language entity
     */
	public LanguageDetailsDialog(final Shell parentShell,
	        final LanguageEntity entity) {
		super(parentShell);
		m_entity = entity;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected final void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Language Entity Details");
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected final Control createDialogArea(final Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createTable(composite);
		return composite;
	}

	/**
     * Fills the main panel of <code>LanguageDetailsDialog</code> dialog.
     *
     * @param composite current composite
     */
	private void createTable(final Composite composite) {
		// SINGLE with FULL_SELECTION selects one whole row at a time, and the GridData below makes
		// the table fill the dialog area.
		Table table = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(grid);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column = new TableColumn(table, SWT.NONE);
		// The first header takes the same label plus " ID", e.g. "Message ID" beside "Message".
		column.setText(getColumnLabel() + " ID");
		column.setWidth(120);
		column = new TableColumn(table, SWT.NONE);
		column.setText(getColumnLabel());
		column.setWidth(200);
		m_viewer = new TableViewer(table);
		// The dialog itself supplies both the rows and the cell text, so no separate provider
		// objects exist.
		m_viewer.setContentProvider(this);
		m_viewer.setLabelProvider(this);
		// Rows are ordered by the viewer instead of following the map's iteration order.
		m_viewer.setSorter(new ViewerSorter());
		// getElements ignores its argument and reads the entity instead, so any non-null
		// placeholder serves as input. Setting it last ensures both providers are in place when
		// the first fetch happens.
		m_viewer.setInput("");
	}

	/**
     * Returns column label.
     *
     * @return label
     */
	private String getColumnLabel() {
		try {
			// Non-con files are labelled "Message" and con files "Heading". If the file name check
			// throws, the neutral "Record" is used so the dialog still opens.
			if (!LanguageConstants.isConFile(m_entity.getFileObject()
			        .getName())) {
				return "Message";
			}
			return "Heading";
		} catch (MAKException exception) {
			return "Record";
		}
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final Image getColumnImage(final Object element,
	        final int columnIndex) {
		return null;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final String getColumnText(final Object element,
	        final int columnIndex) {
		// Rows are the Map entries returned by getElements; any other element renders blank.
		if (element instanceof Entry) {
			@SuppressWarnings("unchecked")
			Entry<String, String> entry = (Entry<String, String>) element;
			switch (columnIndex) {
				case 0 :
					// Column 0 shows the trimmed key and column 1 the trimmed value, so padding
					// stored in the file is not displayed.
					return entry.getKey().trim();
				case 1 :
					return entry.getValue().trim();
				default :
					return "";
			}
		} else {
			return "";
		}
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void addListener(final ILabelProviderListener listener) {
		// empty
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void dispose() {
		// empty
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final boolean isLabelProperty(final Object element,
	        final String property) {
		return false;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void removeListener(final ILabelProviderListener listener) {
		// empty
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final Object[] getElements(final Object inputElement) {
		try {
			// Entries are re-read from the XML file on every refresh rather than cached in the
			// dialog.
			Map<String, String> deltas = m_entity.getEntries(m_entity
			        .getXmlFile().getLocation().toFile());
			List<Entry<String, String>> elements = new ArrayList<Entry<String, String>>();
			for (Entry<String, String> record : deltas.entrySet()) {
				String key = record.getKey();
				// reserved IDs are only listed when they end with "AA"
				if (LanguageConstants.isIdReserved(record.getKey())
				        && (!LanguageConstants.isIdReserved(record.getKey()) || !key
				                .endsWith("AA"))) {
					continue;
				}
				elements.add(record);
			}
			return elements.toArray();
		} catch (MAKException exception) {
			// A read failure is logged, and the table then shows no rows instead of an error.
			LOGGER.error(exception.getMessage(), exception);
		}
		return new Object[0];
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput,
	        final Object newInput) {
		// empty
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected final Point getInitialSize() {
		// A width of 360 pixels leaves room for the two columns of 120 and 200 pixels plus
		// borders.
		return new Point(360, 380);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected final void createButtonsForButtonBar(final Composite parent) {
		// Only Cancel is created, so the dialog has no OK action.
		createButton(parent, IDialogConstants.CANCEL_ID,
		        IDialogConstants.CANCEL_LABEL, false);
	}
}
