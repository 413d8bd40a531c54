package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKCorePlugin;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Constants for Entities.
 */
public final class EntityCst {
    
    /**
     * Holds constants only, so it is never instantiated. The property keys use the plugin name as
     * qualifier, except the server.xml timestamp, which uses "language".
     */
    private EntityCst() {
    }
    
    /**
     * Resource property indicating remote source name.
     */
    public static final QualifiedName PROPERTY_REMOTE_SOURCE = new QualifiedName(MAKCorePlugin.getDefault().getPluginName(), "remote_source");
    /**
     * Resource property indicating action number.
     */
    public static final QualifiedName PROPERTY_ACTION_NUMBER = new QualifiedName(MAKCorePlugin.getDefault().getPluginName(), "action_number");
    
    /**
     * Resource property indicating the timestamp check from the server.xml file.
     */
    public static final QualifiedName PROPERTY_SERVER_XML_TIMESTAMP = new QualifiedName("language", "server_xml_timestamp"); 
}
