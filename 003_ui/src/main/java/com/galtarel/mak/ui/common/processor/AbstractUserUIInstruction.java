package com.galtarel.mak.ui.common.processor;

/**
 * Base class for user instructions that run in the UI thread.
 */
public abstract class AbstractUserUIInstruction
    extends AbstractInstruction {
    /**
     * Creates a new AbstractUserUIInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     */
    protected AbstractUserUIInstruction(String name) {
        // There are no needed variables, so it is ready on the first pass. True runs it as a
        // workbench job in the UI thread, and the job is visible to the user.
        super(name, null, true, null);
    }

    /**
     * Creates a new AbstractUserUIInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param family The family this {@link Instruction}belongs to.
     */
    protected AbstractUserUIInstruction(String name, Object family) {
        super(name, null, true, family);
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#isSystem()
     */
    public final boolean isSystem() {
        return false;
    }
}
