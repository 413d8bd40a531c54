package com.galtarel.mak.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

/**
 * An XML log file (action log, LCM/MEM log) that several users update on a shared folder.
 * <p>
 * {@link #load()} reads the file into a document (an empty document while the file does
 * not exist) and remembers the content it read. A save writes the document back while
 * holding a lock on the file and, when asked to check, only if the file still holds what
 * was loaded; otherwise somebody else has saved in between and a
 * {@link SaveConflictException} tells the caller to load again and redo its change.
 */
public class XMLLog {

	private File m_file;

	private Document m_document;

	/** The content of the file when it was loaded, null if it did not exist */
	private byte[] m_loaded;

	/**
	 * Constructor
	 * 
	 * @param file the log file
	 */
	public XMLLog(File file) {
		m_file = file;
	}

	/**
	 * @return true if the log file exists
	 */
	public boolean exists() {
		return m_file.exists();
	}

	/**
	 * @return the log file
	 */
	public File toFile() {
		return m_file;
	}

	/**
	 * Reads the log file.
	 * 
	 * @return the document of the log; an empty document if the file does not exist
	 * @throws MAKUtilException if the file can not be read or is not well-formed XML
	 */
	public Document load() throws MAKUtilException {
		if (m_file.exists()) {
			byte[] content;
			try {
				content = FileUtils.readFileToByteArray(m_file);
			} catch (IOException e) {
				throw new MAKUtilException("Failed to read XML log " + m_file, e);
			}
			// Parsed from the same bytes that are kept below, so the conflict check compares
			// against exactly what was read.
			m_document = XMLUtil.parse(content, m_file);
			// Saving indents again, so without this every load and save would add blank lines.
			XMLUtil.removeIndentation(m_document);
			m_loaded = content;
		} else {
			m_document = XMLUtil.newDocument();
			m_loaded = null;
		}
		return m_document;
	}

	/**
	 * Writes the loaded document back to the log file.
	 * 
	 * @param checkConflict if true, the file must still hold what was loaded
	 * @throws MAKUtilException if nothing was loaded or the file can not be written
	 * @throws SaveConflictException if the file is being saved by someone else, or was
	 *             changed since it was loaded and checkConflict is set
	 */
	public void save(boolean checkConflict) throws MAKUtilException, SaveConflictException {
		saveAs(m_file, checkConflict);
	}

	/**
	 * Writes the loaded document to another file, which then is the log file.
	 * 
	 * @param file the file to write
	 * @param checkConflict if true, the file must not exist, or be the loaded file still
	 *            holding what was loaded
	 * @throws MAKUtilException if nothing was loaded or the file can not be written
	 * @throws SaveConflictException if the file is being saved by someone else, or exists
	 *             with other content than expected and checkConflict is set
	 */
	public void saveAs(File file, boolean checkConflict) throws MAKUtilException, SaveConflictException {
		if (m_document == null) {
			throw new MAKUtilException("Failed to save XML log " + file + ": it was not loaded");
		}
		// Only the loaded file has known content, so any other target is expected not to exist
		// yet.
		byte[] expected = file.getAbsoluteFile().equals(m_file.getAbsoluteFile()) ? m_loaded : null;
		// This check runs before locking. It catches a file that appeared while none was loaded,
		// or one that vanished after being loaded.
		if (checkConflict && (expected == null) == file.exists()) {
			throw new SaveConflictException(file + (expected == null ? " has been created" : " has been removed")
					+ " by someone else");
		}
		byte[] content = XMLUtil.toBytes(m_document);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			// Mode "rw" creates a missing file, so that there is something to lock.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				FileChannel channel = raf.getChannel();
				// tryLock does not wait, so a lock held by someone else is a conflict, not a
				// delay.
				FileLock lock = tryLock(channel);
				if (lock == null) {
					throw new SaveConflictException(file + " is being saved by someone else");
				}
				try {
					// Compared under the lock, so nobody can save between this check and the
					// write.
					if (checkConflict && expected != null && !Arrays.equals(expected, readAll(channel))) {
						throw new SaveConflictException(file + " has been changed by someone else");
					}
					// Truncated first so that a shorter document leaves no tail of the old one.
					// The positional write starts at 0 and advances the buffer each time.
					channel.truncate(0);
					ByteBuffer buffer = ByteBuffer.wrap(content);
					while (buffer.hasRemaining()) {
						channel.write(buffer, buffer.position());
					}
				} finally {
					// Released in every case, before the file is closed.
					lock.release();
				}
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			throw new MAKUtilException("Failed to save XML log " + file, e);
		}
		// Set only after a successful write, so the written bytes become the base of the next
		// conflict check.
		m_file = file;
		m_loaded = content;
	}

	private static FileLock tryLock(FileChannel channel) throws IOException {
		try {
			return channel.tryLock();
		} catch (OverlappingFileLockException e) {
			// Locked by another thread of this program
			return null;
		}
	}

	/**
	 * Positional reads leave the channel position unchanged; the write that follows starts at 0
	 * anyway.
	 */
	private static byte[] readAll(FileChannel channel) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		long position = 0;
		int read;
		while ((read = channel.read(buffer, position)) != -1) {
			content.write(buffer.array(), 0, read);
			position += read;
			buffer.clear();
		}
		return content.toByteArray();
	}

	/**
	 * Thrown when a log can not be saved because somebody else saves or has saved it since it
	 * was loaded: load it again and redo the change.
	 */
	public static class SaveConflictException extends Exception {

		private static final long serialVersionUID = -6870608808845736474L;

		/**
		 * Constructor
		 * 
		 * @param message
		 */
		public SaveConflictException(String message) {
			super(message);
		}
	}

}
