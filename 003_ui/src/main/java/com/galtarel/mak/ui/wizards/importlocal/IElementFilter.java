/*
 * Declares a filter over either a collection or an array of elements, reporting progress to a
 * monitor and able to stop with InterruptedException.
 */
package com.galtarel.mak.ui.wizards.importlocal;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IElementFilter {

    public abstract void filterElements(Collection elements,
        IProgressMonitor monitor) throws InterruptedException;

    public abstract void filterElements(Object[] elements,
        IProgressMonitor monitor) throws InterruptedException;
}
