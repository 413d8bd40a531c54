/*
 * Builds an optional wizard page where the user picks extra zip descriptors through a
 * FileAddDialog and sees them in a three-column table. The list given to the constructor is shared
 * with its owner and is edited in place: the add listener appends to it and the remove listener
 * deletes from it. Each descriptor is also stored on the table under its toString key, which is
 * also the Path column text, so a selected row can be mapped back to its descriptor.
 * setM3SystemProvider has to be called before the user presses Add, because the add listener asks
 * that provider for the system passed to the dialog.
 */
package com.galtarel.mak.ui.wizards.export;

import com.galtarel.mak.core.movex.tempfix.ExternalZipDescriptor;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class AddFilesPage extends WizardPage implements IWizardPage
{
	/**
	 * The list is kept by reference, so additions and removals made on this page show up directly
	 * in the caller's list without any getter.
	 */
	public AddFilesPage(final List<ExternalZipDescriptor> extraFiles)
	{
		super("Add Files");
		this.m_extraFiles = extraFiles;
	}

	@Override
	public void createControl(final Composite parent)
	{
		setTitle("Additional zip files to be included in the resulting zip, can be added here (Optional)");
		final Composite pagePanel = new Composite(parent, SWT.NONE);

		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 5;
		formLayout.marginWidth = 5;
		formLayout.spacing = 5;
		pagePanel.setLayout(formLayout);

		// SWT.SINGLE allows at most one selected row, which is what lets the remove listener work
		// from getSelectionIndex alone.
		final Table table = new Table(pagePanel, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);

		new TableColumn(table, SWT.NONE).setText("Path");
		new TableColumn(table, SWT.NONE).setText("Component");
		new TableColumn(table, SWT.NONE).setText("Type");

		table.setHeaderVisible(true);

		// At this point the table has no rows, so packing sizes the columns to their header text.
		pack(table);

		final Composite buttonArea = new Composite(pagePanel, SWT.NONE);
		buttonArea.setLayout(new FormLayout());

		final Button addButton = new Button(buttonArea, SWT.NONE);
		addButton.setText("Add...");
		final Button removeButton = new Button(buttonArea, SWT.NONE);
		removeButton.setText("Remove");
		// Starts disabled; the table selection listener turns it on once a row is selected.
		removeButton.setEnabled(false);

		FormData data = new FormData();
		data = new FormData();
		// The table has a fixed height of 100 pixels, and its right edge is attached to the button
		// area so the buttons sit beside it.
		data.height = 100;

		data.left = new FormAttachment(0, 0); // 0%
		data.right = new FormAttachment(buttonArea, 0, SWT.DEFAULT); // left
		// side
		// of button area
		table.setLayoutData(data);

		data = new FormData();
		data.right = new FormAttachment(100, 0); // 100%
		// The button column takes both its top and bottom from the table, so it spans exactly the
		// table's height.
		data.top = new FormAttachment(table, 0, SWT.TOP); // top of
		// table
		data.bottom = new FormAttachment(table, 0, SWT.BOTTOM);
		buttonArea.setLayoutData(data);

		// Sets the layout data for the button.
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		addButton.setLayoutData(data);

		data = new FormData();
		// Attaching the top to the add button stacks Remove directly under Add, and both stretch
		// to the full width of the button area.
		data.top = new FormAttachment(addButton, 0, SWT.DEFAULT); // Bottom
		// of
		// add
		// button.
		data.left = new FormAttachment(0, 0); // 0%
		data.right = new FormAttachment(100, 0); // 100%
		removeButton.setLayoutData(data);

		addButton.addSelectionListener(createAddListener(table));
		table.addSelectionListener(createListSelectionListener(table, removeButton));

		removeButton.addSelectionListener(createRemoveListener(table, removeButton));

		setControl(pagePanel);
	}

	/**
	 * Double-click (default selection) is routed to the same handler as a plain click.
	 */
	private SelectionListener createListSelectionListener(Table table, Button removeButton)
	{
		return new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// getSelectionIndex returns -1 when no row is selected, so the button is enabled
				// only while a row is chosen.
				removeButton.setEnabled(table.getSelectionIndex() >= 0);
			}
		};
	}

	private SelectionListener createRemoveListener(Table table, Button removeButton)
	{
		return new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				int selectedIndex = table.getSelectionIndex();
				// Looks up the descriptor through the Path column text, which is the key the add
				// listener passed to table.setData.
				final ExternalZipDescriptor file = (ExternalZipDescriptor) table.getData(table.getItem(selectedIndex).getText(0));
				table.remove(selectedIndex);

				// Matching uses equals, so the list entry removed is the one equal to the
				// descriptor found through the table key; the columns are then packed to fit the
				// remaining rows.
				for (int i = 0; i < m_extraFiles.size(); i++)
				{
					if (m_extraFiles.get(i).equals(file))
					{
						m_extraFiles.remove(i);
						pack(table);
					}
				}

				// After a removal the button stays off until the user selects another row.
				removeButton.setEnabled(false);
			}
		};
	}

	private SelectionListener createAddListener(Table table)
	{
		// The shell is read once, when createControl builds the listener, and that same shell is
		// later used as the parent of every add dialog.
		final Shell shell = getShell();
		return new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// A null result, or a descriptor the list already contains by equals, leaves both
				// the table and the list unchanged.
				final FileAddDialog dlg = new FileAddDialog(shell, m_m3SystemProvider.getM3System());
				final ExternalZipDescriptor file = dlg.open();

				// if file is already included, don't add
				if (file != null && !m_extraFiles.contains(file))
				{
					final TableItem row = new TableItem(table, SWT.NONE);
					row.setText(new String[] { file.toString(), file.getComponent(), file.getType() });
					// Stores the descriptor under the same string shown in the Path column, so the
					// remove listener can find it again.
					table.setData(file.toString(), file);
					m_extraFiles.add(file);
					pack(table);
				}
			}
		};
	}

	/**
	 * Resizes every column to fit its widest cell or header.
	 */
	protected void pack(Table table)
	{
		for (final TableColumn column : table.getColumns())
		{
			column.pack();
		}
	}

	public void setM3SystemProvider(M3SystemProvider m3SystemProvider)
	{
		m_m3SystemProvider = m3SystemProvider;
	}

	protected List<ExternalZipDescriptor> m_extraFiles;
	protected M3SystemProvider m_m3SystemProvider;
}
