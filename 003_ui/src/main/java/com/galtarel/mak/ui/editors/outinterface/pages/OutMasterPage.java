/*
 * Builds the master side of a master/details form for the out interface model: a multi-select tree
 * and a vertical toolbar of add, import, copy, cut, paste and delete actions. One listener handles
 * every tree selection change. It first asks the current details page to validate; on failure it
 * reselects the edited object and withholds the selection. Otherwise it commits pending edits,
 * forwards the selection to the managed form and recomputes which actions are enabled. The
 * clipboard list and cutting flag live here for the copy, cut and paste actions, which receive
 * this page. Details pages are registered per model implementation class.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.fom.xml.impl.FieldTypeImpl;
import com.galtarel.mak.fom.xml.impl.PageRecordFormatTypeImpl;
import com.galtarel.mak.fom.xml.impl.PageTypeImpl;
import com.galtarel.mak.fom.xml.impl.RecordFormatTypeImpl;
import com.galtarel.mak.fom.xml.impl.RecordFormatsTypeImpl;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.editors.outinterface.actions.AddAction;
import com.galtarel.mak.ui.editors.outinterface.actions.CopyAction;
import com.galtarel.mak.ui.editors.outinterface.actions.CutAction;
import com.galtarel.mak.ui.editors.outinterface.actions.DeleteAction;
import com.galtarel.mak.ui.editors.outinterface.actions.ImportAction;
import com.galtarel.mak.ui.editors.outinterface.actions.PasteAction;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Master page for out interface. Contains the tree viewer 
 * which holds the form.
 */
public class OutMasterPage extends MasterDetailsBlock implements IMasterViewer
{

	/**
	 * Created in createViewer, handed to the editor, and returned by getViewer.
	 */
	protected TreeViewer		m_viewer;
	protected OutInterfaceEditor	m_editor;

	/**
	 * Filled through setClipBoard by the actions that receive this page. It is null until first
	 * set, and paste stays disabled while it is null or empty.
	 */
	private List			m_clipBoard;
	/**
	 * Only stored and returned here; this class never reads it for its own decisions.
	 */
	private boolean			m_isCutting;

	/**
	 * Kept in a field so it can be detached and reattached around a programmatic reselection.
	 */
	private ISelectionChangedListener m_viewerSelectionChangedListener;

	/**
	 * All six actions are created in makeActions, start disabled, and are switched only by
	 * updateActionStates.
	 */
	private DeleteAction m_deleteAction;
	private AddAction m_addAction;
	private ImportAction m_importAction;
	private CopyAction m_copyAction;
	private CutAction m_cutAction;
	private PasteAction m_pasteAction;

	public OutMasterPage(OutInterfaceEditor editor)
	{
		m_editor = editor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.
	 * ui.forms.IManagedForm, org.eclipse.swt.widgets.Composite)
	 */
	protected final void createMasterPart(final IManagedForm managedForm,
			Composite parent)
	{

		final FormToolkit toolkit = managedForm.getToolkit();
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText("Out Interface Objects");
		section.marginWidth = 10;
		section.marginHeight = 5;

		Composite client = toolkit.createComposite(section, SWT.WRAP);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		client.setLayout(layout);
		// SWT.MULTI allows multi-selection, which the copy, cut and add rules in
		// updateActionStates depend on.
		Tree t = toolkit.createTree(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		gd.widthHint = 100;
		t.setLayoutData(gd);
		toolkit.paintBordersFor(client);

		// Buttons
		Composite buttons = toolkit.createComposite(client, SWT.WRAP);
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		buttons.setLayoutData(gd);
		layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		buttons.setLayout(layout);

		// Create tree viewer fill with objects
		TreeViewer viewer = createViewer(t);
		m_editor.setViewer(viewer);
		// Create actions
		makeActions();

		// Must follow makeActions, because addActions wraps the action fields in contribution
		// items.
		createInFormToolBarManager(buttons, toolkit, SWT.FLAT | SWT.VERTICAL);

		section.setClient(client);
		final SectionPart spart = new SectionPart(section);
		managedForm.addPart(spart);
		// Validation gates navigation: the selection is only forwarded to the details part when
		// the page being left accepts its input.
		m_viewerSelectionChangedListener = new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				DetailsPart part = getCurrentDetailsPart();

				boolean inputOk = true;

				if (part.getCurrentPage() instanceof IValidatableDetails)
				{
					IValidatableDetails details = (IValidatableDetails) part.getCurrentPage();
					Object editedObject = details.getObject();

					// An object already deleted from the model is not validated, so deleting the
					// edited item never blocks moving to another node.
					if (m_editor.getModelManager().isDeleted(details.getObject()))
					{
						inputOk = true;
					}
					else
					{
						inputOk = details.checkInput();
						if (!inputOk && editedObject != null)
						{
							// The listener is detached so that putting the selection back on the
							// edited object does not re-enter this validation.
							removeViewerSelectionChangedListener();
							m_viewer.setSelection(new StructuredSelection(editedObject));
							addViewerSelectionChangedListener();
						}
					}
				}

				if (inputOk)
				{
					// Pending edits are written to the model before the details part switches to
					// the new selection.
					if (part.isDirty()) part.commit(true);
					managedForm.fireSelectionChanged(spart, event.getSelection());
					// The viewer's current selection drives the enablement rules, and they are
					// recomputed only when the input was valid.
					updateActionStates((IStructuredSelection) m_viewer.getSelection());
				}
				// Saving is allowed or blocked according to the result of the last validation.
				m_editor.setPerformSave(inputOk);
			}
		};
		viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);
	}

	public final void removeViewerSelectionChangedListener()
	{
		m_viewer.removeSelectionChangedListener(m_viewerSelectionChangedListener);
	}

	public final void addViewerSelectionChangedListener()
	{
		m_viewer.addSelectionChangedListener(m_viewerSelectionChangedListener);
	}

	public final DetailsPart getCurrentDetailsPart()
	{
		// Returns the details part inherited from MasterDetailsBlock.
		return detailsPart;
	}

	private void addActions(ToolBarManager manager)
	{
		// The order of these additions is the top-to-bottom button order in the vertical toolbar.
		manager.add(new ActionContributionItem(m_addAction));
		manager.add(new ActionContributionItem(m_importAction));
		manager.add(new ActionContributionItem(m_copyAction));
		manager.add(new ActionContributionItem(m_cutAction));
		manager.add(new ActionContributionItem(m_pasteAction));
		manager.add(new ActionContributionItem(m_deleteAction));
	}

	protected final ToolBarManager createInFormToolBarManager(Composite parent,
				FormToolkit toolkit, int style)
	{
		ToolBarManager manager = new ToolBarManager(style);

		addActions(manager);

		ToolBar tb = manager.createControl(parent);
		// Adapting gives the toolbar the form toolkit's colours so it matches the section.
		toolkit.adapt(tb);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		tb.setLayoutData(gd);
		return manager;
	}

	private void makeActions()
	{
		// Action for adding out interface objects
		m_addAction = new AddAction(m_editor, "add");
		m_addAction.setText("Add");
		m_addAction.setToolTipText("Add");
		m_addAction.setEnabled(false);

		// Action for importing
		m_importAction = new ImportAction(m_editor, "Import");
		m_importAction.setText("Import");
		m_importAction.setToolTipText("Import");
		m_importAction.setEnabled(false);

		// Action for copying records and fields
		m_copyAction = new CopyAction(m_editor, this, "copy");
		m_copyAction.setText("Copy");
		m_copyAction.setToolTipText("Copy");
		m_copyAction.setEnabled(false);

		// Action for cutting records and fields
		m_cutAction = new CutAction(m_editor, this, "cut");
		m_cutAction.setText("Cut");
		m_cutAction.setToolTipText("Cut");
		m_cutAction.setEnabled(false);

		// Action for pasting records and fields
		m_pasteAction = new PasteAction(m_editor, this, "paste");
		m_pasteAction.setText("Paste");
		m_pasteAction.setToolTipText("Paste");
		m_pasteAction.setEnabled(false);

		// Action for deleting out interface objects
		m_deleteAction = new DeleteAction(m_editor, "delete");
		m_deleteAction.setText("Delete");
		m_deleteAction.setToolTipText("Delete");
		m_deleteAction.setEnabled(false);

	}

	protected final TreeViewer createViewer(Tree tree)
	{
		m_viewer = new TreeViewer(tree);
		// Hash lookup speeds up mapping model objects to tree items, for example when setSelection
		// is given the edited object.
		m_viewer.setUseHashlookup(true);
		m_viewer.setContentProvider(new OutInterfaceContentProvider());
		m_viewer.setLabelProvider(new OutInterfaceLabelProvider(this));
		// The tree root is the model manager's base object.
		m_viewer.setInput(m_editor.getModelManager().getBase());
		return m_viewer;
	}

	/**
	 * Turn on and off the actions, depending of the selected value in the tree.
	 * 
	 * @param selection
	 */
	protected final void updateActionStates(IStructuredSelection selection)
	{
		// Example: one field selected enables copy, cut and delete only. One record format named
		// "NewRec" enables import, copy, delete and, if the clipboard holds fields, paste; add
		// stays disabled.
		boolean multiSelect = selection.size() > 1;
		boolean isEmpty = selection.isEmpty();
		boolean isIdenticalType = isIdenticalType(selection);
		boolean containsPage = false;
		boolean containsFields = false;
		boolean containsFolders = false;
		boolean containsRecordFormat = false;

		Class firstElementClass = getFirstElementClass(selection);

		boolean isNewRecordFormat = false;
		Iterator nodes = selection.iterator();
		while (nodes.hasNext())
		{
			Object node = nodes.next();
			if (node instanceof FieldType)
			{
				containsFields = true;
			}
			else if (node instanceof RecordFormatType)
			{
				containsRecordFormat = true;
				// The flag is overwritten for each record format, so the last one in the selection
				// decides it.
				isNewRecordFormat = isNewRecordFmt(node);
			}
			else if (node instanceof PageType)
			{
				containsPage = true;
			}
			else if ((node instanceof RecordFormatsType) || (node instanceof PagesType))
			{
				// Folder nodes are the record-formats and pages containers.
				containsFolders = true;
			}
		}

		// Add actions enabled
		boolean allowAdd = getAllowAdd(multiSelect, isEmpty, containsFields,
					containsFolders, containsRecordFormat, containsPage, isNewRecordFormat);
		m_addAction.setEnabled(allowAdd);

		// Import actions enabled
		boolean allowImport = getAllowImport(multiSelect, containsRecordFormat);
		m_importAction.setEnabled(allowImport);

		// Copy actions enabled
		boolean allowCopy = getAllowCopy(multiSelect, isIdenticalType, containsFields,
					containsFolders, containsRecordFormat);
		m_copyAction.setEnabled(allowCopy);

		// Cut action enabled
		boolean allowCut = getAllowCut(isIdenticalType, containsFields, containsFolders);
		m_cutAction.setEnabled(allowCut);

		// Paste actions enabled
		boolean allowPaste = getAllowPaste(multiSelect, firstElementClass);
		m_pasteAction.setEnabled(allowPaste);

		// Delete actions enabled
		m_deleteAction.setEnabled(!isEmpty && !containsFolders);
	}

	private boolean getAllowImport(boolean multiSelect, boolean containsRecordFormat)
	{
		// Needs a single-element selection that is a record format.
		if (!multiSelect && containsRecordFormat)
		{
			return true;
		}
		return false;
	}

	private boolean isNewRecordFmt(Object node)
	{
		// The prefix test is case-sensitive, so a name such as "newRec" does not match.
		if(((RecordFormatType)node).getName().startsWith("New")){
			return true;
		}
		return false;
	}

	private Class getFirstElementClass(IStructuredSelection selection)
	{
		// Object.class stands for an empty selection and matches neither paste target.
		Class firstElementClass = Object.class;
		if (!selection.isEmpty())
		{
			firstElementClass = selection.getFirstElement().getClass();
		}
		return firstElementClass;
	}

	private boolean getAllowCut(boolean isIdenticalType, boolean containsFields, boolean containsFolders)
	{
		// isIdenticalType plus a field means every selected node has the field's class, so cut
		// covers one or more fields only.
		if (!containsFolders && containsFields && isIdenticalType)
		{
			return true;
		}
		return false;
	}

	private boolean getAllowPaste(boolean multiSelect, Class firstElementClass)
	{
		// Fields can be pasted only onto a single record format, and records only onto a single
		// record-formats folder. The comparison is on the exact implementation class, not
		// instanceof.
		boolean basicPasteReq = !multiSelect && (m_clipBoard != null) && (m_clipBoard.size() > 0);
		boolean pasteFieldsReq = OutModelManager.instanceofField(m_clipBoard)
					&& firstElementClass.equals(RecordFormatTypeImpl.class);
		boolean pasteRecordReq = OutModelManager.instanceofRecord(m_clipBoard)
					&& firstElementClass.equals(RecordFormatsTypeImpl.class);
		if (basicPasteReq && (pasteFieldsReq || pasteRecordReq))
		{
			return true;
		}
		return false;
	}

	private boolean getAllowCopy(boolean multiSelect, boolean isIdenticalType, boolean containsFields,
				boolean containsFolders, boolean containsRecordFormat)
	{
		// Copy accepts either a lone record format or one or more fields that all share the same
		// class.
		if (!containsFolders && ((containsRecordFormat && !multiSelect)
					|| (containsFields && isIdenticalType)))
		{
			return true;
		}
		return false;
	}

	private boolean getAllowAdd(boolean multiSelect, boolean isEmpty, boolean containsFields,
				boolean containsFolders, boolean containsRecordFormat, boolean containsPage, boolean isNewRecordFormat)
	{
		// Add needs exactly one folder, record format or page node, and is refused when that node
		// is a record format whose name starts with "New".
		if (!isEmpty && !multiSelect && !containsFields && (containsFolders || containsRecordFormat || containsPage)
					&& !isNewRecordFormat)
		{
			return true;
		}
		return false;
	}

	private boolean isIdenticalType(IStructuredSelection selection)
	{
		boolean areOfIdenticalType = false;
		// Returns true only when the selection is non-empty and every element has the exact
		// runtime class of the first one; an empty or null selection gives false.
		if (selection != null && selection.size() > 0)
		{
			Object[] objects = selection.toArray();
			Object outObj1 = objects[0];
			for (int i=0; i<objects.length; i++)
			{
				Object outObj2 = objects[i];
				if (!outObj1.getClass().equals(outObj2.getClass()))
				{
					return false;
				}
			}
			areOfIdenticalType = true;
		}
		return areOfIdenticalType;
	}

	protected final void createToolBarActions(IManagedForm managedForm)
	{
		final SashForm sash = sashForm;
		final ScrolledForm form = managedForm.getForm();

		// The two radio actions switch the sash between side-by-side and stacked panes.
		// reflow(true) makes the form lay out again after the change.
		Action haction = new Action("hor", Action.AS_RADIO_BUTTON)
		{
			public void run()
			{
				sash.setOrientation(SWT.HORIZONTAL);
				form.reflow(true);
			}
		};
		haction.setChecked(true);
		haction.setToolTipText("Horizontal orientation");
		haction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_horizontal.gif"));

		Action vaction = new Action("ver", Action.AS_RADIO_BUTTON)
		{
			public void run()
			{
				sash.setOrientation(SWT.VERTICAL);
				form.reflow(true);
			}
		};
		vaction.setChecked(false);
		vaction.setToolTipText("Vertical orientation");
		vaction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/th_vertical.gif"));

		form.getToolBarManager().add(haction);
		form.getToolBarManager().add(vaction);
	}

	protected final void registerPages(DetailsPart details)
	{
		OutModelManager modelManager = m_editor.getModelManager();
		// Pages are keyed by implementation class and chosen by the selected object's class.
		// Folder nodes have no registered page.
		details.registerPage(FieldTypeImpl.class, new FieldDetails(m_editor));
		details.registerPage(RecordFormatTypeImpl.class, new RecordFormatDetails(m_editor));
		details.registerPage(PageRecordFormatTypeImpl.class, new PageRecordFormatDetails(modelManager, m_editor));
		details.registerPage(PageTypeImpl.class, new PageDetails(m_editor));
	}

	public final List getClipBoard()
	{
		// Returns the list itself, so the caller and this page share the same instance.
		return m_clipBoard;
	}

	public final void setClipBoard(List clipBoard)
	{
		m_clipBoard = clipBoard;
	}

	public final boolean isCutting()
	{
		return m_isCutting;
	}

	public final void setCutting(boolean cutting)
	{
		m_isCutting = cutting;
	}

	public final Viewer getViewer()
	{
		return m_viewer;
	}

}
