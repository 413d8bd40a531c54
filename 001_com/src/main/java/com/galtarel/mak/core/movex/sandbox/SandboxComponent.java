package com.galtarel.mak.core.movex.sandbox;

/**
 * A component of a sandbox, holding the entities found in the user's folders of the component.
 */
public final class SandboxComponent extends SandboxFolder<SandboxEntity>
{
    /**
     * @param sandbox the sandbox the component belongs to
     * @param name the component name (e.g. MVX)
     */
    public SandboxComponent(Sandbox sandbox, String name)
    {
        // Entities are added through add. Nothing is read from disk here.
        super(sandbox, name);
    }
}
