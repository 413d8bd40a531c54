/*
 * Collects the new program's name, package and component and which artifacts to generate, and
 * checks them on every edit. Each widget listener calls updatePageStatus. That method clears the
 * message, then checks the package/component pairing, the name length, the generate choices and
 * any existing lock. Only when all of them pass does it write the full name, the local .java
 * source and the gen flags into the shared NewEntityData and mark the page complete. The component
 * list is reloaded from the project each time the page is shown.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.util.UILayoutUtil;
import com.galtarel.mak.ui.wizards.create.NewEntityData;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class ProgramValuesPage extends WizardPage implements IWizardPage {

	/** LOGGER */
	private static final Logger LOGGER = Logger.getLogger(ProgramValuesPage.class);
	/**
	 * Dialog settings section under which the last chosen component is stored as "recent".
	 */
	private static final String DIALOG_SETTINGS_SECTION = "ProgramValuesPage";

	/*
	 * Object to hold the data collected from the pages
	 */
	protected NewEntityData m_newEntityData;
	protected Combo m_componentCombo;
	private Combo m_packageCombo, m_typeCombo;
	private Text m_newName;
	private Button m_genProgram, m_genViewDef;
	
	/**
	 * Constructor
	 */
	public ProgramValuesPage(NewEntityData data) {
		super("ProgramValuesPage", "New program settings", null);
		setDescription("Enter name, select package and component for the new program.");
		m_newEntityData = data;
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;

		composite.setLayout(gridLayout);
		composite.setLayoutData(data);

		// Four-column group; the name and package controls span three columns after their labels.
		Group newGroup = UILayoutUtil.createGroup(composite, "New program", 4, false);
						
		// Name limited to 10 characters, the upper end of the 6 to 10 rule in checkValues.
		createNameTextBox(newGroup, 10);
		createPackageCombo(newGroup);
		createComponentCombo(newGroup);
		createGenerateProgramCheckBox(newGroup);
		createTypeCombo(newGroup);
        createGenerateViewDefCheckBox(newGroup);
				
		// The component listener is added only after all widgets exist, since its handler calls
		// updatePageStatus, which reads the name, the package and the check boxes.
		setComponentListener(DIALOG_SETTINGS_SECTION);
		// Fixed values for the Extend and Empty properties; no control on this page changes them.
		m_newEntityData.getEntityProperties().setProperty("Extend", "false");
		m_newEntityData.getEntityProperties().setProperty("Empty", "true");
		// Incomplete until updatePageStatus has passed every check.
		setPageComplete(false);
		setControl(composite);
	}
	
	public void updatePageStatus() {
		String newName = m_newName.getText();
		String packageName = m_packageCombo.getText();
		String componentName = m_newEntityData.getComponent();

		// Clearing the message and the completion flag first means a failing check leaves the page
		// incomplete, showing only that check's message.
		setMessage(null, IMessageProvider.ERROR);
		setPageComplete(false);

		// stop on a package/component combination that is not allowed
		if (packageName != null && componentName != null
				&& !"".equals(packageName) && !"".equals(componentName) 
				&& !packageName.equalsIgnoreCase("plist") 
				&& !packageName.equalsIgnoreCase("util") 
				&& !setWarningMismatch(packageName, componentName)) {
			return;
		}

		// An empty name stops without a message; the checks run in order and stop at the first
		// failure, so the lock lookup happens only for a valid name, component and generate
		// choice.
		if (newName.length() > 0) {
			if(checkValues() && checkGenerate() && checkLockForNew(newName, packageName, componentName)) {
				setComplete(newName, packageName, componentName);
			}
		}
	}
	
	/**
	 * Returns false only for component MVX with a package other than standard, and sets an error.
	 * Otherwise it returns true, with a warning when the package does not fit: a component
	 * starting with an uppercase "M" (other than MVX) suggests market, and any other component
	 * suggests customer. For example, component "MAB" with package customer warns that Market is
	 * recommended.
	 */
	private boolean setWarningMismatch(String packageName, String componentName) {
		String packageStr = "";
		String compStr ="";
		if (componentName.equalsIgnoreCase("MVX") && !packageName.equalsIgnoreCase("standard")) {
			packageStr = "Standard";
			compStr = "MVX";
			String msg = "Package customer or market are not allowed for MVX component";
			setMessage("Package customer or market are not allowed for MVX component", IMessageProvider.ERROR);
			return false;
		}
		
		if (componentName.startsWith("M") && !componentName.equalsIgnoreCase("MVX") && !packageName.equalsIgnoreCase("market")) { 
			packageStr = "Market";
			compStr = "Market/Industry";
		} else if (!componentName.startsWith("M") && !packageName.equalsIgnoreCase("customer")) {
			packageStr = "Customer";
			compStr = "neither MVX nor Market/Industry";
		} else {
			setMessage(null);
			return true;
		}	        	
		String msg = "It is highly recommended to select " + packageStr + " package if " + compStr + " component was selected.";
		setMessage(msg, IMessageProvider.WARNING);

		return true;
	}

	private boolean checkGenerate() { 
        // At least one of Generate Program and Generate ViewDefinition must be ticked.
        boolean checked = m_genProgram.getSelection() || m_genViewDef.getSelection();
        if (!checked) { 
            setMessage("No entity to generate selected.", IMessageProvider.ERROR); 
        } 
        return checked; 
    } 

    private boolean checkValues() { 
        // Only the lower bound is checked here; the text limit of 10 caps the length.
        if (m_newName.getText().length() < 6) { 
            setMessage("Valid name length is 6 to 10 characters", IMessageProvider.ERROR); 
            return false; 
        } 
        if (m_componentCombo.getText().length() < 1) { 
            setMessage("Component must selected", IMessageProvider.ERROR); 
            return false; 
        } 
        return true; 
    }

    private boolean checkLockForNew(String newName, String packageName, String component) { 
		// The lock is looked up for entity type "Program" under the full name, e.g.
		// "mvx.app.pgm.customer.ABC123".
		return checkLock(m_newEntityData.getProject().getMovexSystem(), "Program", component, getFullName(newName, packageName)); 
	}

	protected boolean checkLock(MovexSystem movexSystem, String entityType, String component, String id) {
		Lock lock = null;
		try {
			lock = LockManagerFactory.getInstance().getLockFor(movexSystem, entityType, component, id);
		} catch (MAKException e) {
			// A failed lookup shows a generic error and keeps the page incomplete.
			setMessage(Messages.getString("error.mak_lock_lookup_failed"), IMessageProvider.ERROR);
			return false;
		}
		// An existing lock on that name blocks completion, and the message names the lock's user.
		if (lock.isLocked()) {
			String lockedBy = lock.getUser();
			setMessage("'" + lock.getEntityName() + "' is locked by " + lockedBy +
					". Please enter a new name" , IMessageProvider.ERROR);
			return false;
		}
		return true;
	}

   private void setComplete(String newName, String packageName, String component) {
		// Reached only after every check passes, so these values come from the last input that was
		// fully valid.
		m_newEntityData.setNewName(getFullName(newName, packageName));
		m_newEntityData.setLocalSource(createFileObject(
				getFullName(newName, packageName), component,  
				new Path("")));
   		// Flags are stored as "true" or "false" strings; the wizard's OpenInstruction reads
   		// gen_viewdef back with Boolean.parseBoolean.
   		m_newEntityData.getEntityProperties().setProperty("gen_program", String.valueOf(m_genProgram.getSelection())); 
   		m_newEntityData.getEntityProperties().setProperty("gen_viewdef", String.valueOf(m_genViewDef.getSelection())); 
		setPageComplete(true);
		// updateButtons makes the container re-read the completion state so Next and Finish become
		// enabled.
		getWizard().getContainer().updateButtons();
	}

/**
 * Builds the qualified name. util and plist go directly under mvx.app, customer and market under
 * mvx.app.pgm, and any other package straight under mvx.app.pgm. For name ABC123: util gives
 * "mvx.app.util.ABC123", market gives "mvx.app.pgm.market.ABC123", and standard gives
 * "mvx.app.pgm.ABC123".
 */
private String getFullName(String name, String packageName) {
	String newName = "mvx.app";
	if (packageName.equalsIgnoreCase("util") || packageName.equalsIgnoreCase("plist")) {
		newName += "." + packageName;
	} else {
		newName += "." + "pgm";
		if (packageName.equalsIgnoreCase("customer") 
			|| packageName.equalsIgnoreCase("market")) {
			newName += "." + packageName;
		} 
	}
	newName += "." + name;
	return newName;
}

/**
 * Turns each dot-separated part into a path segment and adds the java extension, so
 * "mvx.app.pgm.ABC123" becomes mvx/app/pgm/ABC123.java; with the empty location passed by
 * setComplete, the relative path and the location path are the same.
 */
private FileObject createFileObject(String name, String component, IPath location) {
	IPath relPath = new Path("");
	String[] tokens = name.split("\\.");
	for (int i = 0; i < tokens.length; i++) {
		relPath = relPath.append(tokens[i]);
	}
	relPath = relPath.addFileExtension("java");
	FileObject localSource = new JavaFileObject(component, relPath, location.append(relPath));
	return localSource;
}

     void createPackageCombo(Composite group) {
         m_packageCombo = UILayoutUtil.createCombo(group, "Package:"); //$NON-NLS-1$
 		m_packageCombo.addModifyListener(new ModifyListener() {
 			public void modifyText(ModifyEvent arg0) {
 				updatePageStatus();
 			}
 		});

 		m_packageCombo.add("standard");
 		m_packageCombo.add("customer");
 		// select(1) preselects "customer", the second item added; the items added after it do not
 		// move that selection.
 		m_packageCombo.select(1);
 		m_packageCombo.add("market");
 		m_packageCombo.add("plist");
 		m_packageCombo.add("util");
 		
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalSpan = 3;
		m_packageCombo.setLayoutData(gridData);

 	}

     void createTypeCombo(Composite group) {
          m_typeCombo = UILayoutUtil.createCombo(group, "Type:"); //$NON-NLS-1$
  		m_typeCombo.addModifyListener(new ModifyListener() {
  			public void modifyText(ModifyEvent arg0) {
  				updatePageStatus();
  			}
  		});

  		m_typeCombo.add("Work with");
   		m_typeCombo.add("MI");
   		m_typeCombo.select(0);	
  		// Disabled, so the type stays fixed on "Work with".
  		m_typeCombo.setEnabled(false);
  	}

	public void createComponentCombo(Composite parent) { 
		   Label label = new Label(parent, SWT.NONE); 
		   label.setText("Component:"); //$NON-NLS-1$ 
			
		   // Read-only, so only components listed from the project can be chosen; it is filled by
		   // updateCompontentCombo when the page becomes visible.
		   m_componentCombo = new Combo(parent, SWT.READ_ONLY); 
 	} 

	
	private void createNameTextBox(Composite parent, int textLimit) {

		Label label = new Label(parent, SWT.NONE);
		label.setText("Name :");

		m_newName = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalSpan = 3;
		m_newName.setLayoutData(gridData);
		int limit = textLimit;
		// A limit of -1 falls back to 20.
		if (limit == -1) {
			limit = 20;
		}
		m_newName.setTextLimit(limit);
		
		m_newName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				updatePageStatus();
			}
		});

		TextUtil.applyAllowedInputFormat(m_newName, "[A-Z0-9]", SWT.NONE);
	}
	
	private void createGenerateProgramCheckBox(Composite parent) { 
		   Label label = new Label(parent, SWT.NONE); 
		   label.setText("                    "); //$NON-NLS-1$
		   
		   m_genProgram = new Button(parent, SWT.CHECK);
		   m_genProgram.setText("Generate Program");
		   m_genProgram.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
		        updatePageStatus();				
			}

			public void widgetSelected(SelectionEvent e) {
		        updatePageStatus();				
			}
		   });
		   // Both boxes start ticked, so the generate check passes by default.
		   m_genProgram.setSelection(true);
	} 
	
	private void createGenerateViewDefCheckBox(Composite parent) { 
		   Label label = new Label(parent, SWT.NONE); 
		   label.setText("                    "); //$NON-NLS-1$
		   
		   m_genViewDef = new Button(parent, SWT.CHECK);
		   m_genViewDef.setText("Generate ViewDefinition");
		   m_genViewDef.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
		        updatePageStatus();				
			}

			public void widgetSelected(SelectionEvent e) {
		        updatePageStatus();				
			}
		   });
		   m_genViewDef.setSelection(true);
	} 
	
	
	/**
	 * Listener to keep track of last used component.
	 * 
	 * @param sectionKey
	 *            identifier for section in dialog settings file
	 */
	public void setComponentListener(final String sectionKey) {
		m_componentCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent mte) {
				// Each component change is saved as the recent component and copied into the
				// shared data before revalidating, because updatePageStatus reads the component
				// from the shared data and not from the combo.
				DialogSettings.put(sectionKey,"recent",m_componentCombo.getText());
				m_newEntityData.setComponent(m_componentCombo.getText());
				updatePageStatus();
			}
		});
	}


	protected void updateCompontentCombo() {
		if (m_componentCombo != null) {
			// Rebuilt from scratch so that showing the page again does not duplicate entries; the
			// null check covers a call made before createControl.
			m_componentCombo.removeAll();
			Object[] components = m_newEntityData.getProject().getComponents();
			for (int i = 0; i < components.length; i++) {
				String componentName = components[i].toString();
				m_componentCombo.add(componentName);
			}
		}
	}

	/**
	 * Just extended to update component combo
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// Refreshed each time the page is shown, so the list matches the project held in the
		// shared data at that moment.
		if (visible) {
			updateCompontentCombo();
		}
		super.setVisible(visible);
	}
	
}
