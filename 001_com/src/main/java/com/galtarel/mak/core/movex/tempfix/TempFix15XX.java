/*
 * Changes how the 15xx tempfix routes view definitions, field help and language entries, and keeps
 * the rest of TempFix13XX's bundling and close logic. View definitions all go straight into the
 * main zip, field help goes to a DLNG zip keyed by the entity's path, and language entities
 * contribute only their .zip files, in the delta layout.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MNEXMLSite;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * For Tempfix of subliminium (15xx)
 * 
 */
public class TempFix15XX extends TempFix13XX {
	
	public TempFix15XX(MovexSystem system, IPath destination, String prefix, String name, boolean useDeltaLanguage) {
		super(system, destination, prefix, name, useDeltaLanguage);
	}

	/**
	 * Files use the Java-relative path and other entries use viewdefs/<first two characters>; both
	 * then append the file name, so AB123 becomes viewdefs/AB/AB123.
	 */
	protected void addEntity(ViewDefActionLogEntity entity, FileExistHandler handler) throws MAKException {
		ZIPBundle bundle = getZIPBundle(entity);        	
		ActionLogEntry[] entries = entity.listEntries();
		for (ActionLogEntry entry: entries) {
			IPath tempfixPath;
			if (entry.isFile()) {
				tempfixPath = getMovexSystem().getRelativeJavaPath(entry);
			} else {
				tempfixPath = new Path("viewdefs").append(entry.getFileName().substring(0, 2));
			}
			bundle.getMainZip(handler).appendEntry(tempfixPath.append(entry.getFileName()), entry.getRealPath());
		}
	}

	protected void addEntity(FieldHelpActionLogEntity entity, FileExistHandler handler) throws MAKException {
		ActionLogEntry[] entries = entity.listEntries();
		// Field help shares the DLNG map, so a path string equal to a language code merges with
		// that language's zip.
		ZIPFile zipFile = getZIPBundle(entity).getFieldHelpZip(entity.getPath().toString());
		for (ActionLogEntry entry: entries) {
			zipFile.appendEntry(MNEXMLSite.getFieldHelpTempfixPath(entry.getTargetPath(), entry.getComponent(), entry.getFileName()), entry.getRealPath());
		}
	}

	/**
	 * Entries not ending in .zip are dropped, and the delta layout applies whatever the delta flag
	 * given to the constructor says.
	 */
	protected void addEntity(LanguageActionLogEntity entity, FileExistHandler handler) throws MAKException {
		ZIPBundle bundle = getZIPBundle(entity);        	
		ActionLogEntry[] entries = entity.listEntries();
		for (int i=0; i<entries.length; i++) {
			if (entries[i].getFileName().endsWith(".zip")) {
				IPath tempfixPath = new Path("Movex_root").append(getMovexSystem().getDatabaseDataFolder()).append(entries[i].getComponent()).append(getMovexSystem().getVersion()).append(getDeltaFolder(entries[i])).append(renameToTFix(entries[i].getFileName()));
				bundle.getLNGZip(entries[i].getFileName()).appendEntry(tempfixPath, entries[i].getRealPath());
			}
		}
	}
	
}
