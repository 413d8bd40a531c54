/*
 * Base class for preference tabs, giving subclasses helpers that build SWT widgets inside
 * grid-laid composites. createTabComposite makes the tab page, and the editor helpers then fill
 * its columns with a label followed by a control spanning the given number of columns. A browse
 * button stores its target Text as widget data; its listener reads that back and hands it to
 * selectDirectory, which opens a dialog on m_shell. initialize and restoreDefaults are empty, so a
 * subclass overrides only the hooks it needs.
 */
package com.galtarel.mak.ui.preferences;

import com.galtarel.mak.ui.text.Labels;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractTab implements PageFragment
{
    /**
     * A Pattern that matches a string made of decimal digits only.
     */
    protected static final Pattern        INT_PATTERN = Pattern.compile("\\d*");

    /**
     * Parent shell for the directory dialog opened by the browse buttons.
     */
    protected final Shell                 m_shell;

    public AbstractTab(Shell shell)
    {
        super();
        m_shell = shell;
    }

    /**
     * The composite is created with the TabFolder itself as parent, which setControl requires of a
     * tab's control. numColumns is the budget that the span arguments of later helpers count
     * against.
     */
    protected final Composite createTabComposite(TabFolder tf, String name,
            int numColumns)
    {
        TabItem tab = new TabItem(tf, 0);
        tab.setText(name);
        Composite composite = new Composite(tf, 0);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = numColumns;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL));
        tab.setControl(composite);
        return composite;
    }

    /**
     * The label uses one column and the text uses span columns, so a full row needs numColumns =
     * span + 1. For example, a 3-column tab takes span 2.
     */
    protected final Text createTextEditor(Composite parent, String name,
            int span)
    {
        Label label = createLabel(parent, name);
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return createText(parent, span, true);
    }

    protected final Label createLabel(Composite parent, String name)
    {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(name);
        GridData gd = new GridData();
        label.setLayoutData(gd);
        return label;
    }

    protected final Text createText(Composite parent, int span, boolean border)
    {
        Text text;
        if (border)
            text = new Text(parent, SWT.SINGLE | SWT.BORDER);
        else
            text = new Text(parent, SWT.SINGLE);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gd.horizontalSpan = span;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        text.setLayoutData(gd);
        return text;
    }

    /**
     * With a null name no label is created, so the combo alone fills span columns and the row is
     * one column shorter.
     */
    protected final Combo createComboEditor(Composite parent, String name,
            int span)
    {
        Label label;
        if (name != null) {
            label = createLabel(parent, name);
            label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        }
        return createCombo(parent, span);
    }

    protected final Combo createCombo(Composite parent, int span)
    {
        // READ_ONLY lets the user pick only items the subclass has added.
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        GridData gd = new GridData();
        gd.horizontalSpan = span;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = true;
        combo.setLayoutData(gd);
        return combo;
    }

    /**
     * The check box sits in its own 2-column composite with zero margin height, and that composite
     * takes the span columns in the parent's grid. The returned button is a child of this inner
     * composite, not of parent.
     */
    protected final Button createCheckbox(Composite parent, String name, int span)
    {
        Composite composite = new Composite(parent, 0);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginHeight = 0;
        composite.setLayout(gridLayout);
        GridData gd = new GridData();
        gd.horizontalSpan = span;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = false;
        composite.setLayoutData(gd);
        Button button = new Button(composite, SWT.CHECK);
        button.setText(name);
        return button;
    }

    protected final Button createBrowseButton(Composite parent, Text text)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(Labels.getString("browse.short"));
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        button.setLayoutData(gd);
        // The Text is kept on the button itself, so the shared listener logic needs no captured
        // reference and works for every browse button.
        button.setData(text);
        button.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                selected(e);
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                selected(e);
            }

            private void selected(SelectionEvent e)
            {
                Object source = e.getSource();
                // Events from any source other than a button carrying a Text are ignored without a
                // message.
                if (!(source instanceof Button))
                    return;

                Object data = ((Button) source).getData();
                if (!(data instanceof Text))
                    return;

                selectDirectory((Text) data);
            }
        });
        return button;
    }

    /**
     * A null name leaves the group without a title. equalWidth sets makeColumnsEqualWidth for the
     * group's own grid.
     */
    protected final Group createGroup(Composite parent, String name,
            int numColumns, boolean equalWidth)
    {
        Group group = new Group(parent, 0);
        if (name != null)
            group.setText(name);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = 4;
        gridData.verticalAlignment = 1;
        gridData.grabExcessHorizontalSpace = true;
        group.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = numColumns;
        gridLayout.makeColumnsEqualWidth = equalWidth;
        group.setLayout(gridLayout);
        return group;
    }

    protected final void selectDirectory(Text text)
    {
        if (text == null)
            return;

        DirectoryDialog dd = new DirectoryDialog(m_shell);
        String initialDirectory = text.getText();
        // The dialog starts in the folder currently typed, but only when the field is not empty.
        if (initialDirectory.length() > 0) {
            dd.setFilterPath(initialDirectory);
        }
        // open blocks until the dialog closes and returns null on cancel, which leaves the field
        // unchanged.
        initialDirectory = dd.open();
        if (initialDirectory != null) {
            text.setText(initialDirectory);
        }
    }

    protected final Button createButton(Composite parent, String name)
    {
        Button button = new Button(parent, 0);
        button.setText(name);
        return button;
    }

    protected final Text createIntegerEditor(Composite parent, String name,
            int span)
    {
        final Text text = createTextEditor(parent, name, span);
        text.addVerifyListener(new VerifyListener()
        {
            public void verifyText(VerifyEvent e)
            {
                // Only the inserted text is checked, not the whole field. A deletion arrives as
                // empty text, which "\d*" matches, so deleting is allowed. Pasting "12a" is
                // rejected as a whole, while "123" is accepted.
                e.doit = INT_PATTERN.matcher(e.text).matches();
            }
        });

        return text;
    }

    /**
     * Empty default for PageFragment; a subclass overrides it if its widgets need initial values.
     */
    public void initialize()
    {
    }

    public void restoreDefaults()
    {
    }
}
