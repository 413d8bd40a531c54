package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.model.language.reader.AbstractLanguageXMLReader;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;

import java.io.File;

import org.eclipse.swt.widgets.Display;

/**
 * XML reader used to load the info from a LMD XML file.
 * 
 */
public final class LanguageModifiedDeltaReader extends AbstractLanguageXMLReader {

    /**
     * Delta already loaded or not.
     */
    protected boolean m_deltaLoaded;

    /**
     * Constructor.
     * Creates the LanguageModifiedDeltaReader object.
     * @param editor LanguageModifiedEditor
     * @param display Display
     */
    public LanguageModifiedDeltaReader(final LanguageModifiedEditor editor, final Display display) {
        super(editor);
        // Tells the base reader that this instance reads the delta rather than the master file.
        m_isDeltaReader = true;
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
    public void reload(final String sts, final String id, final String msg, final int limit) {
        initialLoad(sts, id, msg, limit);
        // The flag is set only after the load returns. If the load throws, the flag stays false
        // and the next fill reads the file again.
        m_deltaLoaded = true;
    }

    /**
     * Method isLoaded.
     * Checks if the delta has been already loaded.
     * @return boolean TRUE if the delta has been loaded, FALSE otherwise.
     */
    public boolean isLoaded() {
        // The fill thread checks this to decide between reusing the pool and reading the file
        // again.
        return m_deltaLoaded;
    }

    /**
     * {@inheritDoc}
     */
    public File getBaseFile() {
        // m_deltaXML must already be set by the base reader before this is called.
        return m_deltaXML.getLocation().toFile();
    }

    /**
     * {@inheritDoc}
     */
    protected void getFilePatches() {
        // Unlike the closed-editor and synch-unlock readers, this reader does load the file
        // patches.
        initialPatches();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isCon() {
        return getFileHolder().isConFile();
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

    /**
     * Method reset.
     * Reset the reader state before realoading the delta.
     */
    public void reset() {
        // Only clears the flag; the pool stays until the next reload replaces it.
        m_deltaLoaded = false;
    }
}
