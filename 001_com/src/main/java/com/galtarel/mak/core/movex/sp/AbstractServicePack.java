package com.galtarel.mak.core.movex.sp;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.export.ZipEntryModifier;
import com.galtarel.mak.core.mem.MEMManager;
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
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base of the service packs: one ZIP file SP&lt;version&gt;C&lt;number&gt;.zip in the destination folder, which
 * the subclasses fill per entity type in the layout of their M3 version.
 */
public abstract class AbstractServicePack {

	private final MovexSystem m_system;
	private final String m_number;
	private final ZIPFile m_zip;
	private final List<ActionLogEntity> m_entities = new ArrayList<ActionLogEntity>();
	private final List<ActionLog> m_logs = new ArrayList<ActionLog>();
	private DeliveryInfo m_info;
	private boolean m_retainCopies = true;

	/**
	 * @param system the subject M3 system
	 * @param location the folder where the SP is created
	 * @param suffix the SP number
	 */
	public AbstractServicePack(MovexSystem system, IPath location, String suffix) {
		// The folder and its parents are created before the ZIP file is set up in it.
		location.toFile().mkdirs();
		m_system = system;
		m_number = suffix;
		// The file name is built from m_system and m_number, so both must be assigned first.
		m_zip = new ZIPFile(location.append(getSPFileName()));
	}

	/**
	 * @return the associated M3 system
	 */
	protected final MovexSystem getMovexSystem() {
		return m_system;
	}

	/**
	 * @return the SP number (ex. 00012)
	 */
	public final String getSPNumber() {
		return m_number;
	}

	/**
	 * @return the SP level without the SP prefix (ex. 1250C)
	 */
	public final String getSPWithoutPrefix() {
		return m_system.getVersion() + "C";
	}

	/**
	 * @return the SP prefix (ex. SP1250C)
	 */
	public final String getSPPrefix() {
		return "SP" + getSPWithoutPrefix();
	}

	/**
	 * @return the SP name without the file suffix (ex. SP1250C00012)
	 */
	public final String getSPNameNoSuffix() {
		return getSPPrefix() + getSPNumber();
	}

	/**
	 * @return the SP file name, including the extension (.zip)
	 */
	protected final String getSPFileName() {
		// With version 15.1 and number 00012 this gives SP15.1C00012.zip.
		return getSPNameNoSuffix() + ".zip";
	}

	/**
	 * @return the SP file
	 */
	public final File toFile() {
		return m_zip.toFile();
	}

	/**
	 * Set the delivery info
	 * 
	 * @param info
	 */
	public final void setDeliveryInfo(DeliveryInfo info) {
		// A null info leaves any earlier info in place.
		if (info == null) {
			return;
		}
		// The SP name and version are stamped into the info before it is handed to the ZIP file.
		info.setSpName(getSPNameNoSuffix());
		info.setMvxVersion(m_system.getVersion());
		m_info = info;
		m_zip.setDeliveryInfo(info);
	}

	/**
	 * @return the delivery info for the SP delivery (may be null)
	 */
	public final DeliveryInfo getDeliveryInfo() {
		return m_info;
	}

	/**
	 * Adds specified action logs entities and the action logs to the SP. If an error occurs, the SP is deleted.
	 * 
	 * @param logEntities action logs entities to add into the SP
	 * @param retainCopies whether to keep the exported sources
	 * @param monitor for monitoring progress
	 * @throws MAKException
	 */
	public final void add(ActionLogEntities logEntities, boolean retainCopies, IProgressMonitor monitor)
			throws MAKException {
		ActionLogEntity[] entities = logEntities.listEntities();
		ActionLog[] logs = logEntities.listActionLogs();
		// Entities and logs accumulate over calls so close can delete all of them. Only the last
		// call's retainCopies flag counts.
		m_entities.addAll(Arrays.asList(entities));
		m_logs.addAll(Arrays.asList(logs));
		m_retainCopies = retainCopies;
		// One unit of work per entity and per log.
		monitor.beginTask("Adding entities", entities.length + logs.length);
		try {
			for (ActionLogEntity entity : entities) {
				monitor.subTask("Adding " + entity);
				add(entity);
				monitor.worked(1);
			}
			for (ActionLog log : logs) {
				monitor.subTask("Adding action log " + log.getId());
				// Without retained copies, the log is marked exported before its file is added.
				if (!retainCopies) {
					log.setExported();
				}
				File logFile = log.toFile();
				// Logs go into the SP as actions/<log file name>.
				appendEntry(new Path("actions").append(logFile.getName()), new M3File(new Path(logFile.getAbsolutePath())));
				monitor.worked(1);
			}
		} catch (MAKException e) {
			// Any failure deletes the whole SP file, including what earlier calls added, then
			// rethrows.
			delete();
			throw e;
		} finally {
			monitor.done();
		}
	}

	private void add(ActionLogEntity entity) throws MAKException {
		// The delivery info records the entity before its files are added.
		if (m_info != null) {
			m_info.addEntity(entity);
		}
		// The first matching type wins. An entity of none of these types is rejected.
		if (entity instanceof ProgramActionLogEntity) {
			addEntity((ProgramActionLogEntity) entity);
		} else if (entity instanceof OutActionLogEntity) {
			addEntity((OutActionLogEntity) entity);
		} else if (entity instanceof DSActionLogEntity) {
			addEntity((DSActionLogEntity) entity);
		} else if (entity instanceof DBInterfaceActionLogEntity) {
			addEntity((DBInterfaceActionLogEntity) entity);
		} else if (entity instanceof ViewDefActionLogEntity) {
			addEntity((ViewDefActionLogEntity) entity);
		} else if (entity instanceof FieldHelpActionLogEntity) {
			addEntity((FieldHelpActionLogEntity) entity);
		} else if (entity instanceof LanguageActionLogEntity) {
			addEntity((LanguageActionLogEntity) entity);
		} else {
			throw new MAKException("Unknown entity type for " + entity);
		}
	}

	/**
	 * Close and seal the SP: the pending ZIP files and the internal ZIP files are appended, then the delivery
	 * PDF. Unless copies are retained, the exported sources are removed and MEM is notified.
	 * 
	 * @param monitor the progress monitor
	 * @throws MAKException
	 */
	public final void close(IProgressMonitor monitor) throws MAKException {
		// Three units: committing pending ZIP files, closing the ZIP file, and the cleanup.
		monitor.beginTask("Finalizing SP", 3);
		try {
			// Every append, whether pending ZIP files, internal ZIP files or the PDF, must come
			// before the ZIP file is closed.
			commitAppendedZipFiles(new SubProgressMonitor(monitor, 1));
			closeInternalZipFiles();
			if (m_info != null) {
				File pdf = m_info.getPDF();
				// Delivery info without a PDF fails before the ZIP file is closed.
				if (pdf == null) {
					throw new MAKException("Failed to create the delivery PDF of " + getSPNameNoSuffix());
				}
				appendEntry(new Path("Delivery_" + getSPNameNoSuffix() + ".pdf"), new M3File(new Path(pdf.getAbsolutePath())));
				// The PDF is deleted only after it has been appended.
				pdf.delete();
			}
			m_zip.close(new SubProgressMonitor(monitor, 1));
			// Sources are deleted and MEM is told "removed" only after the ZIP file closed, so a
			// failed close leaves them in place.
			if (!m_retainCopies) {
				for (ActionLogEntity entity : m_entities) {
					entity.deleteFiles();
				}
				for (ActionLog log : m_logs) {
					MEMManager.copyToMEM(m_system, log, "removed");
				}
			}
			monitor.worked(1);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the entries that were added more than once to the SP or its internal ZIP files.
	 * 
	 * @return duplicated entries
	 */
	public final String[] listDuplicatedEntries() {
		// The main ZIP file's duplicates come first, then the internal ones.
		List<String> entries = new ArrayList<String>(Arrays.asList(m_zip.listDuplicatedEntries()));
		entries.addAll(Arrays.asList(listInternalDuplicatedEntries()));
		return entries.toArray(new String[entries.size()]);
	}

	/**
	 * Deletes the SP file.
	 */
	public final void delete() {
		m_zip.delete();
	}

	/**
	 * Appends a file to the SP.
	 * 
	 * @param entryPath the entry path in the SP
	 * @param file the file
	 * @throws MAKException
	 */
	protected final void appendEntry(IPath entryPath, M3File file) throws MAKException {
		m_zip.appendEntry(entryPath, file);
	}

	/**
	 * Appends a ZIP entry read from a stream to the SP.
	 * 
	 * @param entry the entry
	 * @param is the entry's content
	 * @param modifier renames or filters the entry, null for none
	 * @throws MAKException
	 */
	protected final void append(ZipEntry entry, InputStream is, ZipEntryModifier modifier) throws MAKException {
		m_zip.append(entry, is, modifier);
	}

	/**
	 * Appends the entries of a ZIP file to the SP now.
	 * 
	 * @param zipFile the ZIP file
	 * @param exclude file extensions of entries to leave out, null for none
	 * @param modifier renames or filters the entries, null for none
	 * @param monitor for progress
	 * @throws MAKException
	 */
	protected final void appendZipFile(File zipFile, String[] exclude, ZipEntryModifier modifier, IProgressMonitor monitor)
			throws MAKException {
		m_zip.appendZipFile(zipFile, exclude, modifier, monitor);
	}

	/**
	 * Registers the entries of a ZIP file to be appended to the SP on commit or close; a later registration
	 * of the same key replaces an older ZIP file.
	 * 
	 * @param key the key of the ZIP file
	 * @param zipFile the ZIP file
	 * @param exclude file extensions of entries to leave out, null for none
	 * @param modifier renames or filters the entries, null for none
	 */
	protected final void appendZipFile(String key, File zipFile, String[] exclude, ZipEntryModifier modifier) {
		m_zip.appendZipFile(key, zipFile, exclude, modifier);
	}

	/**
	 * Appends the registered ZIP files to the SP.
	 * 
	 * @param monitor a monitor to report progress
	 * @throws MAKException
	 */
	protected final void commitAppendedZipFiles(IProgressMonitor monitor) throws MAKException {
		m_zip.commitZipFilesToBeAppended(monitor);
	}

	/**
	 * Adds the entries of the specified ZIP file, below the SP path, to the delivery info.
	 * 
	 * @param spPath
	 * @param zipFile
	 * @throws MAKException
	 */
	protected final void addZipEntriesToPDF(IPath spPath, File zipFile) throws MAKException {
		// The ZIP file is closed even when reading it fails.
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				// This needs delivery info to be set. Entry a/b.txt below spPath X is recorded as
				// X/a/b.txt.
				m_info.appendEntry(spPath.append(entries.nextElement().getName()));
			}
		} catch (IOException e) {
			throw new MAKException("Could not add zipped entries from " + zipFile, e);
		}
	}

	/**
	 * @return entries added more than once to the internal ZIP files
	 */
	protected abstract String[] listInternalDuplicatedEntries();

	/**
	 * Closes the internal ZIP files and appends them to the SP.
	 * 
	 * @throws MAKException
	 */
	protected abstract void closeInternalZipFiles() throws MAKException;

	protected abstract void addEntity(ProgramActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(OutActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(DSActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(DBInterfaceActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(ViewDefActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(FieldHelpActionLogEntity entity) throws MAKException;

	protected abstract void addEntity(LanguageActionLogEntity entity) throws MAKException;
}
