package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.wizards.deploy.DeployComment;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a deployment comment for one entity. Only an OK button exists, and it needs non-empty
 * text. The result goes to getComment() and, when given, to the DeployComment.
 */
public final class DeployCommentDialog extends StatusDialog
{
    private static final String ID = MAKUIPlugin.getDefault().getBundle().getSymbolicName();
    private static final IStatus OK_ENABLED = new Status( IStatus.OK, ID, IStatus.OK, "", null ); //$NON-NLS-1$
    private static final IStatus OK_DISABLED = new Status( IStatus.ERROR, ID, IStatus.ERROR, "", null ); //$NON-NLS-1$
    private Text m_text;
    private Button m_applyToAllButton;
    private final Entity m_entity;
    private String m_comment;
    private boolean m_applyToAll;
    private DeployComment m_deployComment;
    private Button m_okButton;

    /**
     * Creates a new instance of <code>DeployCommentDialog</code> for
     * the specified workspace entity.
     *
     * @param shell Parent shell.
     * @param entity Entity to get the comment for.
     */
    public DeployCommentDialog( final Shell shell, Entity entity )
    {
        super( shell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$
        setTitle( "Deployment Comments" ); //$NON-NLS-1$

        m_entity = entity;
    }

    /**
     * Creates a new instance of <code>DeployCommentDialog</code> for
     * the specified workspace entity.
     *
     * @param shell Parent shell.
     * @param entity Entity to get the comment for.
     * @param deployComment The comment to set on applying the comment.
     * @see DeployComment
     */
    public DeployCommentDialog( final Shell shell, Entity entity, DeployComment deployComment )
    {
        this( shell, entity );
        m_deployComment = deployComment;
    }

    /**
     * Get the comment entered in the dialog.
     *
     * @return The comment.
     */
    public String getComment()
    {
        // Null until OK is pressed.
        return m_comment;
    }

    /**
     * Check whether or not the user target all user-exitables instead of just the specified one.
     *
     * @return True if the user have chosen to apply the comment to all user-exitables.
     */
    public boolean isApplyToAll()
    {
        return m_applyToAll;
    }

    /**
     * Called before dialog opens.
     *
     * @param parent The parent composite.
     *
     * @return The dialog with all controls added.
     */
    protected Control createDialogArea( final Composite parent )
    {

        final Composite composite = ( Composite ) super.createDialogArea( parent );

        final String entityFullName = m_entity.getFileResource().getName();
        // Expects the file name to contain a dot. The part before the first dot is shown, e.g.
        // "ABC.x.y" shows "ABC".
        final String entityName = entityFullName.substring( 0, entityFullName.indexOf( "." ) ); //$NON-NLS-1$
        new Label( composite, SWT.NONE ).setText( "Enter the comments for " + entityName ); //$NON-NLS-1$
        m_text = new Text( composite, SWT.BORDER | SWT.MULTI );
        GridData d = new GridData();
        d.horizontalAlignment = GridData.FILL;
        d.verticalAlignment = GridData.FILL;
        d.grabExcessHorizontalSpace = true;
        d.grabExcessVerticalSpace = true;
        d.heightHint = 150;
        d.widthHint = 300;
        m_text.setLayoutData( d );

        // Prefills with an earlier comment. This happens before the modify listener is added, so
        // no state update fires here.
        if ( m_deployComment != null && m_deployComment.getText() != null ) {
            m_text.setText( m_deployComment.getText() );
        }

        m_text.addModifyListener( new ModifyListener()
        {

            public void modifyText( final ModifyEvent e )
            {
                updateState();
            }
        } );

        m_applyToAllButton = new Button( composite, SWT.CHECK );
        m_applyToAllButton.setText( "Apply to all" ); //$NON-NLS-1$

        m_applyToAllButton.addSelectionListener( new SelectionListener()
        {

            public void widgetDefaultSelected( final SelectionEvent e )
            {
                // Default selection is treated like a normal toggle.
                widgetSelected( e );
            }

            public void widgetSelected( final SelectionEvent e )
            {
                setApplyToAll();
            }
        } );

        // Selects any prefilled text so typing replaces it.
        m_text.setSelection( 0, m_text.getText().length() );

        // Runs before the button bar exists. The null check in updateButtonsEnableState covers
        // this call.
        updateState();
        return composite;
    }

    /**
     * Called when apply to all entries.
     */
    protected void setApplyToAll()
    {
        m_applyToAll = m_applyToAllButton.getSelection();
    }

    /**
     * Called to update the state of the dialog.
     */
    protected void updateState()
    {
        // Whitespace-only text counts as non-empty.
        if ( m_text.getText().length() > 0 ) {
            updateStatus( OK_ENABLED );
        } else {
            updateStatus( OK_DISABLED );
        }
    }

    /**
     * Called when the cancel button is pressed.
     */
    protected void cancelPressed()
    {
        // On cancel, a shared DeployComment has its text set to null rather than kept from before.
        if ( m_deployComment != null ) {
            m_deployComment.setText( null );
        }
        super.cancelPressed();
    }

    /**
     * Called when the OK button is pressed.
     */
    protected void okPressed()
    {
        m_comment = m_text.getText();
        if ( m_deployComment != null ) {
            m_deployComment.setText( getComment() );
            m_deployComment.setApplyToAll( isApplyToAll() );
        }
        super.okPressed();
    }

    /**
     * Called to create button for the button bar.
     *
     * @param parent The button bar composite.
     */
    protected void createButtonsForButtonBar( final Composite parent )
    {
        // Only OK is created, so no Cancel button is shown.
        m_okButton = createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true );
    }

    /**
     * Called to update the state of the dialog based on the text
     * entered in the comment.
     *
     * @param status The current state of the dialog.
     */
    protected void updateButtonsEnableState( final IStatus status )
    {
        // m_okButton is null while the dialog area is built, since the button bar is created
        // afterwards.
        if ( m_okButton != null && !m_okButton.isDisposed() ) {
            m_okButton.setEnabled( !status.matches( IStatus.ERROR ) );
        }
    }

}
