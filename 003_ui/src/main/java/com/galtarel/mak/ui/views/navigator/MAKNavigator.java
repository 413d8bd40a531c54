package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.model.fieldhelp.FieldHelpUIEntityContainer;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.ui.views.navigator.actions.DeleteAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenAction;
import com.galtarel.mak.ui.views.navigator.dnd.EntityDragListener;
import com.galtarel.mak.ui.views.navigator.dnd.EntityDropAdapter;
import com.galtarel.mak.ui.views.navigator.filters.ActionNumberFilter;
import com.galtarel.mak.ui.views.navigator.filters.LockedFilter;
import com.galtarel.mak.ui.views.navigator.filters.MAKNavigatorFilter;
import com.galtarel.mak.ui.views.navigator.filters.UnlockedFilter;
import com.galtarel.mak.ui.wizards.common.IEntityData;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;

/**
 * The MAK Navigator view.
 */
public final class MAKNavigator extends ViewPart {

	/** Eclipse Workbench TreeViewer. */
	protected static TreeViewer treeViewer;

	/** Logger. */
	protected static final Logger LOG = Logger.getLogger(MAKNavigator.class);

	/** The current selection. */
	protected static IStructuredSelection currentSelection;

	/** A viewer filter. */
	protected ViewerFilter m_filter;

	/** The filter action. */
	protected IAction m_filterAction;

	/** The action group which defines the main context menu items. */
	private ActionGroup m_mainActionGroup;

	/** The list of filters. */
	private List<MAKNavigatorFilter> m_filters;

	/**
	 * Creates the filtered tree of the navigator with a multi-selection
	 * style, sets up drag and drop when LPD is enabled, and hooks the context
	 * menu, the double click, delete key and selection listeners and the
	 * filter action.
	 */
	public void createPartControl(Composite parent) {

		// A failure here is only logged, and the view is still built without the listeners.
		if (!EditorUtils.setupVersionStringListeners()) {
			LOG.warn("Failed to add change listener to Java editors for programs");
		}

		Composite composite = new Composite(parent, SWT.NONE);

		// With LPD the composite gets a one-column grid so the optional banner sits above the
		// tree; otherwise the tree fills the whole composite.
		if (LPD.isEnabled()) {
			useLPDLayout(composite);
		} else {
			composite.setLayout(new FillLayout());
		}

		// Add filtered tree
		FilteredTree filteredTree = new FilteredTree(composite, SWT.MULTI, new PatternFilter(), true);
		// set a layout to the tree with a spacing of 5
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		filteredTree.setLayout(layout);

		// set the background of the tree to the list background color
		filteredTree.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// The viewer is kept in a static field, so each new navigator instance replaces it, and
		// the static methods below always work on the most recently created tree.
		treeViewer = filteredTree.getViewer();

		treeViewer.setContentProvider(new MAKNavigatorContentProvider());
		treeViewer.setLabelProvider(new DecoratingLabelProvider(new MAKNavigatorLabelProvider(),
				PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));

		// Drag and drop exists only with LPD and only as a copy through the local selection
		// transfer, so entities move only inside this workbench.
		if (LPD.isEnabled()) {
			Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };

			treeViewer.addDragSupport(DND.DROP_COPY, types, new EntityDragListener(treeViewer));
			treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_DEFAULT, types, new EntityDropAdapter(treeViewer));
		}

		// If the project root cannot be read, everything after setInput is skipped: there is no
		// context menu, selection provider, click or key handling, or filter button, and the error
		// is only logged.
		try {
			treeViewer.setInput(WorkspaceUtil.getProjectRoot());

			// Create action group and context menu
			m_mainActionGroup = new MainActionGroup();
			// The action group must exist before the menu is first shown, because fillContextMenu
			// uses it without a null check.
			initContextMenu();

			// This must run before createFilterSelectionAction, which registers the filter action
			// on the site's selection provider.
			getSite().setSelectionProvider(treeViewer);
			hookDoubleClick();
			hookDeletePressed();
			singleClick();
			IToolBarManager tm = getViewSite().getActionBars().getToolBarManager();
			tm.add(createFilterSelectionAction());

		} catch (MAKException e) {
			LOG.error("Could not set the input to MAKNavigator.", e);
		}
	}

	private void useLPDLayout(Composite composite) {

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The banner is added only when the development property is set; otherwise the LPD layout
		// holds just the tree.
		if (LPD.isMAKDevelopmentFromProperty()) {
			Label banner = new Label(composite, SWT.NO_BACKGROUND);
			banner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			banner.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE));
			banner.setBackgroundImage(MAKUIPlugin.getImage("icons/form_banner.gif"));
			banner.setFont(new Font(composite.getDisplay(), "Arial", 10, SWT.BOLD));
			banner.setText("Development Mode");
			banner.setAlignment(SWT.CENTER);
			LOG.info("infor.mak.lpd.development is set to true. Starting in LPD Development Mode.");
		}
	}

	/**
	 * After each selection settles, the label of every selected TreeNode is refreshed so its text
	 * and decorations match its current state; other element types are ignored.
	 */
	private void singleClick() {
		treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();

				for (Iterator iter = selection.iterator(); iter.hasNext();) {
					Object obj = iter.next();
					if (obj instanceof TreeNode) {
						TreeNode node = (TreeNode) obj;
						treeViewer.update(node, null);
					}
				}
			}
		});
	}

	/**
	 * Enables a double click on a tree item to initiate opening.
	 */
	private void hookDoubleClick() {
		// A fresh OpenAction is built on every double click and given the current selection before
		// it runs.
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				OpenAction action = new OpenAction();
				action.selectionChanged((IStructuredSelection) treeViewer.getSelection());
				action.run();
			}
		});
	}

	/**
	 * Enables a delete keystroke to initiate delete from the workspace.
	 */
	private void hookDeletePressed() {
		treeViewer.getTree().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				// Only the DEL key code is checked, so DEL with any modifier also deletes.
				if (event.keyCode == SWT.DEL) {
					DeleteAction action = new DeleteAction();
					action.selectionChanged((IStructuredSelection) treeViewer.getSelection());
					action.run();

				}
			}

			public void keyReleased(KeyEvent event) {
			}
		});
	}

	/**
	 * Determines the editor from the file name, using the workbench editor
	 * registry to obtain the default editor registered for the given file
	 * name. Falls back to the system external editor.
	 */
	protected String getEditorId(String filename) {
		// If the registry has no default editor for the file name, the system external editor id
		// is returned instead.
		IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
		IEditorDescriptor descriptor = registry.getDefaultEditor(filename);
		if (descriptor != null) {
			return descriptor.getId();
		}
		return "org.eclipse.ui.systemExternalEditor";
	}

	/**
	 * Creates the menu item "Filters..."
	 * 
	 * @return IAction
	 */
	private IAction createFilterSelectionAction() {
		// The filters appear in the dialog in this order, and the action shares this list, so
		// enabling one in the dialog affects the same instance applied to the tree.
		m_filters = new ArrayList<MAKNavigatorFilter>();
		m_filters.add(new ActionNumberFilter(treeViewer));
		m_filters.add(new UnlockedFilter(treeViewer));
		m_filters.add(new LockedFilter(treeViewer));
		MAKNavigatorFilterSelectionAction action = new MAKNavigatorFilterSelectionAction(m_filters);
		getSite().getSelectionProvider().addSelectionChangedListener(action);
		// The button starts unchecked because no filter is enabled yet.
		action.setChecked(false);
		return action;
	}

	/**
	 * This needs createPartControl to have run and the input to be a TreeNode; if no matching
	 * UIEntity is found, the selection is left unchanged.
	 */
	public static void setSelectedEntity(Entity entity) {
		UIEntity uiEntity = getUIEntity(entity, (TreeNode) treeViewer.getInput());
		if (uiEntity != null) {
			treeViewer.setSelection(new StructuredSelection(uiEntity));
		}
	}

	/**
	 * This is a depth-first search that compares by identity and returns the first match, or null.
	 * It never descends below a UIEntity node.
	 */
	private static UIEntity getUIEntity(Entity entity, TreeNode parent) {

		for (Object element : parent.getChildren()) {
			TreeNode child = (TreeNode) element;
			if (child instanceof UIEntity) {
				UIEntity uiEntity = (UIEntity) child;
				if (uiEntity.getEntity() == entity) {
					return uiEntity;
				}
			} else {
				UIEntity uiEntity = getUIEntity(entity, child);
				if (uiEntity != null) {
					return uiEntity;
				}
			}
		}

		return null;
	}

	/**
	 * Designed only for selection in the Navigator
	 * Determines the currently selected Entity Container from the
	 * navigator selected element (so far only single selection).
	 */
	private static void internalDecode(Object element, IEntityData entityData) {
		if (element instanceof UIProject) {
			UIProject uiProject = (UIProject) element;
			entityData.setProject(uiProject.getProject());
		} else if (element instanceof UIComponent) {
			UIComponent uiComponent = (UIComponent) element;
			entityData.setProject(uiComponent.getProject());
			entityData.setComponent(uiComponent.getComponent().getName());
		} else if (element instanceof UIEntityContainer) {
			UIEntityContainer uiContainer = (UIEntityContainer) element;
			entityData.setEntityTypeName(uiContainer.getTypeName());
			entityData.setProject(uiContainer.getProject());
			entityData.setComponent(uiContainer.getContainer().getComponent().getName());
		} else if (element instanceof UIEntity) {
			UIEntity uiEntity = (UIEntity) element;
			entityData.setEntityTypeName(uiEntity.getEntity().getEntityContainer().getTypeName());
			entityData.setProject(uiEntity.getEntity().getEntityContainer().getComponent().getProject());
			entityData.setComponent(uiEntity.getEntity().getEntityContainer().getComponent().getName());
		} else if (element instanceof TreeNode) {
			if (element instanceof FieldHelpUIEntityContainer.LangNode) {
				FieldHelpUIEntityContainer.LangNode lang = (FieldHelpUIEntityContainer.LangNode) element;
				entityData.setLang(lang.getText());
			}
			Object parent = ((TreeNode) element).getParent();
			if (parent != null) {
				internalDecode(parent, entityData);
			}
		}

	}

	/**
	 * Only the first selected element is used; an empty selection gives null, which leaves
	 * entityData untouched.
	 */
	public static void decode(IStructuredSelection selection, IEntityData entityData) {
		Object element = selection.getFirstElement();
		internalDecode(element, entityData);
	}

	public void setFocus() {
	}

	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Initialize the context menu.
	 */
	private void initContextMenu() {
		// set the menu items context sensitive
		MenuManager menuManager = new MenuManager();
		// The menu is cleared and rebuilt by the listener each time it opens, so its items always
		// follow the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		Menu menu = menuManager.createContextMenu(treeViewer.getTree());
		treeViewer.getTree().setMenu(menu);
		// Registering the menu lets other plug-ins contribute items, which land in the "additions"
		// group added by MainActionGroup.
		getViewSite().registerContextMenu(menuManager, treeViewer);

	}

	/**
	 * Fill the contextMenu. This method is called when the contextMenu is invoked.
	 * The contextMenu has a dynamic content depending on the selected element.
	 * Therefore we need to create a new context and get the new selection and
	 * pass it to the action groups to fill the contextMenu with its menu items.
	 * 
	 * @param manager
	 *            the IMenuManager to create the contextMenu
	 */
	protected void fillContextMenu(IMenuManager manager) {
		// Create new action context and update the selection
		ActionContext context = new ActionContext(treeViewer.getSelection());
		// The context must be set before filling, because the sub-groups read the selection from
		// it.
		m_mainActionGroup.setContext(context);
		m_mainActionGroup.fillContextMenu(manager);
	}

}
