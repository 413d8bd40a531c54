/*
 * Runs ConfigCollector against the active shell to produce the MAK info ZIP. The entry is added
 * for any selection, with no enablement check beyond the inherited one.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.util.ConfigCollector;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

public final class CreateMAKInfoZipAction extends AbstractNavigatorAction {
	
	public CreateMAKInfoZipAction() {
		super("Generate MAK Info File (ZIP)...");
	}
	
	@Override
	public void run() {
		ConfigCollector collector = new ConfigCollector();
		collector.collect(Display.getDefault().getActiveShell());	
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		selectionChanged(selection);
		menu.add(this);
	}
}
