/*
 * Accepts drops of the LocalSelectionTransfer selection onto a UIComponent. Each dropped entity's
 * file is copied into that component's project by a WorkspaceModifyOperation run through the
 * workbench progress service. UIEntity items keep their project-relative path. UILocalEntity items
 * are classified by location pattern or file content and routed under a fixed top-level folder
 * such as Program, ViewDefinition or DatabaseInterface. validateDrop must run before performDrop,
 * because it records the transfer type that performDrop checks. Overwrite answers are shared
 * across all files of one drop through m_overwrite and m_applyToAll.
 */
package com.galtarel.mak.ui.views.navigator.dnd;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntity;
import com.galtarel.mak.core.util.IDSTool;
import com.galtarel.mak.ui.common.dialogs.ConfirmAndRememberDialog;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public final class EntityDropAdapter extends ViewerDropAdapter {
    private static final Logger LOGGER = Logger.getLogger(EntityDropAdapter.class);
    /**
     * This is set by the latest validateDrop call. performDrop acts only when it is the
     * local-selection type.
     */
    private TransferData m_currentTransfer;
    /**
     * Once true, isOkToReplace stops asking and returns m_overwrite for the rest of the current
     * drop.
     */
    private boolean m_applyToAll;
    private boolean m_overwrite;

    public EntityDropAdapter(Viewer viewer) {
        super(viewer);
    }

    public void dragEnter(DropTargetEvent event) {
        // Turns off ViewerDropAdapter's before/after insertion feedback.
        setFeedbackEnabled(false);

        // A default operation becomes a copy when the source allows copying, otherwise none.
        // Explicit operations pass through unchanged.
        if (event.detail == DND.DROP_DEFAULT) {
            if ((event.operations & DND.DROP_COPY) != 0) {
                event.detail = DND.DROP_COPY;
            } else {
                event.detail = DND.DROP_NONE;
            }
        }
        super.dragEnter(event);
    }

    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        boolean result = false;
        m_currentTransfer = transferType;
        // Only UIComponent targets with a local selection are accepted. EntityTransfer data alone
        // never validates here.
        if ((target instanceof UIComponent) && LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
            result = validateLocalSelection((UIComponent)target, getLocalSelection());
        }
        return result;
    }

    /**
     * The check is all-or-nothing: one invalid element rejects the drop. An empty selection
     * returns true.
     */
    private boolean validateLocalSelection(UIComponent target, IStructuredSelection localSelection) {
        for (Object object : localSelection.toArray()) {
            if (!validate(target, object)) {
                return false;
            }
        }
        return true;
    }

    private boolean validate(UIComponent target, Object object) {
        boolean result = false;
        if (object instanceof UILocalEntity) {
            result = true;
        } else if (object instanceof UIEntity) {
            UIEntity uiEntity = (UIEntity)object;
            // A UIEntity is rejected when its own component's resource location equals the
            // target's, i.e. it is dropped back onto its own component. Elements of any other type
            // give false.
            result = !target.getActualResource().getLocation()
                    .equals(uiEntity.getEntity().getEntityContainer().getComponent().getActualResource().getLocation());
        }
        return result;
    }

    protected IStructuredSelection getLocalSelection() {
        return (IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection();
    }

    public boolean performDrop(Object data) {
        // Reset per drop so that a remembered answer from an earlier drop does not apply.
        m_overwrite = false;
        m_applyToAll = false;
        boolean result = false;
        if (LocalSelectionTransfer.getTransfer().isSupportedType(m_currentTransfer)) {
            result = doDrop(getLocalSelection());
        }
        return result;
    }

    private boolean doDrop(IStructuredSelection selection) {
        try {
            UIComponent uiComponent = (UIComponent)getCurrentTarget();
            WorkspaceModifyOperation op = createCopyOperation(uiComponent.getComponent(), getLocalSelection());
            // The operation runs forked and not cancelable. Failures surface as the exceptions
            // below, are logged, and give false.
            PlatformUI.getWorkbench().getProgressService().run(true, false, op);
            return true;
        } catch (InvocationTargetException e) {
            LOGGER.error("Failed to do drag and drop", e);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to do drag and drop", e);
        }
        return false;
    }

    private WorkspaceModifyOperation createCopyOperation(final Component component,
            final IStructuredSelection localSelection) {
        return new WorkspaceModifyOperation() {
            protected void execute(final IProgressMonitor monitor) throws CoreException, InvocationTargetException,
                    InterruptedException {
                doCopy(component, localSelection, monitor);
            }
        };
    }

    protected void doCopy(Component component, IStructuredSelection localSelection, IProgressMonitor monitor) {
        Object[] selectedObjects = localSelection.toArray();
        // Each element gets 1000 work units. For example, 3 elements give 3000 total, and each
        // sub-monitor consumes its 1000.
        monitor.beginTask("Copying", selectedObjects.length * 1000);
        for (Object object : selectedObjects) {
            if (object instanceof UIEntity) {
                copy(component, (UIEntity)object, new SubProgressMonitor(monitor, 1000));
            } else if (object instanceof UILocalEntity) {
                copy(component, (UILocalEntity)object, new SubProgressMonitor(monitor, 1000));
            }
        }
    }

    /**
     * The first matching test wins, so the order matters for a file that could match several. A
     * file matching none is skipped without a message. Several tests read the file's content.
     */
    protected void copy(Component targetComponent, UILocalEntity localEntity, IProgressMonitor monitor) {
        IFile src = localEntity.getFile();
        if (isProgram(src)) {
            copyProgram(targetComponent.getComponentProject(), src, monitor);
        } else if (isViewDef(src)) {
            copyViewDefinition(targetComponent.getComponentProject(), src, monitor);
        } else if (isDBInterface(src)) {
            copyDBInterface(targetComponent.getComponentProject(), src, monitor);
        } else if (isDS(src)) {
            copyDS(targetComponent.getComponentProject(), src, monitor);
        } else if (isOutInterface(src)) {
            copyOutInterface(targetComponent.getComponentProject(), src, monitor);
        } else if (isFH(src)) {
            copyFH(targetComponent.getComponentProject(), src, monitor);
        }
    }

    private void copyFH(IProject targetProject, IFile src, IProgressMonitor monitor) {
        // The first segment of the source's project-relative path is replaced by FieldHelp. For
        // example, src/x/Y.xml goes to FieldHelp/x/Y.xml.
        IPath projectRelativeDestinationPath = new Path("FieldHelp")
                .append(src.getProjectRelativePath().removeFirstSegments(1));
        IFile dest = targetProject.getFile(projectRelativeDestinationPath);
        createFile(src.getLocation().toFile(), dest, monitor);
    }

    private boolean isFH(IFile src) {
        if ("xml".equals(src.getFileExtension())) {
            // Only xml files are read. A match needs any line containing either tag text.
            if (findInFile(src, "<fh:FieldHelpID>") || findInFile(src, "<mne:fieldHelp ")) {
                return true;
            }
        }
        return false;
    }

    private void copyOutInterface(IProject targetProject, IFile src, IProgressMonitor monitor) {
        IPath projectRelativePath = new Path("OutInterface")
                .append(src.getProjectRelativePath().removeFirstSegments(1));
        IFile dest = targetProject.getFile(projectRelativePath);
        createFile(src.getLocation().toFile(), dest, monitor);
    }

    private boolean isOutInterface(IFile src) {
        // The location is tested in portable form with forward slashes, so the pattern works on
        // every OS. A second test accepts any file whose name without its extension ends in OUT,
        // e.g. XOUT.xml.
        Pattern p = Pattern.compile(".*/mvx/out/obj/.*");
        if (p.matcher(src.getLocation().toPortableString()).matches()) {
            return true;
        }
        if (src.getFullPath().removeFileExtension().lastSegment().endsWith("OUT")) {
            return true;
        }
        return false;
    }

    private void copyDS(IProject targetProject, IFile src, IProgressMonitor monitor) {
        // Same layout as the other copies: the first source segment is swapped for Datastructure
        // and the rest is kept.
        IPath projectRelativePath = new Path("Datastructure")
                .append(src.getProjectRelativePath().removeFirstSegments(1));
        IFile dest = targetProject.getFile(projectRelativePath);
        createFile(src.getLocation().toFile(), dest, monitor);
    }

    private boolean isDS(IFile src) {
        Pattern p = Pattern.compile(".*/mvx/app/ds/.*");
        return p.matcher(src.getLocation().toPortableString()).matches();
    }

    private void copyDBInterface(IProject targetProject, IFile src, IProgressMonitor monitor) {
        // Unlike the other copies, the source folders are discarded. Every file lands flat in
        // DatabaseInterface/mvx/db/dta/ under its own name.
        IPath projectRelativeDestinationPath = new Path("DatabaseInterface")
                .append("mvx").append("db")
                .append("dta").append(src.getName());
        IFile dest = targetProject.getFile(projectRelativeDestinationPath);
        createFile(src.getLocation().toFile(), dest, monitor);
    }

    private boolean isDBInterface(IFile src) {
        if ("xml".equals(src.getFileExtension())) {
            // An xml file counts when any line contains the given text.
            if (findInFile(src, "<table.columns")) {
                return true;
            }
        }
        return false;
    }

    private void copyViewDefinition(IProject targetProject, IFile src, IProgressMonitor monitor) {
        IPath projectRelativeDestinationPath = new Path("ViewDefinition")
                .append(src.getProjectRelativePath().removeFirstSegments(1));
        IFile dest = targetProject.getFile(projectRelativeDestinationPath);
        createFile(src.getLocation().toFile(), dest, monitor);

        // The class file is derived from the source location. For example, Foo.xml becomes
        // FooDSP.class in the source project's bin/mvx/dsp/obj. If it is absent, createFile logs
        // FileNotFoundException and the drop continues.
        String classFileName = src.getLocation().removeFileExtension().lastSegment() + "DSP.class";
        IFile dspClassFile = src.getProject()
                .getFile(new Path("bin").append("mvx").append("dsp").append("obj").append(classFileName));
        copyViewDefBinFile(targetProject, dspClassFile.getProjectRelativePath(), dspClassFile.getLocation());
    }

    private void copyProgram(IProject targetProject, IFile src, IProgressMonitor monitor) {
        IPath projectRelativePath = new Path("Program").append(src.getProjectRelativePath().removeFirstSegments(1));
        IFile dest = targetProject.getFile(projectRelativePath);
        createFile(src.getLocation().toFile(), dest, monitor);
        // Local program copies always clear action markings. The UIEntity path does so only when
        // LPD.isEnabled().
        clearActionMarkings(dest);
    }

    private boolean isViewDef(IFile src) {
        // Needs an xml or mvx extension and a line containing mneVersion. This is checked after
        // isProgram, so a file under a program path stays a program.
        if ("xml".equals(src.getFileExtension()) || "mvx".equals(src.getFileExtension())) {
            if (findInFile(src, "mneVersion")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    /**
     * Reads line by line with the platform default charset and stops at the first hit.
     * CoreException or IOException is logged and reported as not found.
     */
    private boolean findInFile(IFile src, String string) {
        boolean result = false;
        InputStream is = null;
        try {
            is = src.getContents();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            while ((line != null) && !result) {
                result |= (line.indexOf(string) >= 0);
                line = br.readLine();
            }
            br.close();
        } catch (CoreException e) {
            LOGGER.error("Failed to find " + string + " in " + src, e);
            return false;
        } catch (IOException e) {
            LOGGER.error("Failed to find " + string + " in " + src, e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return result;
    }

    private boolean isProgram(IFile src) {
        // Matches any location containing an /mvx/app/pgm/, /mvx/app/utils/ or /mvx/app/plist/
        // segment.
        Pattern p = Pattern.compile(".*/mvx/app/(pgm|utils|plist)/.*"); //$NON-NLS-1$
        return p.matcher(src.getLocation().toPortableString()).matches();
    }

    protected void copy(Component targetComponent, UIEntity uiEntity, IProgressMonitor monitor) {
        IFile src = uiEntity.getEntity().getFileResource();
        IProject targetProject = targetComponent.getComponentProject();
        // The target gets the same project-relative path as the source.
        IFile dest = targetProject.getFile(src.getProjectRelativePath());
        createFile(src.getLocation().toFile(), dest, new SubProgressMonitor(monitor, 1000));
        if (LPD.isEnabled() && uiEntity.getEntity() instanceof ProgramEntity) {
            clearActionMarkings(dest);
        }
        if (uiEntity.getEntity() instanceof ViewDefinitionEntity) {
            // The class file is taken from the entity itself rather than derived from the file
            // name as in copyViewDefinition.
            IFile dspClassFile = ((ViewDefinitionEntity)uiEntity.getEntity()).getClassFile();
            copyViewDefBinFile(targetProject, dspClassFile.getProjectRelativePath(), dspClassFile.getLocation());
        }
    }

    private void copyViewDefBinFile(IProject targetProject, IPath srcRelativePath, IPath srcPath) {
        // File is copied to all projects with the same target ViewDefinition dir.
        IPath commonDestination = targetProject.findMember("ViewDefinition").getRawLocation();
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        for (IProject project : workspaceRoot.getProjects()) {
            IResource viewDefFolder = project.findMember("ViewDefinition");
            if (viewDefFolder != null) {
                IPath path = viewDefFolder.getRawLocation();
                if (commonDestination.equals(path)) {
                    IFile file = project.getFile(srcRelativePath);
                    createFile(srcPath.toFile(), file, new NullProgressMonitor());
                }
            }
        }
    }

    private void clearActionMarkings(IFile newFile) {
        try {
            IDSTool.clearActionMarkings(newFile);
        } catch (MAKException e) {
            LOGGER.error("Failed to clear action markings on " + newFile, e);
        }
    }

    private void createFile(File src, IFile dest, IProgressMonitor monitor) {
        InputStream is = null;
        try {
            // Both the workspace resource and the file on disk are checked. A file present on disk
            // but unknown to the workspace still prompts, and is then created with force.
            if (dest.exists() || dest.getRawLocation().toFile().exists()) {
                if (isOkToReplace(dest)) {
                    is = new FileInputStream(src);
                    mkdirs(dest.getParent());
                    if (dest.exists()) {
                        // An existing resource is overwritten with force. A declined overwrite
                        // writes nothing.
                        dest.setContents(is, true, false, monitor);
                    } else {
                        dest.create(is, true, monitor);
                    }
                }
            } else {
                is = new FileInputStream(src);
                mkdirs(dest.getParent());
                dest.create(is, true, monitor);
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("Failed to create file " + dest, e);
        } catch (MAKException e) {
            LOGGER.error("Failed to create file " + dest, e);
        } catch (CoreException e) {
            LOGGER.error("Failed to create file " + dest, e);
        } finally {
            // is stays null when an overwrite is declined. commons-io closeQuietly accepts null.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * If the user answers No with remember checked on the first conflict, every later conflict in
     * that drop is skipped without a dialog.
     */
    private boolean isOkToReplace(IFile dest) {
        ConfirmAndRememberDialog dlg;
        if (m_applyToAll) {
            return m_overwrite;
        }
        dlg = new ConfirmAndRememberDialog("", "Apply to all?", new String[] {IDialogConstants.YES_LABEL,
                IDialogConstants.NO_LABEL});
        m_overwrite = dlg.isConfirmed("File already exists.\n" + dest + "\n\nDo you want to overwrite it?");
        m_applyToAll = dlg.isRememberAnswer();
        return m_overwrite;
    }

    /**
     * Creates missing folders from the outermost one down by recursing before each create. The
     * recursion stops at a project or other non-folder container, which is never created here. A
     * creation failure is wrapped in MAKException, which createFile logs.
     */
    protected void mkdirs(IContainer container) throws MAKException {
        if ((container.getType() == IResource.FOLDER) && !container.exists()) {
            mkdirs(container.getParent());
            try {
                ((IFolder)container).create(true, true, new NullProgressMonitor());
            } catch (CoreException e) {
                throw new MAKException("Failed to create directory structure for " + container, e);
            }
        }
    }
}
