/*
 * Builds a service-pack ZIP in the newer layout, where view definitions and field help are
 * gathered into a nested MNE ZIP and language files into a nested LNG ZIP, each kept in a
 * temporary file created on first use. add merges an existing pack entry by entry: nested ZIPs
 * whose names start with MNE_SP or LNG_SP are unpacked into the matching temporary ZIP, and
 * everything else is copied into the outer ZIP, all through a modifier that renames SP identifiers
 * to this pack's own. Each addEntity overload sets DeliveryInfo flags, routes entries to the outer
 * or a nested ZIP and wraps failures with the entity in the message. closeInternalZipFiles closes
 * each nested ZIP, stores it as an outer entry and deletes its temporary file.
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
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.export.ZipEntryModifier;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class ServicePack13XX extends AbstractServicePack implements ServicePack {
	/**
	 * Both stay null until their first entry is added; a null field means close writes no nested
	 * entry and no duplicates are reported for it.
	 */
	private ZIPFile m_mneZip;
	private ZIPFile m_lngZip;

	public ServicePack13XX(MovexSystem system, IPath location, String suffix) {
		super(system, location, suffix);
	}

	/**
	 * Only a ZipException or IOException from reading the old pack leads to delete() and a
	 * wrapping MAKException; a MAKException from append propagates unchanged. A null or empty
	 * spFile only commits queued ZIPs, and the monitor is finished on every path.
	 */
	public void add(IPath spFile, IProgressMonitor monitor) throws MAKException {
		Exception failure;
		try {
			commitAppendedZipFiles(monitor);
			if (spFile != null && !spFile.isEmpty()) {

				ZipFile oldSP = new ZipFile(spFile.toFile());

				Enumeration<? extends ZipEntry> zips = oldSP.entries();
				while (zips.hasMoreElements()) {
					ZipEntry entry = zips.nextElement();
					// Each entry's stream is read here, before oldSP is closed below.
					append(entry, oldSP.getInputStream(entry));
				}
				oldSP.close();
			}
			return;
		} catch (ZipException e) {
			failure = e;
		} catch (IOException e) {
			failure = e;
		} finally {
			monitor.done();
		}
		// Reached only after a caught ZipException or IOException, because the try block returns
		// on success.
		delete();
		throw new MAKException("Failed to add " + spFile, failure);
	}

	/**
	 * A .zip entry may be a nested MNE or LNG archive; anything else is copied to the outer ZIP
	 * with SP renaming.
	 */
	private void append(ZipEntry entry, InputStream is) throws MAKException {
		if (isZipEntry(entry)) {
			appendToInnerZipFile(entry, is);
		} else {
			append(entry, is, getZipEntryModifier());
		}
	}

	private void appendToInnerZipFile(ZipEntry entry, InputStream is) throws MAKException {
		try {
			IPath entryPath = new Path(entry.getName());
			// Only the last path segment decides: the entries of a nested MNE_SP or LNG_SP archive
			// are merged into this pack's own nested ZIP with the same renaming, and any other
			// .zip is copied whole like an ordinary entry.
			if (entryPath.lastSegment().startsWith("MNE_SP")) {
				ZipInputStream zis = new ZipInputStream(is);
				getMNEZip().append(zis, getZipEntryModifier());
			} else if (entryPath.lastSegment().startsWith("LNG_SP")) {
				ZipInputStream zis = new ZipInputStream(is);
				getLngZip().append(zis, getZipEntryModifier());
			} else {
				append(entry, is, getZipEntryModifier());
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to append " + entry + " to ZIP", e);
		}
	}

	/**
	 * Created on first call, so a pack without view definitions or field help never gets an MNE
	 * file.
	 */
	protected ZIPFile getMNEZip() throws MAKException {
		if (m_mneZip == null) {
			createMNEZip();
		}
		return m_mneZip;
	}

	/**
	 * Created on first call, so a pack without language entries never gets an LNG file.
	 */
	protected ZIPFile getLngZip() throws MAKException {
		if (m_lngZip == null) {
			createLngZip();
		}
		return m_lngZip;
	}

	private boolean isZipEntry(ZipEntry entry) {
		return entry.getName().endsWith(".zip");
	}

	/**
	 * Applied both to outer entries and to entries of nested archives; Delivery_*.pdf names are
	 * kept as they are, and every other entry gets SP identifiers rewritten and its timestamp
	 * copied.
	 */
	private ZipEntryModifier getZipEntryModifier() {
		return new ZipEntryModifier() {
			private static final String SP_ENTRY_PATTERN = "SP[0-9]{4}C[0-9]{5,}";

			@Override
			public ZipEntry modify(ZipEntry entry) throws MAKException {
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
				ze.setTime(entry.getTime());
				return ze;
			}

			// Replaces a second token of four digits plus C with the SP id without prefix, and a
			// last token of five or more digits with the SP number, e.g. viewDef_1234C_00012
			// becomes viewDef_<SP without prefix>_<SP number>; other tokens are kept.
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

	protected IPath getJavaSpPath(ActionLogEntry entry) {
		return getMovexSystem().getSpJavaPath(entry.getComponent(), getSPPrefix(), getSPNumber(), entry.toPath());
	}

	protected IPath getViewDefSpPath(ActionLogEntry entry) {
		return getMovexSystem().getSpViewDefMNEPath(entry.getComponent(), getSPPrefix(), getSPNumber(), entry.toPath());
	}

	/**
	 * Appends each entry at its Java path in the outer ZIP; the program, output and data-structure
	 * overloads wrap this call's failure with their own message.
	 */
	private void addJavaEntity(ActionLogEntity entity) throws MAKException {
		try {
			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				IPath spPath = getJavaSpPath(entries[i]);
				appendEntry(spPath, entries[i].getRealPath());
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to add java entries from " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(ProgramActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsProgram(true);
			addJavaEntity(entity);
		} catch (MAKException e) {
			throw new MAKException("Failed to add Program " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(OutActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsOutput(true);
			addJavaEntity(entity);
		} catch (MAKException e) {
			throw new MAKException("Failed to add Out Interface " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(DSActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsDatastructure(true);
			addJavaEntity(entity);
		} catch (MAKException e) {
			throw new MAKException("Failed to add Data Structure " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(DBInterfaceActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsDb(true);
			ActionLogEntry[] e = entity.listEntries();
			for (int i = 0; i < e.length; i++) {
				// Each entry's real file is merged as a ZIP with every inner entry moved under
				// this SP's DB-interface folder; the key is built from the entity, so all entries
				// of one entity share it.
				final IPath zipPrefixPath = getMovexSystem().getSpDBInterfacePrefixPath(e[i].getComponent(), getSPPrefix(), getSPNumber());
				String key = (entity.getComponent() + "/") + entity.getName();
				appendZipFile(key, e[i].getRealPath().toFile(), new String[] { "txt" }, new ZipEntryModifier() {
					public ZipEntry modify(ZipEntry zipEntry) {
						return new ZipEntry(zipPrefixPath.append(zipEntry.getName()).toString());
					}
				});
				getJavaSpPath(e[i]).removeLastSegments(1);
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to add DB Interface " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(ViewDefActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsDisplay(true);
			getDeliveryInfo().setContainsViewdef(true);

			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
				// File entries go to the outer ZIP at their Java path, while other view-definition
				// entries go into the nested MNE ZIP at a path keyed by the SP id without prefix.
				if (entries[i].isFile()) {
					appendEntry(getJavaSpPath(entries[i]), entries[i].getRealPath());
				} else {
					IPath spPath = getMovexSystem().getSpViewDefPath(entries[i].getComponent(), getSPWithoutPrefix(), getSPNumber(), entryPath);
					addMNEEntry(spPath, entries[i].getRealPath());
				}
			}

		} catch (MAKException e) {
			throw new MAKException("Failed to add ViewDef " + entity + " to ZIP", e);
		}
	}

	/**
	 * Going through getMNEZip creates the temporary MNE ZIP when this is its first entry.
	 */
	private void addMNEEntry(IPath spPath, M3File realPath) throws MAKException {
		getMNEZip().appendEntry(spPath, realPath);
	}

	private void createMNEZip() throws MAKException {
		try {
			// Only the temporary file gets this name; the entry name inside the pack is set when
			// the ZIP is closed.
			m_mneZip = new ZIPFile(new Path(File.createTempFile("MNE_SP", ".zip").getAbsolutePath()));
		} catch (IOException e) {
			throw new MAKException("Failed to create temporary MNE zip", e);
		}
	}

	@Override
	protected void addEntity(FieldHelpActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsFieldHelp(true);
			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
				IPath spPath = getMovexSystem().getSpFieldHelpPath(entries[i].getComponent(), entryPath);
				// Field help goes into the nested MNE ZIP, at a path that depends only on
				// component and target path.
				addMNEEntry(spPath, entries[i].getRealPath());
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to add Field Help " + entity + " to ZIP", e);
		}
	}

	@Override
	protected void addEntity(LanguageActionLogEntity entity) throws MAKException {
		try {
			getDeliveryInfo().setContainsLang(true);
			ActionLogEntry[] entries = entity.listEntries();
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isFile()) {
					// Plain files go to the outer ZIP under the database data folder, component,
					// system version and the SP name without suffix.
					IPath spPath = getMovexSystem().getDatabaseDataFolder().append(entity.getComponent()).append(getMovexSystem().getVersion()).append(getSPNameNoSuffix()).append(entries[i].getFileName());
					appendEntry(spPath, entries[i].getRealPath());
				} else if (entries[i].isLanguage()) {
					// The entry is rewritten in place: its real path becomes the .lng name under
					// the master UI site's language deploy folder, while the backup keeps its own
					// folder with only the extension changed; the result is stored under Languages
					// in the nested LNG ZIP.
					M3File m3File = entries[i].getRealPath();
					String lngName = m3File.getPath().removeFileExtension().addFileExtension("lng").lastSegment();
					IPath properName = getMovexSystem().getMovexUISites().getMasterSite().getLanguageDeployPath(getMovexSystem()).append(lngName);
					M3File newFile = new M3File(properName);
					if(m3File.getBackupFilePath() != null) {
						newFile.setBackupFile(m3File.getBackupFilePath().removeFileExtension().addFileExtension("lng"));
					}
					
					entries[i].setRealPath(newFile);
					entries[i].setFileName(properName.lastSegment());
					
					addLngEntry(new Path("Languages").append(entries[i].getFileName()), entries[i].getRealPath());
				}
			}

		} catch (MAKException e) {
			throw new MAKException("Failed to add Language " + entity + " to ZIP", e);
		}
	}

	private void addLngEntry(IPath spPath, M3File realPath) throws MAKException {
		getLngZip().appendEntry(spPath, realPath);
	}

	private void createLngZip() throws MAKException {
		try {
			// Only the temporary file gets this name; the entry name inside the pack is set when
			// the ZIP is closed.
			m_lngZip = new ZIPFile(new Path(File.createTempFile("LNG_SP", ".zip").getAbsolutePath()));
		} catch (IOException e) {
			throw new MAKException("Failed to create temporary LNG zip", e);
		}
	}

	@Override
	protected void closeInternalZipFiles() throws MAKException {
		// Each nested ZIP that was created becomes an outer entry named MNE_ or LNG_ followed by
		// the pack's file name.
		closeZip(m_mneZip, new Path("MNE_" + getSPFileName()));
		closeZip(m_lngZip, new Path("LNG_" + getSPFileName()));
	}

	/**
	 * The ZIP is closed before being appended, so the finished archive is copied into the pack;
	 * the temporary file is removed in finally whether or not appending worked, and deleteOnExit
	 * covers the case where the immediate delete fails.
	 */
	private void closeZip(ZIPFile zip, IPath entryPath) throws MAKException {
		try {
			if (zip == null)
				return;
			zip.close();
			appendEntry(entryPath, new M3File(new Path(zip.toFile().getAbsolutePath())));
		} catch (MAKException e) {
			throw new MAKException("Failed to close zip file " + zip);
		} finally {
			if (zip != null) {
				zip.toFile().deleteOnExit();
				zip.toFile().delete();
			}
		}
	}

	@Override
	protected String[] listInternalDuplicatedEntries() {
		// Combines the duplicate reports of both nested ZIPs; a nested ZIP that was never created
		// contributes nothing.
		List<String> report = new ArrayList<String>();
		report.addAll(Arrays.asList(listDuplicatedEntries(m_mneZip)));
		report.addAll(Arrays.asList(listDuplicatedEntries(m_lngZip)));
		return report.toArray(new String[report.size()]);
	}

	private String[] listDuplicatedEntries(ZIPFile zip) {
		if (zip != null) {
			return zip.listDuplicatedEntries();
		}
		return new String[0];
	}

	/**
	 * Nested ZIPs are copied into the pack and their temporary files deleted, so only the outer
	 * file is listed.
	 */
	public File[] listFiles() {
		return new File[] { toFile() };
	}
}
