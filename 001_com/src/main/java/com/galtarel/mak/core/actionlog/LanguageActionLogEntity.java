/*
 * Represents a language artifact of an action log and supplies its promotion, tempfix packaging,
 * deletion and naming. Language-flagged entries go into the fourth tempfix zip (index 3) under
 * their own file name, prefixed by the component unless it is MVX, while other entries go under
 * the system's database data folder. Names are built from the component, entity name and action
 * log id.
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
import org.eclipse.core.runtime.Path;

/**
 * Language entity
 */
public final class LanguageActionLogEntity extends AbstractActionLogEntity {
		
	public LanguageActionLogEntity(String component, IPath packagePath, String fileName) {
		super(component, packagePath, fileName);
	}
	
	public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter consoleWriter) throws MAKException {
		// Promotion is the inherited move out of HFix, run within the caller's transaction and
		// reported to the monitor.
		moveFromHFix(transaction, monitor);	
	}

	public void addEntryToTempFix(MovexSystem system, ZIPFile[] zip, ActionLogEntry entry, String componentName) throws MAKException {		
		IPath tempfixPath;
		// Example: component ABC and file f.txt give ABC/f.txt when language-flagged, or <database
		// data folder>/ABC/f.txt otherwise.
		if (entry.isLanguage()) {
			tempfixPath = new Path(entry.getFileName());
			
			if (!entry.getComponent().equals("MVX")) {
				tempfixPath = new Path(entry.getComponent()).append(tempfixPath);
			}
		} else {
			tempfixPath = system.getDatabaseDataFolder().append(entry.getComponent()).append(entry.getFileName());
		}		
		zip[3].appendEntry(tempfixPath, entry.getRealPath());
	}
	
	@Override
	protected boolean deleteFiles(M3File path) throws MAKException {
		File backup = null;
		if (path.getBackupFilePath() != null) {
			backup = path.getBackupFilePath().toFile();
		}
		// The delete runs at once under the preference user, with the backup file when the M3File
		// has one; the result is true when the file still exists afterwards.
		Transaction transaction = new DeleteTransaction(MAKPreferences.getUser(), path.getPath().toFile(), backup, false);
		transaction.run();
		return path.getPath().toFile().exists();
	}
	
	public String getDependencyFileName() {
		return "Language." + getComponent() + "." + getName() + "." + getActionLog().getId();
	}
	
	public String getQualifiedName(){
		StringBuffer str = new StringBuffer();
		str.append(getName());
		return str.toString();
	}
	
	public String getEntityTypeName() {
		return "Language";
	}
}
