package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Handles actionLogs
 */
public final class ActionLogManager {
	
	private static final Logger LOGGER = Logger.getLogger(ActionLogManager.class);
	
	private static final String LOGFILE_EXTENSION = "xml";

	/**
	 * Search order for findActionLog and listActionLogs: "archive" first, then the fix folders
	 * from MovexCst in their given order.
	 */
	private static final String[] ALL_FOLDERS = initAllFolders();

	/**
	 * Prevent instantiation.
	 */
	private ActionLogManager() {
		super();
	}

	/**
	 * "archive" goes at index 0 and each fix folder moves up by one, so two fix folders give three
	 * entries.
	 */
	private static String[] initAllFolders() {
		String[] folders = new String[MovexCst.getFixFolders().length + 1];
		folders[0] = "archive";
		for (int i = 0; i < MovexCst.getFixFolders().length; i++) {
			folders[i + 1] = MovexCst.getFixFolders()[i];
		}

		return folders;
	}

	/**
	 * Creates a new actionLog using the specified system and description
	 * 
	 * @param movexSystem the M3 system to use
	 * @param id the action log id for it to be created
	 * @param description the action log description for it to be created
	 * @return the action log that was created
	 * @throws MAKException if an error occurred while creating the action log
	 */
	public static ActionLog createNewActionLog(MovexSystem movexSystem, String id, String description)
			throws MAKException {
		if (movexSystem == null) {
			throw new MAKException("M3 system was not initialized");
		}

		// New logs are always created under archive/new/created of the system's action log path.
		IPath logFolder = getLogFolder(movexSystem.getActionLogPath());
		IPath logPath = getLogFilePath(id, logFolder);
		// Parent folders are created before locking, because the lock file lives in the same
		// folder.
		logPath.toFile().getParentFile().mkdirs();

		try {
			// The lock file <id>.lck marks this id as being created. lock throws when that file
			// already exists.
			lock(id, logFolder);

			checkCorrectness(id);
			checkDescriptionCorrectness(description);
			// This searches every fix folder, component and status. The log.exists check below
			// only covers this one file path.
			checkForExisting(id, movexSystem);

			ActionLog log = new ActionLog(logPath);
			log.setPlatform(movexSystem.getVersion());
			log.setProduct("M3");
			log.setDescription(description);
			log.setEnvironment(movexSystem.getEnvironmentName());

			if (log.exists()) {
				throw new ActionLogException("Action log '" + id + "' already exists");
			}

			log.save();
			return log;
		} catch (MAKException e) {
			throw new MAKException("Failed to create new action log", e);
		} finally {
			unlock(id, logFolder);
		}
	}

	private static IPath getLogFolder(IPath logFolder) {
		return logFolder.append("archive").append("new").append("created");
	}

	/**
	 * The file name is <id>_<user>.xml, so id "AN-001" gives "AN-001_<user>.xml".
	 */
	private static IPath getLogFilePath(String id, IPath logFolder) {
		String fileName = new StringBuffer(id).append("_").append(MAKPreferences.getUser()).toString();
		return logFolder.append(fileName).addFileExtension(LOGFILE_EXTENSION);
	}

	private static void checkForExisting(String id, MovexSystem movexSystem) throws ActionLogException {
		if (getActionLog(movexSystem, id) != null) {
			String msg = "Action log '" + id + "' already exists";
			LOGGER.error(msg);
			throw new ActionLogException(msg);
		}
	}

	private static void checkCorrectness(String id) throws ActionLogException {
		// The id must be 1 to 14 characters from A-Z, 0-9 and hyphen. Null and lowercase ids are
		// rejected.
		if (id == null || !Pattern.matches("[A-Z0-9\\-]{1,14}", id)) {
			LOGGER.error("Invalid A/N name: " + id);
			throw new ActionLogException("An action log ID can only be 14 characters long\n"
					+ " and can only contain characters A-Z and 0-9");
		}
	}

	private static void checkDescriptionCorrectness(String desc) throws ActionLogException {
		// A null description throws NullPointerException here rather than ActionLogException.
		if (desc.contains("*/")) {
			String message = "The action log description contains invalid character sequence [*/]";
			LOGGER.error(message);
			throw new ActionLogException("The action log description contains invalid character sequence [*/]");
		}

	}

	private static void unlock(String id, IPath logDir) {
		File lockFile = getLockFile(id, logDir);
		lockFile.delete();
	}

	private static void lock(String id, IPath logDir) throws MAKException {
		File lockFile = getLockFile(id, logDir);

		try {
			// An existing lock file for the id is reported as an already existing action log.
			if (lockFile.exists()) {
				throw new ActionLogException("Action log '" + id + "' already exists");
			} else {
				lockFile.createNewFile();
			}
		} catch (IOException e) {
			throw new MAKException("Failed to create lock file " + lockFile, e);
		}
	}

	/**
	 * There is one lock file per id in the log folder, whatever the user.
	 */
	private static File getLockFile(String id, IPath logDir) {
		return logDir.append(id).addFileExtension("lck").toFile();
	}

	/**
	 * Get an action log, using a file filter to find the log file
	 * 
	 * @param movexSystem the M3 system to use
	 * @param id the ID of the action log to search for
	 * @return the action log found, or {@code null} if no action log was found
	 */
	public static ActionLog getActionLog(MovexSystem movexSystem, String id) {
		IPath path = movexSystem.getActionLogPath();
		return findActionLog(path.toFile(), id);
	}

	/**
	 * Returns the first match in ALL_FOLDERS order, then component, then status. A status folder
	 * with more than one match is logged and skipped, and the search goes on.
	 */
	private static ActionLog findActionLog(File folder, final String id) {
		for (String fixName : ALL_FOLDERS) {
			File fixFolder = new File(folder, fixName);
			File[] componentFolders = fixFolder.listFiles();

			if (componentFolders != null) {
				for (File componentFolder : componentFolders) {
					for (String status : ActionLogCst.ALL_STATUSES) {
						File statusFolder = new File(componentFolder, status);
						File[] statusFiles = statusFolder.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File parent, String name) {
								// Matches <id>_<anything>.xml or <id>.xml. Ids cannot contain "_",
								// so id "AB" never matches "ABC_user.xml".
								if ((name.startsWith(id + "_") && name.endsWith(".xml")) //
										|| name.equals(id + ".xml")) {
									return true;
								}
								
								return false;
							}
						});

						if (statusFiles != null) {
							if (statusFiles.length == 1) {
								return new ActionLog(new Path(statusFiles[0].getAbsolutePath()));
							} else if (statusFiles.length > 1) {
								LOGGER.error("Found " + statusFiles.length + " A/Ns with the same ID (" + id + ")");
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Deletes an actionLog. If the actionLog could not be found the method returns false.
	 * 
	 * @param movexSystem the M3 system to use
	 * @param id the action log id for it to be deleted
	 * @return true if the action log was deleted
	 */
	public static boolean deleteActionLog(MovexSystem movexSystem, String id) {
		ActionLog log = getActionLog(movexSystem, id);
		// remove is only called when the log was found and its file exists.
		if (log != null && log.exists() && log.remove(movexSystem)) {
			return true;
		} else {
			LOGGER.info("Could not delete action log " + id + ", the file was not found");
			return false;
		}
	}

	/**
	 * Lists the logs matching the parameters of fixFolders, components, statuses and users
	 * 
	 * @param system the M3 system to use
	 * @param fixFolders the specific fixes to search in, or null for all
	 * @param components the specific components to search in, or null for all
	 * @param statuses the statuses to search for, or null for all
	 * @param users the users to search for, or null for all
	 * @return the action logs found corresponding to the parameters set, or an empty array if nothing was found
	 */
	public static ActionLog[] listActionLogs(MovexSystem system, String[] fixFolders, String[] components,
			String[] statuses, String[] users) {
		long start = System.currentTimeMillis();

		List<ActionLog> logs = new ArrayList<ActionLog>();
		if (system != null) {
			IPath path = system.getActionLogPath();
			String[] folders;

			// A null or empty fixFolders searches all folders.
			if (fixFolders == null || fixFolders.length < 1) {
				folders = ALL_FOLDERS;
			} else {
				folders = fixFolders;
			}

			for (int i = 0; i < folders.length; i++) {
				logs.addAll(getFromFixFolder(path.append(folders[i]), components, validStatuses(statuses), users));
			}

			// dirsPerformed counts the status directories read during this listing. It is reset
			// after logging so the next call starts from zero.
			LOGGER.debug("Dirs performed: " + dirsPerformed + " took: " + (System.currentTimeMillis() - start) + "ms");
			dirsPerformed = 0;
		}

		sort(logs);
		return logs.toArray(new ActionLog[logs.size()]);
	}

	/**
	 * Sorts logs in a descending order according to its id name.
	 */
	private static void sort(List<ActionLog> logs) {
		// Descending by id, because o2 is compared to o1. For example, "B2" sorts before "A1".
		Collections.sort(logs, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((ActionLog)o2).getId().compareTo(((ActionLog)o1).getId());
			}
		});
	}

	/**
	 * Returns description of an action log.
	 */
	public static String getDescription(MovexSystem movexSystem, String actionID) {
		ActionLog actionLog = getActionLog(movexSystem, actionID);
		if (actionLog != null) {
			return actionLog.getDescription();
		} else {
			return "";
		}
	}

	/**
	 * Incremented by getFromUser and getFromAllUsers, and reset by listActionLogs.
	 */
	private static int dirsPerformed;

	private static List<ActionLog> getFromFixFolder(IPath path, String[] componentFilter, String[] statuses,
			String[] users) {
		List<ActionLog> logs = new ArrayList<ActionLog>();
		String[] components = new String[0];
		// Without a filter, every name in the fix folder is treated as a component, files
		// included. A missing folder yields no components.
		if (componentFilter == null || componentFilter.length < 1) {
			//no component filter was used
			String[] folders = path.toFile().list();
			if (folders != null) {
				components = folders;
			}
		} else {
			components = componentFilter;
		}

		for (int i = 0; i < components.length; i++) {
			logs.addAll(getFromComponent(path.append(components[i]), validStatuses(statuses), users));
		}

		return logs;
	}

	/**
	 * List all the component folders, including the 'new' folder
	 * 
	 * @param system the M3 system to use
	 * @return a list of all the component folders, including the 'new' folder
	 */
	public static String[] listComponentFolders(MovexSystem system) {
		if (system == null) {
			return new String[0];
		}

		String[] components = system.listComponents();
		String[] folders = new String[components.length + 1];
		for (int i = 0; i < components.length; i++) {
			folders[i] = components[i];
		}

		// "new" is always the last element. A null system gives an empty array.
		folders[folders.length - 1] = "new";
		return folders;
	}

	private static List<ActionLog> getFromComponent(IPath path, String[] statuses, String[] users) {
		List<ActionLog> logs = new ArrayList<ActionLog>();
		for (int i = 0; i < statuses.length; i++) {
			logs.addAll(getFromStatus(path.append(statuses[i]), users));
		}

		return logs;
	}

	private static List<ActionLog> getFromStatus(IPath path, String[] users) {
		if (users == null || users.length < 1) {
			//no user filter was used
			return getFromAllUsers(path);
		} else {
			List<ActionLog> logs = new ArrayList<ActionLog>();
			for (int i = 0; i < users.length; i++) {
				logs.addAll(getFromUser(path, users[i]));
			}

			return logs;
		}
	}

	private static List<ActionLog> getFromUser(final IPath path, String user) {
		final List<ActionLog> logs = new ArrayList<ActionLog>();
		// The suffix includes the leading "_", so user "ab" matches "X_ab.xml" but not
		// "X_cab.xml".
		final String fileFilter = "_" + user + "." + LOGFILE_EXTENSION;
		File dir = path.toFile();

		if (dir.exists() && dir.isDirectory()) {
			dirsPerformed++;
			// list only visits the names. accept collects into logs and always returns false.
			dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File folder, String file) {
					if (file.endsWith(fileFilter)) {
						logs.add(new ActionLog(path.append(file)));
					}

					return false; // The logs are collected above; the returned listing is not needed
				}
			});
		}

		return logs;
	}

	private static List<ActionLog> getFromAllUsers(final IPath path) {
		final List<ActionLog> logs = new ArrayList<ActionLog>();
		File dir = path.toFile();

		if (dir.exists() && dir.isDirectory()) {
			dirsPerformed++;
			dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File folder, String file) {
					if (file.endsWith("." + LOGFILE_EXTENSION)) {
						logs.add(new ActionLog(path.append(file)));
					}

					return false; // The logs are collected above; the returned listing is not needed
				}
			});
		}

		return logs;
	}

	private static String[] validStatuses(String[] statuses) {
		// A null or empty status filter means all statuses.
		if (statuses == null || statuses.length <= 0) {
			return ActionLogCst.ALL_STATUSES;
		}

		return statuses;
	}
}
