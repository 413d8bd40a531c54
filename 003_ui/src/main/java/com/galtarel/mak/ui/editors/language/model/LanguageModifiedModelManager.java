package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.language.reader.AbstractLanguageXMLReader;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Model used for LMD table.
 * 
 */
public final class LanguageModifiedModelManager extends AbstractLanguageXMLReader {

    /**
     * The editor.
     */
    protected LanguageModifiedEditor m_editor;

    /**
     * The display.
     */
    private Display m_display;

    /**
     * Map containing all loaded languages (the key is the language-ID).
     */
    private Map<String, MvxLanguage> m_loadedLanguages;

    /**
     * Constructor.
     * Creates the LanguageModifiedModelManager object.
     * @param editor LanguageModifiedEditor
     * @param display Display
     */
    public LanguageModifiedModelManager(final LanguageModifiedEditor editor, final Display display) {
        super(editor);
        m_editor = editor;
        // Every asyncExec below goes to the workbench display.
        m_display = PlatformUI.getWorkbench().getDisplay();
        m_loadedLanguages = new HashMap<String, MvxLanguage>();
        // Must run here: getAvailableViewDefinitions, getAvailableBaseLanguages and translate all
        // read the source entity.
        setSourceEntity();
    }

    /**
     * {@inheritDoc}
     */
    protected void getFilePatches() {
        initialPatches();
    }

    /**
     * Method reload.
     * @param sts filter used for module.
     * @param id filter used for ID.
     * @param msg filter used for message description.
     * @param todIds list of selected TOD IDs
     * @param limit filter used to limit the number of records loaded for a XML.
     */
    public void reload(final String sts, final String id, final String msg, final List<String> todIds, final int limit) {
        // The TOD IDs are stored before delegating so the load below filters by them.
        m_todIds = todIds;
        reload(sts, id, msg, limit);
    }

    /**
     * {@inheritDoc}
     */
    public void reload(final String sts, final String id, final String msg, final int limit) {
        // State is reset before the new filters are assigned; reversing the order could reset the
        // filters just set.
        init();

        m_filterSts = sts;
        m_filterId = id;
        m_filterMsg = msg;
        m_filterLimit = limit;

        doGarbageCollection();
        loadXMLStAX();
        // Cleanup is posted to the UI thread. Display runs asyncExec runnables in the order
        // posted, so it runs after the display runnables queued during the load.
        clearStorages();

        doGarbageCollection();
    }

    /**
     * {@inheritDoc}
     */
    public File getBaseFile() {
        return m_masterXML.getLocation().toFile();
    }

    /**
     * {@inheritDoc}
     */
    protected void processSingleRecords() {
        // Reserved IDs post nothing. Each runnable removes at most one entry from the single
        // queue, unlike the standard queue below.
        if (!isStopped() && !LanguageConstants.isIdReserved(m_record.getID())) {
            m_display.asyncExec(new Runnable() {
                        public void run() {
                            if (!isStopped() && !getQueueSingle().isEmpty()) {
                                displayRemove(getQueueSingle());
                            }
                        }
                    });
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void processStdRecords() {
        m_display.asyncExec(new Runnable() {
            public void run() {
                // Drains the whole standard queue in one UI runnable unless the load is stopped.
                while (!isStopped() && !getQueueStd().isEmpty()) {
                    displayRemove(getQueueStd());
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    protected void processNewDeltas() {
        m_display.asyncExec(new Runnable() {
            public void run() {
                Iterator iterDeltaQueue = getQueueNew().iterator();

                // Keeps going after a stop while the show-delta flag is set.
                while ((!isStopped() || isShowDelta()) && iterDeltaQueue.hasNext()) {
                    displayNewDelta((String) iterDeltaQueue.next());
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    protected void clearStorages() {
        // Runs last on the UI thread. Null storages are skipped, the cursor is reset to default,
        // and references are marked cached.
        m_display.asyncExec(new Runnable() {
            public void run() {
                if (getPool() != null) {
                    getPool().clear();
                }

                if (getQueueSingle() != null) {
                    getQueueSingle().clear();
                }

                if (getQueueStd() != null) {
                    getQueueStd().clear();
                }

                setShowDelta(false);
                LanguageUtils.setCursor(m_editor.getComposite(), SWT.DEFAULT);

                setRefCached(true);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    protected void displayLocks() {
        m_display.asyncExec(new Runnable() {
            public void run() {
                Iterator iterFiles = getInitLocks().keySet().iterator();

                // Same stop rule as for new deltas: a stop is ignored while show-delta is set.
                while (iterFiles.hasNext() && (!isStopped() || isShowDelta())) {
                    LanguageModifiedRecord record = (LanguageModifiedRecord) getInitLocks().get(iterFiles.next());
                    // Records that already have a reference are skipped. A record that is not
                    // locked keeps its current lock status but is still updated and referenced.
                    if (record != null && getReferences().get(record.getID()) == null) {
                        Lock lock = createLock(record);
                        if (lock.isLockedByCurrentUser()) {
                            // lock held by the current user
                            record.setLockStatus(1, lock.getUser());
                        } else if (lock.isLocked()) {
                            // lock held by another user
                            record.setLockStatus(2, lock.getUser());
                        }
                        m_editor.update(record);
                        updateReference(record.getID(), record);
                        getInitLocks().remove(record);
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isCon() {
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

        m_loadedLanguages.clear();
        // translate() must not be called after dispose, because the language cache is gone.
        m_loadedLanguages = null;
    }

    /**
     * Returns all available view definitions from all components within the project the entity belongs to.
     * @return a Map with name and entity for each available view
     */
    public Map<String, Entity> getAvailableViewDefinitions() {
        // Keys are "component - qualified name". A duplicate key keeps the last entity. An entity
        // whose name throws MAKException is logged and left out.
        Map<String, Entity> viewDefs = new HashMap<String, Entity>();

        // retrieve all components of the selected project
        Component[] components = getSourceEntity().getProject().getComponents();

        // for each component retrieve all available view definitions
        for (int i = 0; i < components.length; i++) {

            // get entity containers
            EntityContainer[] containers = components[i].getEntityContainers();

            for (int j = 0; j < containers.length; j++) {

                // get entry for "ViewDefinition" container
                if ("ViewDefinition".equals(containers[j].getTypeName())) {

                    // for each available view definition
                    Entity[] entities = containers[j].getEntities();
                    for (int k = 0; k < entities.length; k++) {
                        try {
                            viewDefs.put(components[i].getName() + " - " + entities[k].getQualifiedName(),
                                    entities[k]);
                        } catch (MAKException e) {
                            LOGGER.error(e);
                        }
                    }
                }
            }
        }

        // return map
        return viewDefs;
    }

    /**
     * Returns all available base languages.
     * @param msgOnly true = show only message languages (MVXMSG*), false = show only condition
     * languages (MVXCON*)
     * @return all available base languages
     */
    public String[] getAvailableBaseLanguages(final boolean msgOnly) {
        List<String> list = new ArrayList<String>();
        String[] langs = LangUtils.getLangFilesString(getSourceEntity().getMovexSystem(), true);
        for (int i = 0; i < langs.length; i++) {
            // The prefix chooses CON or MSG files. Characters 6 and 7 are the code, so "MVXCONXX"
            // gives "XX". A name shorter than 8 characters throws.
            if ((!msgOnly && langs[i].startsWith("MVXCON")) || (msgOnly && langs[i].startsWith("MVXMSG"))) {
                list.add(langs[i].substring(6, 8));
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns the translated string for specified ID/language.
     * @param id string ID to be translated
     * @param code language code
     * @param msgOnly true = get translation from MVXMSG file, false = get translation from MVXCON file
     * @return the translated string for specified ID/language
     * @throws MvxLanguageException
     */
    public String translate(final String id, final String code, final boolean msgOnly) throws MvxLanguageException {
        // The cache key is the upper-case file name. The file lookup below uses its lower-case
        // form.
        String name = "MVXCON" + code;
        if (msgOnly) {
            name = "MVXMSG" + code;
        }
        MvxLanguage lang = m_loadedLanguages.get(name);
        if (lang != null) {
            // found in cache
            return lang.get(id);
        } else {
            // Each language file is loaded at most once and cached for the life of this manager.
            String file = LangUtils.getFileByName(name.toLowerCase(), getSourceEntity().getMovexSystem(), true);
            if (file != null) {
                lang = MvxLanguageManager.load(new File(file));
                m_loadedLanguages.put(name, lang);
                return lang.get(id);
            }
        }
        // When no file is found an empty string is returned and nothing is cached, so the lookup
        // repeats on every call.
        return "";
    }
}
