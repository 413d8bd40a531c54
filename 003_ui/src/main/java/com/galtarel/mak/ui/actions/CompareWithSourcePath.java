/*
 * Lets the user compare a selected program entity's workspace file with a candidate file found on
 * its system's source path. selectionChanged keeps the latest selection and enables the action
 * only for a single program entity, and run then posts doCompare to the UI thread. doCompare lists
 * candidate files and asks the user to pick one in SourcePathSelectionDialog. It copies the pick
 * into a timestamped folder under the configuration project's temp folder, prepares XML inputs and
 * opens a compare editor on the workspace file and the copy. Errors along the way are logged
 * rather than shown.
 */
package com.galtarel.mak.ui.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.compare.ComparableEntity;
import com.galtarel.mak.ui.compare.CompareUtils;
import com.galtarel.mak.ui.compare.ResourceCompareInput;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Compare the selected program entity with a matching file on the source path
 */
public final class CompareWithSourcePath implements IActionDelegate {

	/**
	 * Dialog for selecting the source path file to compare with
	 */
	public final class SourcePathSelectionDialog extends Dialog {
		/**
		 * The candidate files handed in by the constructor; the viewer takes this array directly
		 * as its input.
		 */
		private File[] m_sourceFiles;
		/**
		 * Set by okPressed from the viewer selection and read through getSelectedFile after the
		 * dialog closes; it stays null when the dialog is cancelled.
		 */
		private File m_compareSelection;
		/**
		 * Holds the viewer built in createDialogArea, so okPressed can read its selection.
		 */
		private StructuredViewer m_viewer;
		
		/**
		 * Dialog constructor 
		 * 
		 * @param parentShell
		 * @param matchingFiles
		 */
		public SourcePathSelectionDialog(final Shell parentShell, final File[] matchingFiles) {
			super(parentShell);
			// Adds SWT.RESIZE to the inherited shell style so the user can resize the dialog.
			setShellStyle(getShellStyle() | SWT.RESIZE );
			m_sourceFiles = matchingFiles;
		}

		
		@Override
		protected Control createDialogArea(final Composite parent) {
			// super.createDialogArea returns the standard dialog composite; the label and list go
			// into a child composite sized by setLayout.
			Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
			setLayout(composite);
			
			Label label = new Label(composite, SWT.NONE);
			label.setText("Select a file to compare with:");
			
			m_viewer = createList(composite);
			m_viewer.setContentProvider(createContentProvider());
			m_viewer.setInput(m_sourceFiles);
			
			// Double-clicking a file accepts it directly through okPressed.
			m_viewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(final DoubleClickEvent event) {
					okPressed();
				}
			});
			
			// OK starts disabled in createButtonsForButtonBar and is enabled on the first
			// selection change; it is not disabled again afterwards, so okPressed handles an empty
			// selection itself.
			m_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(final SelectionChangedEvent event) {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			});
			composite.pack();
			return composite;
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			super.createButtonsForButtonBar(parent);
			// The dialog builds its dialog area before the button bar, so OK exists here and
			// starts disabled until a file is chosen.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
		
		private ListViewer createList(final Composite composite) {
			// SWT.SINGLE allows one selected file, so getFirstElement in okPressed sees the only
			// choice.
			org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			list.setLayoutData(layoutData);	
			
			ListViewer viewer = new ListViewer(list);
			viewer.setLabelProvider(createListLabelProvider());
			return viewer;
		}
		
		/**
		 * Builds a one-column table viewer over the same files, with its own input, double-click
		 * and selection listeners, showing absolute paths through createTableLabelProvider.
		 */
		private TableViewer createTable(final Composite composite) {
			Table table = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			table.setLayoutData(layoutData);
			
			TableLayout layout = new TableLayout();
			// Weight 100 with a 400 pixel minimum width; as the only column it takes the whole
			// table width.
			addColumn("File", 100, 400, SWT.LEFT, table,
					layout);
			table.setLayout(layout);
			
			TableViewer viewer = new TableViewer(table);
			viewer.setLabelProvider(createTableLabelProvider());
			viewer.setInput(m_sourceFiles);

			viewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(final DoubleClickEvent event) {
					okPressed();
				}
			});
			
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(final SelectionChangedEvent event) {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			});
			composite.pack();
			return viewer;
		}
		
		@Override
		protected Button getButton(final int id) {
			return super.getButton(id);
		}
		
		@Override
		protected void okPressed() {
			// getFirstElement gives null for an empty selection, in which case the user is told
			// and the dialog stays open.
			m_compareSelection = (File) ((IStructuredSelection) m_viewer.getSelection()).getFirstElement();
			if(m_compareSelection == null) {
				MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "", "No source is selected");
				return;
			}
			super.okPressed();
		}
		
		private ILabelProvider createListLabelProvider() {
			
			return new ILabelProvider() {
				
				public Image getImage(final Object element) {
					return null;
				}
				
				public String getText(final Object element) {
					File file = (File) element;
					// Files are shown by absolute path, so candidates with the same name in
					// different directories can be told apart.
					return file.getAbsolutePath();
				}
				
				public void addListener(final ILabelProviderListener listener) {
				}
				
				public void dispose() {
				}
				
				public boolean isLabelProperty(final Object element, final String property) {
					return false;
				}
				
				public void removeListener(final ILabelProviderListener listener) {
				}
			};
		}
		
		private ITableLabelProvider createTableLabelProvider() {
			return new ITableLabelProvider() {
				
				public void removeListener(final ILabelProviderListener listener) {
				}
				
				public boolean isLabelProperty(final Object element, final String property) {
					return false;
				}
				
				public void dispose() {
				}
				
				public void addListener(final ILabelProviderListener listener) {
				}
				
				public String getColumnText(final Object element, final int columnIndex) {
					File file = (File) element;
					switch (columnIndex) {
					case 0:
						return file.getAbsolutePath();
					default:
						return "";
					}
				}
				
				public Image getColumnImage(final Object element, final int columnIndex) {
					return null;
				}
			};
		}
		
		private IContentProvider createContentProvider() {
			return new IStructuredContentProvider() {
				public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				}
				
				public void dispose() {
				}
				
				public Object[] getElements(final Object inputElement) {
					// The input is the File array passed to setInput, so the cast holds and the
					// array itself is returned as the elements.
					return (File[]) inputElement;
				}
			};
		}
		
		private void addColumn(final String heading, final int weight, final int minWidth, final int alignment, final Table table,
				final TableLayout layout) {
			// Width data goes to the TableLayout, which sizes columns when the table is laid out;
			// the TableColumn only gets its heading, alignment and resizability.
			layout.addColumnData(new ColumnWeightData(weight, minWidth, true));
			TableColumn col = new TableColumn(table, SWT.NONE);
			col.setText(heading);
			col.setAlignment(alignment);
			col.setResizable(true);
		}
		
		private void setLayout(final Composite composite) {
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Requests a 500 by 200 pixel area and a single grid column, so the label sits above
			// the list that fills the rest.
			layoutData.heightHint = 200;
			layoutData.widthHint = 500;
			composite.setLayoutData(layoutData);
			
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			composite.setLayout(layout);
		}


		public File getSelectedFile() {
			return m_compareSelection;
		}
		
	}
	
    private static final Logger LOGGER = Logger.getLogger(CompareWithSourcePath.class);
    
	/** The current selection */
	private IStructuredSelection m_currentSelection;

	@Override
	public void selectionChanged(final IAction action, final ISelection selection) {
		// Every selection change replaces the stored selection that doCompare later reads through
		// getStructuredSelection.
		m_currentSelection = (IStructuredSelection) selection;
		if (action != null) {
			setActionEnablement(action);
		}
	}

	private void setActionEnablement(final IAction action) {
		// Enabled only for exactly one selected element that is a UIEntity wrapping a
		// ProgramEntity, which is what lets doCompare cast its single entity to ProgramEntity.
		action.setEnabled(
				m_currentSelection.size() == 1 && 
				isComparableEntity(m_currentSelection.getFirstElement()));
	}

	private boolean isComparableEntity(final Object selected) {
		if(selected instanceof UIEntity) {
			return ((UIEntity) selected).getEntity() instanceof ProgramEntity;
		}
		return false;
	}

	@Override
	public void run(final IAction action) {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec queues the compare on the display thread and returns at once; the dialogs and
		// compare editor are opened from that queued runnable.
		display.asyncExec(new Runnable() {
			
			@Override
			public void run() {
				doCompare(display.getActiveShell(), action);
			}
		});
	}

	/**
	 * Perform the compare
	 * 
	 * @param shell The shell
	 * @param action The action
	 */
	protected void doCompare(final Shell shell, final IAction action) {
		try {
	        IStructuredSelection selection = getStructuredSelection();
	        // ActionUtil.getEntities drops elements that are not UIEntity nodes, so the count is
	        // checked again and anything other than one entity ends the compare silently.
	        Entity[] entities = ActionUtil.getEntities(selection);
	        
	        if(entities.length != 1) {
	        	return ;
	        }
	        ProgramEntity pgm = (ProgramEntity) entities[0];
	        MovexSystem system = entities[0].getMovexSystem();
	        
	        // Null means either no candidate was found, and the user was told, or the dialog was
	        // cancelled; in both cases nothing is copied.
	        File compareFile = getCompareFile(shell, system, pgm);
	        if(compareFile == null) {
	        	return ;
	        }
	        IFolder tempFolder = getTempFolder(entities[0]);
	        // The chosen source path file is copied into the workspace so both sides of the
	        // compare are IFile resources.
	        IFile compareCopy = getCompareCopyFrom(
	        		tempFolder, compareFile);
	        	        
	        // Workspace file first, source path copy second; the entities reach
	        // ResourceCompareInput in this order with these labels.
	        ComparableEntity[] comparableEntities = new ComparableEntity[] {
	        		new ComparableEntity(entities[0].getFileResource(), true, "Workspace file"),	
	        		new ComparableEntity(compareCopy, false, "Source path file"),
	        };
	        
	        for (ComparableEntity comparableEntity : comparableEntities) {
				// Only files with an xml extension are changed here; a failure is logged and the
				// compare goes on with that file unprepared.
				prepareInput(comparableEntity);
			}
	        CompareConfiguration cc = new CompareConfiguration();
	        ResourceCompareInput input = new ResourceCompareInput(cc);
	        
	        // The compare editor opens only if the input accepts the two entities; otherwise
	        // nothing is shown.
	        if(input.setSelection(comparableEntities, Display.getDefault().getActiveShell())) {
	        	input.initializeCompareConfiguration();
	        	CompareUI.openCompareEditor(input);
	        }
		} catch (MAKException e) {
			// Listing, copy and folder failures all end here in the log, with no dialog for the
			// user.
			LOGGER.error("Error comparing sources", e);
		}
	}

	/**
	 * Prompts the user to ask which file to compare and then returns the selected {@link File}
	 * 
	 * @param shell The shell
	 * @param system The {@link MovexSystem}
	 * @param entity The {@link Entity}
	 * 
	 * @return The selected file
	 * @throws MAKException In case of errors
	 */
	private File getCompareFile(final Shell shell,
			final MovexSystem system, final Entity entity) throws MAKException {
		// A null or empty result gives an information dialog and null, so doCompare stops.
		File[] matchingFiles = getMatchingFiles(system, entity);
		if(matchingFiles == null || matchingFiles.length < 1) {
			MessageDialog.openInformation(shell, "", "No matching files found on the source path");
			return null;
		}
		
		SourcePathSelectionDialog dlg = new SourcePathSelectionDialog(shell, matchingFiles);
		
		// Only the OK return gives a file; cancelling or closing the dialog gives null.
		if(dlg.open() == IDialogConstants.OK_ID) {
			return dlg.getSelectedFile();
		}
		return null;
	}

	/**
	 * Perform a listing to locate a list of {@link File}s that are candidates for comparison
	 * 
	 * @param system The {@link MovexSystem}
	 * @param entity The {@link Entity}
	 * @return The matching files
	 * 
	 * @throws MAKException In case of errors
	 */
	private File[] getMatchingFiles(final MovexSystem system, final Entity entity) throws MAKException {
		// Candidates are files whose whole path contains /component/version/ or /Fix/component/
		// followed by HFix, TFix or VFix. With component ABC and version 13, .../ABC/13/PGM and
		// .../Fix/ABC/TFix/PGM match, while .../ABC/12/PGM does not.
		try {
			// Create two patterns that should match the compare files
			Pattern p1 = Pattern.compile(".*/"+entity.getEntityContainer().getComponent().getName()+"/"+system.getVersion()+"/.*");
			Pattern p2 = Pattern.compile(".*/Fix/"+entity.getEntityContainer().getComponent().getName()+"/[HTV]Fix/.*");
			// The system lists programs by the entity's file name; only the path patterns narrow
			// them to this component.
			FileObject[] fileObjects = system.listPrograms(entity.getFileObject().getName(), new NullProgressMonitor());
			List<File> matchingFiles = new ArrayList<File>();
			for (FileObject fileObject : fileObjects) {
				if(p1.matcher(fileObject.getPath().toString()).matches() ||
					p2.matcher(fileObject.getPath().toString()).matches()) {
					matchingFiles.add(fileObject.getPath().toFile());
				}
			}
			return matchingFiles.toArray(new File[matchingFiles.size()]);
		} catch (MAKException e) {
			// Wrapped with a message naming the listing step, keeping the original exception as
			// the cause.
			throw new MAKException("Failed to list available source path entries", e);
		}
	}

	/**
	 * Get the current selection.
	 * 
	 * @return The current {@link IStructuredSelection}
	 */
	private IStructuredSelection getStructuredSelection() {
		return m_currentSelection;
	}
	
	/**
	 * Copy the source file into a new timestamped folder below the temp folder
	 * 
	 * @param tempFolder The temp folder
	 * @param sourceFile The file to copy
	 * @return A compare copy
	 * @throws MAKException
	 */
	private IFile getCompareCopyFrom(
			final IFolder tempFolder, final File sourceFile) throws MAKException {
		try {
			// A fresh folder named by the current time in milliseconds keeps repeated compares of
			// the same file apart; within the same millisecond the existing folder is reused and
			// the file overwritten.
			long timestamp = System.currentTimeMillis();
			IFolder folder = createFolder(tempFolder, ""+timestamp);
			
			IFile file = folder.getFile(sourceFile.getName());
			if(file.exists()) {
				// setContents with force true overwrites even if the resource is out of sync with
				// the file system; create is used when the file is new.
				file.setContents(FileUtils.openInputStream(sourceFile), true, false, new NullProgressMonitor());
			} else {
				file.create(FileUtils.openInputStream(sourceFile), true, new NullProgressMonitor());
			}
			// Both the copy and its folder are registered with java.io.File.deleteOnExit, so
			// removal is left until the JVM exits.
			file.getLocation().toFile().deleteOnExit();
			folder.getLocation().toFile().deleteOnExit();
			return file;
		} catch (MAKException e) {
			throw new MAKException("Failed to get compare copy "+sourceFile, e);
		} catch (CoreException e) {
			throw new MAKException("Failed to get compare copy "+sourceFile, e);
		} catch (IOException e) {
			throw new MAKException("Failed to get compare copy "+sourceFile, e);		
		}
	}
	
	/**
	 * @param entity The entity whose configuration project holds the temp folder
	 * @return The temp folder, created if it does not already exist
	 * @throws MAKException 
	 */
	private IFolder getTempFolder(final Entity entity) throws MAKException {
		try {
			// The temp folder sits directly in the entity's configuration project and is shared by
			// every compare.
			IFolder tempFolder = createFolder(entity.getProject().getConfigurationProject(), "temp");
			return tempFolder;
		} catch (CoreException e) {
			throw new MAKException(
					"Failed to create local tempfolder for SVN compare operation",
					e);
		}
	}
	
	/**
	 * Create the specified folder if it does not already exist
	 * 
	 * @param parent The folders parent
	 * @param name The folders name
	 * @return The created (or retrieved) folder
	 * @throws MAKException In case of error creating the folder
	 */
	private IFolder createFolder(final IContainer parent, final String name) throws MAKException {
		try {
			// A relative Path makes the folder a direct child of parent, and an existing folder is
			// returned unchanged.
			IFolder folder = parent.getFolder(new Path(name));
			if(!folder.exists()) {
				// force true creates the folder even if out of sync, and local true makes it exist
				// on disk too.
				folder.create(true, true, new NullProgressMonitor());
			}
			return folder;
		} catch (CoreException e) {
			throw new MAKException(
					"Failed to create folder "+name,
					e);
		}
	}
	
	/**
	 * If applicable, prepare the specified {@link ComparableEntity} for comparison
	 * 
	 * @param entity The {@link ComparableEntity}
	 */
	private void prepareInput(final ComparableEntity entity) {
		IFile file = entity.getFile();
		try {
			// getFileExtension has no dot and equals is case-sensitive, so only a lowercase xml
			// extension is prepared.
			if("xml".equals(file.getFileExtension())) {
				CompareUtils.prepareForXMLDiff(file);
			}
		} catch (MAKException e) {
			LOGGER.error("Failed to prepare input for comparison for "+file, e);
		}
	}
}
