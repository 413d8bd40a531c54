package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.legacy.xref.CrossReferenceManagerFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;

/**
 * The action for selecting the filter of the cross reference view.
 */
public final class CrossRefFilterAction extends Action {

    /**
     * Must be set through setViewer before run is called.
     */
    private TableViewer m_viewer;

    /**
     * Constructor
     */
    public CrossRefFilterAction() {
    }

    /**
     * Constructor
     * @param text
     * @param style
     */
    public CrossRefFilterAction(String text, int style) {
        super(text, style);
    }

    /**
     * set the table viewer
     * @param viewer
     */
    public void setViewer(TableViewer viewer) {
        this.m_viewer = viewer;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        final CrossReferenceManagerFactory factory = CrossReferenceManagerFactory.getInstance();

        // The dialog starts from the factory's current read, update and consolidating flags.
        final SelectCrossRefFilterDialog dlg = new SelectCrossRefFilterDialog(null);
        dlg.init(factory.isShowRead(), factory.isShowUpdate(), factory.isConsolidating());

        // continue if Ok was selected
        if (dlg.open() == Window.OK) {
            // The viewer is refreshed only when the dialog ends with OK.
            this.m_viewer.refresh();
        }
    }
}
