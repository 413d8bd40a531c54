/*
 * Collects the settings for a new program across several pages into one shared NewEntityData, then
 * on Finish creates the entity and opens it in an editor. init must run before addPages, because
 * it builds the shared data object that every page is given. performFinish queues two instructions
 * on a processor. CreateInstruction creates the entity and puts CREATED into the processor
 * context. OpenInstruction, built with CREATED as its condition, opens the entity, optionally
 * locks it and reports it on the console. A MAKException from the processor is logged and the
 * wizard stays open.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.wizards.create.NewEntityData;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for new programs
 */
public final class NewProgramWizard extends Wizard {

	/** Context value put once the entity has been created */
	public static final String CREATED = "created";

	/** LOGGER */
	protected static final Logger LOGGER = Logger.getLogger(NewProgramWizard.class);

	/*
	 * Object to hold the data collected from the pages
	 */
	private NewEntityData m_newEntityData;

	/*
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		super.addPages();
		// All pages get the same m_newEntityData instance, so values entered on one page are read
		// by the later pages and by the instructions; the field stays null if init has not run.
		addPage(new BasicValuesPage(m_newEntityData));
		addPage(new ProgramValuesPage(m_newEntityData));
		addPage(new DBValuesPage(m_newEntityData));
		addPage(new PanelValuesPage(m_newEntityData));
		// Forces the Previous and Next buttons to show; pages can still be added later, as
		// PanelValuesPage does from its getNextPage.
		super.setForcePreviousAndNextButtons(true);
	}

	/*
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		try {
			// When LPD is enabled and the duplicate check on the action number reports true, the
			// user must confirm; cancelling returns false, which keeps the wizard open with all
			// entered data so the number can be changed.
			if (LPD.isEnabled() && ActionNumberUtil.isDupEntityActionNumber(m_newEntityData)) { 
                if(!MessageDialog.openConfirm(getShell(),
                        Labels.getString("warning"), //$NON-NLS-1$
                        Messages.getString("info.actionnumber_duplicate"))) { //$NON-NLS-1$
                    return false; 
                } 
            }

			// The order matters: OpenInstruction is tied to the CREATED key, which only
			// CreateInstruction puts into the context, and only after a successful create.
			Processor processor = ProcessorFactory.create();
			processor.add(new CreateInstruction(m_newEntityData));
			processor.add(new OpenInstruction(m_newEntityData, CREATED));
			processor.run();
			
			return true;
		} catch(MAKException exception) {
			// Failures are only logged; returning false leaves the wizard open.
			LOGGER.error(exception);
		}

		return false;
	}

	/*
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// A fresh data object for each wizard run; a non-empty selection is decoded into it so the
		// pages can start from the selected navigator element.
		m_newEntityData = new NewEntityData();

		if(selection != null && !selection.isEmpty()) {
			MAKNavigator.decode(selection, m_newEntityData);
		}

		this.setWindowTitle("New Program by wizard");
	}

	/**
	 * Instruction for creating files and folders
	 */
	private static final class CreateInstruction extends AbstractInstruction {

		private final NewEntityData m_newEntityData;

		protected CreateInstruction(NewEntityData newEntityData) {
			super("Create new", null, false);
			m_newEntityData = newEntityData;

		}

		/**
		 * @see com.galtarel.mak.ui.common.processor.Instruction#isSystem()
		 */
		public boolean isSystem() {
			return true;
		}

		/**
		 * Only performs if access is allowed.
		 * 
		 * @see com.galtarel.mak.ui.common.processor.Instruction#run(com.galtarel.mak.ui.common.processor.Context,
		 *      org.eclipse.core.runtime.IProgressMonitor)
		 */
		public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
			try {
				// Without access for this entity type in the project's system, returns INFO
				// without creating anything, so CREATED is never put; OpenInstruction's identical
				// check then also returns INFO.
				if(!AccessControl.isAccessAllowed(m_newEntityData.getProject().getMovexSystem(), m_newEntityData
						.getEntityTypeName())) {
					return INFO;
				}
				
				Project configProject = m_newEntityData.getProject();
				String typeName = m_newEntityData.getEntityTypeName();
				Profiler.start("NEW", typeName);
				FileObject fileObject = m_newEntityData.getRemoteSource();
				FileObject localFileObject = m_newEntityData.getLocalSource();
				EntityProperties entityProperties = m_newEntityData.getEntityProperties();
				// Creates from the remote source, local source and properties that the pages wrote
				// into the shared data; ProgramValuesPage sets the local source to a .java path
				// built from the full program name.
				configProject.create(typeName, fileObject, localFileObject, entityProperties, monitor);
				// Marks success in the context; reached only when create returns without throwing.
				context.put(CREATED);
				return OK;
			} finally {
				// The finally block stops the profiler and closes the monitor on every exit path,
				// including the early INFO return and exceptions.
				Profiler.stop("NEW");
				monitor.done();
			}
		}
	}

	/**
	 * Instruction to open a file editor for entity
	 */
	private static final class OpenInstruction extends AbstractInstruction {

		private final NewEntityData m_newEntityData;

		protected OpenInstruction(NewEntityData newEntityData, String openCondition) {
			super("Opening the editor", new String[] { openCondition }, true);
			m_newEntityData = newEntityData;
		}

		public boolean isSystem() {
			return false;
		}
	
		public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
			try {
    			if(!AccessControl.isAccessAllowed(m_newEntityData.getProject().getMovexSystem(), m_newEntityData
    					.getEntityTypeName())) {
    				return INFO;
    			}
    		
    			// Progress is counted in units of 1000 per step, three steps in all: opening the
    			// entity (through a SubProgressMonitor of 1000), locking, and opening the editor,
    			// for a total of 3000.
    			int scale = 1000; // make monitor scale to larger range to be able to work
    		
    			monitor.beginTask("Opening the editor", 3 * scale);
				String type = m_newEntityData.getEntityTypeName();
				Project project = m_newEntityData.getProject();
				FileObject localSource = m_newEntityData.getLocalSource();
				Entity entity = null;
				try {
					entity = project.open(type, localSource,
						new SubProgressMonitor(monitor, 1 * scale));
				} catch (MAKException failedToOpenException) {
					//Even if we failed create lock for viewDef as well
					if (m_newEntityData.getCreateLock() && Boolean
							.parseBoolean(m_newEntityData.getEntityProperties()
							.getProperty("gen_viewdef"))) {
						// Even when opening fails, the view definition is still locked if a lock
						// was requested and gen_viewdef is "true"; the original exception is then
						// rethrown and wrapped below as "Failed to open entity".
						lockViewDef(project, localSource, monitor);
					}
					throw failedToOpenException;
				}
							
				// With a lock requested, the view definition is locked first and then the entity,
				// and the action number is cleared before the requested one is set.
				if (m_newEntityData.getCreateLock()) {
					try {
						if (Boolean.parseBoolean(m_newEntityData.getEntityProperties().
								getProperty("gen_viewdef"))) {
							lockViewDef(project, localSource, monitor);
						}
						entity.lock();
						entity.setActionNumber(null);
						entity.setActionNumber(m_newEntityData.getActionNumber());
					} catch(MAKException lockException) {
						// A lock failure is returned as an ERROR status with the plugin's bundle
						// id instead of being thrown, so the editor is not opened and nothing is
						// written to the console.
						String id = MAKUIPlugin.getDefault().getBundle().getSymbolicName();
						String msg = "Could not create lock for " + entity.toString() + ". Lock already exists."; // NO18N
						return new Status(IStatus.ERROR, id, IStatus.ERROR, msg, null);
					}
				}
				
				monitor.worked(1 * scale);
				
				// The editor opens only after locking succeeded or was not requested.
				AbstractUIEntity.open(entity);
				monitor.worked(1 * scale);				
				writeToConsole(entity);
				
				return OK;
			} catch (MAKException e) {
				// Every MAKException from this method, including the rethrown open failure, is
				// wrapped with the message "Failed to open entity".
				throw new MAKException("Failed to open entity", e);
			} finally {
				monitor.done();
			}
		}
		
		private void writeToConsole(Entity entity) {
			// Takes the file name without its extension: a resource at .../pgm/ABC123.java gives
			// "ABC123", and with a container type name of "Program" the message reads "Created
			// Program 'ABC123'."; a second line with the OS path is added only when a remote
			// source was used.
			String entityName = entity.getFileResource().getFullPath().removeFileExtension().lastSegment();
			String entityType = entity.getEntityContainer().getTypeName(); 
			String msg = "Created " + entityType + " '" + entityName + "'.";
			String remoteSource = m_newEntityData.getRemoteSource() == null ?
					"" : m_newEntityData.getRemoteSource().getPath().toOSString();
			if (m_newEntityData.getRemoteSource() != null) {
				msg+="\nUsed as source: " + remoteSource + ".";
			}
			UIConsoleWriter2.getInstance().info(msg);
		}
		
		
		/**
		 * Opens the view definition for the program: same component as the local source, the
		 * source name with an xml extension added, and entity type ViewDefinition. It then locks
		 * it and gives it the requested action number. Any failure is thrown, so the caller either
		 * rethrows it (open failure) or turns it into an ERROR status (lock step).
		 */
		private void lockViewDef(Project project, FileObject localFileObject,
				IProgressMonitor monitor) throws MAKException{
			FileObject viewDefFileObject = new ViewDefFileObject(localFileObject
					.getComponent(), new Path(localFileObject.getName()).addFileExtension("xml"));
			Entity openViewDef = project.open("ViewDefinition",
					viewDefFileObject, monitor);
			openViewDef.lock();
			openViewDef.setActionNumber(m_newEntityData.getActionNumber());
		}
	}
}
