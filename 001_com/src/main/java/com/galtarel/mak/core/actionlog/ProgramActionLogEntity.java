/*
 * Represents a Java program of an action log, identified by component, package path and file name.
 * Each entry's file is packed into the first tempfix zip (index 0) under the Java tempfix path
 * from the base class plus its file name. The dependency and qualified names turn the
 * slash-separated package path into dotted form.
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
 * Program entity.
 */
public final class ProgramActionLogEntity extends AbstractJavaActionLogEntity {
	public ProgramActionLogEntity(String component, IPath packagePath, String fileName) {
		super(component, packagePath, fileName);
	}
	
	public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter consoleWriter) throws MAKException {
		moveFromHFix(transaction, monitor);	
	}

	/**
	 * Add the artifacts related to the action log entries to the tempfix file zip.
	 * @param system		Movex system
	 * @param zip			Tempfix zip
	 * @param entry			Action log entry
	 * @param componentName	Component name
	 * @throws MAKException
	 */
	protected void addEntryToTempFix(MovexSystem system, ZIPFile[] zip, ActionLogEntry entry, String componentName) throws MAKException {
		// getJavaTempFixPath gives the folder; the entry's file name is appended so the zip keeps
		// the file under its own name.
		IPath tempfixPath = getJavaTempFixPath(system, entry);
		zip[0].appendEntry(tempfixPath.append(entry.getFileName()), entry.getRealPath());
	}
	
	@Override
	protected boolean deleteFiles(M3File path) throws MAKException {
		File backup = null;
		if (path.getBackupFilePath() != null) {
			backup = path.getBackupFilePath().toFile();
		}
		// Deletes at once as the preference user with the backup file if any; returns true when
		// the file still exists after the run.
		Transaction transaction = new DeleteTransaction(MAKPreferences.getUser(), path.getPath().toFile(), backup, false);
		transaction.run();
		return path.getPath().toFile().exists();
	}
	
	public String getDependencyFileName() {
		// Both replaceAll calls yield dots: package a/b and name P give Program.ABC.a.b.P.<id>
		// here and a.b.P as qualified name.
		return "Program." + getComponent() + "." + getPath().toString().replaceAll("/", ".") + "." + getName() + "." + getActionLog().getId();
	}
	
	public String getQualifiedName(){
		StringBuffer str = new StringBuffer();
		str.append(getPath().toString().replaceAll("/", "\\.")).append(".");
		str.append(getName());
		return str.toString();
	}
	
	public String getEntityTypeName() {
		return "Program";
	}
}
