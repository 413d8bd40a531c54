/*
 * Holds one connected entity split into type, component and entity name, plus the action logs
 * collected for it, and renders both as text.
 */
package com.galtarel.mak.core.m3;

import com.galtarel.mak.core.actionlog.ActionLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActionLogDependency {

    private String m_entity;

    private List<ActionLog> m_actions;

    private String m_type;

    private String m_component;

    /**
     * Splits at the first two dots: "A.B.C.D" gives type "A", component "B" and entity "C.D". With
     * fewer than two dots indexOf returns -1, and substring throws
     * StringIndexOutOfBoundsException.
     */
    public ActionLogDependency(String connectedEntity) {
	int start = 0;
	int stop = connectedEntity.indexOf('.');

	m_type = connectedEntity.substring(start, stop);
	start = stop + 1;
	stop = connectedEntity.indexOf('.', start);
	m_component = connectedEntity.substring(start, stop);

	start = stop + 1;
	m_entity = connectedEntity.substring(start);
	m_actions = new ArrayList<ActionLog>();
    }

    public void add(ActionLog action) {
	m_actions.add(action);
    }

    @Override
    public String toString() {
	StringBuffer str = new StringBuffer();
	str.append("Entity: ").append(m_entity).append(", Type: ").append(m_type).append(", Component: ").append(m_component);
	str.append("\nActions: ");
	// Actions are joined with ", " and no trailing separator.
	Iterator<ActionLog> iterator = m_actions.iterator();
	while (iterator.hasNext()) {
	    str = str.append(iterator.next());
	    if (iterator.hasNext()) {
		str = str.append(", ");
	    }
	}
	return str.toString();
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up in this object.
     */
    public List<ActionLog> getActions() {
	return m_actions;
    }

}
