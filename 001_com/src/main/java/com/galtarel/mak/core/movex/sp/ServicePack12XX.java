/*
 * Builds a service-pack ZIP in the older layout by merging an existing service-pack archive and
 * then placing each kind of action-log entity at a path that MovexSystem computes from component,
 * SP prefix and SP number. add first commits ZIP files already queued by the base class, then
 * queues the given archive with a modifier that renames embedded SP identifiers to this pack's
 * own. Each addEntity overload sets its DeliveryInfo flag before appending entries. This layout
 * builds no nested ZIP files, so the close and duplicate-report hooks have nothing to do.
 */
package com.galtarel.mak.core.movex.sp;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.ZipEntryModifier;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public final class ServicePack12XX extends AbstractServicePack implements ServicePack {
	public ServicePack12XX(MovexSystem system, IPath location, String suffix) {
		super(system, location, suffix);
	}

	/**
	 * A null or empty spFile skips the merge, so only the commit of queued ZIPs happens; the
	 * monitor is finished on every path, including failure.
	 */
	@Override
	public void add(IPath spFile, IProgressMonitor monitor) throws MAKException {
		try {
			commitAppendedZipFiles(monitor);
			if (spFile != null && !spFile.isEmpty()) {
				appendZipFile(spFile.toFile(), null, getZipEntryModifier(), monitor);
			}
		} catch (MAKException e) {
			// delete() runs before the exception is rethrown, so callers see the failure only
			// after the pack has been cleaned up.
			delete();
			throw e;
		} finally {
			monitor.done();
		}
	}

	/**
	 * No nested ZIP files exist in this layout, so there is never anything to report.
	 */
	@Override
	protected String[] listInternalDuplicatedEntries() {
		return new String[0];
	}

	private ZipEntryModifier getZipEntryModifier() {
		return new ZipEntryModifier() {
			private static final String SP_ENTRY_PATTERN = "SP[0-9]{4}C[0-9]{5,}";

			@Override
			public ZipEntry modify(ZipEntry entry) throws MAKException {
				// Delivery PDFs keep their name and skip SP renaming; unlike other entries they
				// get no copied timestamp.
				if (entry.getName().startsWith("Delivery_") && entry.getName().endsWith("" + ".pdf")) {
					return new ZipEntry(entry.getName());
				}

				// Every match is replaced, e.g. SP1234C00012 becomes getSPPrefix() followed by
				// getSPNumber(); text not matching the pattern stays as it is.
				IPath entryPath = new Path(entry.getName().replaceAll(SP_ENTRY_PATTERN, getSPPrefix() + getSPNumber()));
				String[] segments = entryPath.segments();
				// Only a path with at least four segments whose second segment starts with
				// viewDef_ has that folder renamed; the path is rebuilt because changing the
				// segments array does not change entryPath.
				if (segments.length > 3 && segments[1].startsWith("viewDef_")) {
					segments[1] = modifyViewDefEntry(segments[1]);

					entryPath = new Path(segments[0]);
					for (int i = 1; i < segments.length; i++) {
						entryPath = entryPath.append(segments[i]);
					}
				}

				ZipEntry ze = new ZipEntry(entryPath.toString());
				// Copying the time keeps the original entry timestamp through the merge.
				ze.setTime(entry.getTime());
				return ze;
			}

			// Splits on underscores and replaces a second token of four digits plus C with the SP
			// id without prefix, and a last token of five or more digits with the SP number, e.g.
			// viewDef_1234C_00012 becomes viewDef_<SP without prefix>_<SP number>; a segment
			// without underscores comes back unchanged.
			private String modifyViewDefEntry(String segment) {
				String prefix = getSPWithoutPrefix();
				String number = getSPNumber();

				String[] tokens = segment.split("_");
				if (tokens.length > 1) {
					if (tokens[1].matches("[0-9]{4}" + "C")) {
						tokens[1] = prefix;
					}
					if (tokens[tokens.length - 1].matches("[0-9]{5,}")) {
						tokens[tokens.length - 1] = number;
					}
				}

				StringBuffer tmp = new StringBuffer(tokens[0]);
				for (int i = 1; i < tokens.length; i++) {
					tmp.append("_").append(tokens[i]);
				}

				return tmp.toString();
			}

		};
	}

	@Override
	protected void closeInternalZipFiles() throws MAKException {
	}

	/**
	 * The pack is a single archive, so only its own file is listed.
	 */
	public File[] listFiles() {
		return new File[] { toFile() };
	}

	private IPath getJavaSpPath(ActionLogEntry entry) {
		return getMovexSystem().getSpJavaPath(entry.getComponent(), getSPPrefix(), getSPNumber(), entry.toPath());
	}

	/**
	 * Appends every entry at its Java path; shared by the program, output and data-structure
	 * overloads, which differ only in the DeliveryInfo flag they set.
	 */
	private void addJavaEntity(ActionLogEntity entity) throws MAKException {
		ActionLogEntry[] entries = entity.listEntries();
		for (int i = 0; i < entries.length; i++) {
			IPath spPath = getJavaSpPath(entries[i]);
			appendEntry(spPath, entries[i].getRealPath());
		}
	}

	@Override
	protected void addEntity(ProgramActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsProgram(true);
		addJavaEntity(entity);
	}

	@Override
	protected void addEntity(OutActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsOutput(true);
		addJavaEntity(entity);
	}

	@Override
	protected void addEntity(DSActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsDatastructure(true);
		addJavaEntity(entity);
	}

	@Override
	protected void addEntity(DBInterfaceActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsDb(true);
		ActionLogEntry[] e = entity.listEntries();
		for (int i = 0; i < e.length; i++) {
			// Each entry's real file is merged as a ZIP with every inner entry moved under this
			// SP's DB-interface folder; the key is built from the entity, so all entries of one
			// entity share it.
			final IPath zipPrefixPath = getMovexSystem().getSpDBInterfacePrefixPath(e[i].getComponent(), getSPPrefix(), getSPNumber());
			String key = (entity.getComponent() + "/") + entity.getName();
			appendZipFile(key, e[i].getRealPath().toFile(), new String[] { "txt" }, new ZipEntryModifier() {
				public ZipEntry modify(ZipEntry zipEntry) {
					return new ZipEntry(zipPrefixPath.append(zipEntry.getName()).toString());
				}
			});
			// The folder above the entry's Java path is passed to addZipEntriesToPDF together with
			// the same source file.
			IPath spPath = getJavaSpPath(e[i]).removeLastSegments(1);
			addZipEntriesToPDF(spPath, e[i].getRealPath().toFile());
		}
	}

	@Override
	protected void addEntity(ViewDefActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsDisplay(true);
		getDeliveryInfo().setContainsViewdef(true);

		ActionLogEntry[] entries = entity.listEntries();
		for (int i = 0; i < entries.length; i++) {
			// entryPath matters only for non-file entries: .mvx files go to the MEX
			// view-definition path, all others to the MNE path, both keyed by the SP id without
			// prefix.
			IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
			if (entries[i].isFile()) {
				appendEntry(getJavaSpPath(entries[i]), entries[i].getRealPath());
			} else {
				if ("mvx".equals(entryPath.getFileExtension())) {
					IPath spPath = getMovexSystem().getSpViewDefMEXPath(entries[i].getComponent(), getSPWithoutPrefix(), getSPNumber(), entryPath);
					appendEntry(spPath, entries[i].getRealPath());
				} else {
					IPath spPath = getMovexSystem().getSpViewDefMNEPath(entries[i].getComponent(), getSPWithoutPrefix(), getSPNumber(), entryPath);
					appendEntry(spPath, entries[i].getRealPath());
				}
			}
		}
	}

	@Override
	protected void addEntity(FieldHelpActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsFieldHelp(true);
		ActionLogEntry[] entries = entity.listEntries();
		for (int i = 0; i < entries.length; i++) {
			IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
			// Field help paths depend only on component and target path, not on the SP number.
			IPath spPath = getMovexSystem().getSpFieldHelpPath(entries[i].getComponent(), entryPath);
			appendEntry(spPath, entries[i].getRealPath());
		}
	}

	@Override
	protected void addEntity(LanguageActionLogEntity entity) throws MAKException {
		getDeliveryInfo().setContainsLang(true);
		ActionLogEntry[] entries = entity.listEntries();
		for (int i = 0; i < entries.length; i++) {
			// Entries that are neither files nor language entries are skipped.
			if (entries[i].isFile()) {
				IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
				IPath spPath = getMovexSystem().getSpLanguagePath(entries[i].getComponent(), getSPPrefix(), getSPNumber(), entryPath);
				appendEntry(spPath, entries[i].getRealPath());
			} else if (entries[i].isLanguage()) {
				// The entry is rewritten in place to point at the .lng file in the same folder,
				// and its backup likewise, e.g. ABC.txt becomes ABC.lng, so later users of this
				// entry see the new name.
				M3File m3File = entries[i].getRealPath();
				IPath properName = m3File.getPath().removeFileExtension().addFileExtension("lng");
				M3File newFile = new M3File(properName);
				if(m3File.getBackupFilePath() != null) {
					newFile.setBackupFile(m3File.getBackupFilePath().removeFileExtension().addFileExtension("lng"));
				}
				
				entries[i].setRealPath(newFile);
				entries[i].setFileName(properName.lastSegment());
				
				// Language files go to a fixed LanguageFiles folder, independent of component and
				// SP number.
				IPath spPath = new Path("LanguageFiles").append(entries[i].getFileName());
				appendEntry(spPath, entries[i].getRealPath());
			}
		}
	}
}
