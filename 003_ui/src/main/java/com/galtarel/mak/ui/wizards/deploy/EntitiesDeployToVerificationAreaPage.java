/*
 * Lists the entities held in the shared deploy data in a one-column table and marks the page
 * complete only when each of them passes an access check and a readiness check. The content
 * provider reads the entities from the DeployData input, and the label provider picks an icon by
 * container type name and builds a "name - component" label. Validation runs when the control is
 * built, on any table selection, when the page is shown, and after every workspace resource
 * change. The page listens for resource changes from createControl until dispose. When every
 * entity passes, the entities are written back to the deploy data.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.MAKUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page used to handle entities for deploying.
 */
public final class EntitiesDeployToVerificationAreaPage extends WizardPage implements IWizardPage, IResourceChangeListener {

	/** the viewer */
	protected TableViewer m_viewer;
	
	/** the data shared between the pages */
	protected final DeployData m_deployData;
	
	/** Table for the entities */
	private Table m_entitiesTable;
	
	/**
	 * Constructor.
	 * 
	 * @param _deployData a <code>DeployData</code> instance
	 */
	public EntitiesDeployToVerificationAreaPage(final DeployData _deployData) {
		super("Deploy");
		setTitle("Deploy Entities to Verification Area");
		m_deployData = _deployData;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void createControl(final Composite _parent) {
		final Composite container = new Composite(_parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// A preferred width of 500 pixels for the container, which also fills the width it is
		// given.
		layoutData.widthHint = 500;
		container.setLayoutData(layoutData);
		setControl(container);
		createTableView(container);
		// Validation runs as soon as the viewer has its input, so the complete flag reflects the
		// entities before the user touches the table.
		updatePageStatus();
		// Registration here is undone in dispose.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * Creates the table where the entities exist.
	 * 
	 * @param _parent the parent object
	 */
	private void createTableView(final Composite _parent) {
		m_entitiesTable = new Table(_parent, SWT.BORDER);
		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		m_entitiesTable.setLayoutData(layoutData);
		// Selection only triggers a new validation; the selected rows are never read, and the
		// whole input is always checked.
		m_entitiesTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent _se) {
				// A double-click or Enter is handled like a plain selection.
				widgetSelected(_se);
			}
			@Override
			public void widgetSelected(final SelectionEvent _se) {
				updateState();
			}
		});
		m_viewer = new TableViewer(m_entitiesTable);
		m_viewer.setContentProvider(new DeployContentProvider());
		m_viewer.setLabelProvider(new DeployTableLabelProvider());
		// The DeployData object itself is the input; DeployContentProvider pulls the entity array
		// out of it.
		m_viewer.setInput(m_deployData);
	}
	
	/**
	 * Updates the page state.
	 * The page is complete only if every entity passes the checks.
	 */
	protected void updateState() {
		// Clears the last error; a failing check sets its own message, so an all-valid run leaves
		// no message.
		setMessage(null);
		boolean completed = true;
		// The input is m_deployData, set in createTableView and again in setVisible.
		Entity[] elements = ((DeployData)m_viewer.getInput()).getEntities();
		int len = elements.length;
		
		// With no entities the page stays incomplete and shows no message.
		if (len == 0) {
			setPageComplete(false);			
			return;
		}
		
		// Filled in step with the loop, but stored only when every entity passes, so a partly
		// filled array is never kept.
		Entity[] entities = new Entity[len];
		
		Map<String, String> actNoComponents = new HashMap<String, String>();		
		boolean allValid = true;
		
		// Stops at the first failing entity, so only its message shows; with three entities where
		// the second fails, the third is never checked.
		for (int i = 0; i < len; i++) {
			completed &= check(elements[i], actNoComponents);			
			if (!completed) {
				allValid = false;
				break;
			}				
			entities[i] = elements[i];				
		}
		
		if (allValid) {
			// Writes a new array holding the same entities, in the same order, back into the
			// shared data.
			m_deployData.setEntities(entities);	
		}		
		
		setPageComplete(allValid);
	}

	/**
	 * Validates access data and whether the entity is deployable.
	 * 
	 * @param _e the <code>Entity</code> instance
	 * @param _actNoComponents a <code>Map</code> that is not used by the current checks
	 * @return true if ok
	 */
	private boolean check(final Entity _e, final Map<String, String> _actNoComponents) {
	    // Access is checked first, so an entity that is both denied and not ready reports the
	    // access error.
	    if (!checkAccess(_e)) {
	    	return false;
	    }

		if (!checkDeployable(_e)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the access data according to current settings.
	 * @param _e the entity to check
	 * @return true if access is allowed
	 */
	private boolean checkAccess(final Entity _e) {
	    // Access is decided by the entity's system and its container type name.
	    if (AccessControl.isAccessAllowed(_e.getMovexSystem(), _e.getEntityContainer().getTypeName())) {
	        return true;
	    }
	    // This message names no entity, unlike the readiness message.
	    setMessage("Access is denied for the selected entities according to current Access Control settings", 
	    		IMessageProvider.ERROR);
	    return false;
	}
	
	/**
	 * Checks if the entity is ready for deploying
	 * @param _e the entity to check
	 * @return true if ready for deployment
	 */
	private boolean checkDeployable(final Entity _e) {
	    if (!_e.isDeployable(false)) {	        
			final StringBuffer buf = new StringBuffer(entityGetName(_e));
			buf.append(" is not ready to deploy");
			// Only for the SIMPLE project type is a build hint added, e.g. "Foo is not ready to
			// deploy.\nPlease build the project".
			if (_e.getEntityContainer().getComponent().getProject().getProjectType().equals(Projects.SIMPLE)) {
			    buf.append(".\nPlease build the project");
			}			
			setMessage(buf.toString(), IMessageProvider.ERROR);	
			return false;
	    }
	    return true;
	}
	
	/**
	 * Takes the file name up to its first dot: "Foo.xml" gives "Foo", and "Foo.bak.xml" also gives
	 * "Foo".
	 */
	private String entityGetName(Entity _e) {
		final String entityFullName = _e.getFileResource().getName();
		final String entityName = entityFullName.substring(0, entityFullName.indexOf("."));
		return entityName;
	}
	
	/**
	 * Updates the page messages.
	 */
	protected void updatePageStatus() {
		setMessage(null);
		updateState();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(final boolean _visible) {
		if (_visible) {
			// A placeholder that shows until the queued refresh below has run.
			setDescription("Updating - please wait...");
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// The refresh is queued for a later turn of the UI loop, so it runs after
			// super.setVisible has shown the page; resetting the input picks up entities stored by
			// earlier pages.
			display.asyncExec(new Runnable() {
				public void run() {					
					m_viewer.setInput(m_deployData);
					updateState();
					// Re-reads the entities and their labels from the input.
					m_viewer.refresh();
					setDescription(null);
				}
			});
		}
		super.setVisible(_visible);
	}	

	/**
	 * Content provider for the table. 
	 */
	protected static final class DeployContentProvider implements IStructuredContentProvider {
		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
			/**
			 * Intentionally blank.
			 */
		}

		/**
		 * {@inheritDoc}
		 */
		public void inputChanged(final Viewer _viewer, final Object _oldInput, final Object _newInput) {
			/**
			 * Intentionally blank.
			 */
		}

		/**
		 * {@inheritDoc}
		 */
		public Object[] getElements(final Object _inputElement) {
			// Any other input gives an empty table.
			if (_inputElement instanceof DeployData) {
				return ((DeployData)_inputElement).getEntities();
			} else {
				return new Object[0];
			}
		}		
	}

	/**
	 * Provides table with necessary labels.
	 */
	protected static final class DeployTableLabelProvider implements ITableLabelProvider {

		/**
		 * Each label provider builds its own images once; they are released in dispose.
		 */
		private Image m_imageDBI = MAKUIPlugin.getImageDescriptor("icons/database.gif").createImage();
		private Image m_imageDS = MAKUIPlugin.getImageDescriptor("icons/datastructure.gif").createImage();
		private Image m_imageFH = MAKUIPlugin.getImageDescriptor("icons/fieldhelp.gif").createImage();
		private Image m_imageLanguage = MAKUIPlugin.getImageDescriptor("icons/languagefile.gif").createImage();
		private Image m_imageOut = MAKUIPlugin.getImageDescriptor("icons/out.gif").createImage();
		private Image m_imageProgram = MAKUIPlugin.getImageDescriptor("icons/program.gif").createImage();
		private Image m_imageViewDef = MAKUIPlugin.getImageDescriptor("icons/viewdef.gif").createImage();
		
		/**
		 * Constructor.
		 */
		public DeployTableLabelProvider() {
			/**
			 * Intentionally blank.
			 */
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Image getColumnImage(final Object _element, final int _columnIndex) {
			// The column index is ignored because the table has one column; a type name outside
			// the seven listed gets no icon.
			final String type = ((Entity)_element).getEntityContainer().getTypeName();
			if ("DatabaseInterface".equals(type)) {
				return m_imageDBI;
			} else if ("Datastructure".equals(type)) {
				return m_imageDS;
			} else if ("FieldHelp".equals(type)) {
				return m_imageFH;
			} else if ("Language".equals(type)) {
				return m_imageLanguage;
			} else if ("OutInterface".equals(type)) {
				return m_imageOut;
			} else if ("Program".equals(type)) {
				return m_imageProgram;
			} else if ("ViewDefinition".equals(type)) {
				return m_imageViewDef;
			} else {
				return null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getColumnText(final Object _element, final int _columnIndex) {
			if (_element instanceof Entity) {
				final Entity object = (Entity)_element;
				String entityName = object.getFileResource().getName();
				if (object instanceof FieldHelpEntity) {
					final FieldHelpEntity fieldHelp = (FieldHelpEntity)object;
					entityName = new StringBuilder(String.valueOf(fieldHelp.getLanguageCode())).append("/").append(fieldHelp.getFileResource().getName()).toString();
				} 
				// The component is appended through its string form.
				return new StringBuilder(String.valueOf(entityName)).append(" - ").append(object.getEntityContainer().getComponent()).toString();
	        } else {
		        return "";
	        }
		}
		
		/**
		 * {@inheritDoc}
		 */		
		public void addListener(final ILabelProviderListener _listener) {
			/**
			 * Intentionally blank.
			 */
		}

		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
			m_imageDBI.dispose();
			m_imageDS.dispose();
			m_imageFH.dispose();
			m_imageLanguage.dispose();
			m_imageOut.dispose();
			m_imageProgram.dispose();
			m_imageViewDef.dispose();
		}


		/**
		 * {@inheritDoc}
		 */
		public boolean isLabelProperty(final Object _element, final String _property) {
			// No property change ever forces a label update.
			return false;
		}


		/**
		 * {@inheritDoc}
		 */		
		public void removeListener(final ILabelProviderListener _listener) {
			/**
			 * Intentionally blank.
			 */
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resourceChanged(final IResourceChangeEvent _event) {
		// Validation touches widgets, so it is posted to the UI thread instead of running on the
		// thread that delivers the event.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				updatePageStatus();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
    public void dispose() {
        // The listener is removed before the page's controls go, so later workspace changes no
        // longer queue validation for this page.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
    }
}
