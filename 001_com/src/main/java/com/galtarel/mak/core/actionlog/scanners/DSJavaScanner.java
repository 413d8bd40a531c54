/*
 * Claims file entries whose Java package lies under one of the system's data structure packages
 * and turns each into a data structure entity named after the file without its extension, with the
 * real file resolved as a Java path.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;

/**
 * Artifact scanner for findings entries matching the data structure entity.
 */
public final class DSJavaScanner extends AbstractJavaScanner {

	public DSJavaScanner(MovexSystem system) {
		super(system);
	}
	
	protected IPath[] getPackagePaths() {
		return m_movexSystem.getDSPackages();
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		// Matching means the entry is a file whose package path starts with all segments of one
		// configured package.
		return isJavaMatch(entry);
	}
	
	@Override
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		return new DSActionLogEntity(entry.getComponent(), getPackagePath(entry), entry.toPath().removeFileExtension().lastSegment());
	}

	@Override
	protected M3File getRealPath(ActionLogEntry entry) {
		return getRealJavaPath(entry);
	}
}
