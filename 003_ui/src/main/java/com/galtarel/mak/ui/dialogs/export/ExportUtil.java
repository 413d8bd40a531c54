/*
 * Helpers for the export dialogs: a label factory and a check of whether DBI zip files match the
 * .java and .class files extracted next to them. listDBIEntriesOutOfSync resolves each entry's
 * real file and opens it as a zip. It compares each relevant zip entry with the file of the same
 * relative name in the zip's own directory, first by modification time and then by size and CRC32.
 * Paths of zips with any mismatch are returned, and I/O or zip errors surface as MAKException.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class ExportUtil {

  private static final Logger LOGGER = Logger.getLogger(ExportUtil.class);

  private ExportUtil() {
  }

  static Label createLabel(final Composite parent, final String text) {
    Label label = new Label(parent, SWT.NONE);
    label.setText(text);
    return label;
  }

  /**
   * Returns the paths of zips with at least one mismatched entry; an empty array gives an empty
   * list.
   */
  public static List<IPath> listDBIEntriesOutOfSync(ActionLogEntry[] dbiEntries) throws MAKException {
    try {
      List<IPath> zipFiles = new ArrayList<IPath>();
      for (int i = 0; i < dbiEntries.length; i++) {
        M3File zipFile = dbiEntries[i].getRealPath();
        if (!isInSync(zipFile)) {
          zipFiles.add(zipFile.getPath());
        }
      }
      return zipFiles;
    } catch (MAKException cause) {
      throw new MAKException("Failed to investigate if DBI zip files are out sync with extracted files", cause);
    }
  }

  private static boolean isInSync(M3File m3File) throws MAKException {
    // Extracted files are expected beside the zip. For example, a zip at a/b/x.zip has its entry
    // p/C.class compared with a/b/p/C.class.
    IPath extractedDir = m3File.getPath().removeLastSegments(1);
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(m3File.toFile());
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry zipEntry = (ZipEntry) entries.nextElement();
        // Stops at the first mismatching entry, so only one inconsistency is logged per zip.
        if (!isInSync(extractedDir, zipEntry)) {
          LOGGER.warn("Inconsistency found when comparing contents of\n"
              + m3File + "\nand the corresponding files extracted in\n"
              + extractedDir);
          return false;
        }
      }
      return true;
    } catch (ZipException cause) {
      throw new MAKException("Failed to check if zip file is in sync with extracted contents ("
          + m3File + ")", cause);
    } catch (IOException cause) {
      throw new MAKException("Failed to check if zip file is in sync with extracted contents ("
          + m3File + ")", cause);
    } finally {
      // Closing is always attempted; a close failure is logged and does not change the result.
      if (zipFile != null) {
        try {
         zipFile.close();
        } catch (IOException cause) {
          LOGGER.error("Failed to close " + m3File, cause);
        }
      }
    }
  }
    
  private static boolean isInSync(IPath extractedDir, ZipEntry zipEntry) {
    // Entries other than .java and .class, and entries whose extracted file is absent, count as in
    // sync.
    if (zipEntry.getName().endsWith(".class")
        || zipEntry.getName().endsWith(".java")) {
      IPath file = extractedDir.append(zipEntry.getName());
      if (file.toFile().exists()) {
        // Equal modification times are accepted without reading the file.
        if (file.toFile().lastModified() == zipEntry.getTime()) {
          // Modification times equal
          return true;
        } else if (file.toFile().length() == zipEntry.getSize()
            && hasMatchingChecksums(file.toFile(), zipEntry)) {
          // Checksums equal
          return true;
        } else {
          // Reports whichever check failed: a size difference, or a checksum difference with both
          // timestamps.
          if (file.toFile().length() != zipEntry.getSize()) {
            LOGGER.warn("File size difference found:\n"
                + zipEntry.getSize() + " bytes in zip entry " + zipEntry
                + "\n" + file.toFile().length() + " bytes in "
                + file.toOSString());
          } else {
            LOGGER.warn("Checksum difference found:\n"
                + TimeAndDateUtil.format(zipEntry.getTime())
                + " = modified date for zip entry " + zipEntry + "\n"
                + TimeAndDateUtil.format(file.toFile().lastModified())
                + " = modified date for " + file.toOSString());
          }
          return false;
        }
      } else {
        // Extracted file does not exist
        return true;
      }
    } else {
      // Not a java or class file
      return true;
    }
  }

  private static boolean hasMatchingChecksums(
      File file, ZipEntry zipEntry) {
    try {
      // Reads the whole file to compute its CRC32 and compares it with the CRC stored for the
      // entry. A read error returns false, which counts as out of sync.
      return (FileUtils.checksumCRC32(file) == zipEntry.getCrc());
    } catch (IOException cause) {
      LOGGER.error("Failed to compare checksums for " + file + " and " + zipEntry, cause);
      return false;
    }
  }

}
