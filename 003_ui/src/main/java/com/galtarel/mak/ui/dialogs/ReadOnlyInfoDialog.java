/*
 * Tells the user that the selected program opens read-only, usable for debugging but not for
 * editing or deploying, and asks for OK to continue.
 */
package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class ReadOnlyInfoDialog extends StatusDialog
{
    public ReadOnlyInfoDialog( Shell shell )
    {
        super( shell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$
        setTitle( "Opening information" ); //$NON-NLS-1$
    }

    protected Control createDialogArea( Composite parent )
    {
        Composite composite = ( Composite )super.createDialogArea( parent );
        // The embedded newline splits the notice over two lines within one label, above the
        // separate label that asks for OK.
        String msg = "The selected program will be opened in read-only mode.\nThe program can be used for debug, but not for edit or deploy.";
        String okText = "OK to continue";
        Label label = new Label( composite, SWT.NONE );
        label.setText( msg );
        Label label2 = new Label( composite, SWT.NONE );
        label2.setText( okText );
        return composite;
    }
}
