package com.galtarel.mak.core.movex.sandbox;

import com.galtarel.mak.core.util.ConsoleWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named sandbox container that holds nodes of one kind and deletes them all when deleted.
 * 
 * @param <T> the kind of node held
 */
abstract class SandboxFolder<T extends SandboxNode> implements SandboxContainer
{
    private final SandboxContainer m_parent;

    private final String m_name;

    private final List<T> m_children = new ArrayList<T>();

    SandboxFolder(SandboxContainer parent, String name)
    {
        m_parent = parent;
        m_name = name;
    }

    /**
     * Adds a node to this container.
     * 
     * @param child the node to add
     */
    public final void add(T child)
    {
        // There is no check for null or duplicates, and a child added twice is deleted twice.
        m_children.add(child);
    }

    @Override
    public final String getName()
    {
        return m_name;
    }

    @Override
    public final SandboxContainer getParent()
    {
        return m_parent;
    }

    @Override
    public final SandboxNode[] listChildren()
    {
        // Each call returns a new array, so changing it leaves the children unchanged.
        return m_children.toArray(new SandboxNode[m_children.size()]);
    }

    @Override
    public final boolean hasChildren()
    {
        return !m_children.isEmpty();
    }

    @Override
    public final void delete(ConsoleWriter console)
    {
        // Children are deleted in the order added. None is removed from the list, so they are
        // still listed afterwards.
        for (T child : m_children)
        {
            child.delete(console);
        }
    }

    @Override
    public final String toString()
    {
        return m_name;
    }
}
