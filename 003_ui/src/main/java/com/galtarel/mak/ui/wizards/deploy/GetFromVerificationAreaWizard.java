/*
 * Imports the files of one action number from the verification area into a project's environment
 * project. The single page stores the chosen action number in VerificationData; performFinish then
 * runs three instructions: copy the files, refresh the environment project, and set the action
 * number on entities whose resources match the copied files. The copy step records the workspace
 * path of each ordinary copied file in m_entityFiles, and the last step matches entity resources
 * against that list, so the order matters. Before anything is copied, entities already at the
 * target paths are checked: one locked by the current user aborts the import, and the others need
 * the user's consent to be overwritten.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.dialogs.ConfirmAndRememberDialog;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for getting entities from a verification area.
 */
public final class GetFromVerificationAreaWizard extends Wizard {
	/** the logger instance */
	protected static final Logger LOGGER = Logger.getLogger(GetFromVerificationAreaWizard.class);

	/** the project */
	protected Project m_project;
	
	/** the verification data */
	protected VerificationData m_verificationData = new VerificationData();
	
	/** the workspace paths of the files imported from the verification area */
	protected List<IPath> m_entityFiles;
	
	/**
	 * Constructor.
	 * 
	 * @param _entities an array of entity instances
	 * @param _project a project instance
	 */
	public GetFromVerificationAreaWizard(final Entity[] _entities, final Project _project) {		
		// A null project leaves both the verification data's project and m_project unset.
		if (_project != null) {
			m_verificationData.setProject(_project);
			m_project = _project;
		}
		setWindowTitle("Import from Verification Area");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean performFinish() {
		// A new list per finish, so paths from an earlier run are never matched again.
		final List<IPath> list = new ArrayList<IPath>();	
		m_entityFiles = Collections.synchronizedList(list);
		// Copy, then refresh so the copied files become workspace resources, then tagging, which
		// needs those resources to compare paths.
		ProcessorFactory.runWorkspaceSynch(new GetFromVAUserInstruction());
		ProcessorFactory.runWorkspaceSynch(new RefreshProjectUserInstruction());
		ProcessorFactory.runWorkspaceSynch(new SetANUserInstruction());		
		// The wizard closes whatever the outcome of the instructions; problems go to the console
		// and log.
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addPages() {
		final VerificationANPage anPage = new VerificationANPage(m_verificationData, "Select Action number from the verification area", false);
		addPage(anPage);		
	}
	
	/**
	 * Instruction for copying A/N from verification area into current environment project.
	 */
	private class GetFromVAUserInstruction extends AbstractUserInstruction {

		/** the dialog whose answer is remembered for the remaining entities */
		private ConfirmAndRememberDialog m_confirmDlg;
		
		/**
		 * Constructor.
		 */
		public GetFromVAUserInstruction() {
			super("Get from verification area");
		}

		/**
		 * {@inheritDoc}
		 */
		public IStatus run(final Context _context, final IProgressMonitor _monitor) {
			final ConsoleWriter console = UIConsoleWriter2.getInstance();
			try {
				if (Profiler.isEnabled()) {
					Profiler.start("GET FROM VERIFICATION AREA", "Get From Verification Area process started");
				}
				console.info("Loading A/N " + m_verificationData.getActionNumber() + " from verification area.");

				if (getEntitiesForVerification(console, _monitor)) {
					console.info("Importing from verification area done\n");
				} else {
					console.info("Import from verification area was aborted\n");
				}
				
				// OK is returned both when the import ran and when the user aborted it; CANCEL
				// comes only after a MAKException.
				return AbstractInstruction.OK;
			} catch (MAKException e) {
				LOGGER.error("Error importing from VA", e);
				console.error("Failed to Get from verification area. " + e.getMessage());
			} finally {
				if (Profiler.isEnabled()) {
					Profiler.stop("DELETE FROM VERIFICATION AREA");
				}
				// The monitor is ended on every path, including failure.
				_monitor.done();
			}
			return AbstractInstruction.CANCEL;			
		}
		
		/**
		 * Copies the files of the selected action number from the verification area
		 * into the environment project.
		 * 
		 * @param _console the console writer
		 * @param _monitor a progress monitor
		 * @return false if the import was aborted, true otherwise
		 */
		private boolean getEntitiesForVerification(final ConsoleWriter _console, final IProgressMonitor _monitor) throws MAKException {
			// The source folder is the verification area root for the project's system plus the
			// action number, e.g. <root>/1234 for action number 1234.
			final IPath vaRootFolder = new Path(LPD.getVerificationAreaPath(m_verificationData.getProject().getMovexSystem()).toOSString());
			final IPath vaFolder = vaRootFolder.append(m_verificationData.getActionNumber().toString());
			final Project project = m_verificationData.getProject();
			// A file system location: files are copied outside the workspace API, which is why a
			// refresh instruction follows.
			final IPath destEnvFolder = project.getEnvironmentProject().getLocation();

			// The conflict check runs before any file is copied, so an abort leaves the
			// environment project untouched.
			if (!checkIfCopyIsOK(vaFolder, project)) {
				return false;
			}
			
			try {
				// The filter decides what copyDirectory copies; a true result for a directory lets
				// it descend into that directory, and a false result skips it.
				FileUtils.copyDirectory(vaFolder.toFile(), destEnvFolder.toFile(), new FileFilter() {
					public boolean accept(final File _vaFile) {
						if (_vaFile.isFile()) {							
							// Delta files are never copied into the environment project; they go
							// to their component's lng folder instead.
							if (_vaFile.getName().startsWith("delta_")) {
								copyDelta(_vaFile);
								return false;
							} else {
								final IPath basePath = new Path(_vaFile.getAbsolutePath());
								// Strips the source folder and its separator from the path, e.g.
								// <root>/1234/src/A.java becomes src/A.java and then /<env
								// project>/src/A.java.
								final IPath relPath = new Path(basePath.toOSString().substring(vaFolder.toOSString().length() + 1));
								final IPath projPath = project.getEnvironmentProject().getFullPath().append(relPath);
								m_entityFiles.add(projPath);
								_console.info(_vaFile.getName());
							}
						} else if ("bin".equals(_vaFile.getName())) {
							copyClassFiles(_vaFile);
							return false;
						}
						return true;
					}
					
					private void copyDelta(final File _vaFile) {
						final Component component = getLanguageComponent(_vaFile);
						// When no component is found, the error is already on the console and the
						// delta file is skipped.
						if (component != null) {
							final File dstDelta = Projects.getComponentProject(component)
								.getFolder("src").getFolder("lng").getLocation().append(_vaFile.getName().replaceAll("delta_", "")).toFile();
							try {
								FileUtils.copyFile(_vaFile, dstDelta);
								// The component project is refreshed because the copy bypassed the
								// workspace.
								Projects.getComponentProject(component).refreshLocal(IResource.DEPTH_INFINITE, _monitor);
								_console.info(_vaFile.getName());
							} catch (IOException e) {
								_console.info("Failed to copy " + _vaFile.getName());
								LOGGER.error(e.getMessage(), e);
							} catch (CoreException e) {
								_console.info("Failed to copy " + _vaFile.getName());
								LOGGER.error(e.getMessage(), e);
							}
						}						
					}					

					private void copyClassFiles(final File _file) {
						try {
							// An IOException ends the copy to the remaining projects, since the
							// catch is outside the loop.
							for (final IProject p : getAffectedProjects(_file.getParentFile().getName())) {
								final File binFolder = p.getFolder("bin").getLocation().toFile();
								FileUtils.copyDirectory(_file, binFolder);
							}
						} catch (IOException e) {
							LOGGER.error("Failed to copy class files from " + _file, e);
						}
					}
					
					private List<IProject> getAffectedProjects(final String _componentName) {
						final List<IProject> affectedProjects = new ArrayList<IProject>();						
						final String envId = project.getConfigurationProperties().getEnvironmentId();
						// Every project of the same environment id is searched, not only the
						// project being imported into.
						final List<Project> projects = Projects.listProjectsForEnvironment(envId);
						for (final Project p : projects) {
							for (Component component : p.getComponents()) {
								if (component.getName().equals(_componentName)) {
									affectedProjects.add(component.getComponentProject());
								}								
							}
						}						
						return affectedProjects;
					}					
					
					private Component getLanguageComponent(final File _file) {
						final IPath srcAbsolute = new Path(_file.getAbsolutePath());
						// The component name is the delta file's grandparent folder, e.g.
						// .../1234/CompA/sub/delta_Foo gives CompA.
						final String srcComponent = srcAbsolute.removeLastSegments(2).lastSegment();						
						final Component[] components  = project.getComponents();
						for (int i = 0; i < components.length; i++) {
					        if (components[i].getName().equals(srcComponent)) {
					        	return components[i];
					        }
                        }
						_console.error("Component " + srcComponent + " not found in this project..");
						return null;
					}
				});
			} catch (IOException e) {
				// An IOException from the directory copy is rethrown, so run logs it and returns
				// CANCEL; files copied before the failure stay in place.
				LOGGER.error(e.getMessage(), e);
				_console.error("Something went wrong while copying files.");
				throw new MAKException(e.getMessage(), e);
			}
			
			return true;
		}

		/**
		 * Checks if the current import wants to import entities that already exist in the current environment.
		 * If such an entity is locked by the current user the import is aborted, otherwise the user
		 * is asked whether the local copy may be overwritten.
		 * 
		 * @param _vaFolder the verification area folder of the action number
		 * @param _project the project to import into
		 * @return true if the import may continue
		 */
		private boolean checkIfCopyIsOK(final IPath _vaFolder, final Project _project) {
			// Destinations follow the copy filter's path rule, so the check covers the ordinary
			// files that will land in the environment project.
			final List<IPath> destinations = findDestinations(_project, _vaFolder, _vaFolder.toFile());
			// Every entity of every component is checked, and the first refusal aborts the whole
			// import.
			for (final Component component : _project.getComponents()) {
				for (final EntityContainer container : component.getEntityContainers()) {
					for (final Entity entity : container.getEntities()) {
						if (!checkIfCopyIsOK(entity, destinations)) {
							return false;
						}
					}
				}
			}
	        return true;
        }

		private boolean checkIfCopyIsOK(final Entity _entity, final List<IPath> _destinations) {
			try {
				for (final IPath destination : _destinations) {
					if (_entity.getActualResource().getFullPath().equals(destination)) {
						// Only a lock held by the current user blocks the import; other locks fall
						// through to the overwrite question.
						if (_entity.getLockInfo().isLockedByCurrentUser()) {
							final Display display = PlatformUI.getWorkbench().getDisplay();
							// The dialog opens on the UI thread, and syncExec waits for it to
							// close before the abort is returned.
							display.syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(
											display.getActiveShell(),
											"Error",
											"You already have " + _entity.getDisplayName() + 
											" in your WS and it is locked by you. The import from VA will be aborted");
									
								}
							});
							return false;
						}
						final String msg = "The entity " + _entity.getDisplayName() + " to be imported from VA already exists in your workspace. "
						+ " Do you want to continue and overwrite the local copy with the one from VA? "
						+ "Click 'OK' to continue or 'Cancel' to abort";
						// Once the user confirms with "Apply to all" ticked, the dialog is kept
						// and later conflicts in this run are not asked about; confirming without
						// it means the next conflict asks again.
						if (m_confirmDlg == null) {
							final ConfirmAndRememberDialog dlg = new ConfirmAndRememberDialog("Warning", "Apply to all");
							if (!dlg.isConfirmed(msg)) {
								return false;
							} else if (dlg.isRememberAnswer()) {
								m_confirmDlg = dlg;
							}
						}
					}
				}
				return true;
			} catch (MAKException e) {
				LOGGER.error("Error importing from VA", e);
				return false;
			}
        }

		private List<IPath> findDestinations(final Project _project, final IPath _vaFolder, final File _file) {
			final List<IPath> result = new ArrayList<IPath>();
			// Each regular file whose name does not start with "delta_" maps to one workspace
			// path, and directories other than bin are walked recursively.
			if (_file.isFile() && !_file.getName().startsWith("delta_")) {				
				final IPath basePath = new Path(_file.getAbsolutePath());
				final IPath relPath = new Path(basePath.toOSString().substring(_vaFolder.toOSString().length() + 1));
				final IPath projPath = _project.getEnvironmentProject().getFullPath().append(relPath);
				result.add(projPath);
			} else if (!"bin".equals(_file.getName())) {
				for (final File file : _file.listFiles()) {
					result.addAll(findDestinations(_project, _vaFolder, file));
				}
				return result;
			}
	        return result; 
        }		
	}	

	/**
	 * An instruction for refreshing the current environment project. 
	 */
	private class RefreshProjectUserInstruction extends AbstractUserInstruction {

		/**
		 * Constructor.
		 */
		public RefreshProjectUserInstruction() {
			super("Refreshing MAK Project");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IStatus run(final Context _context, final IProgressMonitor _monitor) {
			try {
				// A failed refresh is only logged; tagging still runs, and entities whose files
				// were not picked up get no match.
				m_verificationData.getProject().getEnvironmentProject().refreshLocal(IResource.DEPTH_INFINITE, _monitor);
			} catch (CoreException e) {
				LOGGER.error(e.getMessage(), e);
			}
			return AbstractInstruction.OK;
		}
	}	

	/**
	 * An instruction for setting the current A/N to the entities imported from the verification area.
	 */
	private class SetANUserInstruction extends AbstractUserInstruction {

		/**
		 * Constructor.
		 */
		public SetANUserInstruction() {
			super("Setting action numbers");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IStatus run(final Context _context, final IProgressMonitor _monitor) {
			try {
				for (Component component : m_verificationData.getProject().getComponents()) {
					for (EntityContainer container : component.getEntityContainers()) {					
						for (Entity entity : container.getEntities()) {
							// Each entity is compared with every recorded path, and an entity
							// whose resource path equals one of them receives the action number.
							final Iterator<IPath> iter = m_entityFiles.iterator();
		                    while (iter.hasNext()) {
			                    final IPath path = iter.next();
			                    if (entity.getActualResource().getFullPath().equals(path)) {
			                    	entity.setActionNumber(m_verificationData.getActionNumber().toString());				                    	
								}
		                    }
						}
					}
				}
			} catch (MAKException e) {
				// A MAKException stops tagging of the remaining entities, yet the instruction
				// still returns OK.
				LOGGER.error(e.getMessage(), e);
			}
			return AbstractInstruction.OK;
		}
	}
}
