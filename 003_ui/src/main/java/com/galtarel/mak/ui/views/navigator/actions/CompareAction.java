/*
 * Compares two or three selected local or repository entities in the Eclipse compare editor. Each
 * item is wrapped in ComparableEntity, and XML files are prepared for diffing, before
 * ResourceCompareInput receives them. The editor opens only if the input accepts the selection.
 * The entry is offered when entity nodes are present, and it is enabled only when every selected
 * node is an entity and the count is 2 or 3.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.compare.ComparableEntity;
import com.galtarel.mak.ui.compare.CompareUtils;
import com.galtarel.mak.ui.compare.ResourceCompareInput;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UILocalEntity;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

public final class CompareAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(CompareAction.class);
	
	public CompareAction() {
		super("Each Other");
	}
	
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		UILocalEntity[] selectedLocalEntities = getLocalEntities(selection);
		Entity[] selectedEntities = getEntities(selection);

		// This repeats the enablement range, so the total must be 2 or 3. For example, 1 local
		// plus 3 entities gives 4, and the method returns without opening anything.
		if (selectedLocalEntities.length + selectedEntities.length < 2 ||
				selectedLocalEntities.length + selectedEntities.length > 3) {
			return;
		}
		// The array is sized to the exact total. Local entities fill it first and repository
		// entities after them, whatever their order in the selection.
		ComparableEntity[] comparableEntities = new ComparableEntity[selectedLocalEntities.length + selectedEntities.length];
		int index = 0;
		for (int i = 0; i < selectedLocalEntities.length; i++) {
			ComparableEntity comparable = new ComparableEntity(selectedLocalEntities[i]);
			comparableEntities[index++] = comparable;
			prepareInput(comparable);
		}
		for (int i = 0; i < selectedEntities.length; i++) {
			ComparableEntity comparable = new ComparableEntity(selectedEntities[i]);
			comparableEntities[index++] = comparable;
			prepareInput(comparable);
		}
		CompareConfiguration cc = new CompareConfiguration();
		ResourceCompareInput input = new ResourceCompareInput(cc);
		// If setSelection returns false, the configuration is not initialised and no editor opens.
		if (input.setSelection(comparableEntities, Display.getDefault().getActiveShell())) {
			input.initializeCompareConfiguration();
			CompareUI.openCompareEditor(input);
		}
	}

	/**
	 * Only files whose extension equals "xml" exactly go through prepareForXMLDiff. A failure is
	 * logged and the comparison goes ahead with the file unprepared.
	 */
	private void prepareInput(ComparableEntity entity) {
		IFile file = entity.getFile();
		try {
			if ("xml".equals(file.getFileExtension())) {
				CompareUtils.prepareForXMLDiff(file);	
			}
		} catch (MAKException e) {
			LOGGER.error("Failed to prepare input for comparison for " + file, e);
		}
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		if (isInSelection(selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = isOnlySelection(selection, MAKUICst.ENTITY | MAKUICst.LOCAL_ENTITY);
			// A size above 1 and below 4 means exactly 2 or 3 selected elements.
			enable = enable && selection.size() > 1 && selection.size() < 4;
		}
		return enable;
	}
}
