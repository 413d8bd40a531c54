/*
 * Adds the files of view definition, field help and language entities to a service pack archive
 * through appendEntry. Each method first sets the matching flags on the delivery info, then maps
 * every entry to a path inside the archive. If any step throws a MAKException, it is wrapped in a
 * new one that names the entity. Language entries are also rewritten in place, so anything that
 * reads them afterwards sees the renamed .lng file and its new location.
 */
package com.galtarel.mak.core.movex.sp;

import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ServicePack15XX extends ServicePack13XX {

	public ServicePack15XX(MovexSystem system, IPath location, String suffix) {
		super(system, location, suffix);
	}

	@Override
	protected void addEntity(ViewDefActionLogEntity entity) throws MAKException {
		try {
			// The flags are set before the loop, so the delivery info is marked even when the
			// entity has no entries or fails partway through.
			getDeliveryInfo().setContainsDisplay(true);
			getDeliveryInfo().setContainsViewdef(true);

			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				// The target path plus the file name, for example "a/b" and "X.xml" giving
				// "a/b/X.xml"; only the non-file branch uses it.
				IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
				if (entries[i].isFile()) {
					// File entries get their archive location from getJavaSpPath; all other
					// entries are placed by component, service pack prefix, number and the entry
					// path.
					appendEntry(getJavaSpPath(entries[i]), entries[i].getRealPath());
				} else {
					IPath spPath = getMovexSystem().getSpViewDefPath(entries[i].getComponent(), getSPPrefix(),
							getSPNumber(), entryPath);
					appendEntry(spPath, entries[i].getRealPath());
				}
			}
		} catch (MAKException e) {
			// Any MAKException from the loop, including one from appendEntry, is rethrown with the
			// entity named and the cause kept.
			throw new MAKException(new StringBuilder("Failed to add ViewDef ").append(entity).append(" to ZIP")
					.toString(), e);
		}
	}

	@Override
	protected void addEntity(FieldHelpActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsFieldHelp(true);

			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
				// The field help location depends only on the entry's component and its target
				// path plus file name.
				IPath spRelPath = getMovexSystem().getSpFieldHelpPath(entries[i].getComponent(), entryPath);
				appendEntry(spRelPath, entries[i].getRealPath());
			}
		} catch (MAKException e) {
			throw new MAKException(new StringBuilder("Failed to add Field Help ").append(entity).append(" to ZIP")
					.toString(), e);
		}
	}

	@Override
	protected void addEntity(LanguageActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsLang(true);
				
			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isFile()) {
					// Plain files go under the database data folder as component/version/service
					// pack name without suffix/file name.
					IPath spPath = getMovexSystem().getDatabaseDataFolder()
						.append(entity.getComponent())
						.append(getMovexSystem().getVersion())
						.append(getSPNameNoSuffix())
						.append(entries[i].getFileName()); 
					appendEntry(spPath, entries[i].getRealPath());
				} else if (entries[i].isLanguage()) {
					M3File m3File = entries[i].getRealPath();
					// Swaps the extension of the real file name, so a real path ending in
					// "ABC.xml" gives "ABC.lng".
					String lngName = m3File.getPath().removeFileExtension().addFileExtension("lng").lastSegment();
					// The file is moved to the master UI site's language deploy folder, keeping
					// the new .lng name.
					IPath properName = getMovexSystem().getMovexUISites().getMasterSite().getLanguageDeployPath(getMovexSystem()).append(lngName);
					M3File newFile = new M3File(properName);
					// A backup path is carried over only if one exists, with its extension also
					// changed to .lng.
					if (m3File.getBackupFilePath() != null)
						newFile.setBackupFile(m3File.getBackupFilePath().removeFileExtension().addFileExtension("lng"));
					// Changes the shared entry itself, so later users of this ActionLogEntry see
					// the deploy path and the .lng name rather than the original file.
					entries[i].setRealPath(newFile);
					entries[i].setFileName(properName.lastSegment());
					// Inside the archive, language files sit flat under "languages", for example
					// "languages/ABC.lng".
					IPath spRelPath = new Path("languages").append(lngName); 
					appendEntry(spRelPath, entries[i].getRealPath());
				}
			}
		} catch (MAKException e) {
			throw new MAKException(new StringBuilder("Failed to add Language ").append(entity).append(" to ZIP")
					.toString(), e);
		}
	}
}
