/*
 * Wraps one database-interface entity for the UI tree, giving it a shared icon, the default
 * display name and a type mask, and hands opening to the inherited openInternal routine.
 */
package com.galtarel.mak.ui.model.database;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntityContainer;

import org.eclipse.swt.graphics.Image;

/**
 * The UI representation of a DatabaseInterface.
 */
public final class DatabaseInterfaceUIEntity extends AbstractUIEntity {
    /**
     * Loaded once when the class initialises and shared by every instance.
     */
    private static final Image IMAGE = getImage("icons/database.gif");

    public DatabaseInterfaceUIEntity(UIEntityContainer container, Entity entity) {
        super(container, entity);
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

    public int getTypeMask() {
        return MAKUICst.ENTITY | MAKUICst.ENTITY_DB;
    }
}
