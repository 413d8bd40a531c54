/*
 * Base for navigator tree leaves that each wrap one model Entity, tying it to its UI container,
 * editors, properties view and change notifications. Construction with a non-null container
 * registers the object as an observer of its entity, and each entity change is forwarded through
 * update to the UIProjectRoot above the container's project, with this object as the changed node.
 * The static open picks an editor by the container's type name and either opens it in the
 * workbench or hands off to a temporary container-less UI entity for an external program. delete
 * closes the editor first and may refuse with a warning when LPD locking applies.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.ModelResource;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntityContainer;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.model.datastructure.DataStructureUIEntity;
import com.galtarel.mak.ui.model.fieldhelp.FieldHelpUIEntity;
import com.galtarel.mak.ui.model.viewdefinition.ViewDefinitionUIEntity;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.views.navigator.properties.UIEntityPropertySource;
import com.galtarel.mak.util.MAKException;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * This is the super class for all file based entities.
 * <p>
 * In Movex this can be a: Program, View Definition, Data Structure, Field Help, ...
 */
public abstract class AbstractUIEntity implements UIEntity, ModelResource, Observer {

    private static final Logger LOG = Logger.getLogger(AbstractUIEntity.class);

    private final UIEntityContainer m_container;
    private final Entity m_entity;
    private UIEntityPropertySource m_propertySource;

    /**
     * Create.
     *
     * @param container the container of this object.
     * @param entity the entity for this object.
     */
    public AbstractUIEntity(UIEntityContainer container, Entity entity) {
        m_container = container;
        m_entity = entity;

        // Entities built without a container, as openExternalEditor does, are never observed;
        // update would not work for them since it walks up through the container.
        if (m_container != null) {
            m_entity.addObserver(this);
        }
    }

    /**
     * Leaves of the tree: no children array, and hasChildren is always false.
     */
    public final Object[] getChildren() {
        return null;
    }

    public Object getParent() {
        return m_container;
    }

    public final UIEntityContainer getUIEntityContainer() {
        return m_container;
    }

    public final String getText() {
        return getDisplayName();
    }

    public final boolean hasChildren() {
        return false;
    }

    /**
     * Open the editor.
     * 
     * @param entity the entity to open.
     */
	public static void open(Entity entity) {
		try {
			// The editor ID is looked up by the entity container's type name; it must not be null
			// here since equalsIgnoreCase is called on it.
			String editorID = UIProjectRoot.getEditorID(entity.getEntityContainer().getTypeName());
			if (editorID.equalsIgnoreCase("org.eclipse.ui.systemExternalEditor")) {
				openExternalEditor(entity);
			} else {
				// Any other ID opens in the active page of the active workbench window, which is
				// null when called off the UI thread.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				page.openEditor(new FileEditorInput(entity.getFileResource()), editorID);
	
			}
			// Reached for both kinds of editor; it is skipped only when openEditor throws.
			MAKNavigator.setSelectedEntity(entity);
		} catch (PartInitException e) {
			LOG.error("Could not open file \"" + entity.getFileResource().toString() + "\".", e);
		}
	}

	private static void openExternalEditor(Entity entity) {
		// Dispatches on the concrete container class; each wrapper is created with a null
		// container and dropped after its open call. Other container types are only logged.
		if (entity.getEntityContainer() instanceof ViewDefinitionEntityContainer) {
			ViewDefinitionUIEntity viewUIEntity = new ViewDefinitionUIEntity(null, entity);
			viewUIEntity.open();
		} else if (entity.getEntityContainer() instanceof DataStructureEntityContainer) {
			DataStructureUIEntity dsUIEntity = new DataStructureUIEntity(null, entity);
			dsUIEntity.open();
		} else if (entity.getEntityContainer() instanceof FieldHelpEntityContainer) {
			FieldHelpUIEntity fhUIEntity = new FieldHelpUIEntity(null, entity);
			fhUIEntity.open();
		} else {
			 LOG.error("Could not open file \"" + entity.getFileResource() + "\". Invalid entity type");
		}
	}

    /**
     * Returns the <code>Image</code> that is associated with the specified image file.
     *
     * @param imagePath the name of the bitmap image file in the plugin directory
     * @return the image or null
     */
    protected static final Image getImage(String imagePath) {
        return MAKUIPlugin.getImage(imagePath);
    }

    public final void openInternal() {
        // Only container-bound entities open through here; with a null container nothing happens.
        if (m_container != null) {
            open(m_entity);
        }
    }

    public final Object getAdapter(Class adapter) {
        if (adapter == IPropertySource.class) {
            // The property source is created on the first request and reused afterwards; every
            // other adapter type yields null.
            if (m_propertySource == null) {
                m_propertySource = new UIEntityPropertySource(m_entity);
            }
            return m_propertySource;
        }
        return null;
    }

    public final Entity getEntity() {
        return m_entity;
    }

    /**
     * Return default display name, based on resource (entity file) name.
     * 
     * @return the default name
     */
    protected final String getDefaultDisplayName() {
        // Use entity file name as default display name
        return m_entity.getFileResource().getFullPath().removeFileExtension().lastSegment();
    }

    public final IResource getActualResource() throws MAKException {
        return getEntity().getActualResource();
    }

    /**
     * The arg passed in is not used: the observable is forwarded with this object in its place.
     * Assumes the UI project's parent is a UIProjectRoot, otherwise the cast throws.
     */
    public final void update(Observable o, Object arg) {
        ((UIProjectRoot) getUIEntityContainer().getUIProject().getParent()).update(o, this);
    }

	/**
	 * Close the editor for this resource
	 */
	public final void closeEditor() {
		EditorUtils.closeEditor(getEntity().getFileResource().getName());
	}
	
    public final void delete(IProgressMonitor monitor, ConsoleWriter console, boolean releaseLock) throws MAKException {
        try {
        	// Closed first, by file name, so no open editor is left on a resource that may be
        	// removed below.
        	closeEditor();
        	
        	if (LPD.isEnabled()) {
                // if locked by current user, and connected to an LPD action
        		// the deletion is not really supported
        		Entity entity = getEntity();

        		// Both conditions are needed: a lock held by another user or an entity not tied to
        		// an action falls through to the normal delete.
        		if (entity.getLockInfo().isLockedByCurrentUser() && entity.isConnectedToAction()) {
        			showDeleteNotSupported();
        			// Returning inside the try block still reaches monitor.done in the finally
        			// block.
        			return;
        		}
        	} 
        
        	// all is fine, let the delete go through
        	getEntity().delete(monitor, console, releaseLock);
        	
        } finally {
        	// Called on every path, including the early return and a MAKException from the
        	// entity's delete.
        	monitor.done();
        }
    }
    
	private void showDeleteNotSupported() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec queues the dialog on the UI thread, so delete returns before the warning
		// appears and may itself run on a non-UI thread.
		display.asyncExec(new Runnable() {
			public void run() {                                        	        		
        		StringBuffer msg = new StringBuffer();
        		msg.append(getDisplayName());
        		msg.append(" can not be deleted since it");
        		msg.append(" has been commited with action number ");
        		msg.append(getEntity().getActionNumber());
        		msg.append(" and is still locked by current MAK user");
        		MessageDialog.openWarning(display.getActiveShell(), "Warning", msg.toString());	       					        		
        	}
	    });		
	}

    public final Project getProject() {
        return m_entity.getProject();
    }
}
