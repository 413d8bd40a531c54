/*
 * A modal history dialog for the record selected in the master page, built from the clash logger's
 * log file of the source entity. The class serves as its own content provider and label provider.
 * Each time the viewer asks for elements, the log file is re-read, each line is split on tabs, and
 * lines whose embedded ID matches the selected record become MergeLogEntry rows. Those rows are
 * shown as author, action number, formatted date and remark, with the newest first. A record must
 * be selected in the master page before construction, because getID is called on it while the
 * dialog is built.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.model.language.ClashLogger;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public final class LanguageRevisionDialog extends AbstractMAKDialog implements ITableLabelProvider, IStructuredContentProvider {

    protected static final Logger LOGGER = Logger.getLogger(LanguageRevisionDialog.class);

    private TableViewer m_viewer;

    private LanguageModifiedEditor m_editor;

    private LanguageModifiedRecord m_selected;

    public LanguageRevisionDialog(final Shell parentShell, final LanguageModifiedEditor editor) {
        super(parentShell);
        // Adds SWT.RESIZE to the inherited shell style so the dialog can be resized.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.m_editor = editor;
        // The selection is captured once here, so changing the master selection later does not
        // affect an open dialog.
        this.m_selected = getSelection();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    public Control createDialogArea(final Composite parent) {
        // Nests a new composite inside the area returned by the base dialog and lays it out here.
        Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        this.setLayout(composite);
        createViewer(composite);
        return composite;
    }

    private void setLayout(final Composite composite) {
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These are only layout hints for the area; the window size itself comes from
        // getInitialSize.
        layoutData.heightHint = 200;
        layoutData.widthHint = 500;
        composite.setLayoutData(layoutData);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
    }

    /**
     * The window always opens at a fixed 700 by 500 pixels, regardless of its content.
     */
    protected Point getInitialSize() {
        return new Point(700, 500);
    }

    private void createViewer(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Label label = new Label(composite, SWT.NONE);
        label.setText("Language Constant History: " + m_selected.getID());
        // An empty label used as a spacer between the title and the table.
        new Label(composite, SWT.NONE);
        m_viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
        m_viewer.setContentProvider(this);
        m_viewer.setLabelProvider(this);
        m_viewer.getTable().setHeaderVisible(true);
        m_viewer.getTable().setLinesVisible(true);
        // getElements ignores the input value. Setting any non-null input only prompts the viewer
        // to fetch elements, which re-reads the log file.
        m_viewer.setInput("");
        for (String headers : getColumnHeaderLabels()) {
            TableColumn column = new TableColumn(m_viewer.getTable(), SWT.NONE);
            column.setText(headers);
        }
        // The first column is packed to fit; the others get fixed widths of 90, 130 and 300
        // pixels.
        m_viewer.getTable().getColumn(0).pack();
        m_viewer.getTable().getColumn(1).setWidth(90);
        m_viewer.getTable().getColumn(2).setWidth(130);
        m_viewer.getTable().getColumn(3).setWidth(300);
        m_viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Newest entries first
        m_viewer.setSorter(new ViewerSorter() {
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                MergeLogEntry entry1 = (MergeLogEntry) e1;
                MergeLogEntry entry2 = (MergeLogEntry) e2;
                // Swapping the arguments reverses the comparator, giving descending order. This
                // follows time order only while every formatted date has the same fixed-width
                // layout.
                return getComparator().compare(entry2.getDate(), entry1.getDate());
            }
        });
    }

    private String[] getColumnHeaderLabels() {
        // The order of these headers must match the column indices handled in getColumnText.
        String[] labels = {"Author", "A/N", "Date", "Remarks"};
        return labels;
    }

    private LanguageModifiedRecord getSelection() {
        Viewer viewer = m_editor.getLanguageModifiedMasterPage().getViewer();
        IStructuredSelection selection = ((IStructuredSelection) viewer.getSelection());
        // Returns null when the master viewer has an empty selection.
        return (LanguageModifiedRecord) selection.getFirstElement();
    }

    public Image getColumnImage(final Object element, final int columnIndex) {
        return null;
    }

    public String getColumnText(final Object element, final int columnIndex) {
        MergeLogEntry entry = (MergeLogEntry) element;
        if (columnIndex == 0) {
            return entry.getAuthor();
        } else if (columnIndex == 1) {
            return entry.getActionNumber();
        } else if (columnIndex == 2) {
            return entry.getDate();
        } else if (columnIndex == 3) {
            return entry.getRemark();
        }
        // Any index other than 0 to 3 shows an empty cell.
        return "";
    }

    public void addListener(final ILabelProviderListener listener) {

    }

    public void dispose() {

    }

    public boolean isLabelProperty(final Object element, final String property) {
        // Returning false means a property change never causes cells to be relabeled.
        return false;
    }

    public void removeListener(final ILabelProviderListener listener) {

    }

    @Override
    public Object[] getElements(final Object inputElement) {
        return parseClashLogger();
    }

    private MergeLogEntry[] parseClashLogger() {
        List<MergeLogEntry> logs = new ArrayList<>();
        try {
            ClashLogger logger = ((LanguageEntity) m_editor.getSourceEntity()).getClashLogger();
            // The whole file is read on every call, using the platform default charset.
            List<String> list = FileUtils.readLines(logger.getLogFile());
            for (String string : list) {
                // String.split drops trailing empty strings, so a line whose last fields are empty
                // can come out with fewer than five tokens and be skipped.
                String[] tokens = string.split("\t");
                if (tokens.length < 5) {
                    LOGGER.warn("Strange format of Language Merge Log found, ignoring: (\"" + string + "\")");
                    continue;
                }
                // Token 4 must be at least 30 characters long; otherwise substring throws, and
                // that exception is not caught here.
                MergeLogEntry entry = new MergeLogEntry(tokens);
                if (m_selected.getID().equals(entry.getId())) {
                    logs.add(entry);
                }
            }
        } catch (IOException e) {
            // On an IOException, only the message is logged and the rows collected so far are
            // returned, possibly none.
            LOGGER.error(e.getMessage());
        }
        return logs.toArray(new MergeLogEntry[] {});
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

    }

    private class MergeLogEntry {
        private String m_author;

        private String m_date;

        private String m_actionNumber;

        private String m_id;

        private String m_remark;

        /**
         * Token 0 is the author, 1 the raw date and 2 the action number; token 3 is not read.
         * substring(8, 15) takes the seven characters at indices 8 to 14 of token 4 as the ID, and
         * everything from index 30 onward is the remark.
         */
        public MergeLogEntry(final String[] string) {
            setAuthor(string[0]);
            setDate(string[1]);
            setActionNumber(string[2]);
            setId(string[4].substring(8, 15));
            setRemark(string[4].substring(30));
        }

        public void setAuthor(final String author) {
            m_author = author;
        }

        public String getAuthor() {
            return m_author;
        }

        public void setDate(final String date) {
            this.m_date = date;
        }

        public String getDate() {
            // The display form is rebuilt on every call, including each sort comparison. For a raw
            // value "ABCDEFGHIJKL" it returns "ABCD-EF-GH IJ:KL". A raw value shorter than ten
            // characters throws.
            StringBuffer sb = new StringBuffer();
            sb.append(m_date.substring(0, 4)).append("-");
            sb.append(m_date.substring(4, 6)).append("-");
            sb.append(m_date.substring(6, 8)).append(" ");
            sb.append(m_date.substring(8, 10)).append(":");
            sb.append(m_date.substring(10));
            return sb.toString();
        }

        public void setActionNumber(final String actionNumber) {
            this.m_actionNumber = actionNumber;
        }

        public String getActionNumber() {
            return m_actionNumber;
        }

        public void setId(final String id) {
            this.m_id = id;
        }

        public String getId() {
            return m_id;
        }

        public void setRemark(final String remark) {
            this.m_remark = remark;
        }

        public String getRemark() {
            return m_remark;
        }
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created, so the dialog offers no cancel button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
