/*
 * Holds the browser's search criteria and, as an Observable, tells registered observers when some
 * of them change. The project, component, position-on and entity-type setters take a notify flag
 * and pass it to doNotifyObservers. The sort column, direction, status, maintenance program and
 * date setters only store their value and never notify. Observers receive this object itself as
 * the update argument.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;

import java.util.Observable;

public class BrowserViewSearchData extends Observable  {
    
    private Project m_project;
    private String[] m_components;
    private String m_positionOn;
    private String[] m_entityTypes;
    private FieldHelpStatus[] m_status;
    private String[] m_maintPgm;
    private BrowserViewFieldHelpDateData m_fhData;
    private int m_column;
    private int m_direction;    

    /**
     * Passing false lets a caller set several criteria and then notify once with
     * doNotifyObservers(true).
     */
    public final void setProject(Project selection, boolean notify) {
        m_project = selection;
        doNotifyObservers(notify);
    }
    
    public final void setComponents(String[] selection, boolean notify) {
        m_components = selection;
        doNotifyObservers(notify);
    }

    public final void setPositionOn(String text, boolean notify) {
        m_positionOn = text;
        doNotifyObservers(notify);
    }

    public final void setEntityType(String[] selection, boolean notify) {
        m_entityTypes = selection;
        doNotifyObservers(notify);
    }
    
    public final Project getProject() {
        return m_project; 
    }
    
    public final String[] getComponents() {
        return m_components;
    }

    public final String getPositionOn() {
        return m_positionOn;
    }

    public final String[] getEntityTypes() {
        return m_entityTypes;
    }
    
    public final FieldHelpStatus[] getStatus() {
        return m_status;
    }
    public final String[] getMaintPgms() {
        return m_maintPgm;
    }
    public final BrowserViewFieldHelpDateData getFieldHelpDate() {
        // Created on first request, so this getter never returns null, even after
        // setFieldHelpDate(null).
        if (m_fhData == null) {
            m_fhData = new BrowserViewFieldHelpDateData();
        }
        return m_fhData;
    }

    public final void doNotifyObservers(boolean notify) {
        
        if (notify) {
            // Observable notifies only while its changed flag is set, and notifyObservers clears
            // it again, so each notifying call needs its own setChanged.
            this.setChanged();
            this.notifyObservers(this);
        }
    }

    public final int getColumn() {
        return m_column;
    }

    public final void setColumn(int column) {
        m_column = column;
    }

    public final int getDirection() {
        return m_direction;
    }

    public final void setDirector(int direction) {
        m_direction = direction;
    }

    public final void setStatus(FieldHelpStatus[] status) {
        m_status = status;
    }

    public final void setMaintPgms(String[] maintPgm) {
        m_maintPgm = maintPgm;
    }

    public final void setFieldHelpDate(
                            BrowserViewFieldHelpDateData fhData) {
        m_fhData = fhData;
    }
}
