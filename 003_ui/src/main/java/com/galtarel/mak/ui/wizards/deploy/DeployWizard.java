package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.db.MAKDB;
import com.galtarel.mak.core.m3.mi.MIRepUpdCreator;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntity;
import com.galtarel.mak.core.model.datastructure.DataStructureEntity;
import com.galtarel.mak.core.model.datastructure.MIFieldMetaData;
import com.galtarel.mak.core.model.datastructure.MITransMetaData;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.model.fieldhelp.status.DBFieldHelpStatusHandler;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.outinterface.OutInterfaceEntity;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.core.util.LoggingUtil;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.dialogs.DeployCommentDialog;
import com.galtarel.mak.ui.dialogs.DeployLanguageInfoDialog;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * Wizard for deploying entities from the local workspace.
 */
public final class DeployWizard extends Wizard {
	protected static final String PLUGIN_ID = MAKUIPlugin.getDefault().getBundle().getSymbolicName();
	protected static final Logger LOGGER = Logger.getLogger(DeployWizard.class);
	
    protected final boolean m_actionCommit;
    protected final boolean m_actionDeploy;
    protected final DeployData m_deployData;

	/**
	 * MAK MI repository update creators stored in a Map
	 */
	private Map<String, MIRepUpdCreator> m_miRepUpdCreators;

    /**
     * DeployWizard constructor.
     * 
     * @param entities The entities to deploy.
     * @param projects Optional projects to deploy (can be null).
     */
    public DeployWizard(final Entity[] entities, Project[] projects, final boolean actionDeploy) {
        this(entities, projects, actionDeploy, false);
    }
    /**
     * DeployWizard constructor.
     * 
     * @param entities The entities to deploy.
     * @param projects Optional projects to deploy (can be null).
     */
    public DeployWizard(final Entity[] entities, Project[] projects, final boolean actionDeploy, final boolean actionCommit) {
        m_deployData = new DeployData(entities);
        m_actionDeploy = actionDeploy;
        m_actionCommit = actionCommit;
        // A null projects argument leaves the DeployData projects as they are.
        if (projects != null) {
            m_deployData.setProjects(projects);
        }
    }
  
    /**
     * This method is called if the user press the "Finish" button.
     * 
     * @return <code>true</code> if the wizard were finished.
     */
    public boolean performFinish() {
        // The profiler is stopped and the monitor marked done in the finally block, even when
        // deploy throws. The wizard always reports finished.
        ProcessorFactory.runWorkspaceSynch(new AbstractUserInstruction("Deploy") {
            public IStatus run(final Context context, final IProgressMonitor monitor) {
                try {
					if (Profiler.isEnabled()) {
						Profiler.start("DEPLOY", "Deployment process started");
					}
                    final Entity[] entities = m_deployData.getEntities();
					return deploy(entities, monitor);
                } finally {
					if (Profiler.isEnabled()) {
						Profiler.stop("DEPLOY");
					}
                    monitor.done();
                }
            }
        });
        return true;
    }
    
    /**
     * Deploy the input entities.
     * 
     * @param entities The entities that shall be deployed.
     * @param monitor The progress monitor.
     */
    protected IStatus deploy(final Entity[] entities, final IProgressMonitor monitor) {	    
		try {
		    final int scale = 1000;
		    // Progress is split into 1000 units per entity, each handed to a sub-monitor below;
		    // three entities give 3000 units in total.
		    monitor.beginTask("", entities.length * scale);
		    if (LPD.isEnabled()) {
				initMiRepUpd();
		    }
		    final DeployComment comment = new DeployComment();
	        // Sandbox deploys start with apply-to-all set, so no comment dialog is shown for any
	        // entity.
	        comment.setApplyToAll(m_deployData.isDeployToSandbox());
	        // The action number, action log description and system are all taken from the first
	        // entity, so the array must hold at least one entity and all of them are treated as
	        // sharing one action number and system.
	        String actionNumber = entities[0].getActionNumber().getActionLogIDString();
	        String actionComment = ActionLogManager.getDescription(entities[0].getMovexSystem(), entities[0].getActionNumber().getActionLogIDString());
	        if (actionComment != null && actionComment.length() > 0) {
	            comment.setText(actionComment);
	        }
		    for (int i = 0; i < entities.length; i++) {
				monitor.setTaskName("Deploying " + entities[i].getDisplayName());
				// Checked on every pass, so once apply-to-all is set the remaining entities reuse
				// the same comment text without a prompt.
				if (!comment.isApplyToAll()) { 
                    getFromUser(comment, entities[i]);
                }
				IStatus status = deploy(comment.getText(), entities[i], new SubProgressMonitor(monitor, scale));
				// The check compares against the OK instance itself. Any other status, including a
				// cancel from the language merge prompt, stops the batch. The remaining entities,
				// MI repository updates, the test status and the meta data update are then all
				// skipped.
				if (status != AbstractInstruction.OK) { 
                    return status;
                }
		    }
		    // Repository updates are created only after every entity has been deployed, because
		    // the creators gather transactions from several entities under one key.
		    if (LPD.isEnabled()) {
				createMIRepUpd();
		    }
	        if(m_deployData.isSetToTest()) {
	            setActionLogStatusToTest(entities[0].getMovexSystem(), actionNumber);
	        }
		    // Verification area cleanup and the Entity Browser meta data apply only to non-sandbox
		    // deploys with LPD enabled.
		    if (LPD.isEnabled() && !m_deployData.isDeployToSandbox()) {
		        final IPath temp = LPD.getVerificationAreaPath(entities[0].getMovexSystem()).append(entities[0].getActionNumber().toString());
		        
		        deleteFromVA(temp);
	            monitor.setTaskName("Update Data for MAK Entity Browser");
	       	    updateMetaData(entities);
		    }
	        return AbstractInstruction.OK;   
		} catch (final MAKException me) {
		    LOGGER.error("Failed to update meta data for Entity Browser. Error:" + me.getMessage());
		    return AbstractInstruction.INFO;
		} finally {
		    monitor.done();
		}
    }

    /**
     * Updates meta data for MAK Entity Browser.
     * 
     * @param entities Entities included in action number just deployed.
     * @throws MAKException
     */
    private void updateMetaData(final Entity[] entities) throws MAKException {
	    Connection connection = null;
		String schema = null;
	    try {
	        // Schema and connection come from the first entity's system and are used for every
	        // entity in the batch.
	        schema = MAKDB.getEnvSchema(entities[0].getMovexSystem());
    		connection = MAKDB.getConnection(entities[0].getMovexSystem());
    		for (Entity ent : entities) {
	    	    updateDB(connection, schema, ent);
	    	    if (ent instanceof FieldHelpEntity) {
	    	        updateStatus((FieldHelpEntity)ent);
	    	    }
    		}
	    } catch (final MAKException me) {
	        LOGGER.error("Failed to update meta data");
	        throw me;
	    } finally {
		    // The connection is closed on both the success and the failure path.
		    MAKDB.silentClose(connection);
	    }
    }

	/**
	 * Get type to be used in entity database table.
	 * 
	 * @param entity entity to get type for
	 * @return Type
	 */
	private String getType(Entity entity) {
		// The first matching check wins, so the order matters if one entity class extends another.
		// Any other type yields an empty string, which matches no type row and makes updateDB
		// throw.
		if (entity instanceof ViewDefinitionEntity) {
			return "View Definition";    		    
		} else if (entity instanceof ProgramEntity) {
			return "Program";
		} else if (entity instanceof DatabaseInterfaceEntity) {
			return "Database Interface";
		} else if (entity instanceof DataStructureEntity) {
			return "Data Structure";
		} else if (entity instanceof OutInterfaceEntity) {
			return "Out Interface";
		} else if (entity instanceof LanguageEntity) {
			return "Language";
		} else if (entity instanceof FieldHelpEntity) {
			return "Field Help";
		}
		return "";
	}
	
	/**
	 * Update entity in MAK Entity Browser and insert new entity into database table if entity was not found in database.
	 * 
	 * @param connection Connection to database
	 * @param schema schema to be used
	 * @param entity Entity to be deployed
	 * @throws MAKException If insert/update fails 
	 */
	private void updateDB(final Connection connection, final String schema, final Entity entity) throws MAKException {
		String component = entity.getFileObject().getComponent();
		String location = entity.getLocation();
		String type = getType(entity);
		
		// Resolved before the main query, because the update moves the row from the entity's
		// current location to this deploy location.
		int deployLocID = getIdForDeployLocation(connection, schema, entity);
		
	    StringBuffer sb = new StringBuffer();
		sb.append("SELECT l.id locationid, c.id componentid, t.id typeid");
		// The schema is concatenated into the SQL because identifiers cannot be bound as
		// parameters. Only the values use placeholders.
		sb.append(" FROM ").append(schema).append(".location l, ").append(schema).append(".component c, ");
		sb.append(schema).append(".type t ");
		sb.append("WHERE l.name =? and c.name =? and t.name =?");		
	    try {
	        PreparedStatement ps;
			int i = 1;
			ps = connection.prepareStatement(sb.toString());
			ps.setString(i++, location);
			ps.setString(i++, component);
			ps.setString(i++, type);
			ResultSet rs = ps.executeQuery();            
			// Only the first row is used. All three names must exist in their lookup tables, or
			// the update fails with an exception.
			if (rs.next()) {
				int compId = rs.getInt("componentid");
				int locId = rs.getInt("locationid");
				int typeId = rs.getInt("typeid");
				// Update first and insert only if no row matched, so a redeploy never adds a
				// second row for the same entity.
				boolean res = updateRow(connection, schema, entity, compId, locId, deployLocID, typeId);
				if (!res) {
					insertRow(connection, schema, entity, compId, deployLocID, typeId);
				}
			} else {
			    LOGGER.error("Failed to get ids for MAK Entity browser");
	    		throw new MAKException("Failed to update database");
			}	            
	    } catch (SQLException e) {
	        LOGGER.error("Failed to get");
			throw new MAKException("Failed to update database", e);
		} 
	}
	
	/**
	 * Get id for deploy location
	 * 
	 * @param connection Connection to (meta) database
	 * @param schema schema to use
	 * @param entity Entity to get id for (depending on entity source path)
	 * @return database id (default is base if source is neither HFix nor VFix)
	 * @throws MAKException
	 */
	private int getIdForDeployLocation(final Connection connection, final String schema, final Entity entity) throws MAKException {
		String deployLoc = null;
		// Falls back to id 1 if no location row has the resolved name.
		int locId = 1;
		String deployPath = entity.getDeployPath();
		// A match at index 0 is not counted. HFix is tested first, so a path containing both HFix
		// and VFix maps to HFix.
		if (deployPath.indexOf("HFix") > 0) {
			deployLoc = "HFix";
		} else if (deployPath.indexOf("VFix") > 0) {
			deployLoc = "VFix";
		} else {
			deployLoc = "base";
		}
	    StringBuffer sb = new StringBuffer();
		sb.append("SELECT l.id locationid");
		sb.append(" FROM ").append(schema).append(".location l ");
		sb.append("WHERE l.name =?");		
		try {
			int i = 1;
			PreparedStatement ps = connection.prepareStatement(sb.toString());
			ps.setString(i++, deployLoc);
			ResultSet rs = ps.executeQuery();            
			if (rs.next()) {
				locId = rs.getInt("locationid");
			}		            
		    return locId;
		} catch (SQLException e) {
	        LOGGER.error("Failed to get deploy location id");
			throw new MAKException("Failed to update database", e);
		}		
	}
	/**
	 * Update row in database (meta).
	 * 
	 * @param conn Connection to database
	 * @param schema schema
	 * @param entity Entity to update
	 * @param compId component id
	 * @param locId current location id
	 * @param hFixId deploy location id to set
	 * @param typeId type id
	 * @return <code>false</code> if no row was found to update, <code>true</code> otherwise
	 * @throws MAKException
	 */
	private boolean updateRow(final Connection conn, final String schema, final Entity entity, final int compId, final int locId, final int hFixId, final int typeId) 
	throws MAKException {
		StringBuffer sb = new StringBuffer();
		try {
			PreparedStatement ps;
			String pack = entity.getPackage();
			String sourceName = getSimpleName(entity.getFileResource().getName());
			sb.append("UPDATE ").append(schema).append(".entity SET location_id =?, last_updated =? ");
			sb.append("WHERE name =? AND component_id =? ");
			sb.append("AND type_id =? AND package =? ");
			sb.append("AND location_id =?");
			ps = conn.prepareStatement(sb.toString());
			int i = 1;
			ps.setInt(i++, hFixId);
			ps.setTimestamp(i++, new Timestamp((new Date()).getTime()));
			ps.setString(i++, sourceName);
			ps.setInt(i++, compId);
			ps.setInt(i++, typeId);
			ps.setString(i++, pack);
			ps.setInt(i++, locId);
			int res = ps.executeUpdate();
			// Commit is called only when exactly one row changed. More than one row is logged but
			// still returns true, so no insert follows.
			if (res == 1) {
				conn.commit();
				LOGGER.info("Row in table "+ schema + ".entity is updated");
				return true;
			} else if (res != 0) {
				LOGGER.error(" Failed to update row in table " + schema + ".entity");
				return true;
			}
			return false;
		} catch (MAKException me){
			LOGGER.error("Failed to get entity data. Error" + me.getMessage());
			throw me;
		} catch (SQLException se) {
		    String mess = "Failed to update " + schema + ".entity.\n"; 
			LOGGER.error(mess + "SQLException:" + se.getMessage());
		    throw new MAKException(mess, se);
		}
	} 

	/**
	 * Strip file extension from input parameter.
	 * 
	 * @param fileName The file name to process.
	 * @return the input file name with file extension stripped of (or the unprocessed string if no file entension was found).
	 */
	private String getSimpleName(String fileName) {
		// Cuts at the first dot, so "ABC.def.xml" becomes "ABC". A name starting with a dot, such
		// as ".x", is returned unchanged.
		if (fileName.indexOf(".") > 0) {
			return fileName.substring(0, fileName.indexOf("."));			
		}
		return fileName;
	}

	/**
	 * Insert row into entity table in meta data.
	 * 
	 * @param conn Connection to database
	 * @param schema schema
	 * @param entity Entity to insert
	 * @throws MAKException
	 */
	private void insertRow(final Connection conn, final String schema, final Entity entity, final int compId, final int hFixId, final int typeId) throws MAKException {
	    StringBuffer sb = new StringBuffer();
		try {
		    PreparedStatement ps;
			String pack = entity.getPackage();
			String sourceName = getSimpleName(entity.getFileResource().getName());
			String path = entity.getDeployPath();
			sb.append("INSERT INTO ").append(schema).append(".entity ");
			sb.append("(name, location_id, type_id, component_id, package, path, last_updated)");
			sb.append(" VALUES (?, ?, ?, ?, ?, ?, ?)");
			ps = conn.prepareStatement(sb.toString());
			int i = 1;
			ps.setString(i++, sourceName);
			ps.setInt(i++, hFixId);
			ps.setInt(i++, typeId);
			ps.setInt(i++, compId);
			ps.setString(i++, pack);
			ps.setString(i++, path);
			ps.setTimestamp(i++, new Timestamp((new Date()).getTime()));
			int res = ps.executeUpdate();			
			// A zero insert count is only logged, and commit is still called below.
			if (res < 1) {
                LOGGER.info("Failed to insert row in table " + schema + ".entity. ");
			}
			conn.commit();
            LOGGER.info("Row in table " + schema + ".entity is inserted");
		} catch (MAKException me){
			LOGGER.error("Failed to get entity data. Error" + me.getMessage());
			throw me;
		} catch (SQLException se) {
			String mess = "Failed to insert row into " + schema + ".entity.";
            LOGGER.error(mess + ". SQLExeption:" + se.getMessage() + "\n Input:" + sb.toString());
		    throw new MAKException(mess, se);
		}
	}
	
	/**
	 * Update status in database for Field Help entity.
	 * 
	 * @param entity Field Help Entity to be updated
	 * @throws MAKException
	 */
	private void updateStatus(final FieldHelpEntity entity) throws MAKException {
		// After deploy the Field Help status is set back to Development.
		DBFieldHelpStatusHandler dbHandler = new DBFieldHelpStatusHandler(entity.getMovexSystem());
		dbHandler.update(entity.getFileObject().getName(), entity.getEntityContainer().getComponent().getName(), 
				entity.getLanguageCode(), FieldHelpStatus.Development);
	}

	/**
	 * Delete directory and content from verification area.
	 * 
	 * @param path path including A/N number to delete
	 */
	private void deleteFromVA(final IPath path) {
	    // A missing directory is skipped. A failed delete is only logged, so the deploy still
	    // counts as successful.
	    if (path.toFile().exists()) {
	        if (!FileAndDirUtil.deleteDirectory(path.toFile())) { 
                LOGGER.error("Failed to delete " + path.lastSegment() + " from verification area");
	        } else {
	        	final ConsoleWriter console = UIConsoleWriter2.getInstance();
	    		console.info("Removing A/N from verification area:");
	    		console.info(path.lastSegment() + " - OK");
	        }
	    }	    
	}
	
	/**
	 * Prompt for description of deployed entity. 
	 * 
	 * @param comment Deploycomment entity
	 * @param entity The entity
	 */
	private void getFromUser(final DeployComment comment, final Entity entity) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec runs the dialog on the display thread and blocks until it closes, so the
		// comment text is ready before this entity is deployed.
		display.syncExec(new Runnable() {
			public void run() {
				DeployCommentDialog dlg = new DeployCommentDialog(getShell(), entity, comment);
				dlg.open();
			}
		});
	}

	/**
	 * Set action log in status "test".
	 * 
	 * @param actionNumber The action number.
     */
	private void setActionLogStatusToTest(MovexSystem movexSystem, final String actionNumber) {
	    ActionLog actionLog = ActionLogManager.getActionLog(movexSystem, actionNumber);
	    if (actionLog != null) {
	        actionLog.setMakStatus("test");
	    }
	}
	
    /**
     * Performs deploy of a single {@link Entity}.
     * 
     * @param comment The deploy comment.
     * @param entity The entity object to deploy.
     * @param monitor The progress monitor (cannot be null).
     */
    protected IStatus deploy(final String comment, final Entity entity, final IProgressMonitor monitor) {
        try {
			final int scale = 1000;
            // Ten units per entity: eight for the deploy itself, one for removal or skipping it,
            // and one for closing editors.
            monitor.beginTask("", scale * 10);
            final ConsoleWriter console = UIConsoleWriter2.getInstance();
			// A refused language merge returns CANCEL_STATUS before anything is changed for this
			// entity.
			if (entity instanceof LanguageEntity && !isOKToContinueWith((LanguageEntity)entity)) {
			    return Status.CANCEL_STATUS;
			}
			if (LPD.isEnabled()) { 
				// MI metadata is gathered before the entity itself is deployed.
				miSpecificDeployment(entity);
			}
			entity.deploy(comment, m_deployData.isDeployToSandbox(), m_deployData.isUnlock(), new SubProgressMonitor(monitor, 8 * scale), console);
            // Removal happens only when LPD is enabled or the entity is not under team control.
            // Otherwise its unit is marked as worked so the progress total still adds up.
            if (m_deployData.isToBeRemoved() && (LPD.isEnabled() || !TeamListeners.isTeamEnabled(entity))) {
			    entity.delete(new SubProgressMonitor(monitor, scale), console, m_deployData.isUnlock());
			} else {
			    monitor.worked(scale);
			}
            monitor.subTask("Closing open editors");
			if (m_deployData.isToBeRemoved() || entity instanceof LanguageEntity) {
			    WorkspaceUtil.closeEditor(entity);
			}
            monitor.worked(scale);
			return AbstractInstruction.OK;
		}
		catch (final MAKException e) {
		    LOGGER.error("Failed to deploy", e);
		    return LoggingUtil.createStatus(e);
		}
        finally {
			monitor.done();
		}
    }

	/**
	 * Performs MI specific deployment operations (if applicable).
	 * 
	 * @param entity Entity to be deployed.
	 * 
	 * @throws MAKException
	 */
	private void miSpecificDeployment(final Entity entity) throws MAKException {
		//MI Specific
		if (m_deployData.isDeployToSandbox()) {
			// Sandbox deploys never feed MI repository updates.
			return;
		}
		if (isMIDS(entity)) {
			MITransMetaData miTransMetaData = new MITransMetaData(entity.getFileResource());
			// New transaction metadata is saved on first deploy. Existing metadata is loaded so
			// its program name can be read.
			if (!miTransMetaData.exists()) {
				miTransMetaData.save();
			} else {
				miTransMetaData.load();
			}
			MIRepUpdCreator miRepUpdCreator = getMIRepUpdCreator(entity, miTransMetaData.getMIProgramName());
			miRepUpdCreator.addTransaction(miTransMetaData);
			MIFieldMetaData dsMod = new MIFieldMetaData(entity.getFileResource());
			if (!dsMod.exists()) {
				// Missing field metadata is loaded and then saved, so the file exists for later
				// deploys.
				dsMod.load();
				dsMod.save();
			} else {
				dsMod.load();
			}
			miRepUpdCreator.addToTransaction(dsMod);
		}
	}

	/**
	 * Get MI repository update creator for a specific MI repository transaction 
	 * (or creates one if not existing for the action number) 
	 * 
	 * @param entity The entity.
	 * @param miPgm The MI program name.
	 * 
	 * @return the {@link MIRepUpdCreator}
	 */
	private MIRepUpdCreator getMIRepUpdCreator(final Entity entity, final String miPgm) {
		final String actNo = entity.getActionNumber().getActionLogIDString();
		// The key joins action number and MI program, for example "A1/P1", so all data structures
		// of one program under one action number share a creator.
		final String key = actNo + "/" + miPgm;
		final String component = entity.getEntityContainer().getComponent().getName();
		// The map exists only after initMiRepUpd, which deploy calls whenever LPD is enabled, the
		// same condition that leads here.
		MIRepUpdCreator miRepUpdCreator = m_miRepUpdCreators.get(key);
		if (miRepUpdCreator == null) {
		    miRepUpdCreator = new MIRepUpdCreator(entity.getProject(), component, actNo, miPgm);
		    m_miRepUpdCreators.put(key, miRepUpdCreator);
		}
		return miRepUpdCreator;
	}
	
	/**
	 * Verifies if an {@link Entity} object is a MI registered DS
	 * 
	 * @param entity The entity.
	 * @return <code>true</code> if input entity is an mi register data structure, <code>false</code> otherwise
	 */
	private boolean isMIDS(final Entity entity) {
		// matches() must cover the whole string, so toString has to start with "s" and end with
		// ".xml".
		if ("Datastructure".equals(entity.getEntityContainer().getTypeName()) && entity.toString().matches("s.*MI[R|S].*\\.xml")) {
			return true;
		}
		return false;
	}

	/**
	 * Create MIRepUpdCreator Map for storage of instances or clear it if it already exists.
	 * 
	 */
	private void initMiRepUpd() {
		// Clearing keeps creators from an earlier run of this wizard from being deployed again.
		if (m_miRepUpdCreators == null) {
			m_miRepUpdCreators = new HashMap<String, MIRepUpdCreator>();
		} else {
			m_miRepUpdCreators.clear();
		}
	}
	
	/**
	 * 
	 * Create MI repository updates for registered MI repository transactions.
	 * 
	 */
	private void createMIRepUpd() {
	    final ConsoleWriter console = UIConsoleWriter2.getInstance();
		for (MIRepUpdCreator miRepUpdCreator : m_miRepUpdCreators.values()) {
		    // A failing creator is logged and skipped, so the remaining creators are still
		    // deployed.
		    try {
		    	// Uses the comment held in the deploy data, not the per-entity comment text.
		    	miRepUpdCreator.deploy(m_deployData.getComment(), console);		    	
		    } catch(MAKException e) {
		        LOGGER.error("Error creating " + miRepUpdCreator, e);
		    }
		}
	}

	/**
	 * 
	 * Check if it is allowed to continue with merge. (Language entity only)
	 * 
	 * @param entity The entity.
	 */
	private boolean isOKToContinueWith(final LanguageEntity entity) throws MAKException {
	    // Only an entity that has already been deployed triggers the merge prompt.
	    if (entity.hasBeenDeployed() && !isOKToMerge(entity)) {
	        return false; 
	    }
	    return true;
	}

	/**
	 * 
	 * Checks with user if OK to merge the language entity.
	 * @param entity The entity.
	 */
	private boolean isOKToMerge(final LanguageEntity entity) {
		// A mutable holder is needed because the Runnable can only capture final locals. It
		// defaults to OK, so any close other than cancel lets the merge go ahead.
		class Result {
			
			private IStatus m_status = Status.OK_STATUS;

			public void setStatus(IStatus status) {
				m_status = status;
			}
			
			public IStatus getStatus() {
				return m_status;
			}
		}
		final Result result = new Result(); 
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				DeployLanguageInfoDialog dlg = new DeployLanguageInfoDialog(getShell(), entity);
				// 1 is the dialog's cancel return code
				if (dlg.open() == 1) {
				    result.setStatus(Status.CANCEL_STATUS);
				}	
			}
		});
		return result.getStatus().isOK();
	}
	
    /**
     * States whether the editable user resource should be removed from workspace or not.
     * 
     * @return <code>true</code> if the resource should be removed otherwise <code>false</code>. 
     */
    public boolean isToBeRemovedFromWorkspace() {
        return m_deployData.isToBeRemoved();
    }
    
    /**
     * Set the wizard pages.
     */
    public void addPages() {
        // The action number page comes first and only for action deploys.
        if (m_actionDeploy) {
            ActionNumberPage anPage = new ActionNumberPage(m_deployData);
            addPage(anPage);
        }
        EntitiesDeployPage page1 = new EntitiesDeployPage(m_deployData, isForceSandbox());
        addPage(page1);
    }

    /**
     * Checks if source will be forced to be deployed to Sandbox.
     * 
     * @return <code>true</code> if source will be forced to be deployed to Sandbox, <code>false</code> otherwise.
     */
    private boolean isForceSandbox() {
        // With LPD enabled, a deploy that is neither an action deploy nor a commit always goes to
        // the sandbox.
        if (LPD.isEnabled() && !m_actionDeploy && !m_actionCommit) {
            return true;
        }
        return false;
    }
}
