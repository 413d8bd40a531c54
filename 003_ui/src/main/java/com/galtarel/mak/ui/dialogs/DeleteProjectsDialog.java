package com.galtarel.mak.ui.dialogs;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.model.UIProject;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Same flow as DeleteEntitiesDialog for projects, without the lock option. All projects start
 * checked, and OK needs at least one.
 */
public final class DeleteProjectsDialog extends StatusDialog
{
    protected static final class DeleteProjectsContentProvider implements IStructuredContentProvider
    {
        public UIProject[] getElements( Object inputElement )
        {
            // Non-array input gives an empty table, which leaves OK disabled.
            if ( inputElement instanceof UIProject[] ) {
                return ( UIProject[] )inputElement;
            }
            return new UIProject[ 0 ];
        }

        public void dispose()
        {
            // Nothing to dispose
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
            // Nothing to do
        }
    }

    private static final String ID = MAKUIPlugin.getDefault().getBundle().getSymbolicName();
    /**
     * An ERROR status is what disables OK in StatusDialog. The empty messages keep the status line
     * blank.
     */
    private static final IStatus OK_ENABLED = new Status( IStatus.OK, ID, IStatus.OK, "", null ); //$NON-NLS-1$
    private static final IStatus OK_DISABLED = new Status( IStatus.ERROR, ID, IStatus.ERROR, "", null ); //$NON-NLS-1$
    protected CheckboxTableViewer m_viewer;
    private final List< UIProject > m_projects;
    private List m_deletedProjects;

    /**
     * Creates a new instance of <code>DeleteProjectsDialog</code>.
     * 
     * @param shell The parent shell.
     * @param projects The list of projects to display.
     */
    public DeleteProjectsDialog( final Shell shell, List< UIProject > projects )
    {
        super( shell );
        setDefaultImage( MAKUIPlugin.getImage( "icons/logo.gif" ) ); //$NON-NLS-1$
        setTitle( "Confirm Delete Projects" ); //$NON-NLS-1$
        m_projects = projects;
    }

    /**
     * 
     * @param parent The parent composite.
     *
     * @return The dialog with all controls added.
     */
    @Override
    protected Control createDialogArea( final Composite parent )
    {

        final Composite composite = ( Composite ) super.createDialogArea( parent );

        createTableView( composite );
        // Runs after the viewer is built and fully checked, so OK starts enabled unless the
        // project list is empty.
        updateStatus( getState() );

        return composite;
    }

    /**
     * Create the table that will contain the project.
     *
     * @param parent The parent composite.
     */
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

        // Checkbox toggles arrive as selection events, so the checked count is recomputed on every
        // click.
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
        m_viewer.setContentProvider( new DeleteProjectsContentProvider() );
        m_viewer.setLabelProvider( new DeleteProjectsLabelProvider() );
        m_viewer.setInput( m_projects.toArray( new UIProject[ m_projects.size() ] ) );
        // All projects are preselected, so OK with no changes deletes every project shown.
        m_viewer.setAllChecked( true );
    }

    /**
     * Update the status of the dialog.
     */
    protected void updateState()
    {
        // Updates only the buttons, not the status line set in createDialogArea.
        updateButtonsEnableState( getState() );
    }

    /**
     * Get the state of this dialog based on the selected projects.
     *
     * @return The new state of the dialog.
     */
    private IStatus getState()
    {
        Object[] list = m_viewer.getCheckedElements();
        if ( list != null && list.length > 0 ) {
            return OK_ENABLED;
        } else {
            return OK_DISABLED;
        }
    }

    /**
     * Called when the user presses the "OK" button.
     */
    @Override
    protected void okPressed()
    {
        // Read before super.okPressed() disposes the table. The result is a fixed-size list.
        m_deletedProjects = Arrays.asList( m_viewer.getCheckedElements() );
        super.okPressed();
    }

    /**
     * Get the list of projects that the user has chosen.
     *
     * @return The list of chosen projects or and empty list
     *     if no projects were chosen.
     */
    public List getProjectsToDelete()
    {
        // Null until OK is pressed, so Cancel yields an empty list rather than null.
        if ( m_deletedProjects == null ) {
            return new ArrayList< Object >();
        }
        return m_deletedProjects;
    }

    /**
     * Called to display the project names.
     */
    protected static final class DeleteProjectsLabelProvider implements ITableLabelProvider
    {
        public Image getColumnImage( final Object element, final int columnIndex )
        {
            return null;
        }

        public String getColumnText( final Object element, final int columnIndex )
        {
            // Every element must be a UIProject, which the content provider ensures for array
            // input.
            final UIProject project = ( ( UIProject )element );
            return project.getText();
        }

        public void addListener( final ILabelProviderListener listener )
        {
            // No listener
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
            // No listener
        }
    }

}
