package com.galtarel.mak.ui.common.processor;

/**
 * Schedules {@link Instruction}s as jobs.
 */
public interface Processor {
    /**
     * Add the specified {@link Instruction}to the scheduling queue of this
     * factory.
     *
     * @param instruction
     *
     * @return This instance
     */
    Processor add(Instruction instruction);

    /**
     * Add a variable to this {@link Processor}This should only be used by
     * {@link Instruction}s
     *
     * @param key The key to get the value
     * @param value The value that the key returns
     *
     * @return The processor.
     */
    Processor setVariable(String key, Object value);

    /**
     * Runs all the instructions in this Processor. Without a scheduling rule,
     * two processors can run instructions at the same time.
     *
     */
    void run();

    /**
     * Runs all the instructions in this Processor with the workspace root as
     * scheduling rule.
     *
     */
    void runWorkspaceSynch();
}
