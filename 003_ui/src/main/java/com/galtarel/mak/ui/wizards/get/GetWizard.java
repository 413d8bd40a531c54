/*
 * Runs a wizard that turns the selected remote sources into queued instructions on a Processor and
 * then runs them. init fills a shared GetEntityData from the workbench selection. performFinish
 * either builds a separate GetEntityData for each listed source, copying the project, action
 * number and lock flag from the shared one, or uses the shared one directly when no sources are
 * listed. Each item is checked against the access rules: allowed items get a copy step followed by
 * an open step, read-only programs get only a read-only open step, and denied items show an error.
 * The copy step puts COPIED into the Context, and the open step is built with COPIED as its
 * condition.
 */
package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.EntityBrowseContentProposal;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.util.MAKException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that copies entities from the remote system into the project and
 * opens them locally.
 */
public final class GetWizard extends Wizard implements INewWizard {

	/**
	 * Key that the copy instruction puts into the Context after a successful copy; it is also
	 * passed as the condition string of the matching open instruction.
	 */
	public static final String COPIED = "copied";

	public static final String TIMESTAMP = "timestamp";

	protected static final Logger LOG = Logger.getLogger(GetWizard.class);

	/**
	 * Authorization levels returned by getAuthorization and switched on in addToRunQueue.
	 */
	private static final int ALLOWED = 0;
	
	private static final int READ_ONLY = 1;
	
	private static final int DENIED = 2;

	/**
	 * Created in init and passed to the page in addPages, so init must run before addPages,
	 * otherwise the page receives null.
	 */
	private GetEntityData m_getEntityData;

	/**
	 * Constructor for the Get Wizard.
	 */
	public GetWizard() {
		super();
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages() {
		addPage(new GetWizardPage(m_getEntityData));
	}

	/**
	 * The cast requires every source to be an EntityBrowseContentProposal; any other FileObject
	 * raises a ClassCastException.
	 */
	public GetEntityData createGetEntityData(FileObject source) {

		GetEntityData getEntityData = new GetEntityData();

		getEntityData.setProject(m_getEntityData.getProject());

		EntityBrowseContentProposal getSource = (EntityBrowseContentProposal) source;

		getEntityData.setEntityTypeName(getSource.getType());

		getEntityData.getEntityProperties().setActionNumber(m_getEntityData.getActionNumber());

		// "Populate lock on get" has no effect for language ("skip locks")
		getEntityData.setCreateLock(m_getEntityData.getCreateLock() && !getSource.getType().equalsIgnoreCase("Language"));

		getEntityData.setRemoteSource(source);

		return getEntityData;
	}
	
	/**
	 * Asks the user whether to proceed if an action number is connected to
	 * more than one entity.
	 * 
	 * @return true if the user chose to abort
	 */
	private boolean abortWhenMultipleActionConnections(List<FileObject> sources) throws MAKException {
		
		// The duplicate check runs only when LPD is enabled; otherwise no dialog is shown and the
		// method returns false.
		if (LPD.isEnabled()) {
			for (FileObject source : sources) {

				GetEntityData getEntityData = createGetEntityData(source);

				// multiple entities are locked - display a warning
				if (m_getEntityData.getCreateLock()
						&& (ActionNumberUtil.isDupEntityActionNumber(getEntityData) || isDupWithinList(m_getEntityData))) {
					if (!confirmProceed()) {
						return true;
					}
					break;
				}

			}

		}

		return false;

	}

	/**
	 * Shows an OK/Cancel dialog; openConfirm returns true only for OK.
	 */
	private boolean confirmProceed() {
		return MessageDialog.openConfirm(getShell(), Labels.getString("warning"), Messages
				.getString("info.actionnumber_duplicate"));
	}

	/**
	 * Called when the user selects the finish button. 
	 * Retrieves entity data from the Movex server and opens entities locally.
	 */
	@Override
	public boolean performFinish() {

		try {

			Processor processor = ProcessorFactory.create();

			List<FileObject> sources = m_getEntityData.getSources();

			// The duplicate check runs once, before anything is queued, so cancelling it leaves
			// the processor empty.
			if (sources.size() > 0) {

				if (abortWhenMultipleActionConnections(sources)) {
					return false;
				}

				for (FileObject source : sources) {

					GetEntityData getEntityData = createGetEntityData(source);

					addToRunQueue(getEntityData, processor);

				}

			} else {

				// get data here used for one selected entity

				GetEntityData ged = m_getEntityData;

				// may prompt user
				if (LPD.isEnabled() && ActionNumberUtil.isDupEntityActionNumber(ged) && !confirmProceed()) {
					return false;
				}

				addToRunQueue(ged, processor);

			}

			// Runs only after every item is queued; denied items have already shown their error
			// dialog and added nothing.
			processor.run();

			return true;

		} catch (MAKException ex) {
			// A MAKException from the check or from the run is only logged, and returning false
			// keeps the wizard open.
			LOG.error(ex);
		}

		return false;

	}

	private void addToRunQueue(GetEntityData getEntityData, Processor processor) {

		int authorization = getAuthorization(getEntityData);

		switch (authorization) {

		case ALLOWED:
			processor.add(new GetInstruction(getEntityData));
			// The open step is tied to COPIED, the value GetInstruction puts into the Context once
			// project.get returns.
			String openCondition = COPIED;
			processor.add(new OpenInstruction(getEntityData, openCondition));
			break;

		case READ_ONLY:
			processor.add(new OpenROInstruction(getEntityData));
			break;
			
		case DENIED:
			MessageDialog.openError(getShell(), "", "Access denied according to current Access Control settings");
			break;

		}

	}

	/**
	 * @param getEntityData the entity to check
	 * @return ALLOWED, READ_ONLY or DENIED
	 */
	private int getAuthorization(GetEntityData getEntityData) {

		// Starts at DENIED, so any case not matched below stays denied.
		int authorization = DENIED;

		
		String entityTypeName = getEntityData.getEntityTypeName();
		
		// With LPD enabled, access control is skipped and every type is allowed. Otherwise a type
		// without access becomes read-only only when it is exactly "Program" (case-sensitive) and
		// debugging is allowed. For example, a denied "Program" with debugging turned off stays
		// DENIED.
		if (LPD.isEnabled() || AccessControl.isAccessAllowed(getEntityData.getProject().getMovexSystem(), entityTypeName)) {
			authorization = ALLOWED;
		} else if (entityTypeName.equals("Program")) {
			if (AccessControl.isDebuggingAllowed()) {
				authorization = READ_ONLY;
			}
		}

		return authorization;

	}

	/**
	 * Returns true when two sources share a type name; for example, types Program, Language,
	 * Program give true at the third entry. With a null or empty action number it returns false
	 * without reading the list. The map serves as a set, and its values are ignored.
	 */
	private boolean isDupWithinList(GetEntityData getEntityData) {

		if (getEntityData.getActionNumber() == null || getEntityData.getActionNumber().length() <= 0) {
			return false;
		}

		List<FileObject> sources = getEntityData.getSources();

		Map<String, String> entityTypeNames = new HashMap<String, String>();

		for (FileObject source : sources) {

			String entityTypeName = ((EntityBrowseContentProposal) source).getType();

			if (entityTypeNames.get(entityTypeName) != null) {
				// already added
				return true;
			}

			entityTypeNames.put(entityTypeName, "");

		}

		return false;

	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {

		// A new data object replaces any earlier one, so a null or empty selection leaves it with
		// its defaults.
		m_getEntityData = new GetEntityData();

		if (selection != null && !selection.isEmpty()) {

			MAKNavigator.decode(selection, m_getEntityData);

		}

		return;

	}

	/**
	 * Copies one remote source into the project through project.get, then marks COPIED in the
	 * Context.
	 */
	private static final class GetInstruction extends AbstractUserInstruction {

		private final GetEntityData m_getEntityData;

		protected GetInstruction(GetEntityData getEntityData) {
			super("Copying files");
			m_getEntityData = getEntityData;
		}

		@Override
		public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {

			try {

				String entityTypeName = m_getEntityData.getEntityTypeName();

				Project project = m_getEntityData.getProject();

				FileObject remoteSource = m_getEntityData.getRemoteSource();

				EntityProperties properties = m_getEntityData.getEntityProperties();

				Profiler.start("GET", entityTypeName + " " + remoteSource);

				project.get(entityTypeName, remoteSource, properties, monitor);

				// Reached only when project.get does not throw, so a failed copy never adds
				// COPIED.
				context.put(COPIED);

			} finally {
				// Runs even when the copy throws, so the monitor is always closed and the "GET"
				// profiling is always stopped.
				monitor.done();
				Profiler.stop("GET");
			}

			return OK;

		}

	}

	/**
	 * Opens the copied entity locally, locks it if requested, applies the action number and writes
	 * the local and remote paths to the console.
	 */
	protected static final class OpenInstruction extends AbstractInstruction {

		private final GetEntityData m_getEntityData;

		protected OpenInstruction(GetEntityData getEntityData, String openCondition) {
			super("Opening the editor", new String[] { openCondition }, true);
			m_getEntityData = getEntityData;
		}

		@Override
		public boolean isSystem() {
			return false;
		}

		@Override
		public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {

			try {

				// Monitor work is three parts of 1000 units each: the open through the
				// SubProgressMonitor, the lock, and the editor open. When no lock is requested,
				// the lock part is never reported.
				int subTaskTotalWork = 1000;
				int subTaskWorked = subTaskTotalWork;

				int numberOfWorkParts = 3;

				monitor.beginTask("Opening editor", numberOfWorkParts * subTaskTotalWork);

				FileObject remoteSource = m_getEntityData.getRemoteSource();

				// open local version of the program
				String entityType = m_getEntityData.getEntityTypeName();

				Project project = m_getEntityData.getProject();

				SubProgressMonitor subMonitor1 = new SubProgressMonitor(monitor, subTaskTotalWork);

				Entity entity = project.open(entityType, remoteSource, subMonitor1);

				if (m_getEntityData.getCreateLock()) {
					try {
						
						String displayName = entity.getDisplayName(); // resource+type
						LOG.info("Locking entity: " + displayName);
						// A lock failure is shown to the user but does not stop the open; the lock
						// check below then decides whether the action number is applied.
						entity.lock();
						monitor.worked(subTaskWorked);

					} catch (MAKException ex) {
						String msg = "Error when opening " + entity;
						LOG.error(msg, ex);
						MAKUIPlugin.getDefault().showError(msg, ex);
					}
				}

				// set action number after openning
				if (entity.getLockInfo().isLockedByCurrentUser() || entity instanceof LanguageEntity) {
					entity.setActionNumber(null);
					entity.setActionNumber(m_getEntityData.getActionNumber());
				}

				// open local version
				AbstractUIEntity.open(entity);
				monitor.worked(subTaskWorked);

				// Takes the file name without its extension; for example, a resource at
				// /proj/src/ABC.java gives "ABC".
				final String localPath = entity.getFileResource().getFullPath().removeFileExtension().lastSegment();

				final var console = UIConsoleWriter2.getInstance();

				console.info("Open '" + localPath + "'. \n" + "Remote source path: "
						+ m_getEntityData.getRemoteSource().getPath().toOSString() + ".");

			} catch (MAKException ex) {
				// Wraps any MAKException, including one from project.open, in a generic message;
				// the finally block still closes the monitor.
				throw new MAKException("Failed to open entity", ex);
			} finally {
				monitor.done();
			}

			return OK;

		}

	}

}
