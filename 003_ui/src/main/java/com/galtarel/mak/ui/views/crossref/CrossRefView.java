/*
 * Builds the cross reference view: a label for the target name above a multi-row table of targets,
 * both using the cross reference factory singleton as input. The view's toolbar gets a filter
 * action and an action to delete cached index files. Clicking a column header toggles that
 * column's direction in one shared sorter, makes that column the only sort key, and refreshes the
 * table under a wait cursor. The two viewers are held in static fields, so a newer view replaces
 * the viewers stored by an older one.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;
import com.galtarel.mak.legacy.xref.Target;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.ToolTips;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.Comparator;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows cross reference targets.
 */
public final class CrossRefView extends ViewPart {
	/**
	 * Static, so it holds the viewer of whichever view was created last.
	 */
	protected static LabelViewer labelViewer;
	/** Shows the targets. */
	protected static TableViewer tableViewer;

	/**
	 * Column property names, in the same order as the columns and the label provider's text
	 * functions.
	 */
	private static final String[] COLUMN_NAMES = { "read", "write", "call",
			"resource", "folder" };

	/*
	 * @see IWorkbenchPart#createPartControl(Composite)
	 */
	public void createPartControl(Composite parent) {
		// Create container composite.
		final Composite composite = new Composite(parent, SWT.NONE);
		// Zero spacing and margins keep the label and table flush with the view's edges.
		final GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		// The grid has one column, so creating the label first places it above the table.
		createLabel(composite);

		createTable(composite);

		// The actions go on this view site's toolbar, so they need the site available when this
		// runs.
		createClearCacheAction();
	}

	/**
	 * Creates clear cache menu option.
	 */
	private void createClearCacheAction() {
		final CrossRefClearCacheAction action = new CrossRefClearCacheAction(
				null, 0);
		// If the icon URL is malformed, the action is added without an image.
		try {
			final URL url = new URL(MAKUIPlugin.getDefault().getBundle()
					.getEntry("/"), "icons/delete.gif");
			action.setImageDescriptor(ImageDescriptor.createFromURL(url));
		} catch (MalformedURLException error) {
			// nothing to do, just continue.
		}
		action.setToolTipText("Delete cached index files");
		// Add the action to the view:
		final IToolBarManager tm = getViewSite().getActionBars()
				.getToolBarManager();
		tm.add(action);
	}

	/**
	 * Creates target label.
	 * 
	 * @param parent
	 *            the root composite.
	 */
	private void createLabel(Composite parent) {
		// Create label
		labelViewer = new LabelViewer(parent);
		// The label fills the width but does not grab height, leaving the remaining space to the
		// table.
		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.CENTER;
		layoutData.grabExcessHorizontalSpace = true;
		labelViewer.getControl().setLayoutData(layoutData);

		// Connect label provider with input.
		labelViewer.setContentProvider(new CrossRefHeadProvider());
		labelViewer.setLabelProvider(new LabelProvider());
		// Setting the input hands the factory to the head content provider, which supplies the
		// single element whose text the label shows.
		labelViewer.setInput(CrossReferenceManagerFactory.getInstance());
	}

	/**
	 * Creates cross reference table.
	 * 
	 * @param parent
	 *            the root composite.
	 */
	private void createTable(Composite parent) {
		// MULTI allows several rows to be selected, and FULL_SELECTION highlights whole rows.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		final Table table = (Table) tableViewer.getControl();

		final CrossRefFilterAction action = new CrossRefFilterAction(null, 0);
		// The filter action is given the table viewer, so it can act on it.
		action.setViewer(tableViewer);
		action.setToolTipText(ToolTips.getString("CrossRefView.filter"));
		try {
			final URL url = new URL(MAKUIPlugin.getDefault().getBundle()
					.getEntry("/"), "icons/filter.gif");
			action.setImageDescriptor(ImageDescriptor.createFromURL(url));
		} catch (MalformedURLException error) {
			// nothing to do, just continue.
		}

		final IToolBarManager tm = getViewSite().getActionBars()
				.getToolBarManager();
		tm.add(action);

		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		table.setLayoutData(layoutData);

		// Add columns
		final TableColumn read = new TableColumn(table, SWT.CENTER);
		read.setText(Labels.getString("CrossRefView.read"));
		read.setWidth(20);
		// pack resizes the column to fit its header text, replacing the width of 20 set just
		// before.
		read.pack();
		read.setResizable(false);
		// Both ordinary and default selection of the header toggle the sort, so either way of
		// selecting it reorders the table.
		read.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Flips the read direction and installs a read comparator, replacing whatever
				// column was sorted before.
				CrossRefSorter.getInstance().toggleReadSorting();
				internalRefresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleReadSorting();
				internalRefresh();
			}
		});

		final TableColumn update = new TableColumn(table, SWT.CENTER);
		update.setText(Labels.getString("CrossRefView.update"));
		update.setWidth(20);
		update.pack();
		update.setResizable(false);
		update.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleUpdateSorting();
				internalRefresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleUpdateSorting();
				internalRefresh();
			}
		});
		final TableColumn call = new TableColumn(table, SWT.CENTER);
		call.setText(Labels.getString("CrossRefView.call"));
		call.setWidth(20);
		call.pack();
		call.setResizable(false);
		call.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleCallSorting();
				internalRefresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleCallSorting();
				internalRefresh();
			}
		});

		final TableColumn resource = new TableColumn(table, SWT.LEFT);
		resource.setText(Labels.getString("CrossRefView.resource"));
		// The two text columns keep their fixed widths and, unlike the flag columns, can be
		// resized.
		resource.setWidth(150);
		resource.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleResourceSorting();
				internalRefresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().toggleResourceSorting();
				internalRefresh();
			}
		});

		// The real program folder.
		final TableColumn folder = new TableColumn(table, SWT.LEFT);
		folder.setText(Labels.getString("CrossRefView.folder"));
		// Folder shows the path name, using the same text as the last label function.
		folder.setWidth(600);
		folder.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().togglePathSorting();
				internalRefresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				CrossRefSorter.getInstance().togglePathSorting();
				internalRefresh();
			}
		});

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Connect the table to its data.
		tableViewer.setContentProvider(new CrossRefProvider());
		tableViewer.setColumnProperties(COLUMN_NAMES);
		tableViewer.setLabelProvider(new CrossRefTableLables());
		// Until a header is clicked the sorter has no comparator and treats all rows as equal.
		tableViewer.setSorter(CrossRefSorter.getInstance());
		tableViewer.setInput(CrossReferenceManagerFactory.getInstance());
	}

	/**
	 * Refreshes the table with a wait cursor on its shell; does nothing before the table exists.
	 */
	void internalRefresh() {
		if (tableViewer != null) {
			Cursor cursor = null;
			final Shell shell = tableViewer.getControl().getShell();
			try {

				// The cursor is a system resource, so it is created here and always disposed in
				// the finally block.
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(cursor);
				tableViewer.refresh();
			} finally {
				// Clearing the cursor and disposing it in finally restores the shell even if
				// refresh throws.
				shell.setCursor(null);
				if (cursor != null) {
					cursor.dispose();
				}
			}

		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see IWorkbenchPart#setFocus()
	 */
	public void setFocus() {
		// nothing to do
	}

	/**
	 * Sorter that orders the cross reference targets.
	 */
	private static final class CrossRefSorter extends ViewerSorter {
		/**
		 * Single instance shared by every header listener and every view, so sort directions
		 * persist between clicks and views.
		 */
		private static final CrossRefSorter INSTANCE = new CrossRefSorter();
		/**
		 * Flag directions start at 1 so the first toggle makes them -1; with -1, a flagged target
		 * compared to an unflagged one returns -1 and sorts first.
		 */
		protected int m_readSorting = 1;
		protected int m_updateSorting = 1;
		protected int m_callSorting = 1;
		/**
		 * Name directions start at -1 so the first toggle gives 1, ascending order.
		 */
		protected int m_resourceSorting = -1;
		protected int m_pathSorting = -1;
		/**
		 * Only the most recently clicked column's comparator is held; there is no secondary key.
		 */
		protected Comparator m_comparator;
		/**
		 * Collator for the default locale compares names in language order rather than by raw
		 * character codes.
		 */
		protected Collator m_collator = Collator.getInstance();

		/**
		 * Constructor for CrossRefSorter.
		 */
		private CrossRefSorter() {
			super();
		}

		public static CrossRefSorter getInstance() {
			return INSTANCE;
		}

		/**
		 * Sets the comparator
		 * 
		 * @param comparator
		 *            the comparator used by {@link #compare}.
		 */
		public void setComparator(Comparator comparator) {
			m_comparator = comparator;
		}

		/*
		 * @see ViewerSorter#compare(Viewer, Object, Object)
		 */
		public int compare(Viewer viewer, Object obj1, Object obj2) {
			// With no comparator every pair compares as equal.
			if (m_comparator != null) {
				return m_comparator.compare(obj1, obj2);
			}
			return 0;
		}

		/**
		 * Toggles the read sorting.
		 */
		public void toggleReadSorting() {
			// Each click flips the sign, alternating between flagged-first and flagged-last.
			m_readSorting *= -1;
			setComparator(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					final Target target1 = (Target) obj1;
					final Target target2 = (Target) obj2;

					// With direction -1: read vs unread gives -1, unread vs read gives 1, and two
					// of the same kind give 0, so read targets come first.
					if (target1.isRead()) {
						return target2.isRead() ? 0 : m_readSorting;
					}
					return target2.isRead() ? -m_readSorting : 0;
				}
			});
		}

		/**
		 * Toggles the update sorting.
		 */
		public void toggleUpdateSorting() {
			m_updateSorting *= -1;
			setComparator(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					final Target target1 = (Target) obj1;
					final Target target2 = (Target) obj2;

					if (target1.isUpdate()) {
						return target2.isUpdate() ? 0 : m_updateSorting;
					}
					return target2.isUpdate() ? -m_updateSorting : 0;
				}
			});
		}

		/**
		 * Toggles the call sorting.
		 */
		public void toggleCallSorting() {
			m_callSorting *= -1;
			setComparator(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					final Target target1 = (Target) obj1;
					final Target target2 = (Target) obj2;

					if (target1.isCall()) {
						return target2.isCall() ? 0 : m_callSorting;
					}
					return target2.isCall() ? -m_callSorting : 0;
				}
			});
		}

		/**
		 * Toggles the resource sorting.
		 */
		public void toggleResourceSorting() {
			// First click sets 1, so names sort ascending; the next click sets -1, descending.
			m_resourceSorting *= -1;
			setComparator(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					// Multiplying the collator result by the direction reverses the order without
					// a second comparator.
					return m_resourceSorting
							* m_collator.compare(((Target) obj1)
									.getProgramName(), ((Target) obj2)
									.getProgramName());
				}
			});
		}

		/**
		 * Toggles the path sorting.
		 */
		public void togglePathSorting() {
			// Same scheme as resource sorting, applied to the name of each target's path.
			m_pathSorting *= -1;
			setComparator(new Comparator() {
				public int compare(Object obj0, Object obj1) {
					Target t0 = (Target) obj0;
					Target t1 = (Target) obj1;
					return m_pathSorting
							* m_collator.compare(t0.getPath().getName(), t1
									.getPath().getName());
				}
			});
		}
	}
}
