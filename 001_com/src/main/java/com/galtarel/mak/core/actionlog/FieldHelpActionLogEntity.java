/*
 * Handles field help entries of an action log. Promotion from HFix does nothing, tempfix export
 * writes into the fifth zip of the array, and deletion runs a DeleteTransaction with the file's
 * optional backup. When LPD is enabled the same file is written twice, under the MNESite12XX and
 * MEXSite layouts; otherwise the path comes from the local builder below.
 */
package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MEXSite;
import com.galtarel.mak.core.movex.ui.MNESite12XX;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.DeleteTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Entity class for Field Help files.
 */
public final class FieldHelpActionLogEntity extends AbstractActionLogEntity {

    /**
     * Creates a new {@code FieldHelpActionLogEntity}.
     * 
     * @param component the component
     * @param path the path of the entity
     * @param name the name of the entity
     */
    public FieldHelpActionLogEntity(String component, IPath path, String name) {
        super(component, path, name);
    }

    /**
     * Field help entries take no part in promotion, so this class moves none of their files out of
     * HFix.
     */
    @Override
    public void promoteFromHFix(Transaction transaction, IProgressMonitor monitor, ConsoleWriter console) {
    }

    public void addEntryToTempFix(MovexSystem movexSystem, ZIPFile[] zipFiles, ActionLogEntry entry, String prefix)
            throws MAKException {
        // With LPD enabled the same real file is appended twice, once per site layout, so both
        // layouts carry it.
        if (LPD.isEnabled()) {
            zipFiles[4].appendEntry(MNESite12XX.getFieldHelpTempfixPath(entry.getTargetPath(), entry.getComponent(),
                    entry.getFileName()), entry.getRealPath());
            
            zipFiles[4].appendEntry(MEXSite.getFieldHelpTempfixPath(entry.getTargetPath(), entry.getComponent(),
                    entry.getFileName()), entry.getRealPath());
        } else {
            zipFiles[4].appendEntry(getFieldHelpTempfixPath(entry.getTargetPath(), entry.getComponent(),
                    entry.getFileName()), entry.getRealPath());
        }
    }

    /**
     * The language argument receives the entry's target path. For target GB, component CRS and
     * file a.xml the result is MNE/GB/FieldHelp/xml/CRS/a.xml; for component MVX the component
     * folder is left out, giving MNE/GB/FieldHelp/xml/a.xml.
     */
    private IPath getFieldHelpTempfixPath(String language, String component, String fileName) {
        IPath zipPath = new Path("MNE").append(language).append(new Path("FieldHelp").append("xml"));
        if (!component.equals("MVX")) {
            zipPath = zipPath.append(component);
        }
        zipPath = zipPath.append(fileName);

        return zipPath;
    }

    @Override
    protected boolean deleteFiles(M3File file) throws MAKException {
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
        // The path is inserted as is, so any slashes stay in the name, e.g.
        // "FieldHelp.MVX.GB.ABC.X1" for path GB, name ABC and action log X1.
        return "FieldHelp." + getComponent() + "." + getPath() + "." + getName() + "." + getActionLog().getId();
    }

    @Override
    public String getQualifiedName() {
        StringBuffer str = new StringBuffer();
        // Unlike the datastructure form, slashes in the path are kept; path GB and name ABC give
        // "GB.ABC".
        str.append(getPath().toString()).append(".");
        str.append(getName());

        return str.toString();
    }

    @Override
    public String getEntityTypeName() {
        return "FieldHelp"; 
    }

}
