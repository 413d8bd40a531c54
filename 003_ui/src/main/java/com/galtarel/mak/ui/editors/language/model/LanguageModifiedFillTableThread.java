package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.tod.LanguageTODConstant;
import com.galtarel.mak.ui.editors.language.pages.LanguageModifiedMasterPage;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * Used to fill the table.
 *
 */
public class LanguageModifiedFillTableThread extends Thread {

    // model to fill out
    /**
     * Model manager used to fill out the table.
     */
    protected LanguageModifiedModelManager m_model;

    /**
     * XML reader used.
     */
    protected LanguageModifiedDeltaReader m_reader;

    /**
     * Status filter.
     */
    protected String m_filterSts;

    /**
     * ID filter.
     */
    protected String m_filterId;

    /**
     * Message filter.
     */
    protected String m_filterMsg;

    /**
     * Limit filter.
     */
    protected int m_filterLimit;

    /**
     * List of buttons.
     */
    protected List<Button> m_buttons;

    /**
     * The editor is interested to show the status of locks.
     */
    protected boolean m_refreshLocks;

    /**
     * The master page.
     */
    protected LanguageModifiedMasterPage m_master;

    /**
     * List of IDs of available TODs.
     */
    private List<String> m_todIds;

    /**
     * Constructor.
     * Creates the LanguageModifiedFillTableThread object.
     * @param model LanguageModifiedModelManager
     * @param reader LanguageModifiedDeltaReader
     * @param buttons List <Button>
     * @param refreshLocks boolean
     */
    public LanguageModifiedFillTableThread(final LanguageModifiedModelManager model,
            final LanguageModifiedDeltaReader reader, final List<Button> buttons, final boolean refreshLocks) {
        m_model = model;
        m_reader = reader;
        m_buttons = buttons;
        m_refreshLocks = refreshLocks;
        // Empty filters by default. An empty limit is neither digits nor the SHOW_CONTENTS entry,
        // so the limit becomes 1000.
        setFilters("", "", "", "");
    }

    /**
     * Constructor.
     * Creates the LanguageModifiedFillTableThread object.
     * @param model LanguageModifiedModelManager
     * @param reader LanguageModifiedDeltaReader
     * @param buttons List <Button>
     * @param refreshLocks boolean
     * @param masterPage LanguageModifiedMasterPage
     */
    public LanguageModifiedFillTableThread(final LanguageModifiedModelManager model,
            final LanguageModifiedDeltaReader reader, final List<Button> buttons, final boolean refreshLocks,
            final LanguageModifiedMasterPage masterPage) {
        this(model, reader, buttons, refreshLocks);
        m_master = masterPage;
    }

    /**
     * Method setFilters.
     * @param sts filter
     * @param id filter
     * @param msg filter
     * @param limit limit
     */
    public final void setFilters(final String sts, final String id, final String msg, final String limit) {
        setFilters(sts, id, msg, limit, null);
    }

    /**
     * Method setFilters.
     * @param sts filter
     * @param id filter
     * @param msg filter
     * @param limit limit
     * @param todIds list of TOD IDs
     */
    public final void setFilters(final String sts, final String id, final String msg, final String limit,
            final List<LanguageTODConstant> todIds) {
        // A null list keeps the TOD IDs from an earlier call. Before any list is given they are
        // null.
        if (todIds != null) {
            m_todIds = new ArrayList<String>();
            Iterator<LanguageTODConstant> iter = todIds.iterator();
            while (iter.hasNext()) {
                m_todIds.add(iter.next().getLanguageId());
            }
        }

        // handling the regex signs transmitted by the user
        m_filterSts = LanguageUtils.fixRegexCharacters(sts);

        // handling the regex signs transmitted by the user
        m_filterId = LanguageUtils.fixRegexCharacters(id);

        // handling the regex signs transmitted by the user
        m_filterMsg = LanguageUtils.fixRegexCharacters(msg);

        // Commas are stripped so "2,500" parses as 2500. A digit string above Integer.MAX_VALUE
        // makes parseInt throw NumberFormatException.
        String sLimit = limit.replaceAll(",", "");
        int iLimit = 0;
        if (sLimit.matches("\\d+")) {
            iLimit = Integer.parseInt(sLimit);
        } else if (LanguageUtils.SHOW_CONTENTS[3].equalsIgnoreCase(sLimit)) {
            iLimit = -1;
        }

        // A positive value is kept and -1 is kept. Zero, an empty string or any other text falls
        // back to 1000; for example "0" gives 1000.
        if (iLimit > 0) {
            m_filterLimit = iLimit;
        } else if (iLimit == -1) {
            m_filterLimit = -1;
        } else {
            m_filterLimit = 1000;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void run() {
        // Lock references are dropped and cached again before the model reload below, so the
        // rebuilt rows see the current lock state.
        if (m_refreshLocks) {
            m_model.getReferences().clear();
            m_model.cacheLockProperties();
        }

        // reader declared, filter applied
        if (m_reader.isLoaded()) {
            // The delta is already in memory. Every record is marked as not displayed so the new
            // filters decide visibility again without reading the file.
            Iterator iter = m_reader.getPool().keySet().iterator();
            while (iter.hasNext()) {
                LanguageModifiedRecord record = (LanguageModifiedRecord) m_reader.getPool().get(iter.next());
                record.setDisplayed(false);
            }
        } else {
            // load file with no filter
            m_reader.reload(".*", ".*", ".*", 0);

            m_model.setDeltas(m_reader.getPool());
            m_model.setQueues(m_reader.getQueueSingle(), m_reader.getQueueStd());
        }

        // Must run after the pool and queues are handed over above, since the model filters
        // against them.
        m_model.reload(m_filterSts, m_filterId, m_filterMsg, m_todIds, m_filterLimit);

        Iterator<Button> iter = m_buttons.iterator();
        while (iter.hasNext()) {
            final Button button = iter.next();
            if (button != null) {
                // SWT widgets may only be touched on the UI thread, so buttons are enabled through
                // asyncExec after the model reload.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        button.setEnabled(true);
                        m_master.addCRKeyListener();
                    }
                });
            }
        }
    }

    /**
     * Method stopSearch.
     * Set the states of the thread and reader to be stopped.
     */
    public final void stopSearch() {
        // Only flags the reader and the model to stop; run() itself never checks.
        m_reader.stopSearch();
        m_model.stopSearch();
    }
}
