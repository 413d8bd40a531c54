/*
 * Claims language entries and zip files whose first path segment equals that of the system's
 * database data folder, grouping all under the fixed package path language. Zip files resolve
 * through the language zip path and get their entity name from the file name; other entries keep
 * the name without extension.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Artifact scanner for findings entries matching the language entity.
 */
public final class LanguageScanner extends AbstractScanner {

	public LanguageScanner(MovexSystem system) {
		super(system);
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		if (entry.isFile()) {
			IPath path = entry.toPath();
			String extension = path.getFileExtension();
			if ("zip".equals(extension) && m_movexSystem.getDatabaseDataFolder().segment(0).equals(entry.toPath().segment(0))) {		
				return true;
			}
		} else if (entry.isLanguage()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		String filename = entry.toPath().removeFileExtension().lastSegment();
		if (entry.isFile()) {
			// Zip names are cut down to the token between the first two underscores.
			filename = findEntityName(filename);
		}
		return new LanguageActionLogEntity(entry.getComponent(), new Path("language"), filename); //$NON-NLS-1$
	}
	
	@Override
	protected M3File getRealPath(ActionLogEntry entry) throws MAKException {
		if (entry.isFile()) {
			return m_movexSystem.getRealLanguageZipPath(entry);
		} else {
			return m_movexSystem.getRealLanguagePath(entry);
		}
	}
	
	private String findEntityName(String filename) {
		// Example: A_B_C gives start 2 and end 3, so B; without a second underscore endIndex is -1
		// and substring throws.
		int firstIndex = filename.indexOf("_") + 1;
		int endIndex = filename.indexOf("_", firstIndex);
		return filename.substring(firstIndex, endIndex);
	}
}
