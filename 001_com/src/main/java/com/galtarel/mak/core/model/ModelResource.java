/*
 * Contract for model objects that can expose their workspace resource and owning Project.
 */
package com.galtarel.mak.core.model;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IResource;

public interface ModelResource {

    public IResource getActualResource() throws MAKException;

    public Project getProject();
}
