package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.model.Editable;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class for several Workspace related functionalities
 */
public final class WorkspaceUtil {

	// Cannot create any instances
	private WorkspaceUtil() {
	}

	// The qualified name as identifier for the Project Root session property
	final private static QualifiedName PROJECTROOT = new QualifiedName(MAKUIPlugin.getDefault().getPluginName(), "ProjectRoot");

	/*
	 * Returns the Project Root instance
	 */
	public static UIProjectRoot getProjectRoot() throws MAKException {
		// Session properties live only as long as the running workspace and are not saved, so the
		// root must be set again after each restart.
		try {
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// setProjectRoot is the writer shown here, so the stored value is expected to be a
			// UIProjectRoot.
			UIProjectRoot result = (UIProjectRoot) workspaceRoot.getSessionProperty(PROJECTROOT);
			// A missing root is reported as an exception, so callers never get null back.
			if (result == null) throw new MAKException("Could not get the project root instance");
			return result;
		}
		catch (CoreException e) {
			throw new MAKException("Could not get the project root instance", e);
		}
	}

	/*
	 * Sets the Project Root instance
	 */
	public static void setProjectRoot(UIProjectRoot projectRoot) throws MAKException {
		try {
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// Passing null removes the property, and later calls to getProjectRoot then throw.
			workspaceRoot.setSessionProperty(PROJECTROOT, projectRoot);
		}
		catch (CoreException e) {
			throw new MAKException("Could not set the project root instance", e);
		}
	}

	/*
	 * Returns the requested string setting from the dialog section settings for individual Wizard title
	 */
	public static String getDialogSetting(Object sectionID, String key, String defaultValue) {
		IDialogSettings settings = MAKUIPlugin.getDefault().getDialogSettings();
		// The section is named after the runtime class of sectionID. All instances of one class
		// share settings, and a subclass gets its own section.
		IDialogSettings section = settings.getSection(sectionID.getClass().getName());
		if (section != null && section.get(key) != null) 
			return section.get(key);
		return defaultValue;
	}

	/*
	 * Returns the requested boolean setting from the dialog section settings for individual Wizard title
	 */
	public static boolean getDialogSetting(Object sectionID, String key, boolean defaultValue) {
		IDialogSettings settings = MAKUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(sectionID.getClass().getName());
		// A missing key is checked first because getBoolean would return false for it, which would
		// override a default of true.
		if (section != null && section.get(key) != null) 
			return section.getBoolean(key);
		return defaultValue;
	}

	/*
	 * Stores a string setting in the dialog section settings for individual Wizard title
	 */
	public static void putDialogSetting(Object sectionID, String key, String value) {
		// A null value is ignored, so the previously stored value stays in place.
		if (value == null) return;
		IDialogSettings settings = MAKUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(sectionID.getClass().getName());
		// The section is created on the first write for that class.
		if (section == null) 
			section = settings.addNewSection(sectionID.getClass().getName());
		section.put(key, value);
	}

	/*
	 * Stores a boolean setting in the dialog section settings for individual Wizard title
	 */
	public static void putDialogSetting(Object sectionID, String key, boolean value) {
		IDialogSettings settings = MAKUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(sectionID.getClass().getName());
		if (section == null) 
			section = settings.addNewSection(sectionID.getClass().getName());
		section.put(key, value);
	}

	/**
	 * Close list of editors
	 */
	public static void closeEditors(Editable[] editables) {
		// The array must not be null. Editors are closed in array order.
		for (Editable editable : editables) {
			editable.closeEditor();
		}
	}

	/**
	 * Close an editor belonging to an entity
	 */
	public static void closeEditor(Entity entity) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// The work runs later on the UI thread, so this method returns before any editor is
		// closed. It may be called from any thread.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				/** Handle multiple windows; close the editor in all open windows and pages */
				for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
					for (IWorkbenchPage page : window.getPages()) {
						/** Get all opened editors and close one by one if it matches the file name */
						IEditorReference[] openedEditors = page.getEditorReferences();
						// Matching uses only the editor name, ignoring case. Any editor whose name
						// equals the file name is closed, in every window and page.
						String fileName = entity.getFileResource().getName();
						for (IEditorReference editor : openedEditors) {
							if (fileName.equalsIgnoreCase(editor.getName())) {
								// false means unsaved changes are discarded without asking the
								// user.
								page.closeEditors(new IEditorReference[] {editor}, false);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Ask the user to confirm an action
	 */
	public static boolean confirmYesNo( final String title,
										final String message) {
		// The anonymous Runnable cannot assign to a local variable, so the result goes through
		// this holder.
		class Answer {
			private boolean m_answer;
			void set(boolean trueOrFalse) { m_answer = trueOrFalse; }
			boolean get() { return m_answer; }
		}
		final Answer answer = new Answer();

		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks until the user answers, so the answer is set before it is read below.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				answer.set(MessageDialog.openQuestion(display.getActiveShell(), title, message));
			}
		});
		return answer.get();
	}

	/**
	 * This needs an active window and page. Only editors of the active page are checked.
	 */
	public static boolean isAnEditorDirty() {
		for (IEditorReference editor : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
			if (editor.isDirty()) {
				return true;
			}
		}
		return false;
	}
}
