package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.util.language.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides static methods to render the GUI.
 */
public final class UILayoutUtil {

    private UILayoutUtil() {
    }

    /**
     * Create a group widget with the given layout options
     *
     * @param parent
     *            Specifies the parent container
     * @param title
     *            The title of the group. Maybe null (no title is then set)
     * @param columns
     *            The number of columns in the group
     * @param columnsEqualWidth
     *            Set to true if columns should have equal width
     *
     * @return The group object.
     */
    public static Group createGroup(Composite parent, String title, int columns, boolean columnsEqualWidth) {
        // A null title leaves the group without text.
        Group result = new Group(parent, SWT.NONE);
        if (title != null) {
            result.setText(title);
        }
        GridData layoutData = new GridData();
        // The group stretches across the parent horizontally and keeps its natural height at the
        // top of its cell.
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.BEGINNING;
        layoutData.grabExcessHorizontalSpace = true;
        result.setLayoutData(layoutData);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = columns;
        gridLayout.makeColumnsEqualWidth = columnsEqualWidth;
        result.setLayout(gridLayout);
        return result;
    }

    /**
     * Create a label widget and attach it to the parent composite iwth
     * the given text.
     *
     * @param group
     *            The parent group/composite
     * @param text
     *            The text of the label
     *
     * @return The label widget
     */
    public static Label createLabel(Composite group, String text) {
        Label result = new Label(group, SWT.LEFT);
        result.setText(text);
        // Default GridData; createTextEditor replaces it with vertically centred data.
        result.setLayoutData(new GridData());
        return result;
    }

    /**
     * Render a text area in the given container
     *
     * @param holder
     *            The parent container of the text object
     * @param span
     *            The number of columns the text object is using in the paren
     *            container
     * @param border
     *            Set to true if you want to use a border around the text
     *            control. False makes a control without border.
     *
     * @return The text widget
     */
    public static Text createText(Composite holder, int span, boolean border) {
        Text result;

        if (border) {
            // Always a single-line field; the border flag only adds SWT.BORDER.
            result = new Text(holder, SWT.BORDER | SWT.SINGLE);
        } else {
            result = new Text(holder, SWT.SINGLE);
        }

        GridData layoutData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        layoutData.horizontalSpan = span;
        // The field fills and grabs the spare width of its span, so it widens with the parent.
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        result.setLayoutData(layoutData);
        return result;
    }

    /**
     * Render a text editor with a label in front of it. Usefull if an input
     * field need a descriptive title.
     *
     * @param parent
     *            The parent container. Has to accept the addition of two
     *            widgets
     * @param label
     *            The text in the label
     * @param span
     *            The number of columns in the text widget
     *
     * @return The text widget
     */
    public static Text createTextEditor(Composite parent, String label, int span) {
        // The label takes one cell and the text takes span cells, so the parent row needs span + 1
        // columns.
        createLabel(parent, label).setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return createText(parent, span, true);
    }

    /**
     * Render a language combo widget with the given default value.
     *
     * @param parent
     *            The parent container
     * @param label
     *            The text before the language list
     * @param selValue
     *            The language code to select, or null to select no language
     * @param emptyOption
     *            Set to true to add an empty first entry
     */
    public static Combo createLanguageCombo(Composite parent, String label, String selValue, boolean emptyOption) {
        new Label(parent, SWT.NONE).setText(label);

        // Read-only, so the user can only pick listed codes or the empty entry.
        int combineStyles = SWT.DROP_DOWN | SWT.READ_ONLY;
        Combo languageCombo = new Combo(parent, combineStyles);

        // First entry -- no language selected
        if (emptyOption) {
            // The empty entry shifts every language code one index down in the combo.
            languageCombo.add("");
        }

        // Stays -1, with nothing selected, when selValue is null or not among the codes.
        int defaultIndex = -1;

        String[] list = LangUtils.listAllLanguageCodes();

        for (int i = 0; i < list.length; i++) {
            String value = list[i];
            languageCombo.add(value);
            if (selValue != null) {
                if (selValue.equals(value)) {
                    if (emptyOption) {
                        // Offset for the empty entry, e.g. the code at list index 2 sits at combo
                        // index 3.
                        defaultIndex = (i + 1); // Add empty line
                    } else {
                        defaultIndex = i;
                    }
                    // If a code appears more than once, the last match ends up selected.
                    languageCombo.select(defaultIndex);
                }
            }
        }

        return languageCombo;
    }

    /**
     * Render a combo widget which initially is an empty list.
     *
     * @param parent
     *            The parent container
     * @param label
     *            The text before the list
     */
    public static Combo createCombo(Composite parent, String label) {
        // The label is created first so it takes the grid cell before the combo.
        new Label(parent, SWT.NONE).setText(label);

        int combineStyles = SWT.DROP_DOWN | SWT.READ_ONLY;
        // Starts empty; callers fill it, and the user can only choose added items.
        Combo newCombo = new Combo(parent, combineStyles);

        return newCombo;
    }
}
