/*
 * Wraps one field-help entity for the UI tree and opens it in one of two ways. When LPD is
 * disabled it opens a workbench editor chosen by the container's type name; when enabled it goes
 * through InfoPathOpener against the project's system. Failures on either path are shown in the
 * plugin's error dialog rather than thrown. getParent places the entity under the language node
 * matching its language code, so field help is grouped by language in the tree.
 */
package com.galtarel.mak.ui.model.fieldhelp;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.fieldhelp.InfoPathOpener;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntityContainer;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.util.MAKException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The UI representation of a Field Help.
 */
public final class FieldHelpUIEntity extends AbstractUIEntity {
    private static final org.eclipse.swt.graphics.Image IMAGE
        = getImage("icons/fieldhelp.gif");

    public FieldHelpUIEntity(UIEntityContainer container, Entity entity) {
        super(container, entity);
    }

    public void open() {
        Entity entity = getEntity();
        // The project is needed only by the InfoPath branch.
        Project project = entity.getEntityContainer().getComponent().getProject();

        try {
            if (!LPD.isEnabled()) {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                page.openEditor(new FileEditorInput(entity.getFileResource()), UIProjectRoot.getEditorID(getUIEntityContainer().getTypeName()));
            } else {
                InfoPathOpener ipOpener = new InfoPathOpener(project.getMovexSystem(), entity);
                
                ipOpener.open(getEntity().getFileResource());
            }
            
        } catch (MAKException e) {
            // MAKException comes from the InfoPath branch, so the message names Infopath.
            MAKUIPlugin.getDefault().showError(
                "Failed to open '" + getEntity().getFileResource().getFullPath() + "' in Infopath",
                e);
            
        } catch (PartInitException e) {
            // PartInitException comes from openEditor, hence the editor-specific message.
            MAKUIPlugin.getDefault().showError(
                "Failed to open '" + getEntity().getFileResource().getFullPath() + "' in Field Help Editor",
                e);
            
        } 
    }

    public org.eclipse.swt.graphics.Image getImage() {
        return IMAGE;
    }

    public String getDisplayName() {
        return getDefaultDisplayName();
    }

    public Object getParent() {
        // The inherited parent is the field-help container itself, not a language node.
        FieldHelpUIEntityContainer container = (FieldHelpUIEntityContainer)super.getParent();
        Object[] langNodes = container.getChildren();
        for (int i = 0; i < langNodes.length; i++) {
            FieldHelpUIEntityContainer.LangNode lang = (FieldHelpUIEntityContainer.LangNode)langNodes[i];
            // Example: an entity with language code fr returns the fr node; if no node matches,
            // the container is returned as the parent.
            if (lang.getCode().equals(((FieldHelpEntity)getEntity()).getLanguageCode())) {
                return lang;
            }
        }
        return super.getParent();
    }

    public int getTypeMask() {
        return MAKUICst.ENTITY | MAKUICst.ENTITY_FH;
    }
}
