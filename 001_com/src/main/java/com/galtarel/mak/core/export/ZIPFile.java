package com.galtarel.mak.core.export;

import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.tempfix.MAKInfoXML;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Wrapper for reading/writing zip file.
 */
public final class ZIPFile extends Observable {

	private static final Logger LOGGER = Logger.getLogger(ZIPFile.class);
	private File m_zipFile;
	private OutputStream m_outputStream;
	private ZipOutputStream m_zipOutputStream;
	private Set<String> m_addedEntries;
	private List<String> m_duplicatedEntries;
	private DeliveryInfo m_info;
	private Map<String, ZipFileToAppend> m_zipFilesToAppend = new HashMap<String, ZipFileToAppend>();
	private boolean m_okToDelete;

	/**
	 * Default contructor
	 */
	private ZIPFile() {
		m_addedEntries = new HashSet<String>();
		m_duplicatedEntries = new ArrayList<String>();
	}

	/**
	 * Create a zip file object for the given path that will ask the specified
	 * {@link FileExistHandler} if overwriting an exiting file if the file
	 * already exist.
	 * 
	 * @param zipFile
	 * @param handler
	 */
	public ZIPFile(IPath zipFile, FileExistHandler handler) {
		this(zipFile);

		// Overwrite OK?
		if (handler != null && m_zipFile.exists() && !handler.confirmOverwrite(m_zipFile)) {
			throw new CancellationException("Overwriting " + m_zipFile + " was cancelled");
		}
	}

	/**
	 * Create a zip file object for the given path. If the file exists it will
	 * be overwritten.
	 * 
	 * @param zipFile
	 */
	public ZIPFile(IPath zipFile) {
		this();

		// Add extension?
		if (zipFile.getFileExtension() != null && zipFile.getFileExtension().equals("zip")) {
			m_zipFile = zipFile.toFile();
		} else {
			m_zipFile = zipFile.addFileExtension("zip").toFile();
		}
	}

	/**
	 * Create a zip file object for the given file. If the file exists it will
	 * be overwritten.
	 * 
	 * @param file
	 */
	public ZIPFile(File file) {
		this();

		m_zipFile = file;
	}

	/**
	 * @return the file
	 */
	public File toFile() {
		return m_zipFile;
	}

	/**
	 * @param zipFile
	 */
	public void setFile(File zipFile) {
		this.m_zipFile = zipFile;
	}

	/**
	 * Append the entries of a zip file to this file. Files with the given
	 * extension will be ignored.
	 * 
	 * @param file
	 * @param exclude
	 */
	public void appendZipFile(File file, String[] exclude) throws MAKException {
		appendZipFile(file, exclude, null, new NullProgressMonitor());
	}

	/**
	 * Append the entries of a zip file to this file. Files with the given
	 * extension will be ignored.
	 * 
	 * @param file
	 * @param exclude
	 * @param entryModifier
	 * @param monitor
	 */
	public void appendZipFile(File file, String[] exclude, ZipEntryModifier entryModifier, IProgressMonitor monitor)
			throws MAKException {
		ZipFile zipFileToAdd = null;
		BufferedInputStream is = null;

		try {
			zipFileToAdd = new ZipFile(file);

			// Total work is the entry count; each entry not filtered out by the modifier adds one
			// tick.
			monitor.beginTask("Adding entries from zip file", zipFileToAdd.size());

			for (Enumeration<? extends ZipEntry> entries = zipFileToAdd.entries(); entries.hasMoreElements();) {
				ZipEntry inEntry = (ZipEntry) entries.nextElement();
				monitor.subTask("Adding " + inEntry.getName());
				ZipEntry outEntry = modifyEntry(inEntry, entryModifier);

				if (outEntry == null) {
					continue;
				}

				// Exclusion tests the original name, not the modified one. modifyEntry runs first,
				// so an excluded entry whose name already exists is still listed as a duplicate.
				if (!isExcluded(new Path(inEntry.getName()), exclude)) {
					is = new BufferedInputStream(zipFileToAdd.getInputStream(inEntry));
					sendToOutputStream(outEntry, is);
				}

				monitor.worked(1);
			}

		} catch (IOException e) {
			throw new MAKException("Failed to append contents of " + file + " to " + m_zipFile, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to append contents of " + file + " to " + m_zipFile, e);
		} finally {
			IOUtils.closeQuietly(is);

			try {
				if (zipFileToAdd != null) {
					zipFileToAdd.close();
				}
			} catch (IOException e) {
				LOGGER.warn("Failed to close " + zipFileToAdd, e);
			}

			monitor.done();
		}
	}

	/**
	 * Apply the specified modifier on zip entry
	 * 
	 * @param inEntry
	 *            The entry to modify.
	 * @param entryModifier
	 *            The modifier to apply.
	 * @return The modified entry
	 * @throws MAKException
	 *             If the modifier failed.
	 */
	private ZipEntry modifyEntry(ZipEntry inEntry, ZipEntryModifier entryModifier) throws MAKException {
		try {
			ZipEntry outEntry;

			if (entryModifier != null) {
				outEntry = entryModifier.modify(inEntry);
			} else {
				outEntry = new ZipEntry(inEntry.getName());
			}

			// The modifier filtered out this entry
			if (outEntry == null) {
				return null;
			}

			// The source time always overrides any time the modifier set. Without a modifier only
			// the name and time are carried over; comment and extra data are not.
			outEntry.setTime(inEntry.getTime());

			if (!m_addedEntries.contains(outEntry.getName())) {
				return outEntry;
			} else {
				// Records the input name, while sendToOutputStream records the output name; these
				// differ when a modifier renames.
				m_duplicatedEntries.add(inEntry.getName());
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to modify zip entry " + inEntry, e);
		}

		return null;
	}

	/**
	 * Send an entry with its stream to the output stream. Keeps track of added
	 * and not added entries.
	 * 
	 * @param outEntry
	 *            Added to zip file
	 * @param is
	 *            Stream sent to zip file
	 */
	private void sendToOutputStream(ZipEntry outEntry, InputStream is) throws MAKException {
		try {
			if (m_zipOutputStream == null) {
				open();
			}

			// Checked again here because append(ZipEntry, ...) and appendEntry reach this without
			// an earlier check against names added in between. Only on this path is the stream
			// closed here; otherwise the caller closes it.
			if (m_addedEntries.contains(outEntry.getName())) {
				is.close();
				m_duplicatedEntries.add(outEntry.getName());
			} else {
				// Keep track of what's been added to the deliver info file
				if (m_info != null) {
					m_info.appendEntry(new Path(outEntry.getName()));
				}

				m_zipOutputStream.putNextEntry(outEntry);
				IOUtils.copy(is, m_zipOutputStream);
				m_zipOutputStream.closeEntry();

				// Keep track of what's been added
				m_addedEntries.add(outEntry.getName());
			}
		} catch (IOException e) {
			throw new MAKException("Failed to add zip entry " + outEntry + " to output stream", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to add zip entry " + outEntry + " to output stream", e);
		}
	}

	/**
	 * Evaluate if the path's file extension is excluded.
	 * 
	 * @param entryPath
	 * @param exclude
	 * @return
	 */
	private boolean isExcluded(IPath entryPath, String[] exclude) {
		if (exclude != null) {
			for (int i = 0; i < exclude.length; i++) {
				// Excluded extension?
				if (entryPath.getFileExtension() != null && entryPath.getFileExtension().equals(exclude[i])) {
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Append a file as zip entry to this file.
	 * 
	 * @param entryPath
	 *            The entry path to use in zip file.
	 * @param realPath
	 *            The real file
	 */
	public void appendEntry(IPath entryPath, M3File realPath) throws MAKException {
		InputStream is = null;

		try {

			is = new BufferedInputStream(new FileInputStream(realPath.toFile()));

			ZipEntry entry = new ZipEntry(entryPath.toString());
			entry.setTime(realPath.toFile().lastModified());

			sendToOutputStream(entry, is);
			setChanged();
			// Also fires when the entry was skipped as a duplicate, since that path does not
			// throw.
			notifyObservers(realPath.toString());
		} catch (FileNotFoundException e) {
			String msg = "Could not append entry " + entryPath.toString()
					+ " to zip since the source file is missing on disk. Make sure all"
					+ " files are available as specified in the action log, or remove the entry from"
					+ " the action log in MAK Administration view to resolve the issue.\n\nMissing source: "
					+ realPath.toFile();
			throw new MAKException(msg, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to add zip entry " + entryPath + " from " + realPath, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (m_zipFile != null) {
			return m_zipFile.getAbsolutePath();
		}

		return "";
	}

	/**
	 * @return the name of the zip file without extension.
	 */
	public String getName() {
		// Strips only the last extension: "a.b.zip" gives "a.b".
		return new Path(m_zipFile.getName()).removeFileExtension().lastSegment();
	}

	/**
	 * Open the zip file for writing.
	 * 
	 * @throws MAKException
	 */
	@SuppressWarnings("resource")
	private void open() throws MAKException {
		try {
			m_outputStream = new BufferedOutputStream(new FileOutputStream(m_zipFile));
			// Set only once FileOutputStream has created or truncated the file, so delete() never
			// removes a file this object did not write.
			m_okToDelete = true;
			m_zipOutputStream = new ZipOutputStream(m_outputStream);
			// Tracking resets whenever the file is (re)opened, e.g. after delete(), so duplicates
			// are only counted within one written file.
			m_addedEntries.clear();
			m_duplicatedEntries.clear();
		} catch (FileNotFoundException e) {
			String msg = "Could not open zip file for writing";
			throw new MAKException("Could not open zip file for writing", e);
		}
	}

	/**
	 * @param info
	 */
	public void setDeliveryInfo(DeliveryInfo info) {
		this.m_info = info;
	}

	/**
	 * Convenience method to return the info associated with this zip file.
	 * 
	 * @return the info
	 */
	public DeliveryInfo getDeliveryInfo() {
		return m_info;
	}

	/**
	 * Append the pending zip files and close the zip file.
	 * 
	 * @throws MAKException
	 */
	public void close() throws MAKException {
		close(new NullProgressMonitor());
	}

	/**
	 * Append the pending zip files and close the zip file.
	 * 
	 * @param monitor
	 * @throws MAKException
	 */
	public void close(IProgressMonitor monitor) throws MAKException {
		try {
			// Pending zips must be written before the stream closes. On any failure the partial
			// file is deleted.
			commitZipFilesToBeAppended(monitor);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Closing " + m_zipFile.getName());
			}
			if (m_zipOutputStream != null) {
				m_zipOutputStream.close();
			}
		} catch (MAKException e) {
			m_zipFile.delete();
			throw new MAKException("Failed to finalize " + m_zipFile, e);
		} catch (IOException e) {
			m_zipFile.delete();
			throw new MAKException("Failed to finalize " + m_zipFile, e);
		} finally {
			// Runs on success too; closing an already-closed stream is harmless.
			IOUtils.closeQuietly(m_zipOutputStream);
			IOUtils.closeQuietly(m_outputStream);

			monitor.done();
		}
	}

	/**
	 * Append zip files to be added and clear list
	 * 
	 * @param monitor The monitor to use
	 * 
	 * @throws MAKException
	 */
	public void commitZipFilesToBeAppended(IProgressMonitor monitor) throws MAKException {
		LOGGER.debug("Appending zip files");
		monitor.beginTask("Adding zip files before closing", m_zipFilesToAppend.size());
		// HashMap order is unspecified, and the first entry written under a name wins. When
		// pending zips share entry names, which copy lands in the output does not follow
		// registration order.
		for (Iterator<ZipFileToAppend> iter = m_zipFilesToAppend.values().iterator(); iter.hasNext();) {
			ZipFileToAppend zipObject = (ZipFileToAppend) iter.next();
			// Per-entry progress is dropped; the outer monitor ticks once per zip.
			appendZipFile(zipObject.getFile(), zipObject.getExcluded(), zipObject.getModifier(),
					new NullProgressMonitor());
			LOGGER.debug("Appended " + zipObject.getFile().getAbsolutePath());
			monitor.worked(1);
		}

		m_zipFilesToAppend.clear();
	}

	/**
	 * @return an array containing the path of each duplicated entry
	 */
	public String[] listDuplicatedEntries() {
		// The same path can appear more than once if it was offered repeatedly.
		return m_duplicatedEntries.toArray(new String[m_duplicatedEntries.size()]);
	}

	/**
	 * Add the specified zip file to the list of zip files to append when
	 * closing this zip file. If a previous zip file with the same key is not
	 * modified after the new one and registered to be appended later on, it
	 * will be overwritten by the new one and the older zip will not be
	 * appended to the zip file.
	 * 
	 * @param key
	 * @param file
	 * @param strings
	 * @param modifier
	 */
	public void appendZipFile(String key, File file, String[] strings, ZipEntryModifier modifier) {
		ZipFileToAppend newZip = new ZipFileToAppend(file, strings, modifier);
		ZipFileToAppend currentZip = m_zipFilesToAppend.get(key);

		// Keeps the newer of two zips registered under one key, judged by File.lastModified(); on
		// a tie the earlier one stays. Example: existing 1000, new 1000 gives no replacement. A
		// missing file reports 0, so it never replaces an existing one.
		if ((currentZip != null) && (currentZip.getFile().lastModified() >= newZip.getFile().lastModified())) {
			return;
		}

		m_zipFilesToAppend.put(key, newZip);
	}

	private class ZipFileToAppend {

		private File m_file;
		private String[] m_strings;
		private ZipEntryModifier m_modifier;

		public ZipFileToAppend(File file, String[] strings, ZipEntryModifier modifier) {
			super();
			m_file = file;
			m_strings = strings;
			m_modifier = modifier;
		}

		/**
		 * @return the modifier
		 */
		public ZipEntryModifier getModifier() {
			return m_modifier;
		}

		public String[] getExcluded() {
			return m_strings;
		}

		public File getFile() {
			return m_file;
		}
	}

	/**
	 * Close the output stream and delete the zip file if it has been opened
	 * for writing.
	 * 
	 * @see java.io.File#delete()
	 * 
	 */
	public void delete() {
		IOUtils.closeQuietly(m_zipOutputStream);
		IOUtils.closeQuietly(m_outputStream);

		// Nulled so that a later write reopens the file from scratch.
		m_zipOutputStream = null;
		m_outputStream = null;

		if (this.m_okToDelete) {
			// deleteOnExit retries at JVM exit in case the immediate delete fails.
			m_zipFile.deleteOnExit();
			m_zipFile.delete();
		}
	}

	/**
	 * Append the specified Zip stream (zis) entries to this file.
	 * 
	 * @param zipInputStream the input stream to read from
	 * @param zipEntryModifier A {@link ZipEntryModifier} to modify name of ZipEntries or
	 * which entries to filter out (null if not used)
	 * 
	 * @throws MAKException
	 */
	public void append(ZipInputStream zipInputStream, ZipEntryModifier zipEntryModifier) throws MAKException {
		try {
			ZipEntry zipEntry;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				append(zipEntry, zipInputStream, zipEntryModifier);
			}

		} catch (IOException e) {
			throw new MAKException("Failed to append Zip stream to zip", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to append Zip stream to zip", e);
		}
	}

	/**
	 * Append the specified ZipEntry and its stream to the zip file.
	 * 
	 * @param zipEntry the ZipEntry to append
	 * @param inputStream the InputStream to read from
	 * @param zipEntryModifier A {@link ZipEntryModifier} to modify name of ZipEntries or
	 * which entries to filter out (null if not used)
	 * 
	 * @throws MAKException
	 */
	public void append(ZipEntry zipEntry, InputStream inputStream, ZipEntryModifier zipEntryModifier)
			throws MAKException {
		try {
			ZipEntry outEntry = modifyEntry(zipEntry, zipEntryModifier);

			if (outEntry != null) {
				sendToOutputStream(outEntry, inputStream);
			}

		} catch (MAKException e) {
			throw new MAKException("Failed to append zip entry " + zipEntry, e);
		}
	}

	/**
	 * Create a temporary zip file with the specified prefix and delete it on exit.
	 * 
	 * @param prefix
	 * @return The ZIPFile holding the temporary zip file
	 * @throws MAKException
	 */
	public static ZIPFile createTempFile(String prefix) throws MAKException {
		try {
			// File.createTempFile rejects prefixes shorter than three characters with
			// IllegalArgumentException, which is not wrapped here.
			File file = File.createTempFile(prefix, ".zip");
			file.deleteOnExit();
			return new ZIPFile(file);
		} catch (IOException e) {
			throw new MAKException("Failed to create temporary zip file", e);
		}
	}

	/**
	 * Add the specified {@link MAKInfoXML} object to the zip file.
	 * 
	 * @param infoXML
	 */
	public void append(MAKInfoXML infoXML) throws MAKException {
		if (infoXML == null) {
			return;
		}

		try {
			if (m_zipOutputStream == null) {
				open();
			}

			// Bypasses duplicate tracking and the delivery info. A second call fails, because
			// ZipOutputStream rejects a repeated entry name.
			ZipEntry entry = new ZipEntry("mak.xml");
			m_zipOutputStream.putNextEntry(entry);
			infoXML.serializeAsXML(m_zipOutputStream);
			m_zipOutputStream.closeEntry();
		} catch (MAKException e) {
			throw new MAKException("Failed to add info XML to zip " + m_zipFile, e);
		} catch (IOException e) {
			throw new MAKException("Failed to add info XML to zip " + m_zipFile, e);
		}
	}

	/**
	 * Append the specified file to the zip file
	 *
	 * @param file the File object that will be added to zip
	 * @param zipEntry the entry in the zip file
	 * 
	 * @throws MAKException
	 */
	public void append(File file, IPath zipEntry) throws MAKException {
		InputStream inputStream = null;

        try {
            if (m_zipOutputStream == null) {
                open();
            }

            // Not tracked in m_addedEntries or the delivery info. No time is set, so
            // ZipOutputStream stamps the current time.
            ZipEntry entry = new ZipEntry(zipEntry.toString());
            m_zipOutputStream.putNextEntry(entry);
            inputStream = new BufferedInputStream(new FileInputStream(file));
            IOUtils.copy(inputStream, m_zipOutputStream);
            m_zipOutputStream.closeEntry();
        } catch (MAKException e) {
            throw new MAKException("Failed to append " + file + " to " + m_zipFile, e);
        } catch (FileNotFoundException e) {
            throw new MAKException("Failed to append " + file + " to " + m_zipFile, e);
        } catch (IOException e) {
            throw new MAKException("Failed to append " + file + " to " + m_zipFile, e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
}
