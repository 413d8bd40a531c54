/*
 * Supplies field-assist proposals for typed text. It builds a filter from the stored base filter
 * plus the text and asks the project's system for entities. It keeps those whose name starts with
 * the text, ignoring case, and sorts them by name and then type. It reports through the registered
 * listener whether anything matched. setProject and addEntityNotFoundListener are needed before
 * proposals are requested, because the listener is used on every call and without a project the
 * result is always empty.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public final class EntityBrowseProposalAdapter implements IContentProposalProvider
{
	/**
	 * Base filter passed to EntityBrowseWidget.createFilter together with the typed text on each
	 * request.
	 */
	private Map<String, Object> m_filter;
	private Project m_project;
	private IEntityBrowseMessageListener m_entityNotFoundListener;
	
	public EntityBrowseProposalAdapter( Map<String, Object> filter )
	{
		m_filter = filter;
	}

	/**
	 * Only the full contents are used; the caret position is ignored.
	 */
	public IContentProposal[] getProposals( String contents, int position )
	{
		// A wait cursor is shown while the listing runs, and the finally block clears it even if
		// the listing throws.
		Display.getDefault().getActiveShell().setCursor( new Cursor( Display.getDefault(), SWT.CURSOR_WAIT ) );
		try
		{
			final List list = new ArrayList();

			// With no project or empty text the query is skipped, but the listener is still
			// updated and an empty array is returned.
			if( m_project != null && contents != null && contents.length() > 0 )
			{
				Map<String, String> filter = EntityBrowseWidget.createFilter( m_filter, contents );

				MovexSystem movexSystem = m_project.getMovexSystem();
				Map<String, FileObject[]> fileObjectsMap = movexSystem.listEntities( filter, new NullProgressMonitor() );
				Iterator<String> iter = fileObjectsMap.keySet().iterator();
				while( iter.hasNext() )
				{
					String entityType = iter.next();
					FileObject[] fileObjects = fileObjectsMap.get( entityType );

					for( int i = 0; i < fileObjects.length; i++ )
					{
						// The length check keeps substring in range. For example, contents "ab"
						// matches name "ABC12", while name "A" is skipped without an exception.
						if( fileObjects[i].getName().length() >= contents.length() &&
							fileObjects[i].getName().substring( 0, contents.length() ).equalsIgnoreCase( contents ) )
						{
							list.add( makeContentProposal( entityType, fileObjects[i] ) );
						}
					}
				}
			}
			// Names are compared case-sensitively first, and type breaks ties. Two entries both
			// named "X", of types Program and Datastructure, come out Datastructure first.
			Collections.sort( list, 
				new Comparator()
				{
					public int compare( Object o1, Object o2 )
					{
						EntityBrowseContentProposal contentProposal1 = (EntityBrowseContentProposal)o1;
						EntityBrowseContentProposal contentProposal2 = (EntityBrowseContentProposal)o2;
						
						if( contentProposal1.getName().compareTo( contentProposal2.getName() ) == 0 )
						{
							return contentProposal1.getType().compareTo( contentProposal2.getType() );
						}
						return contentProposal1.getName().compareTo( contentProposal2.getName() );
					}
				} 
			);

			// Whitespace-only text still runs the query, but because the trimmed text is empty it
			// clears the message rather than showing it.
			if( contents != null && contents.trim().length() > 0 && list.size() == 0 )
			{
				m_entityNotFoundListener.setText( "No Entity that matches the search criteria was found." );
			}
			else
			{
				m_entityNotFoundListener.setText( "" );
			}
			
			// The array's element type is EntityBrowseContentProposal, so callers can cast its
			// elements back.
			return (IContentProposal[])list.toArray( new EntityBrowseContentProposal[list.size()] );
		}
		finally
		{
			Display.getDefault().getActiveShell().setCursor( null );
		}
	}
	
	
	IContentProposal makeContentProposal( String type, FileObject fileObject )
	{
		return new EntityBrowseContentProposal( m_project.getMovexSystem(), type, fileObject );
	}
	
	public void setProject( Project project )
	{
		m_project = project;
	}
	
	public void addEntityNotFoundListener( IEntityBrowseMessageListener listener )
	{
		m_entityNotFoundListener = listener;
	}
}
