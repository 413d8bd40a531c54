/*
 * Wraps one data-structure entity for the UI tree, and generates the entity's metadata XML each
 * time it is opened.
 */
package com.galtarel.mak.ui.model.datastructure;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.datastructure.DataStructureEntity;
import com.galtarel.mak.ui.model.AbstractUIEntity;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.UIEntityContainer;

import org.eclipse.swt.graphics.Image;

/**
 * The UI representation of a DataStructure.
 */
public final class DataStructureUIEntity extends AbstractUIEntity {
    private static final Image IMAGE = getImage("icons/datastructure.gif");

    public DataStructureUIEntity(UIEntityContainer container, Entity entity) {
        super(container, entity);
    }

    public void open() {
        // The cast requires the wrapped entity to be a DataStructureEntity; any other kind throws
        // ClassCastException here.
        DataStructureEntity entity = (DataStructureEntity)getEntity();
        // Runs before openInternal so the generated XML exists when the entity is opened.
        entity.createMIMetaDataXML();
        openInternal();
    }

    public Image getImage() {
        return IMAGE;
    }

    public String getDisplayName() {
        return getDefaultDisplayName();
    }

    public int getTypeMask() {
        return MAKUICst.ENTITY | MAKUICst.ENTITY_DS;
    }
}
