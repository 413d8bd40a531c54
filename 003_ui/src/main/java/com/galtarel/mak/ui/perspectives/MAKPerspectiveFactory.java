/*
 * Sets up the perspective's starting layout around the editor area. A left folder holds the MAK
 * navigator and the outline, with a properties folder below it. A bottom folder under the editor
 * holds the console, problems, log and three MAK views. "bottomLeft" is placed relative to the
 * "topLeft" id, so that folder must already exist when it is created.
 */
package com.galtarel.mak.ui.perspectives;

import com.galtarel.mak.ui.views.navigator.MAKNavigator;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public final class MAKPerspectiveFactory implements IPerspectiveFactory
{
    /**
     * Construct a MAK perspective layout factory.
     */
    public MAKPerspectiveFactory()
    {
        super();
    }

    public void createInitialLayout(IPageLayout layout)
    {
        String editorArea = layout.getEditorArea();
        // The ratio .33f gives the left folder about a third of the window width; the editor area
        // keeps the rest.
        IFolderLayout folder = layout.createFolder("topLeft", IPageLayout.LEFT,
                .33f, editorArea);

        folder.addView(MAKNavigator.class.getName());
        folder.addView(IPageLayout.ID_OUTLINE);

        // The view layout is looked up only after the navigator was added to the folder. Making it
        // non-closeable keeps the navigator in this perspective.
        layout.getViewLayout(MAKNavigator.class.getName())
                .setCloseable(false);

        // A BOTTOM ratio of 0.66f leaves the reference part the top two thirds, so properties get
        // roughly the lower third of the left column.
        folder = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.66f,
                "topLeft");
        folder.addView(IPageLayout.ID_PROP_SHEET);

        folder = layout.createFolder("bottomRight", IPageLayout.BOTTOM, 0.66f,
                editorArea);
        folder.addView("org.eclipse.ui.console.ConsoleView");
        folder.addView(IPageLayout.ID_PROBLEM_VIEW);        
        folder.addView("org.eclipse.pde.runtime.LogView");
        folder.addView("com.galtarel.mak.ui.views.administration.AdministrativeView");
        folder.addView("com.galtarel.mak.ui.views.debug.DebugServerView");
        folder.addView("com.galtarel.mak.ui.views.crossref.CrossRefView");
    }

}
