package com.galtarel.mak.ui.common.dialogs.datadictionary;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.util.DataDictionaryWithProgress;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.generators.DataDictionary;
import com.galtarel.mak.util.generators.TableDescription;
import com.galtarel.mak.util.generators.TableDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * All three caches are static, so every ModelManager instance shares them until clearCache()
 * empties them. Column entries use the key data dictionary path + "_" + table name. Translation
 * entries use table name + environment name, joined with no separator.
 */
public final class ModelManager {

	/** Map MovexSystem -> TableDescription[] */
	protected static final Map<MovexSystem, TableDescription[]> TABLES = new HashMap<MovexSystem, TableDescription[]>();
	/** Map DataDictionaryPath_TableName -> TableDetails */
	protected static final Map<String, TableDetails> COLUMNS = new HashMap<String, TableDetails>();
	/** Map TableName+EnvironmentName -> (Map FieldHeading -> Translation) */
	protected static final Map<String, Map<String, String>> TRANSLATIONS = new HashMap<String, Map<String, String>>();

	private static final Logger LOGGER = Logger.getLogger(ModelManager.class);
	protected IProject m_configProject;

	public ModelManager(IProject configProject) {
		m_configProject = configProject;
	}
	
	public static void clearCache() {
		TABLES.clear();
		COLUMNS.clear();
		TRANSLATIONS.clear();
	}

	/**
	 * Loads the table dictionary for given system, from the cache if it is
	 * already there, otherwise in a background thread.
	 * <p>
	 * 
	 * @param shell
	 * @param system
	 * @param view
	 *            the table viewer that should get the data
	 */
	public void loadTableDictionary(Shell shell, MovexSystem system,
			TablesView view) {
		// A cache hit updates the view right away on the caller's thread. A miss updates it later
		// through the display's asyncExec.
		if (TABLES.containsKey(system)) {
			// should maybe make this a job in case preloading is still ongoing
			view.inputChanged(view.getViewer(), null, TABLES.get(system));
		} else {
			new GetTablesThread(shell, system, view.getViewer()).start();
		}
	}

	/**
	 * Loads the column dictionary for given system and table.
	 * <p>
	 * 
	 * @param shell
	 * @param system
	 * @param view
	 * @param tableName
	 */
	public void loadColumnDictionary(Shell shell, MovexSystem system,
			ColumnsView view, String tableName) {
		// Check if this is an MOV.MOP table
		if (tableName.indexOf("MOP") >= 3 /* MOV.mop, so skip it */) {
			// A name with "MOP" at index 3 or later gets no column lookup. The viewer is cleared
			// and given the table name String as input instead of a TableDetails. A name that
			// starts with "MOP" (index 0) still goes through the normal lookup.
			TableViewer viewer = view.getViewer();
			viewer.getTable().removeAll();
			view.inputChanged(viewer, null, tableName); // Pass the name of the MOP
			return;
		}
		
		String key = system.getDataDictionaryPath() + "_" + tableName;		
		if (COLUMNS.containsKey(key)) {
			// should maybe make this a job in case preloading is still ongoing
			TableViewer viewer = view.getViewer();
			Table table = viewer.getTable();
			// The table is hidden while it is repopulated and shown again afterwards.
			table.setVisible(false);
			view.inputChanged(viewer, null, COLUMNS.get(key));
			table.setVisible(true);
		} else {
			new GetColumnsThread(shell, system, view.getViewer(), tableName)
					.start();
		}
	}

	private class GetTablesThread extends Thread {

		protected TableViewer m_viewer;
		private Shell m_shell;
		private MovexSystem m_system;

		public GetTablesThread(Shell shell, MovexSystem system,
				TableViewer viewer) {
			m_shell = shell;
			m_system = system;
			m_viewer = viewer;
		}

		public void run() {
			final TableDescription[] tables = getTablesFromDictionary(m_shell, m_system);
			m_shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					m_viewer.getContentProvider().inputChanged(m_viewer, null,
							tables);
				}
			});
			// Only a non-empty result is cached, so an empty list or a failed lookup is tried
			// again on the next load. The viewer still receives the empty array.
			if (tables != null && tables.length > 0) TABLES.put(m_system, tables);
		}
	}

	private class GetColumnsThread extends Thread {

		protected TableViewer m_viewer;
		private Shell m_shell;
		private MovexSystem m_system;
		private String m_tableName;

		public GetColumnsThread(Shell shell, MovexSystem system,
				TableViewer viewer, String tableName) {
			m_shell = shell;
			m_system = system;
			m_viewer = viewer;
			m_tableName = tableName;
		}

		public void run() {
			final TableDetails details = getTableFromDictionary(m_shell,
					m_system, m_tableName); // This is an expensive call.
			if (details == null) {
				return;
			}

			// Translation runs as a separate job. The columns are shown first, and the job
			// refreshes the viewer once every heading is translated.
			if (!TRANSLATIONS.containsKey(m_tableName + m_system.getEnvironmentName())) {
				translate(details, m_system, m_viewer);
			}

			m_shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The dialog may have been closed before this runnable runs on the UI thread.
					if (!m_viewer.getControl().isDisposed()) {
						m_viewer.getContentProvider().inputChanged(m_viewer, null, details);
					}
				}
			});
			// Must use the same key format as loadColumnDictionary, or cache hits never occur.
			if (details != null) COLUMNS.put(m_system.getDataDictionaryPath()+"_"+m_tableName, details);
		}
	}

	/**
	 * Starts a job that loads the translations of the column headings in the
	 * background.
	 * 
	 * @param details
	 * @param system
	 * @param viewer
	 */
	protected void translate(final TableDetails details, final MovexSystem system, final TableViewer viewer) {
		Job job = new Job("Loading languages") {
			
			protected IStatus run(IProgressMonitor monitor) {
				Map<String, String> translations = new HashMap<String, String>();
				final TableDetails.Column[] columns = details.getColumns();
				monitor.beginTask("Translating", columns.length);
				try {
					for (int i = 0; i < columns.length; i++) {
						// as there could be a lot of columns, check the cancellation status
						if (viewer.getControl().isDisposed() || monitor.isCanceled()) return Status.OK_STATUS;
						
						String key = columns[i].getFieldHeading();
						String translation = LangUtils.getTranslation(key, m_configProject, system);
						translations.put(key, translation);
						monitor.worked(1);
					}
					TRANSLATIONS.put(details.getName()+system.getEnvironmentName(), translations);
					Display.getDefault().asyncExec(new Runnable() {
						
						public void run() {
							if (!viewer.getControl().isDisposed()) viewer.refresh();
						}
					});
					return Status.OK_STATUS;
				} finally {
					monitor.done();
				}
			}

			public boolean belongsTo(Object family) {
				// Lets callers find or cancel these jobs through the job manager by the family
				// string "Loading languages".
				return "Loading languages".equals(family);
			}
		};
		job.setPriority(Job.LONG);
		new LangUtils.LangLoadJobLauncher(job).start();

	}

	/**
	 * Returns null while the table's translations are not loaded yet, or when the heading has no
	 * entry.
	 */
	public String getTranslation(String tableName, String key, String environmentName) {
		Map<String, String> translations = TRANSLATIONS.get(tableName + environmentName);
		if (translations != null) {
			return translations.get(key);
		}
		return null;
	}

	/**
	 * Reads the descriptions of all tables from the data dictionary.
	 * <p>
	 * 
	 * @return an Array of TableDescription
	 */
	protected TableDescription[] getTablesFromDictionary(Shell shell,
			MovexSystem system) {
		try {
			DataDictionary dictionary = newDataDictionary(system);
			TableDescription[] decriptions = dictionary.getTableDescriptions();
			// An empty dictionary triggers generation with a progress dialog and then a second
			// read. The result can still be empty.
			if (decriptions.length < 1) {
				DataDictionaryWithProgress dwp = new DataDictionaryWithProgress(
						dictionary);
				dwp.generateTablesDictionary(shell);
				decriptions = dictionary.getTableDescriptions();

			}
			return decriptions;
		} catch (MAKUtilException me) {
			LOGGER.error(
					"Failed to lookup tables in Data Dictionary", me);
			// Failure gives an empty array, not null, so the viewer still gets a
			// TableDescription[] input.
			return new TableDescription[0];
		}
	}

	/**
	 * Reads the definition of a specified table from the data dictionary.
	 * <p>
	 * 
	 * @param shell
	 * @param system
	 * @param tableName
	 * @return TableDetails for specified table
	 */
	protected TableDetails getTableFromDictionary(Shell shell,
			MovexSystem system, String tableName) {
		try {
			DataDictionary dictionary = newDataDictionary(system);
			TableDetails details = dictionary.getTableDetails(tableName);
			// A table missing from the dictionary is generated alone and then read again. A second
			// null makes GetColumnsThread return without updating the viewer.
			if (details == null) {
				DataDictionaryWithProgress dwp = new DataDictionaryWithProgress(
						dictionary);
				dwp.generateTableDictionary(shell, new String[] { tableName });
				details = dictionary.getTableDetails(tableName);
			}
			return details;
		} catch (MAKUtilException me) {
			LOGGER.error("Failed to lookup table details for " + tableName, me);
			// A null result leaves the viewer unchanged and is never cached.
			return null;
		}
	}

	private DataDictionary newDataDictionary(MovexSystem system) {
		List<File> classpath = new ArrayList<File>();

		// The generator jar comes first on the classpath, ahead of the system's own entries.
		classpath.add(MAKCorePlugin.getPath("lib").append("generatorV12.jar").toFile());
		for (M3ClassPathEntry entry : system.getClasspath()) {
			classpath.add(entry.getPath().toFile());
		}

		return new DataDictionary(system.getDataDictionaryPath().toFile(),
				classpath.toArray(new File[classpath.size()]),
				system.getSourcePath().toFileArray());
	}

}
