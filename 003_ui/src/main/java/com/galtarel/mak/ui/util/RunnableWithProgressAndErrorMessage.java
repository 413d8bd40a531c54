package com.galtarel.mak.ui.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * User interfaces that extends IRunnableWithProgress and should implement the method returning an error message
 * in case the runnable fails.
 */
public interface RunnableWithProgressAndErrorMessage extends IRunnableWithProgress {

    /**
     * Executes the given progress monitor.
     *
     * @param monitor
     *            The progress monitor to use to display progress and receive requests for cancelation
     * @exception InvocationTargetException
     *                If the run method must propagate a checked exception, it should wrap it inside an
     *                InvocationTargetException; runtime exceptions are automatically wrapped in an
     *                InvocationTargetException by the calling context
     * @exception InterruptedException
     *                If the operation detects a request to cancel, using
     *                IProgressMonitor.isCanceled(), it should exit by throwing InterruptedException
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    /**
     * Returns the possibly multi-lined error message to show the user if this operation fails.
     *
     * @return error message or null if no error message should be shown, or the operation was canceled
     */
    public String getErrorMessage();

    /**
     * Returns whether the operation was canceled.
     *
     * @return true if the operation was canceled, false otherwise
     */
    public boolean isCanceled();
}
