/*
 * Builds a service pack by merging an existing service pack ZIP and the action log entities into
 * per-component ZIP files. add() first commits pending appended ZIPs, then copies every entry of
 * the old pack, and unpacks inner MNE_ and LNG_ archives into the component's "mne" and "lng"
 * ZIPs. Each addEntity overload first sets the matching content flag on the delivery info. It then
 * places the entity's entries in the "main", "mne" or "lng" ZIP, or in appended ZIP files, at
 * paths the MovexSystem computes from the component and SP prefix and number.
 */
package com.galtarel.mak.core.movex.base;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.export.ZipEntryModifier;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.util.MAKException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * BasePack adds action log entities to the ZIP files of a service pack.
 * 
 * @see {@link ServicePack}
 */
public final class BasePack extends AbstractBasePack implements ServicePack {

    /**
     * BasePack constructor.
     * 
     * @param system
     * @param location
     * @param handler
     */
    public BasePack(MovexSystem system, IPath location, FileExistHandler handler) {
        super(system, location, handler);
    }

    @Override
    public void add(IPath spFile, IProgressMonitor monitor) throws MAKException {
        
        try {
            // Pending appended ZIP files are committed before anything from the old pack is read,
            // even when spFile is null or empty and nothing else is added.
            commitAppendedZipFiles(monitor);
            if (spFile != null && !spFile.isEmpty()) {
                String component = getComponentFromFileName(spFile);
                // The component comes from the file name, so a name that does not match the M3BE_
                // pattern throws a MAKException before the archive is opened.
                ZipFile oldSP = new ZipFile(spFile.toFile());
                for (Enumeration<? extends ZipEntry> e = oldSP.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    append(component, entry, oldSP.getInputStream(entry));
                }
                oldSP.close();
            }
        } catch (ZipException ze) {
            // On ZIP or I/O failure the monitor is finished and the inherited delete() is called
            // before the error is wrapped; other throwables only finish the monitor and are
            // rethrown unchanged.
            monitor.done();
            delete();
            throw new MAKException("Failed to add " + spFile, ze);
        } catch (IOException ioe) {
            monitor.done();
            delete();
            throw new MAKException("Failed to add " + spFile, ioe);
        } catch (Throwable t) {
            monitor.done();
            throw t;
        }
        // Reached only on success, so done() runs exactly once on every path out of the method.
        monitor.done();
    }

    /**
     * Service pack file names have the form M3BE_&lt;version&gt;_&lt;component&gt;_...
     * 
     * @param spFile
     * @return
     */
    private String getComponentFromFileName(IPath spFile) throws MAKException {
        // With version V and file "M3BE_V_MVX_123.zip" the prefix is "M3BE_V_", the next
        // underscore after it ends the component, and "MVX" is returned.
        String s = "M3BE_" + getSystem().getVersion() + "_";
        if (spFile.lastSegment().startsWith(s)) {
            int end = spFile.lastSegment().indexOf('_', s.length());
            // end is -1 when no further underscore exists, and equals s.length() when the
            // component would be empty; both cases fall through to the exception.
            if (end > s.length()) {
                return spFile.lastSegment().substring(s.length(), end);
            }
        }
        throw new MAKException("Failed to parse component name from " + spFile);
    }

    /**
     * Add a zip entry to the SP.
     * 
     * @param component
     * @param entry
     * @param is
     */
    private void append(String component, ZipEntry entry, InputStream is) throws MAKException {
        // Entries whose names end in ".zip" may be inner archives to unpack; all others go
        // straight through the four-argument inherited append.
        if (isZipEntry(entry)) {
            appendToInnerZipFile(component, entry, is);
        } else {
            append(component, entry, is, null);
        }
    }

    /**
     * Unpacks inner MNE_ and LNG_ archives into the matching ZIP, other entries are appended as they are.
     * 
     * @param component
     * @param entry
     * @param is
     * @throws MAKException
     */
    private void appendToInnerZipFile(String component, ZipEntry entry, InputStream is) throws MAKException {
        try {
            IPath entryPath = new Path(entry.getName());
            if (entryPath.lastSegment().startsWith("MNE_")) {
                // The entry stream is read as a nested archive, so its members are merged into the
                // component's "mne" ZIP rather than stored as one .zip file.
                ZipInputStream zis = new ZipInputStream(is);
                getZip(component, "mne").append(zis, null);
            } else if (entryPath.lastSegment().startsWith("LNG_")) {
                ZipInputStream zis = new ZipInputStream(is);
                getZip(component, "lng").append(zis, null);
            } else {
                // A .zip entry without the MNE_ or LNG_ prefix is copied as a single opaque entry.
                append(component, entry, is, null);
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to append " + entry + " to ZIP", fae);
        }
    }

    private boolean isZipEntry(ZipEntry entry) {
        // The check is case-sensitive, so an entry ending in ".ZIP" is treated as a plain file.
        return entry.getName().endsWith(".zip");
    }

    /**
     * Get the SP path of a java source entry.
     * 
     * @param entry
     * @return
     */
    private IPath getJavaSpPath(final ActionLogEntry entry) {
        // The SP path depends on the entry's own component, the pack's SP prefix and number, and
        // the entry's relative path.
        return getMovexSystem().getSpJavaPath(entry.getComponent(), getSPPrefix(), getSPNumber(), entry.toPath());
    }

    /**
     * Add a program/output/datastructure entity to SP.
     * 
     * @param entity
     * @throws MAKException
     */
    private void addJavaEntity(ActionLogEntity entity) throws MAKException {
        try {
            ActionLogEntry[] entries = entity.listEntries();
            // Program, output and data structure entries all go to the entity component's "main"
            // ZIP, one ZIP entry per action log entry.
            ZIPFile zip = getZip(entity.getComponent(), "main");
            for (int i = 0; i < entries.length; i++) {
                IPath spPath = getJavaSpPath(entries[i]);
                zip.appendEntry(spPath, entries[i].getRealPath());
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to add java entries from " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(final ProgramActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsProgram(true);
            addJavaEntity(entity);
        } catch (MAKException fae) {
            throw new MAKException("Failed to add Program " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(final OutActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsOutput(true);
            addJavaEntity(entity);
        } catch (MAKException fae) {
            throw new MAKException("Failed to add Out Interface " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(final DSActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsDatastructure(true);
            addJavaEntity(entity);
        } catch (MAKException fae) {
            throw new MAKException("Failed to add Data Structure " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(final DBInterfaceActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsDb(true);
            ActionLogEntry[] entries = entity.listEntries();
            for (int i = 0; i < entries.length; i++) {
                // The prefix is computed per entry from that entry's component and captured as
                // final so the anonymous modifier below can use it.
                final IPath zipPrefixPath = getMovexSystem().getSpDBInterfacePrefixPath(entries[i].getComponent(),
                        getSPPrefix(), getSPNumber());
                String name = entity.getComponent() + "/" + entity.getName();
                // Only files matching the "txt" extension filter are taken from the entry's real
                // file, and the appended ZIP is keyed by "component/name" of the entity.
                appendZipFile(entity.getComponent(), name, entries[i].getRealPath().toFile(), new String[] { "txt" },
                        new ZipEntryModifier() {

                            @Override
                            public ZipEntry modify(ZipEntry zipEntry) {
                                // Each entry name is rebased under the prefix, e.g. prefix "a/b"
                                // and entry "x.txt" give "a/b/x.txt".
                                return new ZipEntry(zipPrefixPath.append(zipEntry.getName()).toString());
                            }

                        });
                // The last segment is dropped so the PDF entries are added to the folder that
                // would hold the Java SP file, not under the file name itself.
                final IPath spPath = getJavaSpPath(entries[i]).removeLastSegments(1);
                addZipEntriesToPDF(spPath, entries[i].getRealPath().toFile());
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to add DB Interface " + entity + " to ZIP", fae);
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
                // File entries go to "main" at the Java SP path; other entries go to "mne" at the
                // view definition path, which uses the SP name without its prefix.
                if (entries[i].isFile()) {
                    IPath spPath = getJavaSpPath(entries[i]);
                    getZip(entity.getComponent(), "main").appendEntry(spPath, entries[i].getRealPath());
                } else {
                    IPath spPath = getMovexSystem().getSpViewDefPath(entity.getComponent(), getSPWithoutPrefix(entity.getComponent()), getSPNumber(), entryPath);
                    getZip(entity.getComponent(), "mne").appendEntry(spPath, entries[i].getRealPath());
                }
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to add ViewDef " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(FieldHelpActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsFieldHelp(true);
            ActionLogEntry[] entries = entity.listEntries();
            for (int i = 0; i < entries.length; i++) {
                // The target path plus file name forms the relative path that getSpFieldHelpPath
                // maps into the SP, and every field help entry lands in the "mne" ZIP.
                IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
                IPath spPath = getMovexSystem().getSpFieldHelpPath(entries[i].getComponent(), entryPath);
                getZip(entity.getComponent(), "mne").appendEntry(spPath, entries[i].getRealPath());
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to add Field Help " + entity + " to ZIP", fae);
        }
    }

    @Override
    protected void addEntity(LanguageActionLogEntity entity) throws MAKException {
        try {
            getDeliveryInfo().setContainsLang(true);
            ActionLogEntry[] entries = entity.listEntries();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isFile()) {
                    // Plain files go to "main" under
                    // databaseDataFolder/component/version/fileName; entries that are neither
                    // files nor language entries are skipped.
                    IPath spPath = getMovexSystem().getDatabaseDataFolder().append(entity.getComponent())
                            .append(getMovexSystem().getVersion()).append(entries[i].getFileName());
                    getZip(entity.getComponent(), "main").appendEntry(spPath, entries[i].getRealPath());
                } else if (entries[i].isLanguage()) {
                    M3File m3File = entries[i].getRealPath();
                    // The real file name gets a "lng" extension, e.g. "ABC.xml" becomes "ABC.lng",
                    // which is then resolved under the master site's language deploy path.
                    String lngName = m3File.getPath().removeFileExtension().addFileExtension("lng").lastSegment();
                    IPath properName = getMovexSystem().getMovexUISites().getMasterSite().getLanguageDeployPath(
                            getMovexSystem()).append(lngName);
                    M3File newFile = new M3File(properName);
                    if (m3File.getBackupFilePath() != null) {
                        // The backup file path, when present, is switched to the same "lng"
                        // extension so it stays paired with the new real path.
                        newFile.setBackupFile(m3File.getBackupFilePath().removeFileExtension().addFileExtension("lng"));
                    }
                    // The entry itself is changed, so after this call its real path and file name
                    // point to the deployed .lng file for anyone else holding the entry.
                    entries[i].setRealPath(newFile);
                    entries[i].setFileName(properName.lastSegment());
                    // Language files are stored in the "lng" ZIP under a "Languages" folder, named
                    // by the updated file name.
                    getZip(entity.getComponent(), "lng").appendEntry(new Path("Languages").append(entries[i].getFileName()),
                            entries[i].getRealPath());
                }
            }
        } catch (MAKException fae) {
            throw new MAKException("Failed to add Language " + entity + " to ZIP", fae);
        }
    }

}
