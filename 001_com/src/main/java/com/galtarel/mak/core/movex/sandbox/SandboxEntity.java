package com.galtarel.mak.core.movex.sandbox;

/**
 * An entity (program, data structure, out interface, view definition) of a sandbox component, holding its
 * files (sources, classes, view definition files).
 */
public final class SandboxEntity extends SandboxFolder<SandboxFile>
{
    /**
     * @param component the component the entity belongs to
     * @param name the entity name (qualified class name or view definition name)
     */
    public SandboxEntity(SandboxComponent component, String name)
    {
        // Files are added through add. Deleting the entity deletes only those files, not a folder.
        super(component, name);
    }
}
