/*
 * Shows a Project's type, system connection details, language settings and action-number filter as
 * read-only properties, grouped by category. The descriptors are built once and cached.
 * getPropertyValue re-reads the project's properties and system description on every call, so the
 * values follow later changes to the project. Connection keys are answered by a helper that
 * returns null for keys it does not own, which lets the lookup fall through to the language and
 * filter keys.
 */
package com.galtarel.mak.ui.views.navigator.properties;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.ui.views.properties.ReadOnlyPropertyDescriptor;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public final class UIProjectPropertySource implements IPropertySource {
    private static final String CATEGORY_LANGUAGE = "Language";
    private static final String CATEGORY_MOVEX = "Movex";
    private static final String PROPERTY_PROJECT_TYPE = "project_type";
    private static final String PROPERTY_MOVEX_SERVER = "movex_server";
    private static final String PROPERTY_MOVEX_SERVER_PORT = "movex_server_port";
    private static final String PROPERTY_MOVEX_ROOT_PATH = "movex_root_path";
    private static final String PROPERTY_MOVEX_CONFIGURATION = "movex_configuration";
    private static final String PROPERTY_LANGUAGE_CODE = "preferred_language_code";
    /**
     * Declared as Object rather than String, but only ever compared with equals, so the type does
     * not affect lookups.
     */
    private static final Object PROPERTY_LANGUAGE_PREFIX = "custom_file_prefix";
    private static final Object PROPERTY_FILTERING = "filtering";

    /**
     * Taken in the constructor and replaced on every getPropertyValue call, so the constructor's
     * value is only a starting snapshot.
     */
    private ProjectDescription m_properties;
    private final Project m_project;
    private MovexSystem m_systemDescription;
    /**
     * Holds the last filter value returned; it is written only by getPropertyValue.
     */
    private String m_filter;

    /**
     * Creates new property source.
     * 
     * @param project the project to show properties for
     */
    public UIProjectPropertySource(final Project project) {
        m_properties = project.getProperties();
        m_systemDescription = project.getMovexSystem();
        m_project = project;
    }

    /**
     * Overrides interface method.
     * 
     * @return itself
     */
    public Object getEditableValue() {
        return this;
    }

    private IPropertyDescriptor[] m_propertyDescriptors;

    /**
     * Overrides interface method.
     * 
     * @return property descriptors
     */
    public IPropertyDescriptor[] getPropertyDescriptors() {
        if (m_propertyDescriptors == null) {           
            TextPropertyDescriptor projectType;
            TextPropertyDescriptor filterActionNumber;
            TextPropertyDescriptor movexUrl;
            TextPropertyDescriptor movexPort;
            TextPropertyDescriptor movexPath;
            TextPropertyDescriptor movexConfiguration;
            TextPropertyDescriptor lngCode;
            TextPropertyDescriptor lngPrefix;
                  
            projectType = new ReadOnlyPropertyDescriptor(PROPERTY_PROJECT_TYPE, "Project type");
           
            filterActionNumber = new ReadOnlyPropertyDescriptor(PROPERTY_FILTERING, "Action number");
            // The "Filtering" category is a literal here, not one of the category constants above.
            filterActionNumber.setCategory("Filtering");
           
            movexUrl = new ReadOnlyPropertyDescriptor(PROPERTY_MOVEX_SERVER, "Server address");
            movexUrl.setCategory(CATEGORY_MOVEX);
            movexPort = new ReadOnlyPropertyDescriptor(PROPERTY_MOVEX_SERVER_PORT, "Server port");
            movexPort.setCategory(CATEGORY_MOVEX);
            movexPath = new ReadOnlyPropertyDescriptor(PROPERTY_MOVEX_ROOT_PATH, "Root path");
            movexPath.setCategory(CATEGORY_MOVEX);
            movexConfiguration = new ReadOnlyPropertyDescriptor(PROPERTY_MOVEX_CONFIGURATION, "System configuration");
            movexConfiguration.setCategory(CATEGORY_MOVEX);
            
            lngCode = new ReadOnlyPropertyDescriptor(PROPERTY_LANGUAGE_CODE, "Preferred language");
            lngCode.setCategory(CATEGORY_LANGUAGE);
            lngPrefix = new ReadOnlyPropertyDescriptor(PROPERTY_LANGUAGE_PREFIX, "Custom file prefix");
            lngCode.setCategory(CATEGORY_LANGUAGE);
            lngPrefix.setCategory(CATEGORY_LANGUAGE);
            
            // The array order sets the row order when the view shows rows in supplied order; the
            // filter row comes first.
            m_propertyDescriptors = new IPropertyDescriptor[] {
                                            filterActionNumber,
                                            projectType,
                                            movexUrl,
                                            movexPort,
                                            movexPath,
                                            movexConfiguration,
                                            lngCode,
                                            lngPrefix };
          
            
        }
        return m_propertyDescriptors;
    }

    /**
     * Overrides interface method.
     * 
     * @param descriptorKey the key representing property descriptor
     * @return property value or null
     */
    public Object getPropertyValue(final Object descriptorKey) {
        // Refreshed before every lookup, so a changed project description or system shows up
        // without rebuilding this source.
        m_properties = m_project.getProperties();
        m_systemDescription = m_project.getMovexSystem();
        if (PROPERTY_PROJECT_TYPE.equals(descriptorKey)) {
            return m_properties.getProjectType();
        }
        String temp;

        // Non-null only for the four connection keys, so any other key continues to the checks
        // below.
        temp = getMovexValues(descriptorKey);
        if (temp != null) {
            return temp;
        }

        if (PROPERTY_LANGUAGE_CODE.equals(descriptorKey)) {
            return m_properties.getPreferredLanguage();
        }

        if (PROPERTY_LANGUAGE_PREFIX.equals(descriptorKey)) {
            return m_properties.getCustomLanguagePrefix();
        }

        // The filter row has a value only when the property store holds a "Filter" entry;
        // otherwise the key falls through to null.
        if (m_project.getPropertyStore().get("Filter") != null) {
            if (PROPERTY_FILTERING.equals(descriptorKey)) {
                m_filter = m_project.getPropertyStore().get("Filter");
                return m_filter;
            }

        }

        return null;
    }

    /** 
     * @param descriptorKey the key representing property descriptor
     * @return property value, empty string if there is no Movex system, or null for other keys
     */
    private String getMovexValues(final Object descriptorKey) {
        // Example: with no system, the key "movex_server_port" gives the empty string, while
        // "project_type" gives null so the caller keeps looking.
        if (m_systemDescription == null) {
            return PROPERTY_MOVEX_SERVER.equals(descriptorKey) || PROPERTY_MOVEX_SERVER_PORT.equals(descriptorKey)
                || PROPERTY_MOVEX_ROOT_PATH.equals(descriptorKey) || PROPERTY_MOVEX_CONFIGURATION.equals(descriptorKey) ? "" : null;
        }
        if (PROPERTY_MOVEX_SERVER.equals(descriptorKey)) {
            return m_systemDescription.getServerAddress();
        }
        if (PROPERTY_MOVEX_SERVER_PORT.equals(descriptorKey)) {
            // The port number is turned into text by concatenating it with an empty string.
            return m_systemDescription.getServerPort() + "";
        }
        if (PROPERTY_MOVEX_ROOT_PATH.equals(descriptorKey)) {
            // Both this line and the next call methods on values returned by the system
            // description, so those values must be non-null for these two keys.
            return m_systemDescription.getRootPath().toString();
        }
        if (PROPERTY_MOVEX_CONFIGURATION.equals(descriptorKey)) {
            return m_systemDescription.getConfigurationProperties().getName();
        }
        return null;
    }

    /**
     * @param descriptorKey the key representing property descriptor
     * @return false
     */
    public boolean isPropertySet(final Object descriptorKey) {
        // Always false: no property here counts as changed from a default.
        return false;
    }

    /**
     * A noop.
     * 
     * @param descriptorKey the key representing property descriptor
     */
    public void resetPropertyValue(final Object descriptorKey) {

    }

    /**
     * A noop.
     * 
     * @param descriptorKey key representing property source
     * @param value the property value to set
     */
    public void setPropertyValue(final Object descriptorKey, final Object value) {

    }

}
