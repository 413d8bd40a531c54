package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.model.language.reader.AbstractLanguageXMLReader;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * XML reader used to load the info from a LMD XML file used to determine if the file was synch before 
 * unlocking it.
 * 
 */
public final class LanguageModifiedSynchUnlock extends AbstractLanguageXMLReader {

    /**
     * Path to the patch file.
     */
    private IPath m_path;

    /**
     * Constructor.
     * Create the LanguageModifiedSynchUnlock object.
     * @param editor LanguageModifiedEditor
     * @param path IPath path to the lock file being unlocked.
     */
    public LanguageModifiedSynchUnlock(final LanguageModifiedEditor editor, final IPath path) {
        // Unlike the closed-editor reader, an editor is passed to the base reader, although every
        // display hook here is empty.
        super(editor);
        m_path = path;
    }

    /**
     * {@inheritDoc}
     */
    protected void processSingleRecords() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    protected void processStdRecords() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    protected void processNewDeltas() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    protected void clearStorages() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    protected void displayLocks() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    protected void getFilePatches() {
        // overriding method to do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void reload(final String sts, final String id, final String msg, final int limit) {
        // Loads the file with the caller's filters and no UI updates. This is only to read its
        // records before unlocking.
        initialLoad(sts, id, msg, limit);
    }

    /**
     * {@inheritDoc}
     */
    public File getBaseFile() {
        // The lock file path given at construction, which must not be null.
        return m_path.toFile();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isCon() {
        // Whether this is a CON file comes from the base reader's file holder, not from the path.
        return m_fileHolder.isConFile();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean insertToQueue(final LanguageModifiedRecord record) {
        return initialInsertToQueue(record);
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        initialDispose();
    }
}
