package com.galtarel.mak.core.util.transactions;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Moves a source file to a destination by copying and deleting it; the optional backup protects
 * the destination. Undoing moves the destination back to the source, and the rollback then
 * restores the destination's backup if one exists.
 */
public final class MoveTransaction extends AbstractTransaction {

	private static final Logger LOGGER = Logger.getLogger(MoveTransaction.class);
	private File m_destination;
	private File m_source;

	public MoveTransaction(String user, File source, File destination, boolean isRequired) {
		this(user, source, destination, null, isRequired);
	}

	public MoveTransaction(String user, File source, File destination, File backup, boolean isRequired) {
		super(user, destination, backup, isRequired);
		m_source = source;
		m_destination = destination;
	}

	protected void execute() throws MAKException {
		move(m_source, m_destination);
	}

	/**
	 * A failed reverse move is only logged, so the rest of the rollback still runs.
	 */
	protected void undoChanges() {
		try {
			move(m_destination, m_source);
		} catch (MAKException e) {
			LOGGER.error("Failed to rollback MOVE operation (" + m_source + " to " + m_destination, e);
		}
	}

	/**
	 * Only the source must exist before the move.
	 */
	public List<File> getMissingFilesForCurrentTransaction() {
		List<File> missingFiles = new ArrayList<File>();
		if (! m_source.exists())
			missingFiles.add(m_source);
		return missingFiles;
	}

}
