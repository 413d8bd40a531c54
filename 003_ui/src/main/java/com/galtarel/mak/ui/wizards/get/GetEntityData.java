/*
 * Carries the get wizard's choices: the inherited entity fields plus a mutable list of
 * FileObjects. The constructor starts it with an empty type name, fresh EntityProperties and an
 * empty list. getSource returns the single inherited remote source, not the list.
 */
package com.galtarel.mak.ui.wizards.get;

import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.wizards.common.AbstractEntityData;

import java.util.ArrayList;
import java.util.List;

public final class GetEntityData extends AbstractEntityData {

    private List<FileObject> m_fileObjects;

    GetEntityData()
    {
        setEntityTypeName("");
        setEntityProperties(new EntityProperties());
        m_fileObjects = new ArrayList<FileObject>();
    }
    
    @Override
    public FileObject getSource() {
        // Returns the object set through setRemoteSource, independent of the list below.
        return getRemoteSource();
    }
    
    public List<FileObject> getSources() {
        return m_fileObjects;
    }

    public void addSource(FileObject fileObject) {
        m_fileObjects.add(fileObject);
    }
    
    public void removeSource(FileObject fileObject) {
        m_fileObjects.remove(fileObject);
    }

    public void setSources(List<FileObject> list) {
        // The caller's list becomes the stored list itself, so later addSource and removeSource
        // calls change the caller's list.
        m_fileObjects = list;
    }
}
