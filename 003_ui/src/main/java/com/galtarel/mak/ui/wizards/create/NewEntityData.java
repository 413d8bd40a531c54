/*
 * Holds the state the create wizard's pages share. It adds the generated name and the locally
 * built file object to the inherited entity data. getSource returns that local object, so a new
 * entity's source is the file built by the values page.
 */
package com.galtarel.mak.ui.wizards.create;

import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.wizards.common.AbstractEntityData;

public final class NewEntityData extends AbstractEntityData {

    private String m_entityNewName;
    private FileObject m_localSourceObject;

    public NewEntityData() {

        // Starts with an empty type name, which NewEntityPage treats as unset and replaces with
        // the recently used type.
        setEntityTypeName("");
        setEntityProperties(new EntityProperties());
    }

    public FileObject getLocalSource() {

        return m_localSourceObject;
    }

    public String getNewName() {

        return m_entityNewName;
    }

    public void setNewName(String newName) {

        m_entityNewName = newName;
    }

    public void setLocalSource(FileObject localSourceObject) {

        m_localSourceObject = localSourceObject;
    }

    @Override
    public FileObject getSource() {
        return getLocalSource();

    }

}
