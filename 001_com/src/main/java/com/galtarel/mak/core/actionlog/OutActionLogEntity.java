/*
 * Represents an Out interface of an action log. Only file entries are packed into the first
 * tempfix zip (index 0) at the system's relative Java path; other entries such as schema entries
 * add nothing. The qualified name wraps the entity name as mvx.out.obj.<name>OUT and also forms
 * part of the dependency file name.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.DeleteTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Entity for Out interface
 */
public final class OutActionLogEntity extends AbstractActionLogEntity {
		
	public OutActionLogEntity(String component, IPath target, String name) {
		super(component, target, name);
	}
	
	public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter consoleWriter) throws MAKException {
		moveFromHFix(transaction, monitor);	
	}

	public void addEntryToTempFix(MovexSystem system, ZIPFile[] zip, ActionLogEntry entry, String componentName) throws MAKException {		
		if (entry.isFile()) {
			IPath tempfixPath = system.getRelativeJavaPath(entry);
			zip[0].appendEntry(tempfixPath, entry.getRealPath());
		}
	}
	
	@Override
	protected boolean deleteFiles(M3File path) throws MAKException {
		File backup = null;
		if (path.getBackupFilePath() != null) {
			backup = path.getBackupFilePath().toFile();
		}
		// Runs the delete immediately as the preference user, passing the backup file or null;
		// returns true if the target file is still present afterwards.
		Transaction transaction = new DeleteTransaction(MAKPreferences.getUser(), path.getPath().toFile(), backup, false);
		transaction.run();
		return path.getPath().toFile().exists();
	}
	
	public String getDependencyFileName() {
		// Example: component ABC, name XY12 and log id 7 give
		// OutInterface.ABC.mvx.out.obj.XY12OUT.7.
		return "OutInterface." + getComponent() + "." + getQualifiedName() + "." + getActionLog().getId();
	}
	
	public String getQualifiedName(){
		StringBuffer str = new StringBuffer();
		str.append("mvx.out.obj.").append(getName()).append("OUT");
		return str.toString();
	}
	
	public String getEntityTypeName() {
		return "OutInterface";
	}
}
