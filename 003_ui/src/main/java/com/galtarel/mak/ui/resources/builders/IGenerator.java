/*
 * Contract shared by these builders: checkType selects the resources a builder handles, and
 * generate processes one such resource.
 */
package com.galtarel.mak.ui.resources.builders;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IGenerator {

    public abstract void generate(IResource resource, IProgressMonitor monitor) throws MAKException;

    public abstract boolean checkType(IResource resource);

}
