/*
 * For each open project in the selection, deletes the files in its data dictionary directory whose
 * names end in "dic", "ser" or "xml" and writes the count to the console. After all projects are
 * done, the ModelManager cache is cleared once. The entry is always added and is enabled when at
 * least one open project is represented.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.dialogs.datadictionary.ModelManager;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class ClearDataDictionaryAction extends AbstractNavigatorAction {

	public ClearDataDictionaryAction() {
		super("Clear Cache");
	}
	
	@Override
	public void run() {
		Project[] projects = findOpenProjectsInSelection();
		for (int i = 0; i < projects.length; i++) {
			deleteDicFiles(projects[i]);
		}
		ModelManager.clearCache();
		
	}

	/**
	 * The directory comes from the project's Movex system. The filter matches by suffix alone, so
	 * a name ending in "xml" without a dot also matches.
	 */
	private void deleteDicFiles(Project project) {
		File dir = project.getMovexSystem().getDataDictionaryPath().toFile();
		FilenameFilter filenameFilter = new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				if (filename != null && (filename.endsWith("dic") || filename.endsWith("ser") || filename.endsWith("xml"))) {
					return true;
				}
				return false;
			}
			
		};
		int count = 0;
		File[] dicFiles = dir.listFiles(filenameFilter);
		// listFiles returns null when the cache directory does not exist
		if (dicFiles != null) {
			for (int i = 0; i < dicFiles.length; i++) {
				dicFiles[i].delete();
				// The count goes up for each matching file whether or not delete reports success.
				++count;
			}
		}
		// For example, 0 files gives "No dictionaries found in cache", 1 gives "1 dictionary
		// deleted", and 3 gives "3 dictionaries deleted", each followed by the project.
		String text = "No dictionaries found in cache";
		if (count == 1) {
			text = "1 dictionary deleted";
		} else if (count > 1) {
			text = count + " dictionaries deleted";
		}
		UIConsoleWriter2.getInstance().info(text + " for project " + project);
	}

	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		selectionChanged(selection);
		menu.add(this);		
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = hasAtLeastOneOpenProjectRepresented(selection);
		}
		return enable;
	}
}
