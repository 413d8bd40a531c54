/*
 * Wraps a core entity as a language-file node in the UI tree. It relies on the base class to open
 * and name the node, and supplies its own icon and type flags.
 */
package com.galtarel.mak.ui.model.language;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntityContainer;

import org.eclipse.swt.graphics.Image;

public final class LanguageUIEntity extends AbstractUIEntity {
    /**
     * The image is loaded once per class, so every language node shares it.
     */
    private static final Image IMAGE = getImage("icons/languagefile.gif");

    public LanguageUIEntity(UIEntityContainer parent, Entity entity) {
        super(parent, entity);
    }

    public void open() {
        openInternal();
    }

    public Image getImage() {
        return IMAGE;
    }

    public String getDisplayName() {
        return getDefaultDisplayName();
    }

    /**
     * ORs the generic entity flag with the language flag, so a mask test against either one
     * matches this node.
     */
    public int getTypeMask() {
        return MAKUICst.ENTITY | MAKUICst.ENTITY_LNG;
    }
}
