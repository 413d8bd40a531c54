package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * An instruction for displaying action logs into an SWT Table.
 * <p>
 * The action logs are taken one by one from the list stored in the Context
 * Object (some kind of registry accessible to the instructions being run by
 * the processor). Only the logs matching the given criteria are added to the
 * Table.
 * <p>
 * To keep track of the progress, this class performs some counts and calculates
 * values accordingly.
 * 
 */
public final class ActionNumberDisplayInstruction extends AbstractUserInstruction {

    private static final String FINISHED = "Finished!";
    protected Table m_table;
    protected ProgressBar m_progress;
    protected int m_counter;
    protected Label m_label;
    protected boolean m_stopped;
    protected SelectionListener m_stopListener;
    private String m_id;
    private String m_desc;

    /**
     * Constructor
     * <p>
     * Instantiates this class with some values required to operate on.
     * 
     * @param table
     *            The drop container
     * @param name
     *            A string message describing this class
     * @param family
     *            This class lives within this family
     * @param bar
     *            The Progressbar
     * @param label
     *            The Label
     */
    protected ActionNumberDisplayInstruction(Table table, String name, Object family, ProgressBar bar, Label label) {
        super(name, family);
        m_table = table;
        m_progress = bar;
        m_counter = 0;
        m_label = label;
    }

    /**
     * Runs the instruction
     * <p>
     * See super class documentation for a little description
     * 
     * @param context
     *            The Context Object; some kind of registry to hold values to be
     *            accessed by different classes/processes
     * @param monitor
     *            The Progress Monitor (provided by eclipse framework as standard
     *            monitoring solution)
     * @return A IStatus object indicating the result of operation by processor
     *         at work
     */
    @Override
    public IStatus run(Context context, final IProgressMonitor monitor) throws MAKException {
        // Both values come from the Context under the chooser's keys. The size must be non-null
        // and non-zero, since the progress divides by it.
        final List<ActionLog> list = (List<ActionLog>) context.get(ActionNumberChooser.ACTION_LOGS);
        final Integer integer = (Integer) context.get(ActionNumberChooser.ACTION_LOGS_SIZE);
        if (list == null) {
            return OK;
        }
        // Consumes the list from its head. A null element ends the run and leaves the rest in the
        // list.
        while (!m_stopped && !m_table.isDisposed() && list.size() > 0 && list.get(0) != null
                && !monitor.isCanceled()) {
            // One log per syncExec, so the UI thread handles other events between items.
            m_table.getDisplay().syncExec(new Runnable() {
                public void run() {
                    // Rechecked on the UI thread, since stop(), cancellation or a change to the
                    // list can happen while waiting.
                    if (m_stopped || m_table.isDisposed() || monitor.isCanceled() || list.size() <= 0
                            || list.get(0) == null) {
                        return;
                    }
                    ActionLog log = list.get(0);
                    m_label.setText("Loading...");
                    if (isCriteriaPassed(log)) {
                        TableItem item = new TableItem(m_table, SWT.NONE);
                        item.setText(0, log.getId());
                        item.setText(1, log.getDescription());
                    }
                    // Removes the log from the shared list, so the list is empty after a complete
                    // run.
                    list.remove(0);
                    // Percent of the original size, e.g. the 3rd of 8 logs gives 37.
                    int selection = (++m_counter) * 100 / integer.intValue();
                    m_progress.setSelection(selection);
                    if (selection >= 100) {
                        /* Finished */
                        m_label.setText(FINISHED);
                        // addListener must have been called before this point. The listener
                        // receives a null event.
                        m_stopListener.widgetSelected(null);
                    }
                }
            });
        }
        /* Exit */
        return OK;
    }

    protected boolean isCriteriaPassed(ActionLog log) {
        String id = log.getId();
        if (id == null || !id.toLowerCase().matches(m_id)) {
            return false;
        }
        String desc = log.getDescription();
        if (desc == null || !desc.toLowerCase().matches(m_desc)) {
            return false;
        }
        return true;
    }

    /**
     * Escapes every character except letters, digits and the wildcard '*' so
     * that the user input can be used inside a regular expression.
     * 
     * @param str
     *            the user input
     * @return the escaped input
     */
    private String escaper(String str) {
        final Pattern p = Pattern.compile("([^a-zA-Z0-9*])");
        Matcher m = p.matcher(str);
        String s = m.replaceAll("\\\\$1");
        return s;
    }

    /**
     * Touches widgets, so it must run on the UI thread. The loop ends at its next check. A
     * finished run keeps its "Finished!" label.
     */
    public void stop() {
        m_stopped = true;
        if (!m_label.getText().equals(FINISHED)) {
            m_label.setText("Cancelled!");
            m_progress.setSelection(0);
        }
    }

    public void addListener(SelectionListener listener) {
        m_stopListener = listener;
    }

    /**
     * Builds the match patterns from the user input; '*' matches any text and
     * an empty input matches everything.
     */
    public void setCriterias(String id, String desc) {
        // Must be called before run. '*' matches any text, and every other character must match
        // exactly, ignoring case.
        m_id = escaper(id).toLowerCase().replaceAll("[*]", "[\\\\s\\\\w\\\\W.]*");
        m_desc = escaper(desc).toLowerCase().replaceAll("[*]", "[\\\\s\\\\w\\\\W.]*");
        if (m_id.length() == 0) {
            m_id = "[\\s\\w\\W.]*";
        }
        if (m_desc.length() == 0) {
            m_desc = "[\\s\\w\\W.]*";
        }
    }
}
