/*
 * Presents a view-definition entity as a tree node that can open in Screen Designer or start a
 * merge with a contribution file. Both actions read settings from the project reached through the
 * entity's container and component, then hand the entity's file resource to an opener. A
 * MAKException from either action is shown to the user as an error and is not rethrown.
 */
package com.galtarel.mak.ui.model.viewdefinition;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.viewdefinition.ScreenDesignerOpener;
import com.galtarel.mak.ui.editors.viewdefinition.ViewDefMergerOpener;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.UIEntityContainer;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.graphics.Image;

public final class ViewDefinitionUIEntity extends AbstractUIEntity implements UIEntity {
    private static final Image IMAGE = getImage("icons/viewdef.gif");

    public ViewDefinitionUIEntity(UIEntityContainer parent, Entity entity) {
        super(parent, entity);
    }

    /**
     * Builds the Screen Designer opener from the project's system, preferred language, custom
     * prefix and name, plus the entity's action number in string form. It then opens the entity's
     * file.
     */
    public void open() {
        try {
        	Entity entity = getEntity();

            Project prj = entity.getEntityContainer().getComponent().getProject();
            // Casting to Object first makes toString work even when the action number is a
            // primitive, because the cast boxes the value.
            ScreenDesignerOpener opener = new ScreenDesignerOpener(prj.getMovexSystem(), prj.getPreferredLanguage(), prj.getCustomPrefix(), ((Object) entity.getActionNumber()).toString(), prj.getName());
            opener.open(getEntity().getFileResource());
        } catch (MAKException e) {
            MAKUIPlugin.getDefault().showError("Failed to open '" + getEntity().getFileResource().getFullPath() + "' in Screen Designer", e);
        }
    }

    /**
     * Called by MergeAction with the contribution file's path. The entity's own file is the merge
     * target.
     */
    public void merge(IPath contribepath) {
        try {
            Entity entity = getEntity();

            String maindir = getEntity().getFileResource().getParent().getFullPath().toString();
            // Stores the folder that holds this view definition under the "merge_destination_path"
            // key before the merger opens, so the setting is already saved when the merge starts.
            WorkspaceUtil.putDialogSetting(this, "merge_destination_path", maindir);

            Project prj = getEntity().getEntityContainer().getComponent().getProject();

            ViewDefMergerOpener opener = new ViewDefMergerOpener(prj.getMovexSystem(), entity.getFileResource(), contribepath);
            opener.open(getEntity().getFileResource());
        } catch (MAKException e) {
            MAKUIPlugin.getDefault().showError("Failed to open '" + getEntity().getFileResource().getFullPath() + "' in Screen Designer", e);
        }
    }

    /**
     * The image is loaded once per class and shared by all view-definition nodes.
     */
    public Image getImage() {
        return IMAGE;
    }

    public String getDisplayName() {
        return getDefaultDisplayName();
    }

    public int getTypeMask() {
        return MAKUICst.ENTITY | MAKUICst.ENTITY_VD;
    }
}
