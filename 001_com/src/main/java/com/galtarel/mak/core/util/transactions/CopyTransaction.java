package com.galtarel.mak.core.util.transactions;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Copies a source file onto a destination, and the destination is the file protected by the
 * backup. Undoing deletes the destination, after which the rollback restores any backup over it.
 */
public final class CopyTransaction extends AbstractTransaction {
	
	private static final Logger LOGGER = Logger.getLogger(CopyTransaction.class);
	private File m_source;
	private File m_destination;

	/**
	 * Without a backup path, the destination's earlier content cannot be restored.
	 */
	public CopyTransaction(String user, File source, File destination, boolean isRequired) {
		this(user, source, destination, null, isRequired);
	}

	public CopyTransaction(String user, File source, File destination, File backup, boolean isRequired) {
		super(user, destination, backup, isRequired);
		m_source = source;
		m_destination = destination;
	}

	protected void execute() throws MAKException {
		copy(m_source, m_destination);
	}

	protected void undoChanges() {
		if (m_destination.exists() && ! m_destination.delete()) {
			LOGGER.error("Failed to rollback COPY operation (" + m_source + " to " + m_destination);
		}
	}

	/**
	 * Only the source is checked; a missing destination is expected.
	 */
	public List<File> getMissingFilesForCurrentTransaction() {
		List<File> missingFiles = new ArrayList<File>();
		if (! m_source.exists())
			missingFiles.add(m_source);
		return missingFiles;
	}


}
