package com.galtarel.mak.core.movex.sandbox;

/**
 * The root of a user's sandbox in an M3 environment: its children are the components that hold
 * entities deployed to the user's sandbox folders.
 */
public interface Sandbox extends SandboxContainer
{
}
