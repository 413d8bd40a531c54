/*
 * Wizard that collects an action number and a set of entities, then on finish copies each entity's
 * files into a folder named after that action number under the verification area. The pages and
 * the nested instruction share one DeployData object: the pages fill it, and performFinish runs
 * the instruction synchronously through ProcessorFactory. The instruction checks that an action
 * log exists, prepares the target folder (asking on the UI thread before overwriting it), and then
 * copies the files. View definitions also get a companion .xml and a compiled class file, and
 * language entities get a delta .xml. Any MAKException is written to the console and turned into a
 * CANCEL status.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntity;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements the wizard for deploy to Verification Area process.
 */
public final class DeployToVerificationAreaWizard extends Wizard {

	protected static final Logger LOGGER = Logger.getLogger(DeployToVerificationAreaWizard.class);
	/**
	 * Shared state: the wizard pages write into it and the deployment instruction reads the
	 * entities back from it.
	 */
	protected final DeployData m_deployData;

	/**
	 * Creates a new wizard for the given entities and projects.
	 */
	public DeployToVerificationAreaWizard(Entity[] entities, Project[] projects) {
		m_deployData = new DeployData(entities);
		// setProjects is skipped for a null array, so whatever DeployData holds by default is
		// kept.
		if (projects != null) {
			m_deployData.setProjects(projects);
		}
		setWindowTitle("Deploy to Verification Area");
	}

	/**
	 * creates and runs the Deploy to Verification Area process when the finish-button is pressed.
	 */
	public boolean performFinish() {
		// The call blocks until deployment ends, and the method returns true whatever the outcome,
		// so the wizard always closes; errors reach the user only through the console.
		ProcessorFactory.runWorkspaceSynch(new DeployToVerificationAreaUserInstruction());
		return true;
	}

	/**
	 * Adds pages to this wizard
	 */
	public void addPages() {
		// page to choose A/N
		ActionNumberPage anPage = new ActionNumberPage(m_deployData, "Select Action number to deploy to verification area");
		// The order of addPage calls is the page order: the action number comes first, then the
		// entity list.
		addPage(anPage);

		// page for the entities to deploy
		EntitiesDeployToVerificationAreaPage page1 = new EntitiesDeployToVerificationAreaPage(m_deployData);
		addPage(page1);
	}

	/**
	 * Instruction that performs the deployment to the Verification Area
	 */
	private class DeployToVerificationAreaUserInstruction extends AbstractUserInstruction {

		/**
		 * a constructor which takes no parameters
		 */
		public DeployToVerificationAreaUserInstruction() {
			super("Deploy to verification area");
		}

		/**
		 * Deploy entities to Verification Area
		 */
		public IStatus run(Context context, IProgressMonitor monitor) {
			ConsoleWriter console = UIConsoleWriter2.getInstance();
			try {
				if (Profiler.isEnabled()) {
					Profiler.start("DEPLOY TO VERIFICATION AREA", "Deployment to Verification Area process started");
				}

				final Entity[] entities = m_deployData.getEntities();

				// Check whether is there A/N logging
				ActionID actionID = entities[0].getActionNumber();
				ActionLog actionLog = ActionLogManager.getActionLog(entities[0].getMovexSystem(), actionID.getActionLogIDString());
				if (actionLog == null) {
					throw new MAKException("Action Number " + actionID + " does not match a valid A/N log for "
						+ actionID.getActionLogIDString());
				}

				/* LPD location */
				IPath temp = new Path(LPD.getVerificationAreaPath(entities[0].getMovexSystem()).toOSString()).append(actionID.toString());
				// A false result means the user declined to overwrite an earlier deployment;
				// nothing is copied and the status is still OK.
				if (createANFolder(temp, entities, console)) {
					console.info("Deploying A/N " + actionID + " to verification area...");
					deployToVerificationArea(temp, entities, monitor, console);
					console.info("Deploying to verification area done\n");
				}

				return AbstractInstruction.OK;
			} catch (MAKException e) {
				console.error(e.getMessage());
				LOGGER.error(e);
				return AbstractInstruction.CANCEL;
			} finally {
				if (Profiler.isEnabled()) {
					Profiler.stop("DEPLOY TO VERIFICATION AREA");
				}
				monitor.done();
			}
		}

		/**
		 * Deploy to Verification Area
		 * 
		 * @param temp temp directory
		 * @param entities entities to deploy
		 * @param monitor ProgressMonitor
		 * @param console console
		 * @throws MAKException
		 */
		protected IStatus deployToVerificationArea(IPath temp, Entity[] entities, IProgressMonitor monitor, ConsoleWriter console)
			throws MAKException {

			try {
				int scale = 1000;
				// Total work is entities.length times 1000; for example, three entities give 3000
				// units.
				monitor.beginTask("", entities.length * scale);
				for (int i = 0; i < entities.length; ++i) {
					Entity entity = entities[i];
					IResource resource = entity.getActualResource();
					monitor.setTaskName("Deploying " + entity.getDisplayName() + " to verification area");
					File src = resource.getLocation().toFile();
					// The destination mirrors the project-relative path under the A/N folder, so
					// src/a/B.mvx lands at <A/N>/src/a/B.mvx; FileUtils.copyFile creates missing
					// parent folders.
					File dst = temp.append(resource.getProjectRelativePath()).toFile();
					FileUtils.copyFile(src, dst);
					console.info(resource.getProjectRelativePath().toOSString() + "..ok");

					if (entity instanceof ViewDefinitionEntity) {
						/*
						 * The matching .xml file is only copied for entities with a .mvx extension.
						 */
						File srcViewXml = resource.getLocation().removeFileExtension().addFileExtension("xml").toFile();
						IPath rel = resource.getProjectRelativePath().removeFileExtension().addFileExtension("xml");
						File dstViewXml = temp.append(rel).toFile();
						// Both conditions must hold: the sibling .xml must exist and the source
						// extension must be mvx, ignoring case, so B.MVX with B.xml beside it
						// qualifies.
						if (srcViewXml.exists() && "mvx".equals(resource.getLocation().getFileExtension().toLowerCase())) {
							FileUtils.copyFile(srcViewXml, dstViewXml);
							console.info(rel.toOSString() + "..ok");
						}

						// This runs for every view definition, whether or not the .xml was copied.
						copyClassFiles(console, (ViewDefinitionEntity) entity, temp);

					} else if (entity instanceof LanguageEntity) {
						LanguageEntity lngEntity = (LanguageEntity) entity;
						String fileName = lngEntity.getActualResource().getRawLocation().removeFileExtension().addFileExtension("xml").lastSegment();
						// The language .xml is read from the component project's src/lng folder,
						// not from the resource's own folder.
						File srcLngXml = Projects.getComponentProject(entity.getEntityContainer().getComponent()).getFolder("src").getFolder("lng")
							.getLocation().append(fileName).toFile();
						IPath rel = resource.getProjectRelativePath().removeLastSegments(1);
						// It is written into the resource's project-relative folder with a delta_
						// prefix; for example, a resource A.ext gives <A/N>/<folder>/delta_A.xml.
						File dstLngXml = temp.append(rel).append("delta_" + fileName).toFile();
						if (srcLngXml.exists()) {
							FileUtils.copyFile(srcLngXml, dstLngXml);
							console.info(dstLngXml.getName() + "..ok");
						}

					}

				}
				return AbstractInstruction.OK;
			} catch (IOException e) {
				// Wrapping the IOException lets run report it as a failure; files copied before
				// the error remain in the folder.
				throw new MAKException(e.getMessage(), e);
			} finally {
				monitor.done();
			}
		}

		/**
		 * Only new view definitions are handled: B.mvx maps to mvx/dsp/obj/BDSP.class in the
		 * binary folder, which is copied to <A/N>/<component>/bin/mvx/dsp/obj/BDSP.class. A
		 * missing class or an IOException is only logged, so the deployment goes on.
		 */
		private void copyClassFiles(ConsoleWriter console, ViewDefinitionEntity entity, IPath vaPath) {
			try {
				if (entity.isNewEntity()) {
					IPath javaPath = new Path("mvx").append("dsp").append("obj").append(entity.getFileResource().getFullPath().removeFileExtension().lastSegment() + "DSP.class");
					IResource classFile = entity.getBinaryFolder().findMember(javaPath);
					if (classFile != null) {
						IPath relDestPath = new Path(entity.getEntityContainer().getComponent().getName()).append("bin").append(javaPath);
						FileUtils.copyFile(classFile.getLocation().toFile(), vaPath.append(relDestPath).toFile());
					} else {
						LOGGER.warn("Failed to find class file for viewdef " + entity);
					}
				}
			} catch (IOException e) {
				LOGGER.error("Failed to deploy class file for viewdef " + entity + " to " + vaPath, e);
			}

		}

		/**
		 * Create AN folder under VA
		 * 
		 * @param temp directory
		 * @param console console
		 * @return boolean folder created
		 * @throws MAKException
		 */
		protected boolean createANFolder(IPath temp, final Entity[] entities, ConsoleWriter console) throws MAKException {
			if (temp.toFile().exists()) {

				// Ask for overwrite
				Display display = PlatformUI.getWorkbench().getDisplay();
				// syncExec blocks until the user answers, so the response field is set before
				// getResponse is read below.
				display.syncExec(new Runnable() {

					public void run() {
						MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						messageBox.setMessage("Action Number " + entities[0].getActionNumber()
							+ " has been previously deployed to Verification Area, overwrite?");
						// The anonymous Runnable cannot return a value, so the button code is
						// passed back through the field.
						setResponse(messageBox.open());
					}
				});

				// Any answer other than YES, including closing the box, cancels the deployment.
				if (getResponse() != SWT.YES) {
					console.info("Deploy A/N " + temp.lastSegment() + " from verification area cancelled.\n");
					return false;
				}

				// Delete old content
				if (!FileAndDirUtil.deleteDirectory(temp.toFile())) {
					throw new MAKException("Failed to delete directory " + temp);
				}
				console.info("Deleting A/N " + temp.lastSegment() + " from verification area.");
			}

			// Create a new AN folder
			if (!temp.toFile().mkdirs()) {
				throw new MAKException("Failed to create directory " + temp);
			}
			return true;
		}

		/**
		 * Holds the SWT button code from the overwrite question; it is written on the UI thread
		 * and read afterwards by the instruction.
		 */
		private int m_response;

		protected void setResponse(int response) {
			m_response = response;
		}

		protected int getResponse() {
			return m_response;
		}
	}

}
