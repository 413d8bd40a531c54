/*
 * Claims schema entries and files in the system's Out packages, grouping them into Out interface
 * entities named by the inherited findEntityName, which cuts the file name at the first non-digit
 * after a digit.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Artifact scanner for findings entries matching the out interface entity.
 */
public final class OutJavaScanner extends AbstractJavaScanner {

	public OutJavaScanner(MovexSystem system) {
		super(system);
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		if(entry.isSchema() || isJavaMatch(entry)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		// Example: XY12ZZ becomes XY12, so files sharing that prefix join one entity.
		return new OutActionLogEntity(entry.getComponent(), getPackagePath(entry), findEntityName(entry.getFileName()));
	}

	@Override
	protected M3File getRealPath(ActionLogEntry entry) {
		if (entry.isFile()){
			return getRealJavaPath(entry);
		}
		// Non-file entries get a non-null M3File so parseToEntity still attaches them.
		return new M3File(new Path("")); 
	}

	@Override
	protected IPath[] getPackagePaths() {
		return m_movexSystem.getOutPackages();
	}
}
