/*
 * Copies a remote source file into a folder named debug in the entity's debug project, marks the
 * copy read-only and opens it in the Java compilation unit editor, once the user confirms an info
 * dialog. run does the copy and then registers a listener on the workbench window and one on the
 * page. Both listeners call deleteClosedFiles, which uses getROList to find the copies under
 * debug/mvx/app/pgm and deleteROFile to remove any that no open editor shows. m_project is
 * assigned only inside run, so the listeners and cleanup methods depend on run having reached the
 * copy step first.
 */
package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.dialogs.ReadOnlyInfoDialog;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public final class OpenROInstruction extends AbstractInstruction {
    protected final static Logger LOG = Logger.getLogger(OpenROInstruction.class);
    /**
     * Debug project of the entity; assigned in run just before the copy and read later by the
     * listener callbacks, so it stays null if run returned early.
     */
    protected IProject m_project;
    private final GetEntityData m_getEntityData;

    protected OpenROInstruction(GetEntityData getEntityData) {
        super("Opening the editor", null, true);
        m_getEntityData = getEntityData;
    }

    public boolean isSystem() {
        return false;
    }
    
    /**
     * Returns CANCEL when the dialog is cancelled and OK otherwise, including when the remote
     * source file does not exist, in which case nothing is copied or opened. The 3000 ticks split
     * into 1000 for creating folders, 1000 for writing the file and 1000 after the console
     * message. CoreException and FileNotFoundException are wrapped in MAKException, and
     * monitor.done runs in finally on every path, including cancel.
     */
    public IStatus run(Context context, IProgressMonitor monitor)
        throws MAKException {
        try {
            IWorkbenchWindow activeWindow = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
            
            ReadOnlyInfoDialog dlg = new ReadOnlyInfoDialog(activeWindow.getShell());
            if (dlg.open() == Window.CANCEL) {
                return CANCEL;
            }
            monitor.beginTask("Opening the editor", 3000);
            IPath remoteSourcePath = m_getEntityData.getRemoteSource()
                                                    .getPath();
            if (remoteSourcePath.toFile()
                                    .exists()) {
                m_project = m_getEntityData.getProject()
                                           .getDebugProject();
                IPath relPath = m_getEntityData.getRemoteSource()
                                               .getRelativePath();
                IFile localFile = null;
                InputStream is = null;
                try {
                    // The copy keeps the remote source's relative path below debug; for example, a
                    // relative path of mvx/app/pgm/A.java lands at debug/mvx/app/pgm/A.java, which
                    // is the tree getROList scans.
                    IFolder debugFolder = m_project.getFolder("debug");
                    localFile = debugFolder.getFile(relPath);
                    //create missing directories
                    mkdirs(localFile.getParent(),
                        new SubProgressMonitor(monitor, 1000));
                    is = new BufferedInputStream(new FileInputStream(m_getEntityData
                                                 .getRemoteSource()
                                                 .getPath()
                                                 .toFile()), 4096);
                    // A copy from an earlier run was set read-only further down, so the flag has
                    // to be cleared before setContents can overwrite it.
                    if (localFile.exists()) {
                        ResourceAttributes attrs = localFile.getResourceAttributes();
                        attrs.setReadOnly(false);
                        localFile.setResourceAttributes(attrs);
                        localFile.setContents(is, true, false,
                            new SubProgressMonitor(monitor, 1000));
                    } else {
                        localFile.create(is, true,
                            new SubProgressMonitor(monitor, 1000));
                    }
                } finally {
                    // Closes the stream whether the copy succeeded or threw; closeQuietly accepts
                    // null, which is the case when the FileInputStream constructor failed.
                    IOUtils.closeQuietly(is);
                }
                
                // Now the file has been extracted we need to set it as read-only
                ResourceAttributes resAttr = localFile.getResourceAttributes();
                // Runs only after the stream is closed and the write succeeded, so the editor
                // opens a file the user cannot save over.
                resAttr.setReadOnly(true);
                localFile.setResourceAttributes(resAttr);
                // we have the file - open an editor for it
                String id = "org.eclipse.jdt.ui.CompilationUnitEditor";
                IWorkbenchPage page = activeWindow.getActivePage();
                IEditorInput input = new FileEditorInput(localFile);
                // The editor is chosen by this fixed id rather than by the file's extension.
                page.openEditor(input, id);
                // Each run adds one more perspective listener and one more part listener; neither
                // removes itself.
                page.getWorkbenchWindow()
                    .addPerspectiveListener(new IPerspectiveListener() {
                        public void perspectiveActivated(
                            IWorkbenchPage thisPage,
                            IPerspectiveDescriptor newPerspective) {
                            //do nothing
                        }

                        public void perspectiveChanged(
                            IWorkbenchPage thisPage,
                            IPerspectiveDescriptor perspective, String changeId) {
                            // Only the editorClose change triggers cleanup; the page's current
                            // editor references count as the ones still open.
                            if ("editorClose".equalsIgnoreCase(changeId)) {
                                IEditorReference[] openEditors = thisPage
                                    .getEditorReferences();
                                deleteClosedFiles(openEditors);
                            }
                        }
                    });
                // a tab's close tells only the page's part listeners, not the perspective listeners;
                // the editors left open at exit keep their copies, as the perspective listener leaves them
                page.addPartListener(new IPartListener2() {
                    public void partClosed(IWorkbenchPartReference partRef) {
                        final IWorkbenchPage thisPage = partRef.getPage();
                        // Skipped while the workbench is closing, so copies in editors still open
                        // at exit are kept.
                        if (partRef instanceof IEditorReference && !PlatformUI.getWorkbench().isClosing()) {
                            // Deferred with asyncExec so the scan of editor references runs after
                            // partClosed returns, rather than in the middle of the close.
                            Display.getCurrent().asyncExec(new Runnable() {
                                public void run() {
                                    deleteClosedFiles(thisPage.getEditorReferences());
                                }
                            });
                        }
                    }
                });
                // For example, a path ending in pgm/A.java gives the entity name A.
                String entityName = remoteSourcePath.removeFileExtension()
                                                    .lastSegment();
                String infoMsg = new StringBuilder("Open '").append(entityName)
                                                            .append("' in read-only mode. \n")
                                                            .append("Remote source path: ")
                                                            .append(remoteSourcePath.toOSString())
                                                            .append(".")
                                                            .toString();
                UIConsoleWriter2.getInstance().info(infoMsg);
                monitor.worked(1000);
            }
            return OK;
        } catch (CoreException | FileNotFoundException e) {
            throw new MAKException("Failed to open program read-only", e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates container and any missing parent folders, parents first, because IFolder.create
     * needs an existing parent. Recursion stops at the first container that exists or is not a
     * folder, such as the project. Each level gives 1000 ticks to its parent and 1000 to its own
     * creation.
     */
    protected void mkdirs(IContainer container, IProgressMonitor monitor)
        throws CoreException {
        monitor.beginTask("Creating directories", 2000);
        try {
            if (container.getType() == IResource.FOLDER &&
                    !container.exists()) {
                mkdirs(container.getParent(),
                    new SubProgressMonitor(monitor, 1000));
                try {
                    ((IFolder) container).create(true, true,
                        new SubProgressMonitor(monitor, 1000));
                } catch (CoreException e) {
                    // Logs the folder name and rethrows, so run wraps the failure in MAKException.
                    LOG.error(new StringBuilder("Failed to create directory ").append(container.getName())
                                                                               .toString());
                    throw e;
                }
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * A copy counts as open when any editor's title tooltip ends with its project-relative path,
     * for example debug/mvx/app/pgm/A.java. The inner loop keeps scanning after a match, and a
     * later match only sets the same flag again.
     */
    protected void deleteClosedFiles(IEditorReference[] openEditors) {
        List filesInRo  = getROList();
        for (int i = 0; i < filesInRo.size(); i++ ) {
            String fileName = (String)filesInRo.get(i);
            boolean open = false;
            for (int p = 0; p < openEditors.length; p++) {
                if(openEditors[p].getTitleToolTip()
                                 .endsWith(fileName)) {
                    open = true;
                }
            }
            if (!open) {
                deleteROFile(fileName);            
            }
        }
        // When no editors are left at all, the whole debug folder is deleted, including files
        // outside mvx/app/pgm that getROList never lists; a failure here is only logged.
        if (openEditors.length == 0) {
            try {
                m_project.getFolder("debug").delete(true, null);
            } catch (CoreException ce) {
                //cleanup of debug folder failed, nothing to recover.only warn
                LOG.warn("Failed to clean debug folder");
            }
        }
    }

    /**
     * @return project-relative paths of the read-only copies under the debug folder
     */
    protected List getROList() {
        List listOfROFiles  = new ArrayList();
        try {
            IFolder debugFolder = m_project.getFolder("debug");
            // Only this subtree is scanned. Members ending in .java are taken directly, and for
            // any other member that is a directory on disk, every name java.io.File lists directly
            // inside it is added, one level deep, whether it is a file or a folder and whether or
            // not the workspace knows about it.
            IFolder programFolder = debugFolder.getFolder("mvx/app/pgm");

            if (programFolder.exists()) {
                IResource[] mvxFolderContent = programFolder.members();
                for (int i = 0; i < mvxFolderContent.length; i++) {
                    if (mvxFolderContent[i].getName()
                                           .endsWith(".java")) {
                        listOfROFiles.add(mvxFolderContent[i].getProjectRelativePath()
                                                             .toString());
                    } else {
                        // getLocation is the file-system location, so the directory test and the
                        // listing below read the disk rather than the workspace.
                        if (mvxFolderContent[i].getLocation()
                                               .toFile()
                                               .isDirectory()) {
                            IPath folderPath = mvxFolderContent[i].getProjectRelativePath();
                            String[] fileNames = mvxFolderContent[i].getLocation()
                                                                   .toFile()
                                                                   .list();
                            for (int p = 0; p < fileNames.length; p++) {
                                listOfROFiles.add(folderPath.append(fileNames[p])
                                                            .toString());                            
                            }
                        }
                    }
                }
                return listOfROFiles;
            }
        } catch (CoreException ce) {
            //failed to get contents of debug folder, Nothing really 
            //to recover from here so only log the failure
            LOG.warn("Failed to get content in debug folder", ce);
        }
        // Empty when the pgm folder is missing or members throws.
        return listOfROFiles;
    }
    
    /**
     * fileName is a project-relative path from getROList. findMember returns null for entries
     * listed from disk that the workspace does not hold, and those are skipped. Failures are
     * logged, not thrown, so the caller goes on with the remaining files.
     */
    protected void deleteROFile(String fileName) {
        try {
            IResource fileToDelete = m_project.findMember(fileName);
            if (fileToDelete != null && fileToDelete.exists()) {
                fileToDelete.delete(true, null);
            }
        } catch (CoreException ce) {
            LOG.error(new StringBuilder("Failed to remove read only file ").append(fileName)
                                                                                   .append(".")
                                                                                   .toString(),
                    ce);
        }
    }
}
