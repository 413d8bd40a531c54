/*
 * Handles database interface entries of an action log, where an entry may be a zip archive whose
 * contents were extracted into the folder beside it. Promotion from HFix scans each zip key in
 * m_entries and adds a MoveTransaction to the transaction for every extracted file still present,
 * then calls the inherited moveFromHFix. Deleting a zip first removes its extracted files, then
 * deletes the zip itself through a DeleteTransaction. Tempfix export and the dependency name are
 * built from the component, the name and the action log id.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.DeleteTransaction;
import com.galtarel.mak.core.util.transactions.MoveTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Entity class for Database Interface files.
 */
public final class DBInterfaceActionLogEntity extends AbstractJavaActionLogEntity {

    private static final Logger LOGGER = Logger.getLogger(DBInterfaceActionLogEntity.class.getName());

    /**
     * Creates a new {@code DBInterfaceActionLogEntity}.
     * 
     * @param component the component
     * @param path the path of the entity
     * @param name the name of the entity
     */
    public DBInterfaceActionLogEntity(String component, IPath path, String name) {
        super(component, path, name);
    }

    @Override
    public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter console)
            throws MAKException {
        // Keys of m_entries are read as file paths; only those with a zip extension have extracted
        // contents to carry along.
        Iterator<String> iter = this.m_entries.keySet().iterator();
        while (iter.hasNext()) {
            IPath realPath = new Path(iter.next().toString());
            if (realPath.getFileExtension().equals("zip")) {
                moveExtractedFilesFromHFix(transaction, realPath, console);
            }

        }
        // The extracted files are added before moveFromHFix is called, so they share one
        // transaction with the entity's own files.
        moveFromHFix(transaction, monitor);
    }

    private void moveExtractedFilesFromHFix(Transaction transaction, IPath zipPath, ConsoleWriter console) {
        ZipFile zipFile = null;
        try {
            // The files are read relative to the zip's folder and moved relative to its sibling
            // promotion folder, e.g. base/F/db.zip is read under base/F and written under base/P
            // when getPromotionFolder returns P.
            String fixFolder = getPromotionFolder();
            IPath hFixPath = zipPath.removeLastSegments(1);
            IPath destPath = zipPath.removeLastSegments(2).append(fixFolder);

            zipFile = new ZipFile(zipPath.toFile());
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                // ZipEntry.toString gives the entry name, the path inside the archive, which
                // becomes the path relative to both folders.
                String relativePath = zipEntry.toString();

                File hFixFile = hFixPath.append(relativePath).toFile();

                if (hFixFile.exists()) {
                    // Any "HFix" inside the relative path is also renamed, e.g. "sub/HFix/a.xml"
                    // becomes "sub/P/a.xml" when the promotion folder is P.
                    File destFile = destPath.append(relativePath.replaceAll("HFix", fixFolder)).toFile();
                    transaction.add(new MoveTransaction(MAKPreferences.getUser(), hFixFile, destFile, false));
                } else {
                    // Entries that were never extracted, or are already gone, are skipped and only
                    // noted at debug level.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Didn't find " + hFixFile);
                    }
                }
            }
        } catch (ZipException e) {
            // Zip errors are logged and not rethrown, so promotion goes on without the extracted
            // files.
            LOGGER.error("Failed to copy extracted zip contents from HFix", e);
        } catch (IOException e) {
            LOGGER.error("Failed to copy extracted zip contents from HFix", e);
        } finally {
            try {
                // The archive is closed in finally so the handle is released whether or not
                // scanning succeeded.
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                LOGGER.error("Failed to close zip file" + zipFile, e);
            }
        }
    }

    public void addEntryToTempFix(MovexSystem movexSystem, ZIPFile[] zipFiles, ActionLogEntry entry, String prefix)
            throws MAKException {
        String key = getComponent() + "/" + getName();

        // Database interface entries always go to the first zip in the array, keyed as
        // component/name.
        zipFiles[0].appendZipFile(key, entry.getRealPath().toFile(), new String[]{"txt"}, null);
    }

    /**
     * Removes each file that sits beside the zip under the name of an archive entry; a file that
     * cannot be deleted only logs a warning.
     */
    private void deleteExtractedContents(IPath zipPath) {
        ZipFile zipFile = null;
        try {
            IPath parent = zipPath.removeLastSegments(1);

            zipFile = new ZipFile(zipPath.toFile());
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                File extractedFile = parent.append(zipEntry.toString()).toFile();
                if (extractedFile.exists()) {
                    if (!extractedFile.delete()) {
                        LOGGER.warn("Failed to delete " + zipEntry + " from " + parent);
                    }
                }
            }
        } catch (ZipException e) {
            LOGGER.error("Failed to delete extracted zip contents", e);
        } catch (IOException e) {
            LOGGER.error("Failed to delete extracted zip contents", e);
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                LOGGER.error("Failed to close zip file" + zipFile, e);
            }
        }
    }

    @Override
    public boolean deleteFiles(M3File file) throws MAKException {
        // The extracted files must be removed while the zip still exists, since its entry list is
        // what locates them.
        if (file.getPath().getFileExtension().equals("zip")) {
            deleteExtractedContents(file.getPath());
        }
        
        // The backup is optional; null is passed to the transaction when the file has no backup
        // path.
        File backup = null;
        if(file.getBackupFilePath() != null) {
            backup = file.getBackupFilePath().toFile();
        }
        
        Transaction transaction = new DeleteTransaction(MAKPreferences.getUser(), file.getPath().toFile(), backup, false);
        transaction.run();
        
        // The result is whether the file is still present after the transaction ran.
        return file.getPath().toFile().exists();
    }

    @Override
    public String getDependencyFileName() {
        // For component MVX, name ABC and action log X1 this gives
        // "DatabaseInterface.MVX.mvx.db.dta.ABC.X1".
        return "DatabaseInterface." + getComponent() + "." + getQualifiedName() + "." + getActionLog().getId();
    }

    @Override
    public String getQualifiedName() {
        return "mvx.db.dta." + getName();
    }

    @Override
    public String getEntityTypeName() {
        return "DatabaseInterface"; 
    }

}
