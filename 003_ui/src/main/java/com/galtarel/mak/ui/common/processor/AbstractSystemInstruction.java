package com.galtarel.mak.ui.common.processor;

/**
 * Base class for system instructions that run in the workspace.
 */
public abstract class AbstractSystemInstruction extends AbstractInstruction {
    /**
     * Creates a new AbstractSystemInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     */
    protected AbstractSystemInstruction(String name) {
        // There are no needed variables, so isReadyToRun is always true and the instruction is
        // scheduled on the first pass. False selects a workspace job.
        super(name, null, false, null);
    }

    /**
     * Creates a new AbstractSystemInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param family The family this {@link Instruction}belongs to.
     */
    protected AbstractSystemInstruction(String name, Object family) {
        super(name, null, false, family);
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#isSystem()
     */
    public final boolean isSystem() {
        return true;
    }
}
