/*
 * Handles datastructure entries of an action log. Promotion from HFix only calls the inherited
 * moveFromHFix, tempfix export puts the file in the first zip under the Java tempfix path, and
 * deletion runs a DeleteTransaction with the file's optional backup.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.DeleteTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Entity class for Datastructure files.
 */
public final class DSActionLogEntity extends AbstractJavaActionLogEntity {

    /**
     * Creates a new {@code DSActionLogEntity}.
     * 
     * @param component the component
     * @param targetPath the path of the entity
     * @param name the name of the entity
     */
    public DSActionLogEntity(String component, IPath targetPath, String name) {
        super(component, targetPath, name);
    }

    @Override
    public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter console)
            throws MAKException {
        moveFromHFix(transaction, monitor);
    }

    public void addEntryToTempFix(MovexSystem movexSystem, ZIPFile[] zipFiles, ActionLogEntry entry, String prefix)
            throws MAKException {
        IPath tempfixPath = getJavaTempFixPath(movexSystem, entry);
        // The entry's real file is stored in the zip under the Java tempfix folder plus the
        // entry's file name.
        zipFiles[0].appendEntry(tempfixPath.append(entry.getFileName()), entry.getRealPath());
    }

    @Override
    protected boolean deleteFiles(M3File file) throws MAKException {
        // The backup is optional; null is passed when the file has no backup path.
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
        // "Datastructure.MVX.mvx.app.ds.ABC.X1".
        return "Datastructure." + getComponent() + "." + "mvx.app.ds." + getName() + "." + getActionLog().getId();
    }

    @Override
    public String getQualifiedName() {
        StringBuffer str = new StringBuffer();
        // Slashes in the path become dots, so path mvx/app/ds with name ABC gives
        // "mvx.app.ds.ABC"; "\\." in the replacement yields a literal dot.
        str.append(getPath().toString().replaceAll("/", "\\.")).append(".");
        str.append(getName());

        return str.toString();
    }

    @Override
    public String getEntityTypeName() {
        return "Datastructure"; 
    }
}
