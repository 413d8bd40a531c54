/*
 * Asks how many extra detail panels the new program gets, a single digit from 0 to 5, and stores
 * the entry as the "Panels" entity property on every edit. The page is always complete.
 * getNextPage builds the FieldAssignmentPage that follows and builds a new one whenever the table,
 * table component or panel count has changed since the last build.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.wizards.create.NewEntityData;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class PanelValuesPage extends WizardPage implements IWizardPage {
	/*
	 * Object to hold the data collected from the pages
	 */
	protected NewEntityData m_newEntityData;
	/**
	 * Single-character field limited to the digits 0 to 5.
	 */
	private Text m_noPanels;
	private WizardPage m_nextPage;
	private String m_nextPageKey;
	
	/**
	 * Constructor
	 */
    public PanelValuesPage(NewEntityData data) {
		super("PanelValuesPage", "Panels", null);
		setDescription("Panels used by the new program.");
		m_newEntityData = data;
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();

		layout.numColumns = 2;
		composite.setLayout(layout);

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gridData);

		Composite defaultComp = new Composite(composite, SWT.NONE);
		GridData compositeData = new GridData(GridData.FILL_HORIZONTAL);
		compositeData.horizontalSpan = 2;
		defaultComp.setLayoutData(compositeData);
		GridLayout layout1 = new GridLayout();
		defaultComp.setLayout(layout1);

		String defMsg = "Panels A - E are created by default.\nEnter number (max 5) of additional detail panels below.";
		Label l = new Label(defaultComp, SWT.NONE);
		l.setText(defMsg);
				
		l = new Label(composite, SWT.NONE);
		l.setText("Number of additional panels:");
		
		m_noPanels = new Text(composite, SWT.BORDER);
		// The one-character limit plus the [0-5] input format keep the value in 0..5; the field
		// may also be left empty.
		m_noPanels.setTextLimit(1);	
		TextUtil.applyAllowedInputFormat(m_noPanels, "[0-5]", SWT.NONE);
		m_noPanels.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePageStatus();
			}
		});
		
		// Writes the initial, empty text so "Panels" is set even if the user never edits the
		// field.
		m_newEntityData.getEntityProperties().setProperty("Panels", m_noPanels.getText());
		updatePageStatus();
		setControl(composite);
	}

	public void updatePageStatus() {
		String noOfPanels = m_noPanels.getText();
		if (noOfPanels != null) {
			m_newEntityData.getEntityProperties().setProperty("Panels", noOfPanels);
		}
		// Always complete, because both an empty field and any allowed digit are accepted.
		setPageComplete(true);
	}
	
	/*
	 * @see WizardPage#getNextPage()
	 */
	public IWizardPage getNextPage() {
		// Cache key such as "T1/C1/3"; a missing property shows up as "null" in the string. When
		// the key differs from the last one, a new FieldAssignmentPage is created and added to the
		// wizard. For example, changing the panels from 3 to 4 and pressing Next again builds a
		// fresh page.
		String key = m_newEntityData.getEntityProperties().getProperty("Table") + "/"
				+ m_newEntityData.getEntityProperties().getProperty("TableComponent") + "/"
				+ m_newEntityData.getEntityProperties().getProperty("Panels");
		if (m_nextPage == null || !key.equals(m_nextPageKey)) {
			m_nextPage = new FieldAssignmentPage(m_newEntityData);
			m_nextPageKey = key;
			((Wizard) getWizard()).addPage(m_nextPage);
		}
		return m_nextPage;
	}
}
