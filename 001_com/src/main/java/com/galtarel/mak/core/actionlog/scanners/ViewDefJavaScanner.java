/*
 * Maps action log entries to view definition entities. An entry matches when it is a view
 * definition or a Java match. Its entity is named by the entry's last path segment without
 * extension and any DSP suffix, so a generated XDSP class and its X definition map to the same
 * entity.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

/**
 * Artifact scanner for findings entries matching the view definition entity: the view definition files
 * (X.xml, X.mvx) and the display classes generated from them (XDSP.java, XDSP.class).
 */
public final class ViewDefJavaScanner extends AbstractJavaScanner {

	private static final String DSP_SUFFIX = "DSP";

	public ViewDefJavaScanner(MovexSystem system) {
		super(system);
	}

	protected IPath[] getPackagePaths() {
		return new IPath[] { m_movexSystem.getViewDefPackages() };
	}

	@Override
	protected boolean isMatchingEntry(ActionLogEntry entry) {
		return entry.isViewDef() || isJavaMatch(entry);
	}

	@Override
	protected ActionLogEntity getEntity(ActionLogEntry entry) {
		// Example: a file entry XDSP.java gives XDSP, then X. Entries that are not files keep
		// their name, even one that ends in DSP.
		String name = entry.toPath().removeFileExtension().lastSegment();
		if (entry.isFile() && name.endsWith(DSP_SUFFIX)) {
			name = name.substring(0, name.length() - DSP_SUFFIX.length());
		}
		return new ViewDefActionLogEntity(entry.getComponent(), m_movexSystem.getViewDefPackages(), name);
	}

	@Override
	protected M3File getRealPath(ActionLogEntry entry) throws MAKException {
		// File entries resolve through the Java lookup. The others resolve through the system's
		// view definition path.
		if (entry.isFile()) {
			return getRealJavaPath(entry);
		}
		return m_movexSystem.getRealViewDefinitionPath(entry);
	}
}
