/*
 * Claims file entries whose Java package lies under one of the system's program packages and turns
 * each into a program entity named by the file without its extension, in its package path.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;

/**
 * Artifact scanner for findings entries matching the program entity.
 */
public final class ProgramJavaScanner extends AbstractJavaScanner {

	public ProgramJavaScanner(MovexSystem system) {
		super(system);
	}
	
	protected IPath[] getPackagePaths() {
		return m_movexSystem.getProgramPackages();
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		return isJavaMatch(entry);
	}
	
	@Override
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		String path = entry.toPath().removeFileExtension().lastSegment();
		return new ProgramActionLogEntity(entry.getComponent(), getPackagePath(entry), path);
	}

	@Override
	protected M3File getRealPath(ActionLogEntry entry) {
		// The real file is the system's real Java path for the entry; a null result leaves the
		// entry unattached.
		return getRealJavaPath(entry);
	}
}
