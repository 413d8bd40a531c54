package com.galtarel.mak.core.movex.sandbox;

/**
 * A sandbox node holding other nodes.
 */
public interface SandboxContainer extends SandboxNode
{
    /**
     * @return the nodes held by this container
     */
    SandboxNode[] listChildren();

    /**
     * @return true if this container holds at least one node
     */
    boolean hasChildren();
}
