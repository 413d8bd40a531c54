/*
 * Modal dialog with three check boxes: filter reads, filter updates and consolidate. init must be
 * called before open, because the boxes take their initial state from the values it stores when
 * the dialog area is built. Pressing OK passes the three box states to the cross reference factory
 * singleton through setOptions and then closes the dialog. Cancel changes no options.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;
import com.galtarel.mak.ui.text.Labels;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to select cross reference filter.
 */
public final class SelectCrossRefFilterDialog extends Dialog {
	private Button m_readBox;
	private Button m_updateBox;
	private Button m_consolidateBox;
	/**
	 * Initial states only; they are not updated from the boxes.
	 */
	private boolean m_filterRead;
	private boolean m_filterUpdate;
	private boolean m_consolidate;

	/**
	 * Constructs a SelectCrossRefFilter.
	 */
	public SelectCrossRefFilterDialog(Shell parentShell) {
		super(parentShell);
		// open() blocks until the dialog closes.
		setBlockOnOpen(true);
	}

	/*
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Labels.getString("SelectCrossRefFilterDialog.title"));
		// The dialog shell shows no image.
		getShell().setImage(null);

		// The composite from the base dialog carries the standard dialog margins.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		composite.setLayoutData(data);

		composite.setLayout(new GridLayout());

		createGroup(composite);

		return composite;
	}

	/**
	 * Creates selections
	 * 
	 * @param parent
	 *            the parent component.
	 */
	private void createGroup(Composite parent) {
		// Create container composite
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.CENTER;
		layoutData.grabExcessHorizontalSpace = true;
		composite.setLayoutData(layoutData);

		// One column stacks the label and check boxes vertically with 5 pixel gaps.
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = true;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 5;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		composite.setLayout(layout);

		final Label useLabel = new Label(composite, SWT.NONE);
		useLabel.setText(Labels.getString("SelectCrossRefFilterDialog.uses"));

		m_readBox = new Button(composite, SWT.CHECK);
		m_readBox.setText(Labels
				.getString("SelectCrossRefFilterDialog.readOp"));
		m_readBox.setToolTipText(Labels
				.getString("SelectCrossRefFilterDialog.readOpTooltip"));
		// Read during open, so a value given to init afterwards has no effect on the box.
		m_readBox.setSelection(m_filterRead);

		m_updateBox = new Button(composite, SWT.CHECK);
		m_updateBox.setText(Labels
				.getString("SelectCrossRefFilterDialog.updateOp"));
		m_updateBox.setToolTipText(Labels
				.getString("SelectCrossRefFilterDialog.updateOpTooltip"));
		m_updateBox.setSelection(m_filterUpdate);

		// Empty label acting as a spacer between the two filter boxes and the consolidate box.
		new Label(composite, SWT.NONE);

		m_consolidateBox = new Button(composite, SWT.CHECK);
		m_consolidateBox.setText(Labels
				.getString("SelectCrossRefFilterDialog.consolidate"));
		m_consolidateBox.setSelection(m_consolidate);
	}

	/**
	 * Initialize the input
	 * 
	 * @param filterRead
	 * @param filterUpdate
	 * @param consolidate
	 */
	public void init(boolean filterRead, boolean filterUpdate,
			boolean consolidate) {
		this.m_filterRead = filterRead;
		this.m_filterUpdate = filterUpdate;
		this.m_consolidate = consolidate;
	}

	/*
	 * @see Dialog#okPressed()
	 */
	protected void okPressed() {
		// Box states are read before super.okPressed closes the dialog, while the buttons still
		// exist.
		CrossReferenceManagerFactory.getInstance().setOptions(
				m_readBox.getSelection(), m_updateBox.getSelection(),
				m_consolidateBox.getSelection());

		// Closes the dialog with the OK return code.
		super.okPressed();
	}
}
