/*
 * Shows entity proposals as rows with an icon, qualified name, component, type, status and source
 * path. display clears the table and then adds each proposal, skipping any that matches an
 * existing row by type, qualified name and component, ignoring case. Each new row goes to the top
 * and is selected. The status column is computed from action logs cached by setProject, so that
 * should run before display. Type icons are created in the constructor and released in dispose.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.MAKUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class EntityBrowseSearchTable extends Table
{
	private Image m_imageDBI;
	private Image m_imageDS;
	private Image m_imageFH;
	private Image m_imageLanguage;
	private Image m_imageOut;
	private Image m_imageProgram;
	private Image m_imageViewDef;

	/**
	 * Null until setProject runs; each row passes it to its proposal to compute the status text.
	 */
	private ActionLog[] m_cachedLogs;

	public EntityBrowseSearchTable( Composite parent )
	{
		super( parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER );

		setLinesVisible( true );
		setHeaderVisible( true );

		// The creation order fixes the column indices that display writes: 0 holds the icon and 1
		// to 5 hold the texts.
		TableColumn imageColumn = new TableColumn( this, SWT.NONE );
		imageColumn.setText("   ");
		imageColumn.pack();

		TableColumn nameColumn = new TableColumn( this, SWT.NONE );
		nameColumn.setText("Entity");
		nameColumn.setWidth( 100 );

		TableColumn componentColumn = new TableColumn( this, SWT.NONE );
		componentColumn.setText("Component");
		componentColumn.setWidth( 70 );

		TableColumn typeColumn = new TableColumn( this, SWT.NONE );
		typeColumn.setText("Type");
		typeColumn.setWidth( 70 );

		TableColumn statusColumn = new TableColumn( this, SWT.NONE );
		statusColumn.setText("Status");
		statusColumn.setWidth( 50 );

		TableColumn packageColumn = new TableColumn( this, SWT.NONE );
		packageColumn.setText("Source Path");
		packageColumn.setWidth( 200 );

		initImages();
	}

	private void initImages()
	{
		m_imageDBI = MAKUIPlugin.getImageDescriptor( "icons/database.gif" ).createImage();
		m_imageDS = MAKUIPlugin.getImageDescriptor( "icons/datastructure.gif" ).createImage();
		m_imageFH = MAKUIPlugin.getImageDescriptor( "icons/fieldhelp.gif" ).createImage();
		m_imageLanguage = MAKUIPlugin.getImageDescriptor( "icons/languagefile.gif" ).createImage();
		m_imageOut = MAKUIPlugin.getImageDescriptor( "icons/out.gif" ).createImage();
		m_imageProgram = MAKUIPlugin.getImageDescriptor( "icons/program.gif" ).createImage();
		m_imageViewDef = MAKUIPlugin.getImageDescriptor( "icons/viewdef.gif" ).createImage();
	}

	/**
	 * SWT refuses subclasses of its widgets unless checkSubclass is overridden, so this empty
	 * override is what permits extending Table.
	 */
	protected void checkSubclass()
	{
		// Override empty.
	}

	/**
	 * Clearing happens first, so a null array leaves the table empty.
	 */
	public void display( EntityBrowseContentProposal[] remoteFileObjects )
	{
		removeAll();
		setToolTipText( "" );

		if( remoteFileObjects == null )
		{
			return;
		}

		for( int n = 0, length = remoteFileObjects.length; n < length; n++ )
		{
			display( remoteFileObjects[n] );
		}
	}

	public void display( EntityBrowseContentProposal remoteFileObject )
	{
		if( !isDuplicate( remoteFileObject ) )
		{
			// Inserting at index 0 reverses the input order: an array [A, B, C] is shown as C, B,
			// A.
			TableItem item = new TableItem( this, SWT.NONE, 0 );

			item.setImage( 0, getImage( remoteFileObject ) );
			item.setText( 1, remoteFileObject.getQualifiedName() );
			item.setText( 2, remoteFileObject.getComponent() );
			item.setText( 3, remoteFileObject.getType() );
			item.setText( 4, remoteFileObject.getActionNumberMakStatus( m_cachedLogs ) );
			item.setText( 5, remoteFileObject.getDisplayPath().toString() );
			item.setData( remoteFileObject );

			// Every column is repacked after each insertion to fit its widest text.
			getColumn( 0 ).pack();
			getColumn( 1 ).pack();
			getColumn( 2 ).pack();
			getColumn( 3 ).pack();
			getColumn( 4 ).pack();
			getColumn( 5 ).pack();

			// The selection moves to the newest row, which ends up being the last array element.
			setSelection( 0 );
		}
	}

	/**
	 * Scans all current rows for each insertion, so filling n rows takes about n²/2 comparisons.
	 */
	private boolean isDuplicate( EntityBrowseContentProposal remoteFileObject )
	{
		TableItem[] items = getItems();

		for( int i = 0; i < items.length; i++ )
		{
			EntityBrowseContentProposal item = (EntityBrowseContentProposal)items[i].getData();

			if( item.getType().equalsIgnoreCase( remoteFileObject.getType() ) &&
				item.getQualifiedName().equalsIgnoreCase( remoteFileObject.getQualifiedName() ) &&
				item.getComponent().equalsIgnoreCase( remoteFileObject.getComponent() ) 
			)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the type strings exactly and case-sensitively; any other type returns null and the
	 * icon cell stays empty.
	 */
	private Image getImage( EntityBrowseContentProposal remoteFileObject )
	{
		String type = remoteFileObject.getType();

		if( "DatabaseInterface".equals( type ) )
		{
			return m_imageDBI;
		}

		if( "Datastructure".equals( type ) )
		{
			return m_imageDS;
		}

		if( "FieldHelp".equals( type ) )
		{
			return m_imageFH;
		}

		if( "Language".equals( type ) )
		{
			return m_imageLanguage;
		}

		if( "OutInterface".equals( type ) )
		{
			return m_imageOut;
		}

		if( "Program".equals( type ) )
		{
			return m_imageProgram;
		}

		if( "ViewDefinition".equals( type ) )
		{
			return m_imageViewDef;
		}
		return null;
	}

	/**
	 * Returns the data of a row only when exactly one row is selected; none or several give null.
	 */
	public FileObject getRemoteFileObject()
	{
		TableItem[] selectedItems = getSelection();
		if( selectedItems != null && selectedItems.length == 1 )
		{
			return (FileObject)selectedItems[0].getData();
		}
		return null;
	}

	@Override
	public void dispose()
	{
		// The images were created for this instance alone in initImages, so they are released
		// together with the table.
		super.dispose();

		m_imageDBI.dispose();
		m_imageDS.dispose();
		m_imageFH.dispose();
		m_imageLanguage.dispose();
		m_imageOut.dispose();
		m_imageProgram.dispose();
		m_imageViewDef.dispose();
	}

	/**
	 * Collects the data of every row in table order, whether it is selected or not.
	 */
	public List<FileObject> getSelectedList()
	{
		List<FileObject> list = new ArrayList<FileObject>();

		TableItem[] items = getItems();
		for( int i = 0; i < items.length; i++ )
		{
			list.add( (FileObject)items[i].getData() );
		}
		return list;
	}

	public void setProject( Project project )
	{
		// Reloads all action logs, with every criterion null, on each call; only rows displayed
		// afterwards use the new logs.
		m_cachedLogs = ActionLogManager.listActionLogs( project.getMovexSystem(), null, null, null, null );
	}
}
