package com.galtarel.mak.core.util;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * A file transaction enables you to execute a copy, move or delete to multiple
 * files or move and delete to single file in a single operation. For copy and
 * move a file transaction is executed to transfer the operation transactional
 * safe. This means that either all files are copied/moved or none at all.
 */
public final class FileTransaction {
	/**
	 * Shared by the outer class and the nested Transaction class, which logs through it directly.
	 */
	protected static final Logger LOGGER = Logger
			.getLogger(FileTransaction.class);
	/**
	 * No-op writer used when the constructor gets a null console writer, so m_consoleWriter is
	 * never null and calls on it need no check.
	 */
	private static final ConsoleWriter DUMMY_WRITER = new ConsoleWriter() {
		public void error(String message) {
		}

		public void warning(String message) {
		}

		public void info(String message) {
		}
	};

	protected final IProgressMonitor m_monitor;
	protected final ConsoleWriter m_consoleWriter;
	/**
	 * Read once when the instance is created; every backup name made by this instance carries this
	 * value.
	 */
	private final String m_userId = MAKPreferences.getUser();
	/**
	 * Transactions in the order they were added. Commit walks this list forward and rollback walks
	 * it backward.
	 */
	private List m_transactions;
	private boolean m_isRollbackSuccessful;

	/**
	 * Maps a lower-cased source path to a set of lower-cased target paths. It is used only to
	 * reject duplicates, so pairs that differ only in letter case count as the same pair.
	 */
	private Map m_addedTransactions;

	/**
	 * Constructor
	 * 
	 * @param monitor
	 *            Monitor object for current process or null. A null progress
	 *            monitor is used if null.
	 * @param consoleWriter
	 *            A console writer or null. Will ignore messages if null.
	 */
	public FileTransaction(final IProgressMonitor monitor,
			final ConsoleWriter consoleWriter) {
		if (monitor != null) {
			this.m_monitor = monitor;
		} else {
			this.m_monitor = new NullProgressMonitor();
		}
		if (consoleWriter != null) {
			this.m_consoleWriter = consoleWriter;
		} else {
			this.m_consoleWriter = DUMMY_WRITER;
		}
		this.m_transactions = new ArrayList();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("New FileTransaction for user " + this.m_userId);
		}
		this.m_addedTransactions = new HashMap();
	}

	/**
	 * Constructor without progress monitor and console writer.
	 */
	public FileTransaction() {
		this(null, null);
	}

	/**
	 * Creates a name for a new backup file. The generated file name is the
	 * input file name followed by the current date, a counter, the user id and
	 * the extension 'bak'. The file will be located in the same directory as
	 * the input file.
	 * 
	 * @param file
	 *            File to create a backup name for.
	 * @param userId
	 *            User id part of the backup file
	 * @return Backup file
	 * @throws FileTransactionException
	 */
	public static IPath createBackupFile(final IPath file,
			final String userId) throws FileTransactionException {
		// For file a.txt, counter 1 and user u, the result is a.txt.yyMMdd.1.u.bak, with yyMMdd
		// replaced by today's date.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
		final String datePart = simpleDateFormat.format(new Date());
		int counter = 0;
		// Counters 1 to 1,000,000 are tried for the same date and user, and the first name not on
		// disk is returned. If all of them exist, the method throws.
		while (counter < 1000000) {
			counter++;
			final IPath backupFile = file.addFileExtension(createBackupExtension(
					datePart, Integer.toString(counter), userId));
			if (!backupFile.toFile().exists()) {
				return backupFile;
			}
			// Logged once per call, only when the first nine names for today are all taken.
			if (counter == 9) {
				final String msg = "For testing purposes, please consider deploying to sandbox.";
				FileTransaction.LOGGER.warn(msg);
			}
		}
		final String msg = "Congratulations! It seems like you have made 1.000.000 deployments of '"
				+ file + "' today";
		throw new FileTransactionException(msg);
	}

	/**
	 * Creates the '.bak' part of the returned file name.
	 * 
	 * @param date
	 *            Date on format 'yyMMdd'
	 * @param counter
	 *            Something that makes the file name unique
	 * @param user
	 *            User name
	 * @return Extension part of file name
	 */
	private static String createBackupExtension(final String date,
			String counter, final String user) {
		// Treats the date as a path so each part is appended with a dot, giving
		// "date.counter.user.bak".
		return new Path(date).addFileExtension(
				counter).addFileExtension(user).addFileExtension("bak").toString();
	}

	/**
	 * Add a new file copy transaction to a file copy or move operation. The
	 * file transaction will not create a backup of the destination file.
	 * 
	 * @param sourceFile
	 *            Source file. May not be null.
	 * @param destionationFile
	 *            Destination file. May not be null.
	 * @param required
	 *            Indicates if transaction is required. I will abort all
	 *            transactions if a required transaction fails.
	 */
	public void addTransaction(final IPath sourceFile,
			final IPath destionationFile, final boolean required) {
		addTransaction(sourceFile, destionationFile, null, required);
	}

	/**
	 * Check if transaction has already been added to file transaction.
	 * @param sourceFile source file
	 * @param targetFile target file
	 * @return true if transaction has been added, false otherwise
	 */
	private boolean isTransactionAdded(final IPath sourceFile,
			final IPath targetFile) {
		// Case-insensitive lookup that matches the lower-cased keys written at the end of
		// addTransaction.
		final String src = sourceFile.toString().toLowerCase();
		if (this.m_addedTransactions.containsKey(src)) {
			final Set targetFiles = (Set) this.m_addedTransactions.get(src);
			return targetFiles.contains(targetFile.toString().toLowerCase());
		}
		return false;
	}

	/**
	 * Add a new file copy transaction to a file copy or move operation. The
	 * file transaction will create a backup of the destination file based on
	 * the specified backup path.
	 * 
	 * @param source
	 *            Source file. May not be null.
	 * @param target
	 *            Destination file. May not be null.
	 * @param backup
	 *            IPath object containing the backup file or null if no backup
	 *            should be created.
	 * @param required
	 *            Indicates if transaction is required. I will abort all
	 *            transactions if a required transaction fails.
	 */
	public void addTransaction(final IPath source, final IPath target,
			final IPath backup, final boolean required) {
		// Empty, identical or repeated pairs are logged and dropped without an exception, so the
		// caller gets no signal.
		if (source.isEmpty() || target.isEmpty()) {
			LOGGER
					.warn("Could not add file transaction. Either or both of the paths supplied were empty:"
							+ "\nSource=" + source + "\nTarget=" + target);

			return;
		}
		// Compares the paths as given, while the duplicate check below ignores letter case.
		if (source.equals(target)) {
			LOGGER
					.warn("Could not add file transaction. Both source and destination are the same:"
							+ "\nSource=" + source + "\nTarget=" + target);

			return;
		}
		if (isTransactionAdded(source, target)) {
			LOGGER.warn("Transaction has already been added:" + "\nSource="
					+ source + "\nTarget=" + target);
			return;
		}
		// The backup path is only the base for createBackupFile's generated name. What is backed
		// up is the existing destination file, not the source.
		final Transaction transaction = new Transaction(source, target, backup, required);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Added transaction " + transaction.toString());
		}
		m_transactions.add(transaction);

		// Add registration so that no transaction can be added twice
		final String src = source.toString().toLowerCase();
		// Registered only after the transaction is queued, so a rejected pair never reserves an
		// entry.
		Set targetFiles = (Set) this.m_addedTransactions.get(src);
		if (targetFiles == null) {
			targetFiles = new HashSet();
			this.m_addedTransactions.put(src, targetFiles);
		}
		targetFiles.add(target.toString().toLowerCase());
	}

	/**
	 * Executes a copy operation by committing all added transactions and then
	 * performing a rollback if one of the file transactions fails.
	 * @throws FileTransactionException
	 */
	public void executeCopy() throws FileTransactionException {
		// Only a failed required transaction reaches the catch. Every queued transaction is then
		// rolled back, including ones that had already succeeded, and the outcome is readable via
		// isRollbackSuccessful. Failed optional transactions cause no rollback.
		FileTransaction.LOGGER.trace("executeCopy()");
		try {
			this.commit();
		} catch (final FileTransactionException e) {
			rollback();
			throw new FileTransactionException("Failed to copy files", e);
		}
	}

	/**
	 * Executes a move operation by performing a copy and then deleting the
	 * source if the copy operation goes ok.
	 * @throws FileTransactionException
	 */
	public void executeMove() throws FileTransactionException {
		try {
			// Sources are removed only after executeCopy returned normally. Only transactions
			// whose copy succeeded lose their source, so the source of a failed optional copy
			// stays in place.
			this.executeCopy();
			removeSources(false);
		} catch (final FileTransactionException e) {
			throw new FileTransactionException("Failed to move files", e);
		}
	}

	/**
	 * Removes the source file for all successful transactions.
	 * @param createSourceBackup if true it will create a backup of the source file
	 * @throws FileTransactionException
	 */
	private void removeSources(final boolean createSourceBackup)
			throws FileTransactionException {
		final Iterator iter = m_transactions.iterator();
		while (iter.hasNext()) {
			final Transaction transaction = (Transaction) iter.next();
			if (transaction.isSuccessful()) {
				transaction.removeSource(createSourceBackup);
			}
		}
	}

	/**
	 * Executes a delete operation by deleting all sources for all added
	 * transactions.
	 * @param createSourceBackup if true it will create a backup of the source files before they are deleted.
	 * @throws FileTransactionException
	 */
	public void executeDelete(final boolean createSourceBackup)
			throws FileTransactionException {
		// Unlike removeSources, this deletes every queued source whether or not it was copied.
		// Commit is never run here.
		final Iterator iter = m_transactions.iterator();
		while (iter.hasNext()) {
			final Transaction transaction = (Transaction) iter.next();
			transaction.removeSource(createSourceBackup);
		}
	}

	/**
	 * Commit all file transactions
	 * @throws FileTransactionException
	 */
	private void commit() throws FileTransactionException {
		// Runs in the order added. The first failing required transaction stops the loop, so later
		// transactions are never committed.
		for (int i = 0; i < m_transactions.size(); i++) {
			final Transaction transaction = (Transaction) m_transactions.get(i);
			try {
				transaction.commit();
			} catch (final FileTransactionException e) {
				if (transaction.isRequired()) {
					throw new FileTransactionException(
							"A required file transaction failed: "
									+ transaction, e);
				} else {
					// A failed optional transaction is only logged
					FileTransaction.LOGGER.warn("File transaction failed: "
							+ transaction, e);
				}
			}
		}
	}

	/**
	 * Rollback all file transaction
	 */
	private void rollback() {
		// Reset on each rollback. It stays true only if no transaction's rollback throws.
		m_isRollbackSuccessful = true;
		// Reverse order undoes later transactions before earlier ones.
		for (int i = m_transactions.size() - 1; i >= 0; i--) {
			final Transaction transaction = (Transaction) m_transactions.get(i);
			try {
				transaction.rollback();
			} catch (final FileTransactionException e) {
				if (m_isRollbackSuccessful) {
					m_isRollbackSuccessful = false;
				}
				// Rollback must continue even if it one of the transactions
				// fails
				FileTransaction.LOGGER.warn("Failed to rollback file transaction: " + transaction, e);
			}
		}
	}

	/**
	 * Was the rollback operation successful?
	 * @return true if rollback was successful, false otherwise
	 */
	public boolean isRollbackSuccessful() {
		// Returns false until a rollback has run, because the field starts as false.
		return m_isRollbackSuccessful;
	}

	protected String getUserId() {
		return this.m_userId;
	}

	/**
	 * One source-to-destination copy with an optional backup of the old destination. m_copiedOK
	 * and m_currentBackupFile record what rollback must undo.
	 */
	private final class Transaction {
		private IPath m_sourceFile;
		private IPath m_destinationFile;
		private IPath m_backupFile;
		/**
		 * Set only after a backup file was actually written. Null means there is nothing to
		 * restore or delete.
		 */
		private IPath m_currentBackupFile;
		private boolean m_required;
		private boolean m_copiedOK;

		protected Transaction(final IPath src, final IPath dest,
				final IPath backup, final boolean req) {
			m_sourceFile = src;
			m_destinationFile = dest;
			m_backupFile = backup;
			m_required = req;
		}

		public void removeSource(final boolean createSourceBackup)
				throws FileTransactionException {
			try {
				// The backup gets a generated name in the source file's directory. If writing it
				// fails, the error is logged and the source is still deleted.
				if (createSourceBackup) {
					final IPath backup = createBackupFile(m_sourceFile,
							getUserId());
					try {
						FileUtils.copyFile(m_sourceFile.toFile(), backup
								.toFile());
						if (Profiler.isEnabled()) {
							Profiler.trace("Backup created for "
									+ this.m_sourceFile);
						}
					} catch (final IOException e) {
						// allow source file to be deleted even if backup fails
						LOGGER.error("Failed to create a backup of "
								+ m_sourceFile);
					}
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Deleting " + m_sourceFile.toOSString());
				}
				m_sourceFile.toFile().delete();
				if (Profiler.isEnabled()) {
					Profiler.trace("Deleted " + m_sourceFile);
				}
			} catch (final FileTransactionException e) {
				throw new FileTransactionException("Failed to remove source "
						+ m_sourceFile, e);
			}
		}

		public boolean isSuccessful() {
			return m_copiedOK;
		}

		public boolean isRequired() {
			return m_required;
		}

		public void commit() throws FileTransactionException {
			try {
				FileTransaction.LOGGER.trace("Commit");
				// The backup runs before the copy so the old destination content is saved before
				// it is overwritten. If the backup fails, the copy is not attempted.
				createBackupCopy();
				copyFile();
			} catch (final FileTransactionException e) {
				throw new FileTransactionException(
						"Failed to commit file transaction", e);
			}
		}

		private void createBackupCopy() throws FileTransactionException {
			try {
				// A backup is made only when a backup path was given and the destination already
				// exists; a new destination has nothing to save.
				if (this.m_backupFile != null &&
						this.m_destinationFile.toFile().exists()) {
					// The name is derived from m_backupFile rather than the destination, so
					// backups can live in a different directory.
					final IPath backupFile = FileTransaction.createBackupFile(
							this.m_backupFile, getUserId());
					final String msg = "Copying \"" + m_destinationFile.toOSString() + "\" to \""
							+ backupFile.toOSString() + "\".";
					FileTransaction.this.m_monitor.subTask(msg);
					FileTransaction.LOGGER.trace(msg);
					FileUtils.copyFile(this.m_destinationFile.toFile(), backupFile.toFile());
					this.m_currentBackupFile = backupFile;
				}
			} catch (final IOException e) {
				throw new FileTransactionException(
						"Failed to make a backup copy of '" + this.m_destinationFile +"'", e);
			} catch (final FileTransactionException e) {
				throw new FileTransactionException(
						"Failed to make a backup copy of '" + this.m_destinationFile +"'", e);
			}
		}

		private void copyFile() throws FileTransactionException {
			try {
				// Cleared first so a failed copy leaves this flag false, and removeSources keeps
				// the source.
				m_copiedOK = false;
				final String msg = "Copying \"" + m_sourceFile.toOSString() + "\" to \""
						+ this.m_destinationFile.toOSString() + "\".";
				FileTransaction.this.m_monitor.subTask(msg);
				FileTransaction.LOGGER.debug(msg);
				FileUtils.copyFile(this.m_sourceFile.toFile(), this.m_destinationFile.toFile());
				m_consoleWriter.info(this.m_destinationFile.toOSString() + " has been deployed");
				// Set only after both the copy and the console message completed.
				this.m_copiedOK = true;
				if (Profiler.isEnabled()) {
					Profiler.trace("Copied " + m_sourceFile + " to "
							+ m_destinationFile);
				}
			} catch (final IOException e) {
				m_consoleWriter.error(this.m_destinationFile.toOSString() + " could not be deployed");
				throw new FileTransactionException("Failed to copy file '"
						+ this.m_sourceFile.toOSString() + "' to \'"
						+ this.m_destinationFile.toOSString() + "\'", e);
			}
		}

		public void rollback() throws FileTransactionException {
			try {
				FileTransaction.LOGGER.debug("Rollback");
				// The destination is deleted if the copy succeeded or a backup exists. When a
				// backup exists but the copy failed, the destination is still deleted and then
				// restored from the backup.
				if (m_copiedOK || this.m_currentBackupFile != null) {
					// remove the copied file
					this.m_destinationFile.toFile().delete();
					// restore latest backup if exists
					if (this.m_currentBackupFile != null &&
							this.m_currentBackupFile.toFile().exists()) {
						final String msg = "Copying \"" +
							this.m_currentBackupFile.toOSString() +
							"\" to \"" + m_destinationFile.toOSString() + "\"";
						FileTransaction.this.m_monitor.subTask(msg);
						FileTransaction.LOGGER.debug(msg);
						FileUtils.copyFile(this.m_currentBackupFile.toFile(),
								this.m_destinationFile.toFile());
					}
				}
				// remove the backup file created by this transaction
				if (this.m_currentBackupFile != null) {
					if (FileTransaction.LOGGER.isDebugEnabled()) {
						FileTransaction.LOGGER.debug("Deleting \"" +
							this.m_currentBackupFile.toOSString() + "\"");
					}
					this.m_currentBackupFile.toFile().delete();
				}
			} catch (final IOException e) {
				throw new FileTransactionException("Could not restore backup '"
						+ this.m_currentBackupFile.toOSString() + "'", e);
			}
		}

		public String toString() {
			final StringBuffer buffer = new StringBuffer("src=\"");
			buffer.append(this.m_sourceFile.toOSString());
			buffer.append("\" dst=\"");
			buffer.append(this.m_destinationFile.toOSString());
			buffer.append("\"");
			if (m_required) {
				buffer.append(" (required)");
			}
			if (this.m_backupFile != null) {
				buffer.append(" (createBackup)");
			}
			return buffer.toString();
		}
	}
}
