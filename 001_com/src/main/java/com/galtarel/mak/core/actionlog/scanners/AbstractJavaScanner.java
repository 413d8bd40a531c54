package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;

/**
 * Base class for the java entities
 */
public abstract class AbstractJavaScanner extends AbstractScanner {

	public AbstractJavaScanner(MovexSystem system) {
		super(system);
	}
	
	protected abstract IPath[] getPackagePaths();
	
	protected final IPath getPackagePath(ActionLogEntry entry) {
		return m_movexSystem.getJavaPackagePath(entry);
	}
	
	protected final M3File getRealJavaPath(ActionLogEntry entry) {
		return m_movexSystem.getRealJavaPath(entry);
	}
	
	/**
	 * Returns true if the entry is a file located in one of the scanner's packages.
	 * @param entry	Action log entry
	 * @return true if the entry matches
	 */
	protected final boolean isJavaMatch(ActionLogEntry entry) {
		if (entry.isFile()) {
			IPath packagePath = getPackagePath(entry);
			IPath[] packages = getPackagePaths();
			for (int i = 0; i < packages.length; i++) {
				// This is a prefix match, so subpackages match too. For example, "mvx/app/pgm/sub"
				// matches the configured package "mvx/app/pgm".
				if (packagePath.matchingFirstSegments(packages[i]) >= packages[i].segmentCount()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Cuts the file name at the first non-digit character that follows a digit.
	 */
	protected final String findEntityName(String filename) {
		// For example, "ABC100AB" gives "ABC100" and "12X" gives "12". Names with no digits, or
		// that end in digits, come back whole.
		boolean dp = false;
		boolean current = false;
		for (int i = 0; i < filename.length(); i++) {
			current = !Character.isDigit(filename.charAt(i));
			if (dp && current) {
				return filename.substring(0, i);
			}
			dp = !current;
		}
		return filename;
	}
}
