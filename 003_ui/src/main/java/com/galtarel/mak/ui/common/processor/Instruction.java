package com.galtarel.mak.ui.common.processor;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A unit of work run by a {@link Processor}.
 */
public interface Instruction {
    /**
     * Get the name of this instruction
     *
     * @return The name of this instruction
     */
    String getName();

    /**
     * Check if this instruction should run in UI or workspace thread.
     *
     * @return True if this instuction needs to run in the UI thread. Otherwise
     *         false
     */
    boolean isUI();

    /**
     * Decides if this instruction can be started.
     *
     * @param context
     *
     * @return If the jons is ready to run, true. Otherwise false
     */
    boolean isReadyToRun(Context context);

    /**
     * Tell this instruction to start working
     *
     * @param context
     * @param monitor
     *
     * @return The status from the run
     *
     * @throws MAKException
     */
    IStatus run(Context context, IProgressMonitor monitor) throws MAKException;

    /**
     * Every {@link Instruction}can belong to a work family. This is to group
     * them.
     *
     * @return The family this instruction belongs to. If the instruction does
     *         not belong to a family null is returned.
     */
    Object getFamily();

    /**
     * Check if this instruction is a "system" instruction.
     *
     * @return If system, true. Otherwise false.
     */
    boolean isSystem();
}
