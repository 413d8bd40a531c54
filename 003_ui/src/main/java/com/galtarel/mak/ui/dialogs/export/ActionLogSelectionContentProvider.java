/*
 * Feeds a viewer the action log entries currently selected in an ExportData and keeps the viewer
 * current by observing that ExportData. inputChanged records the viewer and moves the observer
 * registration from the old input to the new one. update then refreshes the viewer whenever
 * ExportData notifies, which it does after each selection change, and dispose drops the
 * registration.
 */
package com.galtarel.mak.ui.dialogs.export;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class ActionLogSelectionContentProvider implements IStructuredContentProvider, Observer {
    private Viewer m_viewer;
    private ExportData m_exportHandler;

    @Override
    public Object[] getElements(Object inputElement) {
        m_exportHandler = (ExportData)inputElement;
        // Registering again on every call is harmless because java.util.Observable does not add an
        // observer it already holds.
        m_exportHandler.addObserver(this);
        return m_exportHandler.listSelectedEntries();
    }

    @Override
    public void dispose() {
        if(m_exportHandler != null) {
            m_exportHandler.deleteObserver(this);
        }
    }
    
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        m_viewer = viewer;
        // The viewer is stored before this early return, so an unchanged input still leaves a
        // viewer to refresh.
        if(oldInput==newInput) {
            return;
        }
        if(oldInput != null) {
            ((ExportData)oldInput).deleteObserver(this);
        }
        if(newInput != null) {
            m_exportHandler = (ExportData)newInput;
            m_exportHandler.addObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive before inputChanged has supplied a viewer are ignored.
        if(m_viewer != null) {
            m_viewer.refresh();
        }
    }
}
