package com.galtarel.mak.ui.common;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract base class for all MAK TitleAreaDialogs.
 * 
 */
public abstract class AbstractMAKTitleAreaDialog extends TitleAreaDialog  {

    /**
     * Creates an instance of this class.
     * @param parentShell Parent shell.
     */
    public AbstractMAKTitleAreaDialog(Shell parentShell) {
        super(parentShell);
        // Sets the same shared default image as AbstractMAKDialog.
        setDefaultImage(MAKUIPlugin.getImage(CstUI.MAK_ICON));
    }
}
