/*
 * Pastes the editor page's clipboard into the node selected in the editor's viewer. Field entries
 * go into a selected record format, record format entries go into a selected record formats
 * container, and any other pairing pastes nothing. In cut mode each original is deleted after its
 * copy is made. After every run the cut flag and clipboard are cleared, the editor is marked
 * dirty, and the viewer's content provider is told its input changed so the tree refreshes.
 */
package com.galtarel.mak.ui.editors.outinterface.actions;

import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.editors.outinterface.pages.OutMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class PasteAction extends Action
{
    private OutInterfaceEditor m_editor;
    private OutMasterPage      m_page;

    /**
     * Constructor for PasteAction.
     * @param aEditor The parent editor
     * @param aPage The OutMasterPage instance
     * @param text The text label
     */
    public PasteAction( OutInterfaceEditor aEditor, OutMasterPage aPage, String text )
    {
        super( text );
        m_editor = aEditor;
        m_page = aPage;
    }

    public final void run()
    {
        // Counts fields the validator refused. Only the field branch sets it, so a record paste
        // never shows the error dialog.
        int dupl = 0;
        OutModelManager manager = m_editor.getModelManager();
        StructuredViewer viewer = m_editor.getViewer();
        IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
        // Only the first selected element is used as the paste target.
        Object outObj = sel.getFirstElement();
        List buffer = m_page.getClipBoard();
        if ( outObj instanceof RecordFormatType && OutModelManager.instanceofField( buffer ) )
        {
            dupl = copyFields( manager, viewer, outObj, buffer, m_page.isCutting() );

        }
        else if ( outObj instanceof RecordFormatsType && OutModelManager.instanceofRecord( buffer ) )
        {
            copyRecord( manager, viewer, buffer, m_page.isCutting() );
        }
        if ( dupl > 0 )
        {
            MessageDialog.openError( viewer.getControl().getShell(), Labels.getString( "error" ),
                    Messages.getString( "PasteAction.error.objects", Integer.valueOf( dupl ) ) );
        }
        if ( m_page.isCutting() )
        {
            m_page.setCutting( false );
        }
        // This runs even when neither branch matched, so a paste onto an unsuitable node still
        // marks the editor dirty and empties the clipboard.
        m_editor.setDirty( true );
        m_page.setClipBoard( null );
        viewer.getContentProvider().inputChanged( viewer, null, null );
    }

    private void copyRecord( final OutModelManager manager, StructuredViewer viewer, final List buffer,
            boolean cutting )
    {
        RecordFormatType recordFormat = null;
        for ( int i = 0; i < buffer.size(); i++ )
        {
            // Each copy is named with the first six characters of the OutData name, e.g.
            // "PAYROLL1" gives "PAYROL". A name shorter than six characters makes substring throw.
            recordFormat = manager.copyRecordFormat( (RecordFormatType) buffer.get( i ), manager.getBase()
                    .getOutDatas().getOutData().getName().substring( 0, 6 ) );
            if ( cutting )
            {
                manager.delete( buffer.get( i ) );
            }
        }
        // recordFormat holds the last copy made, so the viewer selects the last pasted record. An
        // empty buffer leaves the selection alone.
        if ( recordFormat != null )
        {
            viewer.setSelection( new StructuredSelection( recordFormat ) );
        }
    }

    private int copyFields( final OutModelManager manager, StructuredViewer viewer, Object outObj,
            final List buffer, boolean cutting )
    {
        FieldType field = null;
        int dupl = 0;
        for ( int i = 0; i < buffer.size(); i++ )
        {
            // A field whose name the validator rejects for this record is counted and skipped
            // before the delete, so in cut mode its original is kept.
            if ( !manager.getModelValidator().allowPaste( outObj, OutModelManager.getName( buffer.get( i ) ) ) )
            {
                dupl++;
                continue;
            }
            field = manager.copyField( (FieldType) buffer.get( i ), (RecordFormatType) outObj, null );
            if ( cutting )
            {
                manager.delete( buffer.get( i ) );
            }
        }
        // field holds the last accepted copy. If every field was rejected, the selection is not
        // changed.
        if ( field != null )
        {
            viewer.setSelection( new StructuredSelection( field ) );
        }
        return dupl;
    }

}
