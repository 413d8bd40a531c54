package com.galtarel.mak.core.util.transactions;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes one file; the optional backup of that file is the only means of recovery, since
 * undoChanges does nothing and the rollback relies on the restored backup.
 */
public final class DeleteTransaction extends AbstractTransaction {

	private File m_file;

	public DeleteTransaction(String user, File file, boolean isRequired) {
		this(user, file, null, isRequired);
		m_file = file;
	}

	public DeleteTransaction(String user, File file, File backupFile, boolean isRequired) {
		super(user, file, backupFile, isRequired);
		m_file = file;
	}

	protected void execute() throws MAKException {
		delete(m_file);
	}

	protected void undoChanges() {
	}
	
	/**
	 * Never reports missing files, so verification cannot block this link.
	 */
	@Override
	public List<File> getMissingFilesForCurrentTransaction() {
		return new ArrayList<File>();
	}


}
