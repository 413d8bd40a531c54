/*
 * Wizard page that lets the user pick the component a language file being fetched is connected to,
 * and keeps the page incomplete while a file for that entity already exists in the workspace. Each
 * time the page is shown or hidden, the combo is refilled from the Movex system's component list.
 * The chosen component is then written into the shared GetEntityData remote source, and the
 * local-existence check runs. Later edits of the combo repeat that check and also record the
 * choice in dialog settings.
 */
package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.util.DialogSettings;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class LanguagePage 
	extends WizardPage
	implements IWizardPage {

	protected final GetEntityData m_openEntityData;

	// Component combo
	protected Combo m_component;

	/**
	 * Constructor
	 */
	public LanguagePage(GetEntityData openEntityData) {

		super("LanguagePage", "Select component", null);
		setDescription("Select component to connect language file to");
                
		m_openEntityData = openEntityData;
	}

	/**
	 * Creates the wizard widgets for the selected entity.
	 */
	@Override
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, 0);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;

		composite.setLayout(layout);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);

		composite.setLayoutData(layoutData);

		createComponentCombo(composite);

		// The section key passed here becomes the dialog-settings section that the listener writes
		// the selected component into.
		setComponentListener("recent");

		setControl(composite);
		setPageComplete(true);        
	}

	/**
	 * When this page is not current, Language entities count as complete only if the source's
	 * component equals the first three characters of its name, ignoring case; for example,
	 * component "ABC" with name "abcXyz" passes.
	 */
	@Override
	public boolean isPageComplete() {
		// while it is the current page, the page status decides completion
		if (isCurrentPage())
			return super.isPageComplete();
		
		if (m_openEntityData.getEntityTypeName() != null &&
			m_openEntityData.getEntityTypeName().equalsIgnoreCase("Language")) {
			
			//Check against component name
			FileObject selSource = m_openEntityData.getSource();
			if (!selSource.getComponent().equalsIgnoreCase(selSource.getName().substring(0, 3))) {
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Update the page state
	 */
	protected void updatePageStatus() {
		// clear the page status
		setMessage(null);

		// Copies the combo text only when the combo has entries, so an empty combo leaves the
		// source's existing component unchanged.
		if (m_component != null && m_component.getItemCount() > 0) {
			String component = m_component.getText();
			m_openEntityData.getRemoteSource().setComponent(component);
		}
		
		// Runs after the component update above, so the check looks in the folder of the component
		// that is now selected.
		boolean localCopyExists = existsLocal(m_openEntityData.getProject(), m_openEntityData.getRemoteSource(), m_openEntityData.getEntityTypeName());
		setPageComplete(!localCopyExists);
	}

	/**
	 * Checks for local existence
	 * 
	 * @param project
	 * @param selectedResource
	 * @param typeName
	 * @return boolean
	 */
	protected boolean existsLocal(Project project, FileObject selectedResource, String typeName) {

		IPath relPath = selectedResource.getRelativePath();
          
		Component[] components = project.getComponents();

		for (int i = 0; i < components.length; i++) {

			Component comp = components[i];

			// Only the first component whose name matches, ignoring case, is searched; the break
			// stops the loop even when no file is found there.
			if (comp.getName().equalsIgnoreCase(selectedResource.getComponent())) {
 
				IFolder typeFolder = comp.getComponentProject().getFolder(typeName);

				// Both the file itself and a sibling with an xml extension count; for example,
				// a/B.lng also checks a/B.xml, under the folder named after the entity type.
				IPath xmlFilePath = relPath.removeFileExtension().addFileExtension("xml");

				if (typeFolder.getFile(relPath).exists() ||
					typeFolder.getFile(xmlFilePath).exists()) {

					setMessage(
							"Selected source already exists in workspace.",
							IMessageProvider.ERROR);

					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Creates the component combo.
	 * @param parent The parent component 
	 */
	private void createComponentCombo(Composite parent) {
		new Label(parent, 0).setText("Component:");

		m_component = new Combo(parent, SWT.READ_ONLY);

	}

	/**
	 * Updates the components available in the component combo
	 */
	private void updateComponentCombo() {
		if (m_component != null) {
			m_component.removeAll();

			String sourceComponent = m_openEntityData.getRemoteSource().getComponent();
			
			String[] components = m_openEntityData.getProject().getMovexSystem().listComponents();
 
			// Defaults to the last entry, so a source component missing from the list still leaves
			// one entry selected.
			int selectedIndex = components.length-1;
			
			for (int i = 0; i < components.length; i++) {
				
				String componentName = components[i];
				
				m_component.add(componentName);

				if (componentName.equalsIgnoreCase(sourceComponent)) 
					selectedIndex = i;
			}
			
			m_component.select(selectedIndex);
		}
	}

	/**
	 * Sets the modify listener for the component combo.
	 * 
	 * @param sectionKey String
	 */
	private void setComponentListener(final String sectionKey) {

		// add modify listener
		m_component.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				// Stores the current text under the key "recent" in the given section before
				// revalidating.
				DialogSettings.put(sectionKey, "recent", m_component.getText());

				updatePageStatus();
			}
		});
	}

	/**
	 * Called every time the page visibility changes to update control states.
	 */
	@Override
	public void setVisible(boolean visible) {

		// Refilling before the status update means the status reads the component matched to the
		// current source.
		updateComponentCombo();
		updatePageStatus();
		super.setVisible(visible);
	}

}
