package com.galtarel.mak.core.util;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Utilities for the MAK log files and for reporting errors.
 */
public final class LoggingUtil {

	/** Log file of the root logger. */
	private static final String MAK_LOG_FILE = "mak.log";
	/**
	 * Level padded to five characters, then date, thread, logger name and message, one line per
	 * event.
	 */
	private static final String PATTERN = "%5p %d [%t] %c - %m%n";
	private static final String MAX_FILE_SIZE = "1000KB";
	private static final int MAX_BACKUP_INDEX = 10;

	/**
	 * Hidden constructor.
	 */
	private LoggingUtil() {}

	/**
	 * Places the files of the file appenders of a logger in the MAK log folder. A logger without
	 * a file appender gets a rolling one of its own there: <code>mak.log</code> for the root
	 * logger, <code>&lt;logger name&gt;.log</code> otherwise (that logger then no longer
	 * writes to the files of its parents). Nothing is done outside the running platform.
	 * 
	 * @param logger the logger
	 */
	public static void setFilePathForAppenders(Logger logger) {
		// There is no plugin outside the running platform, so there is no log folder to place the
		// files in.
		MAKCorePlugin plugin = MAKCorePlugin.getDefault();
		if (plugin == null) {
			return;
		}
		File logFolder = plugin.getLogPath().toFile();
		boolean hasFileAppender = false;
		for (Enumeration<?> appenders = logger.getAllAppenders(); appenders.hasMoreElements();) {
			Object appender = appenders.nextElement();
			if (appender instanceof FileAppender) {
				FileAppender fileAppender = (FileAppender) appender;
				// An appender with no file yet takes the logger's own file name. One with a file
				// keeps only the name, so just the folder changes.
				String fileName = fileAppender.getFile() == null ? getFileName(logger) : new File(fileAppender.getFile()).getName();
				fileAppender.setFile(new File(logFolder, fileName).getAbsolutePath());
				// log4j opens the new file only on activateOptions. Without it the appender would
				// keep writing to its old file.
				fileAppender.activateOptions();
				hasFileAppender = true;
			}
		}
		if (!hasFileAppender) {
			RollingFileAppender appender = new RollingFileAppender();
			appender.setLayout(new PatternLayout(PATTERN));
			appender.setMaxFileSize(MAX_FILE_SIZE);
			appender.setMaxBackupIndex(MAX_BACKUP_INDEX);
			appender.setFile(new File(logFolder, getFileName(logger)).getAbsolutePath());
			appender.activateOptions();
			logger.addAppender(appender);
			// Only the root logger stays additive. Other loggers stop passing their events up to
			// mak.log.
			logger.setAdditivity(logger == Logger.getRootLogger());
		}
	}

	private static String getFileName(Logger logger) {
		return logger == Logger.getRootLogger() ? MAK_LOG_FILE : logger.getName() + ".log";
	}

	/**
	 * Creates an error status for a MAK exception, with a child status for each of its causes,
	 * so that the causes are shown as details.
	 * 
	 * @param e the exception
	 * @return the status
	 */
	public static IStatus createStatus(MAKException e) {
		String pluginId = e.getStatus().getPlugin();
		MultiStatus status = new MultiStatus(pluginId, IStatus.ERROR, e.getMessage(), e);
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			// A cause without a message shows as the text "null". Each cause in the chain becomes
			// one flat child.
			status.add(new Status(IStatus.ERROR, pluginId, String.valueOf(cause.getLocalizedMessage())));
		}
		return status;
	}
}
