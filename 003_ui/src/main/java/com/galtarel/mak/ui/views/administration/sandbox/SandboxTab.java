/*
 * Builds the Sandbox page of an administration tab folder: a multi-select tree showing the current
 * project's sandbox, with a context menu that offers Delete only when the first selected element
 * is a container other than the sandbox itself. The constructor builds the tab area, which creates
 * the tree viewer and hooks its menu, and only then creates the delete action; the menu is filled
 * when it opens, so the action exists by then. Delete removes each selected removable container
 * through its own delete method, writing to the shared console writer, then refresh re-reads and
 * re-expands the tree. projectChanged swaps the tree's input to the new project.
 */
package com.galtarel.mak.ui.views.administration.sandbox;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.sandbox.Sandbox;
import com.galtarel.mak.core.movex.sandbox.SandboxContainer;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.views.administration.AdministrationTab;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;

public final class SandboxTab implements AdministrationTab
{
	private Composite m_tabArea;
	private TreeViewer m_tree;
	private IAction m_deleteAction;

	public SandboxTab(final TabFolder tabFolder)
	{
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText("Sandbox");
		// createTabArea must run before anything touches m_tree, because it creates the viewer
		// that the context menu, getSelection and refresh rely on.
		m_tabArea = createTabArea(tabFolder);
		item.setControl(m_tabArea);
		m_deleteAction = createDeleteAction();
	}

	private Composite createTabArea(final TabFolder parent)
	{
		Composite tabArea = new Composite(parent, SWT.NONE);
		tabArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabArea.setLayout(new GridLayout(1, false));
		createSandboxNavigator(tabArea);
		createContextMenu();
		return tabArea;
	}

	protected void fillContextMenu(final IMenuManager mgr)
	{
		ITreeSelection selection = getSelection();
		// Only the first selected element decides whether Delete appears; run applies the same
		// test to every element.
		if (isRemovable(selection))
		{
			mgr.add(m_deleteAction);
		}
	}

	private boolean isRemovable(final ITreeSelection selection)
	{
		// A Sandbox is itself a SandboxContainer, so the second instanceof excludes the root node;
		// for a selection of a container followed by the sandbox, Delete still shows and run skips
		// the sandbox.
		if (selection.getFirstElement() != null
				&& selection.getFirstElement() instanceof SandboxContainer
				&& !(selection.getFirstElement() instanceof Sandbox))
		{
			return true;
		}
		return false;
	}

	private void createContextMenu()
	{
		MenuManager menuMgr = new MenuManager();
		// Clearing the menu on every show lets fillContextMenu rebuild it from the current
		// selection, so a Delete entry from an earlier selection never lingers.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(final IMenuManager mgr)
			{
				fillContextMenu(mgr);
			}
		});
		Menu menu = menuMgr.createContextMenu(m_tree.getControl());
		m_tree.getControl().setMenu(menu);
	}

	private IAction createDeleteAction()
	{
		IAction action = new Action()
		{
			public void run()
			{
				// Nothing is deleted unless the user confirms; cancelling leaves the tree
				// untouched.
				if (MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm", "Are you sure you want to remove the selected structure(s) from the sandbox?"))
				{
					ITreeSelection selection = getSelection();
					Iterator iter = selection.iterator();
					while (iter.hasNext())
					{
						Object object = iter.next();
						// Applied per element, so every selected container except the sandbox root
						// is deleted, not only the first one.
						if (object instanceof SandboxContainer && !(object instanceof Sandbox))
						{
							((SandboxContainer) object).delete(UIConsoleWriter2.getInstance());
						}
					}
					// One refresh after the loop updates the tree for all deletions together.
					refresh();
				}
			}
		};
		action.setText("Delete");
		action.setToolTipText(ToolTips.getString("delete"));
		action.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/delete.gif"));
		return action;
	}
	protected ITreeSelection getSelection()
	{
		return (ITreeSelection) m_tree.getSelection();
	}

	private void createSandboxNavigator(final Composite parent)
	{
		Tree structureTree = createTree(parent);
		m_tree = new TreeViewer(structureTree);
		m_tree.setContentProvider(new SandboxViewerContentProvider());
		m_tree.setLabelProvider(new SandboxViewerLabelProvider());
	}

	private Tree createTree(final Composite parent)
	{
		// SWT.MULTI lets several structures be selected and deleted in one action.
		Tree tree = new Tree(parent, SWT.MULTI);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return tree;
	}

	public void handleFilterAction(final Action filterAction)
	{
		// not supported by this tab.
	}

	public void refresh()
	{
		m_tree.refresh();
		// Expanding after each refresh keeps every level of the sandbox visible, including nodes
		// that were just re-read.
		m_tree.expandAll();
	}

	public void projectChanged(final Project project)
	{
		// Setting the input makes the viewer call the content provider's getElements with this
		// project.
		m_tree.setInput(project);
		m_tree.expandAll();
	}
}
