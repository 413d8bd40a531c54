package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.model.outinterface.OutInterfaceEntityContainer;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntityContainer;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A Component contains the different entity types. You can say that a Component
 * is a specific MVX system.
 */
public final class Component implements ModelResource {
	
	protected static final Logger LOG = Logger.getLogger(Component.class);
    
	// Number of entity containers held by a component
	private static final int ENTITIES_COUNT=7;
	
	/**
	 * Codes returned by getComponentType; their values do not follow the order in which it tests
	 * them.
	 */
	private static final int STANDARD = 0;
    private static final int  HUM     = 1;
    private static final int  MARKET   = 2;
    private static final int  CUSTOMER = 3;
    private static final int  INDUSTRY = 4;
    
    // The project that hold this component.
    private final Project         m_project;
    // The component project.
    private final IProject	      m_componentProject;
    
    private final String          m_name;
    private final EntityContainer m_containers[];
    
    Component(Project project, IProject componentProject, String name) {
        m_project = project;
        m_componentProject = componentProject;
        m_name    = name;
        
        // Must equal the number of containers created below. Adding a container without raising it
        // overflows the array; raising it without adding one leaves null slots that the loops
        // dereference.
        m_containers = new EntityContainer[ENTITIES_COUNT];
        
        // Create entity containers.
        int i = 0;
        // Creation order is search order: getEntityContainer, getContainer and getEntityContainers
        // all scan in this order and the first matching type name wins.
        m_containers[i++] = new DatabaseInterfaceEntityContainer(this);
        m_containers[i++] = new DataStructureEntityContainer(this);
        m_containers[i++] = new FieldHelpEntityContainer(this);
        m_containers[i++] = new LanguageEntityContainer(this);
        m_containers[i++] = new OutInterfaceEntityContainer(this);
        m_containers[i++] = new ProgramEntityContainer(this);
        m_containers[i++] = new ViewDefinitionEntityContainer(this);
    }
    
    /**
     * Returns whether the children of r should be visited. Accepted layouts are
     * <m_name>/<type>/... and <type>/.... A one-segment path returns true so the visitor descends;
     * the project itself (no segments) returns false.
     */
    public boolean visitModel(IResource r, int cmd) throws MAKException {
        IPath     path  = r.getProjectRelativePath();
        int       nbr   = path.segmentCount();
        
        // Continue building model?
        if (nbr == 1) {
            return true;
        } else if (nbr > 1) {
            // Get first segment from relativ path (e.g. DM or Industry Component).
            String string1 = path.segment(0);
            
            // Resource in this component?
            if (string1.equals(m_name)) {
                // Get second string from relativ path (e.g. programs or dm)
                // and select entity container.
                String string2 = path.segment(1);
                EntityContainer container = getContainer(string2);
                if (container != null) {
                    return container.visitModel(r, cmd);
                }
            }
            
            // Otherwise try the first segment as an entity container type.
            EntityContainer container = getContainer(string1);
            if (container != null) {
                return container.visitModel(r, cmd);
            }
        }
        
        return false;
    }
    
    public String getName() {
        return m_name;
    }
    
    /**
     * Builds a new array on each call with only the non-empty containers; it may be empty but is
     * never null.
     */
    public EntityContainer[] getEntityContainers() {
        List list = new ArrayList();
        
        for (int i=0; i< ENTITIES_COUNT; i++) {
            EntityContainer container = m_containers[i];
            if (container.size() > 0) {
                list.add(container);
            }
        }
        
        return (EntityContainer [])list.toArray(new EntityContainer[list.size()]);
    }
    
    /**
     * Gets an MVX entity through the entity container of the given type.
     *
     * @param  entityType      The type of the entity object
     * @param  remoteFile      A FileObject corresponding to the entity
     * @param  properties      properties that needs to be set for the file resource
     * @param  monitor         A monitor to report progress
     * @throws MAKException    Thrown when an error occurs
     */
    public void get(String entityType, FileObject remoteFile, EntityProperties properties, IProgressMonitor monitor) throws MAKException {
    	if (LOG.isTraceEnabled()) LOG.trace("Get " + entityType + " " + remoteFile);
        getEntityContainer(entityType).get(remoteFile, properties, monitor);
    }

    /**
     * Creates a disconnected model project for an entity or standard.
     *
     * @param entityType      The type of the entity
     * @param remoteFile      specifies the FileObject that identifies the standard or entity that should be created locally.
     * @param movexCopyReference   specifies the FileObject of the entity or standard that the new local entity should be copied from.
     * @param properties      properties that needs to be set for this file resource
     * @param monitor         A monitor to report progress
     * @throws MAKException    Thrown when an error occurs
     */
    public void create(String entityType, FileObject remoteFile, FileObject movexCopyReference, EntityProperties properties, IProgressMonitor monitor) throws MAKException {
        getEntityContainer(entityType).create(remoteFile, movexCopyReference, properties, monitor);
    }

    /**
     * Opens an entity through the entity container of the given type.
     *
     * @param type           The type of the entity
     * @param fileObject     A FileObject corresponding to the entity
     * @param monitor         A monitor to report progress
     * @return  The opened Entity
     * @throws MAKException    Thrown when an error occurs
     */
    public Entity open(String type, FileObject fileObject, IProgressMonitor monitor) throws MAKException {
        return getEntityContainer(type).open(fileObject, monitor);
    }

    /**
     * Gets the entity container with the specified entity type.
     *
     * @param type a type of an entity container.
     *
     * @return the entity container with the specified entity type.
     *
     * @throws MAKException if given type is not recognized.
     */
    public EntityContainer getEntityContainer(String type) throws MAKException {
        // Same lookup as getContainer, but an unknown type throws instead of giving null.
        for (int i=0; i<ENTITIES_COUNT; i++) {
            EntityContainer container = m_containers[i];
            if (container.getTypeName().equals(type)) {
                return container;
            }
        }

        String msg = "Could not get an entity container for " + type;

       throw new MAKException(msg);
    }

    /**
     * Gets the entity container with the specified entity type.
     *
     * @param type a type of an entity container.
     *
     * @return the entity container with the specified entity type, or null if not found.
     */
    private EntityContainer getContainer(String type) {
        for (int i=0; i<ENTITIES_COUNT; i++) {
            EntityContainer container = m_containers[i];

            if (container.getTypeName().equals(type)) {
                return container;
            }
        }
        return null;
    }

    @Override
    public Project getProject() {
        return m_project;
    }

    @Override
    public String toString() {
        return m_name;
    }

    @Override
    public IResource getActualResource() {
        IProject envProject = m_project.getEnvironmentProject();

        if (envProject != null) {
            // Null when the environment project has no member named after this component.
            return  envProject.findMember(new Path(getName()));
        } else { // This should never happen, but lets identify a case like this if it does.
            LOG.error("No environment project found. Failed to find the actual resource " + getName());
            return null;
        }
    }

    /**
     * Gets the eclipse project that this component represents.
     *
     * @return the eclipse project
     */
    public IProject getComponentProject() {
        return m_componentProject;
    }

    /**
     * Gets the type of the given component: standard, HUM, market, industry or customer.
     */
    public static int getComponentType(String component) {
        // Test order matters: MVX and HUM match exactly before the market and industry checks; any
        // other name is CUSTOMER.
        if ("MVX".equals(component)) {
            return STANDARD;
        } else if ("HUM".equals(component)) {
            return HUM;
        } else if (MAKUtil.isMarketComponent(component)) {
            return MARKET;
        } else if (MAKUtil.isIndustryComponent(component)) {
            return INDUSTRY;
        } else {
            return CUSTOMER;
        }
    }
    
    /**
     * Deletes the corresponding eclipse project from the workspace.
     *
     * @param monitor
     * @throws CoreException if failed to delete the eclipse project
     */
    public void delete(SubProgressMonitor monitor) throws CoreException {
        // Both flags are true: the content on disk is deleted too, and the deletion is forced even
        // if the workspace is out of sync.
        m_componentProject.delete(true, true, monitor);
    }
    
    /**
     * Finds an entity of the specified entity type by its qualified name.
     *
     * @param entityTypeName a type of an entity container.
     * @param qualifiedName the name of the entity.
     *
     * @return the entity found.
     *
     * @throws MAKException if given type is not recognized.
     */
    public Entity find(String entityTypeName, String qualifiedName) throws MAKException {
        return getEntityContainer(entityTypeName).find(qualifiedName);
    }
    
    public Entity getEntity(IFile file) {
        // Only non-empty containers are searched, in creation order; the first container that
        // knows the file wins.
        EntityContainer[] containers = getEntityContainers();
        
        for (EntityContainer container : containers) {
            Entity entity = container.getEntity(file);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
