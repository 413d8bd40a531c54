/*
 * Claims every field help entry and turns it into a field help entity placed at the entry's target
 * path, with the system resolving the real field help file.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.Path;

/**
 * Artifact scanner for findings entries matching the field help entity.
 */
public final class FieldHelpScanner extends AbstractScanner {

	public FieldHelpScanner(MovexSystem system) {
		super(system);
	}
	
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		if (entry.isFieldHelp()) {
			return true;
		}
		return false;
	}
	
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		String path = entry.toPath().removeFileExtension().lastSegment();
		// Two extensions are removed: the path's own, then one more from the last segment, so
		// X.Y.txt becomes X.
		return new FieldHelpActionLogEntity(entry.getComponent(), new Path(entry.getTargetPath()), new Path(path).removeFileExtension().toString());
	}

	@Override
	protected M3File getRealPath(ActionLogEntry entry) throws MAKException {
		return m_movexSystem.getRealFieldHelpPath(entry);
	}
}
