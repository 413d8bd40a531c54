package com.galtarel.mak.core.movex.sandbox;

import com.galtarel.mak.core.util.ConsoleWriter;

/**
 * A node of a user's sandbox tree (env/&lt;ENV&gt;/Fix/&lt;COMP&gt;/&lt;user&gt;): the sandbox, its components,
 * their entities and the entities' files.
 */
public interface SandboxNode
{
    /**
     * @return the name shown for this node
     */
    String getName();

    /**
     * @return the container holding this node, null for the sandbox itself
     */
    SandboxContainer getParent();

    /**
     * Deletes the files behind this node from the sandbox.
     * 
     * @param console receives a line per deleted or undeletable file
     */
    void delete(ConsoleWriter console);
}
