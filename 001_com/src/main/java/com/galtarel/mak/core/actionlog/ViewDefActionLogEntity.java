/*
 * Represents a view definition of an action log: promotion moves its files out of HFix within the
 * given transaction, deletion runs a delete transaction per file, and the plain entity name serves
 * as qualified name inside ViewDefinition.<component>.<name>.<log id>.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.DeleteTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * View definition entity.
 */
public final class ViewDefActionLogEntity extends AbstractActionLogEntity {
	public ViewDefActionLogEntity(String component, IPath packagePath, String fileName) {
		super(component, packagePath, fileName);
	}
	
	public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter consoleWriter) throws MAKException {
		moveFromHFix(transaction, monitor);	
	}

	@Override
	protected boolean deleteFiles(M3File path) throws MAKException {
		File backup = null;
		if (path.getBackupFilePath() != null) {
			backup = path.getBackupFilePath().toFile();
		}
		// The delete transaction runs immediately as the preference user, with the backup file or
		// null when the M3File has no backup path; the returned flag is true when the file still
		// exists afterwards.
		Transaction transaction = new DeleteTransaction(MAKPreferences.getUser(), path.getPath().toFile(), backup, false);
		transaction.run();
		return path.getPath().toFile().exists();
	}
	
	public String getDependencyFileName() {
		return "ViewDefinition." + getComponent() + "." + getName() + "." + getActionLog().getId();
	}
	
	public String getQualifiedName(){
		StringBuffer str = new StringBuffer();
		str.append(getName());
		return str.toString();
	}
	
	public String getEntityTypeName() {
		return "ViewDefinition";
	}
}
