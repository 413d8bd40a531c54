package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Artifact scanner for findings entries matching the database interface entity.
 */
public final class DBInterfaceScanner extends AbstractScanner {

	public DBInterfaceScanner(MovexSystem system) {
		super(system);
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		if (entry.isFile()) {
			IPath path = entry.toPath();
			String extension = path.getFileExtension();
			// Only .zip files can match. The file name without its extension is split on "_".
			if ("zip".equals(extension)) {		
				String name = path.removeFileExtension().lastSegment();
				
				String[] parts = name.split("_");	
				if (parts.length >= 5) {
					// Format with at least five tokens, the fifth one is the component
					return entry.getComponent().equals(parts[4]);
				} else if (entry.getFileName().split("_").length == 4) {
					// The 4 token format
					return entry.getComponent().equals(parts[2]);
				}
			}
		}
		return false;
	}
	
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		String path = entry.toPath().removeFileExtension().lastSegment();
		// The entity path is the file name without its extension. The name is parsed out of that
		// file name.
		return new DBInterfaceActionLogEntity(entry.getComponent(), new Path(path), findEntityName(entry.getComponent(), path));
	}	
	
	@Override
	protected M3File getRealPath(ActionLogEntry entry) {
		return m_movexSystem.getRealDBIZipPath(entry);
	}
	
	private String findEntityName(String component, String filename) {
		if (filename.split("_").length >= 5) {
			// Format with at least five tokens: the name is the token after the first underscore past index 10.
			int firstIndex = filename.indexOf("_", 10) + 1;
			int endIndex = filename.indexOf("_", firstIndex);
			return filename.substring(firstIndex, endIndex);
		}
		else {
			// Older format: the name lies between the first underscore and the component name.
			int firstIndex = filename.indexOf("_") + 1;
			// For example, "DBI_NAME_ABC_X" with component "ABC" gives "NAME".
			int endIndex = filename.indexOf("_" + component, firstIndex);
			return filename.substring(firstIndex, endIndex);
		}
	}

}
