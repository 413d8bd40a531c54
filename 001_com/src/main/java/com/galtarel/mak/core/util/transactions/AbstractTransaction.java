/*
 * Runs a singly linked chain of file operations as a unit: each link backs up its original file,
 * executes, and then runs the next link. If a later link fails, the exception travels back through
 * the chain, and each committed link undoes its change and restores its backup on the way. A link
 * that is not required may fail on its own; its backup is restored and the chain simply continues
 * with the next link. Subclasses supply execute, undoChanges and the list of missing source files.
 */
package com.galtarel.mak.core.util.transactions;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTransaction implements Transaction {

	private static final Logger LOGGER = Logger.getLogger(AbstractTransaction.class);
	/**
	 * When false, a failure in this link's commit is tolerated and the chain moves on.
	 */
	private boolean             m_isRequired;
	/**
	 * Base path for backups; null disables backing up.
	 */
	private File                m_backup;

	/**
	 * The backup file actually reserved and filled by createBackup, or null when none exists.
	 */
	private File                m_createdBackup;
	private String              m_user;
	private File                m_original;
	private Transaction         m_next;

	protected AbstractTransaction(String user, File original, File backup, boolean isRequired) {
		super();
		m_user = user;
		m_original = original;
		m_backup = backup;
		m_isRequired = isRequired;
	}

	/**
	 * Appends at the tail by recursing down the chain, so links run in the order they were added.
	 */
	public final void add(Transaction transaction) {

		if (m_next != null) {
			m_next.add(transaction);
		} else {
			m_next = transaction;
		}
	}

	/**
	 * Trace for A→B→C where C's execute fails: C restores its backup and throws; if C is required,
	 * B catches it, rolls back and rethrows, then A does the same. If C is not required, C just
	 * runs its successor. A successor's failure after a failed commit is not rolled back here,
	 * because this link changed nothing.
	 */
	public final void run() throws MAKException {
		try {
			commit();
		} catch (MAKException e) {
			if (isRequired()) {
				throw e;
			} else {
				callNext();
				return;
			}
		}
		try {
			callNext();

		} catch (MAKException e) {
			rollback();
			throw e;
		}
	}
	
	@Override
	public final void run(boolean verifyFirst) throws MAKException {
		// Checks the whole chain from this link before any file is touched.
		if (verifyFirst) {
			List<File> missingFiles = listMissingFiles();
			if (! missingFiles.isEmpty()) {
				StringBuffer text = new StringBuffer("Transaction can not continue due to missing source files:\n");
				for (File file : missingFiles)
					text.append(file).append("\n");
				throw new MAKException(text.toString());
			}
		}
		run();
	}
	
	@Override
	public final List<File> listMissingFiles() {
		List<File> missingFiles = getMissingFilesForCurrentTransaction();
		if (hasNext())
			missingFiles.addAll(m_next.listMissingFiles());
		return missingFiles;
	}

	protected abstract List<File> getMissingFilesForCurrentTransaction();

	/**
	 * Failures are only logged, so a rollback further up the chain keeps going.
	 */
	private void restoreBackup() {
		try {
			if (hasBackup()) {
				copy(m_createdBackup, m_original);
				m_createdBackup.delete();
			}
		} catch (MAKException e) {
			LOGGER.error("Failed to restore backup " + m_createdBackup, e);
		}
	}

	private void callNext() throws MAKException {
		if (hasNext()) {
			m_next.run();
		}
	}

	/**
	 * The third argument keeps the source's modification date. A partial destination is deleted
	 * only if it did not exist beforehand, so an existing file is never removed on failure.
	 */
	protected final void copy(final File source, final File destination) throws MAKException {
		boolean destinationExists = destination.exists();
		try {
			FileUtils.copyFile(source, destination, true);
		} catch (IOException e) {
			if (!destinationExists) {
				destination.delete();
			}
			throw new MAKException("Failed to copy " + source + " to " + destination, e);
		}
	}

	/**
	 * Implemented as copy then delete; if the delete fails, both files remain and the error is
	 * rewrapped.
	 */
	protected final void move(final File source, final File destination) throws MAKException {
		try {
			copy(source, destination);
			delete(source);
		} catch (MAKException e) {
			throw new MAKException("Failed to move " + source + " to " + destination, e);
		}
	}

	protected final void delete(File file) throws MAKException {
		if (!file.delete()) {
			throw new MAKException("Failed to delete " + file);
		}
	}

	protected final boolean isRequired() {
		return m_isRequired;
	}

	private boolean hasNext() {
		if (m_next != null) {
			return true;
		} else {
			return false;
		}
	}

	protected final String getUser() {
		return m_user;
	}

	/**
	 * Builds names of the form base + ".<yyMMdd>.N.<user>.bak" and raises N from 1 until
	 * createNewFile reserves an unused name. For example, if ".1" already exists today, ".2" is
	 * used. Nothing is backed up when no base is set or the original does not exist.
	 */
	protected final void createBackup() throws MAKException {
		try {
			if (m_backup != null && m_original.exists()) {
				String date = new SimpleDateFormat("yyMMdd").format(new Date());
				File tmp;
				int counter = 1;
				// Reset before reserving, so the cleanup in the catch only deletes a file this
				// call created.
				m_createdBackup = null;
				m_backup.getParentFile().mkdirs();
				// Find the first free backup file name by increasing the counter
				do {
					tmp = new File(m_backup.getAbsolutePath() + createBackupExtension(date, counter++));
				} while (!tmp.createNewFile());
				m_createdBackup = tmp;
				copy(m_original, m_createdBackup);
			}
		} catch (IOException e) {
			if (m_createdBackup != null)
				m_createdBackup.delete();
			throw new MAKException("Failed to create backup for " + m_original, e);
		}
	}

	private String createBackupExtension(String date, int counter) {
		return new StringBuffer(".").append(date).append(".").append(counter).append(".").append(getUser()).append(".").append("bak").toString();
	}

	/**
	 * The backup must exist before execute runs, so that a failing execute can restore it at once.
	 */
	protected final void commit() throws MAKException {
		createBackup();
		try {
			execute();
		} catch (MAKException e) {
			restoreBackup();
			throw e;
		}
	}

	protected final boolean hasBackup() {
		if (m_createdBackup != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Undo runs before the restore, so the backup copy has the final say over the original's
	 * content.
	 */
	private void rollback() {
		undoChanges();
		restoreBackup();
	}

	protected abstract void undoChanges();

	protected abstract void execute() throws MAKException;

}
