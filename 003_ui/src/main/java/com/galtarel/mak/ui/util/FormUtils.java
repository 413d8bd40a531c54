package com.galtarel.mak.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Shared layout data and helpers for building form based controls.
 */
public class FormUtils {
    /** The vertical indent used for text and combo layout data. */
    private static final int V_INDENT = 3;
    /** Default colors for the form programming model. */
    private static FormColors formColors;

    /**
     * Guards the lazy creation of formColors, which is shared by all toolkits.
     */
    private static final Object LOCK = new Object();

    protected FormUtils() {
    }

    /**
     * Creates a new <code>FormToolkit</code> appropriate for use when
     * rendering controls within the MAK GUI.
     *
     * @param display
     *            The display for which objects are being created.
     * @return An appropriately configured <code>FormToolkit</code>.
     */
    public static FormToolkit createToolkit(Display display) {
        return new FormToolkit(FormUtils.getFormColors(display));
    }

    /**
     * Returns an appropriately configured <code>FormColors</code> object to
     * be used when creating controls for a <code>Form</code> in the MAK GUI.
     * This object is configured to be shared across multiple toolkits, and
     * thus needs no disposal.
     *
     * @param display
     *            The display for which colors are being created.
     * @return An <code>FormColors</code> configured for use with a non-dialog
     *         form.
     */
    public static FormColors getFormColors(final Display display) {
        // The first caller's display wins. Later calls pass another display in vain and still get
        // colors created for the first one.
        synchronized (LOCK) {
            if (formColors == null) {
                formColors = new FormColors(display);
                // Marked shared so toolkits built on it do not dispose the colors, which keeps it
                // usable for every later toolkit.
                formColors.markShared();
            }
        }
        return formColors;
    }

    /**
     * @return Returns the browseButtonData.
     */
    public static final GridData getBrowseButtonData() {
        // Each call returns a fresh GridData, because SWT layout data must not be shared between
        // controls.
        GridData browseButtonData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        browseButtonData.widthHint = 20;
        browseButtonData.verticalIndent = 1;
        browseButtonData.horizontalSpan = 1;
        return browseButtonData;
    }

    /**
     * @return Returns the selectorData.
     */
    public static final GridData getSelectorData() {
        GridData selectorData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
        selectorData.widthHint = 80;
        selectorData.verticalIndent = 0;
        // A negative indent shifts the selector one pixel to the left.
        selectorData.horizontalIndent = -1;
        // Spans 3 of the 4 columns that createDetailsClientArea gives its client.
        selectorData.horizontalSpan = 3;
        return selectorData;
    }

    /**
     * @return Returns the textData.
     */
    public static final GridData getTextData(int hspan) {
        GridData textData;
        // The caller chooses the span, e.g. hspan 3 fills the rest of a 4-column row after a
        // label.
        textData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);

        textData.verticalIndent = V_INDENT;
        textData.horizontalSpan = hspan;

        return textData;
    }

    /**
     * @return Returns the comboData.
     */
    public static final GridData getComboData() {
        GridData comboData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
        comboData.widthHint = 10;
        comboData.verticalIndent = V_INDENT;
        // Spans 3 of the 4 columns that createDetailsClientArea gives its client.
        comboData.horizontalSpan = 3;
        return comboData;
    }

    /**
     * Creates an empty label spanning the given number of columns.
     *
     * @param toolkit
     *            The toolkit used to create the label.
     * @param parent
     *            The parent composite.
     * @param span
     *            The number of columns to span.
     */
    public static final void createSpacer(FormToolkit toolkit, Composite parent, int span) {
        // The empty label only takes up grid cells, keeping later controls in their intended
        // columns.
        Label spacer = toolkit.createLabel(parent, ""); //$NON-NLS-1$
        GridData gd = new GridData();
        gd.horizontalSpan = span;
        spacer.setLayoutData(gd);
    }

    /**
     * Creates a new control suitable for use as a <code>Detail</code> client
     * area.
     */
    public static final Composite createDetailsClientArea(Composite parent, FormToolkit toolkit, String title) {
        TableWrapLayout layout;

        // Replaces whatever layout the parent had, so the parent should hold only this section.
        layout = new TableWrapLayout();
        layout.topMargin = 5;
        layout.leftMargin = 5;
        layout.rightMargin = 2;
        layout.bottomMargin = 2;
        parent.setLayout(layout);
        final Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.marginWidth = 10;
        section.setText(title);

        TableWrapData td = new TableWrapData(128, 16);
        // The section takes all spare horizontal width of the parent.
        td.grabHorizontal = true;
        section.setLayoutData(td);

        Composite client = toolkit.createComposite(section);
        GridLayout glayout = new GridLayout();
        glayout.marginWidth = 1;
        glayout.marginHeight = 1;
        glayout.marginBottom = 1;
        // Four columns per row; getSelectorData and getComboData span 3 of them.
        glayout.numColumns = 4;
        client.setLayout(glayout);
        // Lets the toolkit draw its flat borders around the controls placed in the client and
        // section.
        toolkit.paintBordersFor(client);
        toolkit.paintBordersFor(section);
        // The client must be set on the section, or the section shows only its title bar.
        section.setClient(client);
        return client;
    }

}
