/*
 * Keeps the set of language (.lng), XML and app Java files under a project's src folder, updated
 * as resources are visited. visitModel is called for each changed resource and descends only into
 * src subfolders of its own project. Files that pass accept are added to or removed from the set
 * according to the change kind, and each change marks the project root as changed. getFiles
 * returns a snapshot array.
 */
package com.galtarel.mak.core.model;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Root class for files in the src folder
 * (i.e. language, XML and app java files), which is only
 * defined on the local file system (i.e. not present in Movex).
 */
public class LocalFolder implements ModelResource {

    private final Set<IFile>   m_files;
    private final Project      m_project;

    LocalFolder(Project project) {
        m_files   = new HashSet<IFile>();
        m_project = project;
    }

    @Override
    public final IResource getActualResource() {
        return m_project.getConfigurationProject().findMember(new Path("src"));
    }

    public final boolean visitModel(IResource r, int kind) {
        // Make sure this is the right project.
        if (!r.getProject().getName().equals(m_project.getName())) {
            return false;
        }
        
        int type = r.getType();
        
        if (type == IResource.FOLDER) {
            IPath path = r.getProjectRelativePath();
            int nbr = path.segmentCount();

            // Only folders at least two segments deep under src return true; src/app qualifies,
            // but src itself has one segment and does not.
            if (nbr > 1) {
                String scripts = path.segment(0);

                if ("src".equals(scripts)) {
                    return true;
                }
            }

            return false;
        } else if (type == IResource.FILE) {
        	IFile file = (IFile) r;
            if (accept(file)) {
                visitFile((IFile)r, kind);
            }
        }
        
        // Files have no children, so there is nothing further to visit.
        return false;
    }

    private void visitFile(IFile file, int kind) {
        // kind 1: added, kind 2: removed
        if (kind == 1 && !isMIREPUPD(file)) {
            m_files.add(file);
            m_project.getProjectRoot().setChanged();
        } else if (kind == 2) {
            m_files.remove(file);
            m_project.getProjectRoot().setChanged();
        }
    }

    private boolean isMIREPUPD(IFile file) {
        // Matches names such as MI_PPS200_1.java: MI_, then letters or digits, an underscore,
        // digits, and a java or class extension.
        return file.getName().matches(".*MI_[a-zA-Z\\d]+_\\d+\\.(java|class)");
    }

    private boolean accept(IFile file) {
        String ext = file.getFileExtension();

        if ("lng".equals(ext) || "xml".equals(ext)) {
            return true;
        }
        // The test looks for "app" anywhere after the first character of the absolute location,
        // not only as a folder name; /home/mapper/Foo.java would also pass.
        if ("java".equals(ext) && file.getLocation().toString().indexOf("app") > 0) {
            return true;
        }
        return false;
    }

    public final IFile [] getFiles() {
        // A new array is built on each call, and its order follows the HashSet, so it is
        // unspecified.
        return m_files.toArray(new IFile[m_files.size()]);
    }

    @Override
    public final Project getProject() {
        return m_project;
    }
}
