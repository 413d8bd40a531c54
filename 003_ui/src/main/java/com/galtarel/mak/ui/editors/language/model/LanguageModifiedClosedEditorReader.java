package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.model.language.reader.AbstractLanguageXMLReader;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * XML reader used to load the info from a LMD XML file to be unlocked.
 * 
 */
public final class LanguageModifiedClosedEditorReader extends AbstractLanguageXMLReader {

    /**
     * Path to the file to be unlocked.
     */
    private IPath m_path;

    /**
     * Name of the entity.
     */
    private String m_entityName;

    /**
     * Constructor.
     * @param path IPath holding the path to the file to be unlocked
     * @param entityName name of the entity
     */
    public LanguageModifiedClosedEditorReader(final IPath path, final String entityName) {
        // No editor is handed to the base reader. Every display and processing hook below is
        // empty, so none of them needs one.
        super(null);
        m_path = path;
        m_entityName = entityName;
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
        // Loads the given file straight through the base loader with the caller's filters. The UI
        // is never updated while it runs.
        initialLoad(sts, id, msg, limit);
    }

    /**
     * {@inheritDoc}
     */
    public File getBaseFile() {
        // The file comes from the path given at construction, not from a workspace resource. That
        // path must not be null.
        return m_path.toFile();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isCon() {
        // Whether this is a CON file is decided from the entity name given at construction, not
        // from a file holder.
        return LanguageConstants.isConFile(m_entityName);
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
        // Releases what the base reader holds. The path and entity name stay set.
        initialDispose();
    }
}
