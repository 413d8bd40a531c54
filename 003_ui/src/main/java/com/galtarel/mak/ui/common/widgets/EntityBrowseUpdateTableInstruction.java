/*
 * Instruction that refills a table from the context. It reads a map from entity type to file
 * objects under FILE_OBJECTS and the system under MOVEX_SYSTEM. run skips the work if it is
 * cancelled or the table has been disposed. Afterwards it always posts a reset of the shell cursor
 * to the workbench display. Each file object becomes one row with a type icon and one text joining
 * qualified name, component and type.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public final class EntityBrowseUpdateTableInstruction extends AbstractInstruction
{
	/**
	 * Passed to the superclass constructor; FILE_OBJECTS is also the context key that display
	 * reads.
	 */
	private static final String[] VARIABLE_NAMES = { "FILE_OBJECTS" };

	protected Shell m_shell;
	protected final Table m_table;

	private Image m_imageDBI;
	private Image m_imageDS;
	private Image m_imageFH;
	private Image m_imageLanguage;
	private Image m_imageOut;
	private Image m_imageProgram;
	private Image m_imageViewDef;
	private ListingThread m_listingThread;

	public EntityBrowseUpdateTableInstruction( Shell shell, Table table, Object family )
	{
		super( "Update table", VARIABLE_NAMES, true, family );

		m_shell = shell;
		m_table = table;

		initImages();
	}

	@Override
	public boolean isSystem()
	{
		return true;
	}

	@Override
	public IStatus run( Context context, IProgressMonitor monitor ) throws MAKException
	{
		try
		{
			// Cancellation and disposal are checked before the table is touched.
			if( !monitor.isCanceled() && m_table != null && !m_table.isDisposed() )
			{
				display( context );
			}
			return OK;
		}
		finally
		{
			monitor.done();

			// The cursor reset is posted asynchronously to the UI thread and runs however run
			// ends, including cancellation or an exception.
			PlatformUI.getWorkbench().getDisplay().asyncExec( 
				new Runnable()
				{
					@Override
					public void run()
					{
						if( m_shell != null && !m_shell.isDisposed() )
						{
							m_shell.setCursor( null );
						}
					}
				} 
			);
		}
	}

	/**
	 * SWT allows widget access only from its UI thread, and this method changes the table
	 * directly, so run must execute there.
	 */
	private void display( Context context )
	{
		MovexSystem movexSystem = (MovexSystem)context.get( "MOVEX_SYSTEM" );
		m_table.removeAll();
		Map<String, FileObject[]> map = (Map<String, FileObject[]>)context.get( "FILE_OBJECTS" );

		// Rows follow the map's iteration order, and within each type the order of its array.
		for( Map.Entry<String, FileObject[]> entry : map.entrySet() )
		{
			FileObject[] fileObjects = entry.getValue();

			for( int i = 0; i < fileObjects.length; i++ )
			{
				EntityBrowseContentProposal proposal = new EntityBrowseContentProposal( movexSystem, entry.getKey(), fileObjects[i] );
				// The field holds only the most recent row builder.
				m_listingThread = new ListingThread( proposal );
				// Executed synchronously on the calling thread, not started.
				m_listingThread.run();
			}
		}
	}

	/**
	 * Same type-to-icon mapping as the search table; an unrecognised type gives null.
	 */
	protected Image getImage( EntityBrowseContentProposal proposal )
	{
		String type = proposal.getType();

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
	 * Its run adds one row to the table; display calls run directly, so the row is added on the
	 * caller's thread.
	 */
	private class ListingThread extends Thread
	{
		private EntityBrowseContentProposal m_proposal;

		public ListingThread( EntityBrowseContentProposal proposal )
		{
			m_proposal = proposal;
		}

		@Override
		public void run()
		{
			// The row is appended at the end, and only columns 0 and 1 are set.
			TableItem item = new TableItem( m_table, SWT.NONE );
			item.setImage( 0, getImage( m_proposal ) );
			item.setText( 1, m_proposal.getQualifiedName() + " - " + m_proposal.getComponent() + " - " + m_proposal.getType() );
			item.setData( m_proposal );
		}
	}

	/**
	 * Each instruction instance loads its own set of icons from the plugin.
	 */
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
}
