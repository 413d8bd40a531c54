/*
 * Deletes one action number's directory from the verification area of the project's system after
 * the user confirms. The single page fills VerificationData with the action number. Finishing
 * hands an instruction to ProcessorFactory that builds the directory path, asks for confirmation
 * on the UI thread and removes the directory. Failures are logged and written to the console, and
 * the wizard reports success to its caller in every case.
 */
package com.galtarel.mak.ui.wizards.deploy;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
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
 * This the wizard to delete entities from the verification area.
 */
public final class DeleteFromVerificationAreaWizard extends Wizard {

	protected static final Logger LOGGER = Logger.getLogger(DeleteFromVerificationAreaWizard.class);
	protected Project m_project;
	protected VerificationData m_verificationData = new VerificationData();

	/**
	 * Create the wizard with the objects to delete and the project.
	 */
	public DeleteFromVerificationAreaWizard(Entity[] selectedEntities, Project project) {
		super();
		if (null != project) {
			m_verificationData.setProject(project);
			m_project = project;

		}
		setWindowTitle("Delete from Verification Area");
	}

	/** {@inheritDoc} */
	public boolean performFinish() {

		ProcessorFactory.runWorkspaceSynch(new AbstractUserInstruction("Delete from verification area") {
			private int m_response;

			public IStatus run(Context context, IProgressMonitor monitor) {

				ConsoleWriter console = UIConsoleWriter2.getInstance();

				try {
					if (Profiler.isEnabled())
						Profiler.start("DELETE FROM VERIFICATION AREA", "Delete From Verification Area process started");

					deleteEntitiesFromVerification(console, monitor);
					// A declined confirmation also ends here with OK, since no deletion was
					// attempted.
					return AbstractInstruction.OK;
				} catch (MAKException e) {
					LOGGER.error(e.getMessage(), e);
					console.error("Failed to Delete from verification area. " + e.getMessage());
				} finally {
					if (Profiler.isEnabled())
						Profiler.stop("DELETE FROM VERIFICATION AREA");
					monitor.done();
				}

				// Only a MAKException reaches CANCEL; the profiler is stopped and the monitor
				// closed in every case.
				return AbstractInstruction.CANCEL;
			}

			/**
			 * Delete the selected action number's directory from the verification area after confirmation.
			 */
			private void deleteEntitiesFromVerification(ConsoleWriter console, IProgressMonitor monitor) throws MAKException {

				Path temp = new Path(LPD.getVerificationAreaPath(m_verificationData.getProject().getMovexSystem()).toOSString());
				// The target is the verification area root followed by the action number, so only
				// that action's directory is removed.
				IPath temp2 = temp.append(m_verificationData.getActionNumber().toString());
				// ask for confirmation - use a message box
				Display display = PlatformUI.getWorkbench().getDisplay();
				// syncExec runs the dialog on the UI thread and waits for it, so the answer is
				// stored before getResponse is read below. The anonymous Runnable cannot assign a
				// local, hence the field and its setter.
				display.syncExec(new Runnable() {
					public void run() {
						MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						messageBox.setMessage("Action Number " + m_verificationData.getActionNumber() + " will be deleted from the Verification Area, continue?");
						setResponse(messageBox.open());
					}
				});
				// Any answer other than Yes deletes nothing.
				if (getResponse() == SWT.YES) {
					// A failed delete becomes a MAKException, which run reports to the console and
					// turns into CANCEL.
					if (!FileAndDirUtil.deleteDirectory(temp2.toFile()))
						throw new MAKException("Failed to delete directory " + temp2);
					console.info("Deleted A/N " + m_verificationData.getActionNumber() + " from verification area.");
				}
			}

			protected void setResponse(int response) {
				m_response = response;
			}

			protected int getResponse() {
				return m_response;
			}

		});

		// Returns true whatever the instruction's outcome, so the wizard closes even when the
		// deletion fails or is declined.
		return true;
	}

	/** {@inheritDoc} */
	public void addPages() {
		VerificationANPage anPage = new VerificationANPage(m_verificationData, "Select Action number to delete from the verification area", true);
		addPage(anPage);
	}

}
