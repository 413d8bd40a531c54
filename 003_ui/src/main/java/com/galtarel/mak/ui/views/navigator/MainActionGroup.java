package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.ui.views.navigator.actions.BuildProjectAction;
import com.galtarel.mak.ui.views.navigator.actions.CloseANAction;
import com.galtarel.mak.ui.views.navigator.actions.CloseProjectAction;
import com.galtarel.mak.ui.views.navigator.actions.CommitAction;
import com.galtarel.mak.ui.views.navigator.actions.CrossReferencesAction;
import com.galtarel.mak.ui.views.navigator.actions.DeleteAction;
import com.galtarel.mak.ui.views.navigator.actions.DeployANAction;
import com.galtarel.mak.ui.views.navigator.actions.DeployAction;
import com.galtarel.mak.ui.views.navigator.actions.EditMetaDataAction;
import com.galtarel.mak.ui.views.navigator.actions.ExportOutToDICAction;
import com.galtarel.mak.ui.views.navigator.actions.ImportToLocalAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenMdpBrowserTopLevelAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenProjectAction;
import com.galtarel.mak.ui.views.navigator.actions.PreviewFieldHelpAction;
import com.galtarel.mak.ui.views.navigator.actions.ProjectPropertiesAction;
import com.galtarel.mak.ui.views.navigator.actions.RefreshProjectAction;
import com.galtarel.mak.ui.views.navigator.actions.SetActionNumberAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;

/**
 * The main actionGroup building up the context menu of the MAK navigator.
 */
public final class MainActionGroup extends ActionGroup {

	/** Action of opening a MDP or a text file. */
	private OpenAction m_openAction = new OpenAction();

	/** Action of building a project. */
	private BuildProjectAction m_buildProjectAction = new BuildProjectAction();
	/** Delete MDP file components action. */
	private DeleteAction m_deleteAction;

	/** deployAction. */
	private DeployAction m_deployAction;
	private ImportToLocalAction m_importToLocalAction;
	private ExportOutToDICAction m_exportOutToDicAction;

	private PreviewFieldHelpAction m_previewFiedHelpAction;

	/** Commit Action. */
	private CommitAction m_commitAction;

	/** DeployAction for Action Numbers. */
	private DeployANAction m_deployANAction;

	/** The group of actions that comprises the lock and get locked actions. */
	private LockActionGroup m_lockActionGroup;

	/** Action of running Cross References. */
	private CrossReferencesAction m_crossReferencesAction;

	/** The group of actions that comprises the different gets. */
	private GetActionGroup m_getActionGroup;

	/** The group of actions that comprises the new actions. */
	private NewActionGroup m_newActionGroup;

	/** The group of actions that comprises the export actions. */
	private ExportActionGroup m_exportActionGroup;

	/** The group of Verification Area related actions. */
	private VerificationAreatActionGroup m_verificationAreatActionGroup;

	/** Refresh action. */
	private RefreshProjectAction m_refreshAction = new RefreshProjectAction();

	/** The group of actions that comprises the compare with actions. */
	private CompareWithActionGroup m_compareWithActionGroup;

	/** The group of actions that comprises the replace with actions. */
	private ReplaceWithActionGroup m_replaceWithActionGroup;

	/** The group of actions that comprises the tool actions. */
	private ToolsActionGroup m_toolsActionGroup;

	private CloseProjectAction m_closeProjectAction;

	/** Project properties action. */
	private ProjectPropertiesAction m_projectPropertiesAction;

	/** Open Project action. */
	private OpenProjectAction m_openProjectAction = new OpenProjectAction();

	private EditMetaDataAction m_editFHMetaDataAction;

	private CloseANAction m_closeANAction;

	/** Set Action Number action. */
	private SetActionNumberAction m_setActionNumberAction;

	/** Open MDP Browser. */
	private OpenMdpBrowserTopLevelAction m_mdpAction;

	/**
	 * Constructor for MainActionGroup.
	 */
	public MainActionGroup() {

		// Create actions here and set them when context changes
		m_closeProjectAction = new CloseProjectAction();

		m_importToLocalAction = new ImportToLocalAction();

		m_deleteAction = new DeleteAction();
		m_deployAction = new DeployAction();
		m_lockActionGroup = new LockActionGroup();
		m_crossReferencesAction = new CrossReferencesAction();
		m_mdpAction = new OpenMdpBrowserTopLevelAction();
		m_exportOutToDicAction = new ExportOutToDICAction();
		m_getActionGroup = new GetActionGroup();
		m_newActionGroup = new NewActionGroup();
		m_exportActionGroup = new ExportActionGroup();
		m_deployANAction = new DeployANAction();
		m_compareWithActionGroup = new CompareWithActionGroup();
		m_replaceWithActionGroup = new ReplaceWithActionGroup();
		m_toolsActionGroup = new ToolsActionGroup();
		m_projectPropertiesAction = new ProjectPropertiesAction();

		// With LPD disabled, these stay null. Every use below is behind the same LPD.isEnabled()
		// check, so any new use needs that guard too, and the flag must not change while the group
		// is alive.
		if (LPD.isEnabled()) {
			m_previewFiedHelpAction = new PreviewFieldHelpAction();
			m_editFHMetaDataAction = new EditMetaDataAction();
		}
		// This action is created in both modes, unlike the two above it.
		m_setActionNumberAction = new SetActionNumberAction();

		if (LPD.isEnabled()) {
			m_verificationAreatActionGroup = new VerificationAreatActionGroup();
			m_closeANAction = new CloseANAction();
			m_commitAction = new CommitAction();
		}

	}

	/**
	 * Set the selectedItem and context for Actions and ActionGroups.
	 */
	public void setContext(ActionContext context) {
		// Only the action groups receive the context; the single actions get the selection passed
		// directly in addToMenu.
		super.setContext(context);

		// The following action groups need to know the context
		m_lockActionGroup.setContext(context);
		m_getActionGroup.setContext(context);
		m_newActionGroup.setContext(context);
		m_exportActionGroup.setContext(context);
		m_compareWithActionGroup.setContext(context);
		m_replaceWithActionGroup.setContext(context);
		m_toolsActionGroup.setContext(context);
		if (LPD.isEnabled()) {
			// This group is null without LPD, hence the guard.
			m_verificationAreatActionGroup.setContext(context);
		}
	}

	/**
	 * Fill the context menu with menuItems and their actions.
	 */
	public void fillContextMenu(IMenuManager menu) {

		super.fillContextMenu(menu);
		// The navigator sets a context holding the tree selection before calling this, so
		// getContext() is not null here.
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();

		// The order of these calls is the order of the menu items. Each action decides for itself,
		// from the selection, whether to add an item.
		m_openAction.addToMenu(menu, selection);

		m_buildProjectAction.addToMenu(menu, selection);

		m_refreshAction.addToMenu(menu, selection);

		m_importToLocalAction.addToMenu(menu, selection);

		m_deployAction.addToMenu(menu, selection);

		m_deleteAction.addToMenu(menu, selection);

		m_exportOutToDicAction.addToMenu(menu, selection);

		m_openProjectAction.addToMenu(menu, selection);

		m_closeProjectAction.addToMenu(menu, selection);

		if (LPD.isEnabled()) {
			m_previewFiedHelpAction.addToMenu(menu, selection);
			m_editFHMetaDataAction.addToMenu(menu, selection);
		}

		menu.add(new Separator());

		m_setActionNumberAction.addToMenu(menu, selection);
		m_lockActionGroup.fillContextMenu(menu);
		menu.add(new Separator());
		m_crossReferencesAction.addToMenu(menu, selection);
		m_mdpAction.addToMenu(menu, selection);
		menu.add(new Separator());
		m_getActionGroup.fillContextMenu(menu);
		m_newActionGroup.fillContextMenu(menu);
		m_exportActionGroup.fillContextMenu(menu);

		// DeployANAction is added in both branches; LPD only adds Commit before it and CloseAN
		// after it.
		if (LPD.isEnabled()) {
			m_commitAction.addToMenu(menu, selection);
			m_deployANAction.addToMenu(menu, selection);
			m_closeANAction.addToMenu(menu, selection);
		} else {

			m_deployANAction.addToMenu(menu, selection);
		}

		menu.add(new Separator());

		// The "additions" group is where items contributed through the registered context menu
		// appear, fenced by separators on both sides.
		menu.add(new Separator("additions"));
		menu.add(new Separator());

		m_compareWithActionGroup.fillContextMenu(menu);
		m_replaceWithActionGroup.fillContextMenu(menu);

		menu.add(new Separator());

		m_toolsActionGroup.fillContextMenu(menu);

		// This group exists only with LPD, so its fill must keep the same guard as its creation.
		if (LPD.isEnabled()) {
			m_verificationAreatActionGroup.fillContextMenu(menu);
		}

		menu.add(new Separator());
		m_projectPropertiesAction.addToMenu(menu, selection);
	}
}
