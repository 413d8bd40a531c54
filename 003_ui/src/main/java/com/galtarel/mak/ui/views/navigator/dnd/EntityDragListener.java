/*
 * Lets a drag start from a structured viewer only when every selected element is a UIEntity or
 * UILocalEntity and none of them is a LanguageUIEntity. Any other element cancels the drag. On
 * start, the selection is stored in the LocalSelectionTransfer singleton. When data is requested,
 * that stored selection is returned for the local transfer type, or an array of TransferEntity
 * path pairs is built for the EntityTransfer type. A view definition entity may add a second pair
 * for its class file under bin/mvx/dsp/obj.
 */
package com.galtarel.mak.ui.views.navigator.dnd;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntity;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UILocalEntity;
import com.galtarel.mak.ui.model.language.LanguageUIEntity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

public final class EntityDragListener extends DragSourceAdapter {
    /**
     * The viewer's selection is read once in dragStart and read again in dragSetData, not cached
     * between the two.
     */
    private StructuredViewer m_viewer;

    public EntityDragListener(StructuredViewer viewer) {
        m_viewer = viewer;
    }

    public void dragStart(DragSourceEvent event) {
        IStructuredSelection selections = (IStructuredSelection)m_viewer.getSelection();
        for (Object object : selections.toList()) {
            if ((object instanceof UIEntity) || (object instanceof UILocalEntity)) {
                // A LanguageUIEntity vetoes the whole drag even though it passed the outer type
                // test.
                if (object instanceof LanguageUIEntity) {
                    event.doit = false;
                    return;
                }
            } else {
                event.doit = false;
                return;
            }
        }
        // The selection is published here so that a drop adapter can read it back from
        // LocalSelectionTransfer. An empty selection skips the loop and still reaches this line,
        // so the drag is allowed.
        LocalSelectionTransfer.getTransfer().setSelection(selections);
        event.doit = true;
    }

    public void dragSetData(DragSourceEvent event) {
        IStructuredSelection selection = (IStructuredSelection)m_viewer.getSelection();
        // With no selection, event.data is left unset.
        if (selection == null || selection.isEmpty()) {
            return;
        }
        // The local selection object is preferred. Path pairs are built only when another transfer
        // type is requested.
        if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
            event.data = LocalSelectionTransfer.getTransfer().getSelection();
        } else {
            // The conversion runs before the type check, so an unsupported type leaves event.data
            // unset after the work is done.
            TransferEntity[] tentities = toTransferEntities(selection);
            if (EntityTransfer.getInstance().isSupportedType(event.dataType)) {
                event.data = tentities;
            }
        }
    }

    /**
     * One unexpected element makes the result an empty array, not a partial one. For example,
     * [UIEntity, String] yields length 0.
     */
    private TransferEntity[] toTransferEntities(IStructuredSelection selection) {
        List<TransferEntity> transferEntities = new ArrayList<TransferEntity>();
        for (Object object : selection.toList()) {
            if (object instanceof UIEntity) {
                addTransferEntitiy(transferEntities, (UIEntity)object);
            } else if (object instanceof UILocalEntity) {
                addTransferEntitiy(transferEntities, (UILocalEntity)object);
            } else {
                return new TransferEntity[0];
            }
        }
        return transferEntities.toArray(new TransferEntity[transferEntities.size()]);
    }

    /**
     * A local entity contributes exactly one pair: its project-relative path and its file system
     * location.
     */
    private void addTransferEntitiy(List<TransferEntity> transferEntities, UILocalEntity uiLocalEntity) {
        IFile file = uiLocalEntity.getFile();
        IPath relPath = file.getProjectRelativePath();
        IPath absPath = file.getLocation();
        transferEntities.add(new TransferEntity(relPath, absPath));
    }

    /**
     * A UIEntity contributes its own file and may add a second pair for a view definition's class
     * file.
     */
    private void addTransferEntitiy(List<TransferEntity> transferEntities, UIEntity uiEntity) {
        Entity entity = uiEntity.getEntity();
        IFile file = entity.getFileResource();
        IPath relPath = file.getProjectRelativePath();
        IPath absPath = file.getLocation();
        transferEntities.add(new TransferEntity(relPath, absPath));
        if (entity instanceof ViewDefinitionEntity) {
            // The name comes from the last segment without its extension. For example, relPath
            // a/b/Foo.xml becomes FooDSP.class, giving bin/mvx/dsp/obj/FooDSP.class in the same
            // project.
            String fileName = relPath.removeFileExtension().lastSegment() + "DSP.class";
            IPath binPath = new Path("bin").append("mvx").append("dsp").append("obj").append(fileName);
            IFile classFile = file.getProject().getFile(binPath);
            // A missing class file is skipped silently, so the drag carries only the entity's own
            // path.
            if (classFile.exists()) {
                transferEntities.add(new TransferEntity(binPath, classFile.getLocation()));
            }
        }
    }

    public void dragFinished(DragSourceEvent event) {
        super.dragFinished(event);
    }
}
