package com.galtarel.mak.ui.wizards.common;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Fetches file objects for entities of a type matching a name filter.
 */
public final class ListInstruction extends AbstractUserInstruction
{
  /**
   * Context key under which the listed FileObject array is stored; UpdateTableInstruction reads
   * it.
   */
  public static final String FILE_OBJECTS = "FILE_OBJECTS";

  public ListInstruction(Project project, String entityType, String filter, Object family)
  {
    super("List entities", family);

    m_project = project;
    m_typeName = entityType;
    // The filter is kept as the name pattern passed to listRemoteSources.
    m_name = filter;
  }

  /** Performs the instruction. */
  public IStatus run(Context context, IProgressMonitor monitor)
      throws MAKException
  {
    // Look up the resources
    FileObject[] fileObjects = m_project.listRemoteSources(m_typeName, m_name, monitor);

    // Add the file objects to the context
    context.put(FILE_OBJECTS, fileObjects);

    // Whatever listRemoteSources returns, including an empty array, is put under FILE_OBJECTS
    // without filtering.
    return OK;
  }

  // Instance variables
  private final Project m_project;
  private final String m_typeName;
  private final String m_name;
}
