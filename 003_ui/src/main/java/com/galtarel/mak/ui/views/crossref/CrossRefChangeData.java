/*
 * Immutable value holding a project, a target name and whether that target is a table or a
 * program. CrossRefHeadProvider reads it as the new value of a property change to build its
 * heading.
 */
package com.galtarel.mak.ui.views.crossref;

import com.galtarel.mak.core.model.Project;

public final class CrossRefChangeData {

    private final Project m_project;
    private final String m_targetName;
    private final boolean m_isTableReference;

    /**
     * Constructor
     */
    public CrossRefChangeData(final Project project, final String targetName, final boolean isTableReference) {
        this.m_project = project;
        this.m_targetName = targetName;
        this.m_isTableReference = isTableReference;
    }

    /**
     * Get the project.
     * @return the project
     */
    public Project project() {
        return this.m_project;
    }

    /**
     * Get the targetName.
     * @return the targetName
     */
    public String targetName() {
        return this.m_targetName;
    }

    /**
     * Get the isTableReference.
     * @return the isTableReference
     */
    public boolean isTableReference() {
        return this.m_isTableReference;
    }

    /**
     * Example: project named "P1", target "ABC", table reference gives "P1: ABC (table)"; the same
     * values with false give "P1: ABC (program)".
     */
    @Override
    public String toString() {
        final String type;
        if (this.m_isTableReference) {
            type = " (table)"; //$NON-NLS-1$
        } else {
            type = " (program)"; //$NON-NLS-1$
        }
        return this.m_project.getName() + ": " + this.m_targetName + type; //$NON-NLS-1$
    }

}
