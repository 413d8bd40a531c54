/*
 * Shows a two-line notice that a deploy will merge its result into the named entity and a zip
 * file, and asks the user to confirm with OK.
 */
package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class DeployLanguageInfoDialog extends StatusDialog
{
    private final Entity m_entity;

    public DeployLanguageInfoDialog( Shell shell, Entity entity )
    {
        super( shell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$
        setTitle( "Deployment information" ); //$NON-NLS-1$
        m_entity = entity;
    }

    protected Control createDialogArea( Composite parent )
    {
        Composite composite = ( Composite )super.createDialogArea( parent );
        // The zip name is the first eight characters of the entity's string form, so that string
        // must be at least eight characters long or substring throws
        // StringIndexOutOfBoundsException.
        String infoText = "MAK will merge Deploy result into existing " + m_entity.toString() + " and " //$NON-NLS-1$ //$NON-NLS-2$
                + m_entity.toString().substring( 0, 8 ) + " zip file."; //$NON-NLS-1$
        String okText = "OK to continue";
        Label label = new Label( composite, SWT.NONE );
        label.setText( infoText );
        Label label2 = new Label( composite, SWT.NONE );
        label2.setText( okText );
        return composite;
    }
}
