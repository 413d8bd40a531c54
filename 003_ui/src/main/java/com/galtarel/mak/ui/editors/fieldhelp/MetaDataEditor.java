package com.galtarel.mak.ui.editors.fieldhelp;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IMasterDetailsFileEditor;
import com.galtarel.mak.ui.editors.fieldhelp.model.MetaDataModelManager;
import com.galtarel.mak.ui.editors.fieldhelp.pages.MetaDataMasterPage;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.FormUtils;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

/**
 * This class facilities the settings and status related information for
 * a field help file. The editor will be shown as a single page editor and
 * allows the view/modify of the heading and status data.
 *@stereotype Application
 *@checked 
 */
public class MetaDataEditor extends EditorPart implements IMasterDetailsFileEditor
{
	private static final Logger LOGGER = Logger.getLogger( MetaDataEditor.class );
	
	/** Base model */
	private MetaDataModelManager 		m_model;

	/** This is the master page hosted */
	private MetaDataMasterPage			m_masterPage;
		
	/** Input file */
	private IFile						m_file;
	
	/** true if editor is dirty */
	private boolean						m_dirty;
	
	/** form manager */
	private ManagedForm					m_managedForm;
	
	/**
	 * This method will be called when the user saves the file contents,
	 * which will involve the following model update steps. <br>
	 * <ul>
	 * <li> heading data update for the values if any </li>
	 * <li> status meta data update for the status attributes </li>
	 * </ul>
	 * @param monitor the progress monitor for this process
	 */
	public final void doSave(IProgressMonitor monitor)
	{			
		// Heading data is written first. The page is refreshed only after a status update, because
		// updateMetaData replaces the model's meta data object with a newly loaded one.
		try
		{
			monitor.beginTask( "Saving", 3000 );
			boolean newData = false;
			if ( m_masterPage.isHeadingUpdated() )
			{
				m_model.updateHeadingData();				
			}
			
			newData = false;
			if ( m_masterPage.isStatusUpdated() )
			{
				m_model.updateMetaData();
				monitor.worked( 1000 );				
				newData = true;
			}
			if ( newData )
			{
				/** will load the new values  */
				m_masterPage.refresh();				
				newData = false;
			}
			// This is reached only when both updates succeed. If either throws MAKException, the
			// error is only logged, the editor stays dirty and the monitor is not marked done.
			setDirty( false );
			monitor.done();
		}
		catch (MAKException me)
		{
			LOGGER.error("Failed to save meta data for "+m_file+".Error:"+me.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setDirty(boolean dirty)
	{
		m_dirty = dirty;
		// The property change fires even when the value is unchanged, so the workbench always
		// re-reads isDirty.
		firePropertyChange(PROP_DIRTY);
	}
	
	/**
	 * Will be disabled since we don't want to save this as new file
	 */
	public void doSaveAs()
	{
		//Not implemented here			
	}

	/**
	 * {@inheritDoc}
	 */
	public final void init(IEditorSite site, IEditorInput input) throws PartInitException 
	{
		// The editor accepts only file-backed input. Any other input type fails here with a
		// ClassCastException, before the site is set.
		IFileEditorInput fileEditorInput = (IFileEditorInput) input;
		m_file = fileEditorInput.getFile();
		
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		
		// The model reads the help file, the entity and the LPD properties at construction, so all
		// three are loaded when the editor opens.
		m_model = new MetaDataModelManager( m_file );
	}

	/**
	 * Returns the associated master page instance
	 * @return the masterpage instance
	 */
	public final MetaDataMasterPage getMasterPage()
	{
		return m_masterPage;
	}
	
	/**
	 * Returns the associated model for the editor
	 * @return the base model manager 
	 */
	public final MetaDataModelManager getModelManager()
	{
		return m_model;
	}
	
	/**
	 * Returns the file of the editor
	 * @return file under edit
	 */
	public final IFile getFile()
	{
		return m_file;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isDirty()
	{
		return m_dirty;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void dispose()
	{
		super.dispose();
		// Both fields are assigned only in createPartControl, so this assumes the controls were
		// created.
		m_managedForm.dispose();
		m_masterPage.dispose();
	}

	/**
	 * This method is not enabled/allowed for this editor
	 * @return false
	 */
	public final boolean isSaveAsAllowed()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void createPartControl(Composite parent)
	{
		//wrap the parent with form toolkit and scrolledform.
		FormToolkit toolkit = FormUtils.createToolkit( parent.getDisplay() );
		ScrolledForm form = toolkit.createScrolledForm(parent);
		//add it to the managed form
		m_managedForm = new ManagedForm(toolkit, form);
		form.setText( Labels.getString("MetaDataEditor.title.metadataeditor") );
	
		form.setBackgroundImage(MAKUIPlugin.getImageDescriptor(
				"icons/form_banner.gif").createImage()); //$NON-NLS-1$
				
		//we have one page now..Add it when you have more
		m_masterPage = new MetaDataMasterPage( this );
		m_masterPage.createContent( m_managedForm );		
	}

	/**
	 * Sets the focus
	 */
	public void setFocus() 
	{
		// Not implemented here.
	}
	
	/** 
	 * Will return the two column <code>GridLayout</code> of this editor
	 * page design.
	 * @return grid layout
	 */
	public static GridLayout getToggableLayout()
	{		
		// The layout has two columns with a margin of 5 on every side. Use
		// getToggableLayoutData(2) for a control spanning both columns.
		GridLayout glayout = new GridLayout();
		glayout.marginTop = 5;
		glayout.marginBottom = 5;
		glayout.marginLeft= 5;
		glayout.marginRight= 5;
		glayout.numColumns = 2;
		
		return glayout;
	}

	/** 
	 * Will return <code>GridData</code> layout of this editor page design.
	 * @param aSpan the column span this data has to take
	 * @return grid layout
	 */
	public static GridData getToggableLayoutData( final int aSpan )
	{
		// FILL_HORIZONTAL is overridden below by a left alignment. The control keeps its preferred
		// width while the cell still grabs the extra space.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = aSpan;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalIndent = 5;       
		data.horizontalAlignment = SWT.LEFT;
		
		return data;
	}
}
