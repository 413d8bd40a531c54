package com.galtarel.mak.ui.common.processor;

/**
 * Base class for system instructions that run in the UI thread.
 */
public abstract class AbstractSystemUIInstruction
    extends AbstractInstruction {
    /**
     * Creates a new AbstractSystemUIInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     */
    protected AbstractSystemUIInstruction(String name) {
        // There are no needed variables, so isReadyToRun is always true. True makes the processor
        // wrap it in a workbench job that runs in the UI thread.
        super(name, null, true, null);
    }

    /**
     * Creates a new AbstractSystemUIInstruction
     *
     * @param name If null or no length IllegalArgumentException will be thrown
     * @param family The family this {@link Instruction}belongs to.
     */
    protected AbstractSystemUIInstruction(String name, Object family) {
        super(name, null, true, family);
    }

    /**
     * @see com.galtarel.mak.ui.common.processor.Instruction#isSystem()
     */
    public final boolean isSystem() {
        return true;
    }
}
