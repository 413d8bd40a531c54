package com.galtarel.mak.core.movex.sandbox;

import com.galtarel.mak.core.util.ConsoleWriter;

import java.io.File;

/**
 * A file of a sandbox entity.
 */
public final class SandboxFile implements SandboxNode
{
    private final SandboxEntity m_entity;

    private final File m_file;

    /**
     * @param entity the entity the file belongs to
     * @param file the file in the sandbox folder
     */
    public SandboxFile(SandboxEntity entity, File file)
    {
        m_entity = entity;
        m_file = file;
    }

    @Override
    public String getName()
    {
        return m_file.getName();
    }

    @Override
    public SandboxContainer getParent()
    {
        return m_entity;
    }

    @Override
    public void delete(ConsoleWriter console)
    {
        // A file that no longer exists counts as deleted, so a repeated delete, or one removed
        // elsewhere, reports success instead of an error.
        if (m_file.delete() || !m_file.exists())
        {
            console.info("Deleted " + m_file.getAbsolutePath());
        }
        else
        {
            console.error("Failed to delete " + m_file.getAbsolutePath());
        }
    }
}
