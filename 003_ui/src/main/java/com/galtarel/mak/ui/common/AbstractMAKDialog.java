package com.galtarel.mak.ui.common;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract base class for all MAK dialogs.
 * 
 */
public abstract class AbstractMAKDialog extends Dialog {

    /**
     * Creates an instance of this class.
     * @param parentShell Parent shell
     */
    protected AbstractMAKDialog(IShellProvider parentShell) {
        super(parentShell);
        // setDefaultImage is static on the JFace Window class, so this sets the MAK logo as the
        // default image for every window created afterwards, not only this dialog.
        setDefaultImage(MAKUIPlugin.getImage(CstUI.MAK_ICON));
    }

    /**
     * Creates an instance of this class. 
     * @param parentShell Parent shell
     */
    public AbstractMAKDialog(Shell parentShell) {
        super(parentShell);
        setDefaultImage(MAKUIPlugin.getImage(CstUI.MAK_ICON));
    }
}
