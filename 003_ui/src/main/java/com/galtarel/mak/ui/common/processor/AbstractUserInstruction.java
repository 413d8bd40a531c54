package com.galtarel.mak.ui.common.processor;

/**
 * Base class for user instructions that run in the workspace.
 */
public abstract class AbstractUserInstruction extends AbstractInstruction {
    /**
     * Creates a new AbstractUserInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     */
    protected AbstractUserInstruction(String name) {
        // There are no needed variables, so it is ready on the first pass. False selects a
        // workspace job, and isSystem false leaves the job visible to the user.
        super(name, null, false, null);
    }

    /**
     * Creates a new AbstractUserInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param family The family this {@link Instruction}belongs to.
     */
    protected AbstractUserInstruction(String name, Object family) {
        super(name, null, false, family);
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#isSystem()
     */
    public final boolean isSystem() {
        return false;
    }
}
