/*
 * Model resource that lists the file objects of one component in a Movex system, with a type name
 * for that kind of entity.
 */
package com.galtarel.mak.core.model;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;

import org.eclipse.core.runtime.IProgressMonitor;

public interface UnconnectedEntityContainer extends ModelResource{

    public FileObject[] listFileObjects(MovexSystem activeSystem, String comp, IProgressMonitor monitor);

    public String getTypeName();

}
