/*
 * Asks the user to confirm deleting a list of editable entities, shown as a check-box table with
 * every row checked at first. Unchecking rows narrows the set, and OK stays enabled only while at
 * least one row is checked. When the constructor is told the list holds lockable entities, an
 * extra check box lets the user keep the lock on the source. After the dialog closes, the caller
 * reads the checked rows through getEntitiesToDelete and whether to drop locks through
 * removeLocks.
 */
package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.model.Editable;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public final class DeleteEntitiesDialog extends StatusDialog
{
    /**
     * Feeds the viewer: an input of type Editable[] is returned as the rows unchanged, and any
     * other input, including null, gives an empty table.
     */
    protected static final class DeleteEntitiesContentProvider implements IStructuredContentProvider
    {
        public Editable[] getElements( Object inputElement )
        {
            if ( inputElement instanceof Editable[] ) {
                return ( Editable[] )inputElement;
            }
            return new Editable[ 0 ];
        }

        public void dispose()
        {
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
        }
    }

    /**
     * The bundle's symbolic name serves as the plug-in id of both fixed statuses below.
     */
    private static final String ID = MAKUIPlugin.getDefault().getBundle().getSymbolicName();
    private static final IStatus OK_ENABLED = new Status( IStatus.OK, ID, IStatus.OK, "", null ); //$NON-NLS-1$
    /**
     * ERROR severity is what makes StatusDialog disable the OK button; the message is left empty.
     */
    private static final IStatus OK_DISABLED = new Status( IStatus.ERROR, ID, IStatus.ERROR, "", null ); //$NON-NLS-1$
    protected CheckboxTableViewer m_viewer;
    /**
     * Set only by the constructor; when false no keep-lock box is built, so m_keepLock stays false
     * and removeLocks returns true.
     */
    private boolean m_containsLockable;
    private boolean m_keepLock;
    private final List< Editable > m_editables;
    /**
     * Stays null until OK is pressed, so a cancelled dialog reports no entities.
     */
    private List m_entitiesToDelete;

    public DeleteEntitiesDialog( final Shell shell, List< Editable > entities,
            boolean containsLockable )
    {
        super( shell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$
        setTitle( "Confirm Delete Entities" ); //$NON-NLS-1$
        m_editables = entities;
        m_containsLockable = containsLockable;
    }

    protected Control createDialogArea( final Composite parent )
    {

        final Composite composite = ( Composite ) super.createDialogArea( parent );
        // The table must be built before the status is computed, because getState reads the
        // checked rows from m_viewer.
        createTableView( composite );
        if ( m_containsLockable ) {
            createKeepButton( composite );
        }
        // All rows start checked, so this yields OK_ENABLED unless the supplied list was empty, in
        // which case OK starts disabled.
        updateStatus( getState() );
        return composite;
    }

    private void createKeepButton( final Composite parent )
    {
        final Button keepLockButton = new Button( parent, SWT.CHECK );
        // Unchecked by default, so locks are removed unless the user ticks this box.
        keepLockButton.setSelection( false );
        keepLockButton.setText( "Keep lock on source" ); //$NON-NLS-1$
        keepLockButton.addSelectionListener( new SelectionListener()
        {

            public void widgetDefaultSelected( final SelectionEvent e )
            {
                setKeepLock( keepLockButton.getSelection() );
            }

            public void widgetSelected( final SelectionEvent e )
            {
                setKeepLock( keepLockButton.getSelection() );
            }
        } );
    }

    private void createTableView( final Composite parent )
    {
        final Table table = new Table( parent, SWT.CHECK | SWT.BORDER );
        GridData d = new GridData();
        d.horizontalAlignment = GridData.FILL;
        d.verticalAlignment = GridData.FILL;
        d.grabExcessHorizontalSpace = true;
        d.grabExcessVerticalSpace = true;
        d.horizontalSpan = 2;
        d.heightHint = 150;
        d.widthHint = 300;
        table.setLayoutData( d );

        // In a check-style table, toggling a row's check box fires a selection event, so each
        // check change re-evaluates the OK button.
        table.addSelectionListener( new SelectionListener()
        {

            public void widgetDefaultSelected( final SelectionEvent e )
            {
                updateState();
            }

            public void widgetSelected( final SelectionEvent e )
            {
                updateState();
            }
        } );

        m_viewer = new CheckboxTableViewer( table );
        m_viewer.setContentProvider( new DeleteEntitiesContentProvider() );
        m_viewer.setLabelProvider( new DeleteEntitiesLabelProvider() );
        // The list is copied into an array here; later changes to the caller's list do not reach
        // the table.
        m_viewer.setInput( m_editables.toArray( new Editable[ m_editables.size() ] ) );
        m_viewer.setAllChecked( true );
    }

    /**
     * Changes only whether OK is enabled, without replacing the status set in createDialogArea.
     */
    protected void updateState()
    {
        updateButtonsEnableState( getState() );
    }

    /**
     * OK is only enabled while at least one entity is checked.
     */
    private IStatus getState()
    {
        Object[] list = m_viewer.getCheckedElements();
        // For example, with three rows all unchecked the array has length zero and OK_DISABLED is
        // returned; re-checking any one row gives OK_ENABLED.
        if ( list != null && list.length > 0 ) {
            return OK_ENABLED;
        } else {
            return OK_DISABLED;
        }
    }

    protected static final class DeleteEntitiesLabelProvider implements ITableLabelProvider
    {

        public Image getColumnImage( final Object element, final int columnIndex )
        {
            return null;
        }

        public String getColumnText( final Object element, final int columnIndex )
        {
            // Local entities are labelled by name; every other row is cast to UIEntity, so each
            // element must be one of these two types or the cast throws ClassCastException. The
            // column index is ignored because the table has a single column.
            if ( element instanceof UILocalEntity ) {
                return ( ( UILocalEntity )element ).getName();
            } else {
                return ( ( UIEntity )element ).getDisplayName();
            }
        }

        public void addListener( final ILabelProviderListener listener )
        {
        }

        public void dispose()
        {
        }

        public boolean isLabelProperty( final Object element, final String property )
        {
            return false;
        }

        public void removeListener( final ILabelProviderListener listener )
        {
        }
    }

    protected void setKeepLock( final boolean b )
    {
        m_keepLock = b;
    }

    protected void okPressed()
    {
        // Captured here, while the viewer still exists, because super.okPressed closes the dialog
        // and disposes its widgets; Arrays.asList gives a fixed-size list.
        m_entitiesToDelete = Arrays.asList( m_viewer.getCheckedElements() );
        super.okPressed();
    }

    public List getEntitiesToDelete()
    {
        // Returns a fresh empty list after Cancel or before OK, so callers never get null.
        if ( m_entitiesToDelete == null ) {
            return new ArrayList< Object >();
        }
        return m_entitiesToDelete;
    }

    public boolean removeLocks()
    {
        // Inverted: an unticked keep-lock box, the default, means locks are to be removed.
        return !m_keepLock;
    }

}
