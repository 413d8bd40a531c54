/*
 * Describes a DB data zip file to be added to a temp fix. setPath stores the file only if it
 * exists, and isValid checks again that it is still there. addTo passes this descriptor to the
 * temp fix's DB data method. Equality and hashing use both the file and the component.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.Objects;

public final class DBDataZipDescriptor implements ExternalZipDescriptor {
    /**
     * The file.
     */
    private File m_file;

    /**
     * The component.
     */
    private String m_component = "";

    @Override
    public String getType() {
        return "DB data";
    }

    @Override
    public final boolean isValid() {

        // Existence is checked again here, since the file may have been deleted after setPath
        // stored it.
        if (m_file == null || !m_file.exists()) {

            return false;
        } else {

            return true;
        }
    }

    @Override
    public final void setPath(final String path) {

        File file = new File(path);

        // A path that does not exist is ignored and any earlier file is kept, so callers must use
        // isValid to detect the failure.
        if (file.exists()) {

            m_file = file;
        }
    }

    @Override
    public String toString() {

        if (m_file != null) {

            return m_file.getAbsolutePath();
        } else {

            return "";
        }
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {

            return false;
        } else if (!(obj instanceof DBDataZipDescriptor)) {

            return false;
        }

        DBDataZipDescriptor file = (DBDataZipDescriptor) obj;

        // Objects.equals allows a null file on either side, and the component is never null
        // because setComponent turns null into "".
        if (!Objects.equals(m_file, file.m_file) || !m_component.equals(file.getComponent())) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        if (m_file == null) {

            // Two descriptors with no file and the same component hash alike, as equals requires.
            return m_component.hashCode();
        } else {

            return m_file.hashCode() + m_component.hashCode();
        }
    }

    /**
     * Getter for component.
     * @return String.
     */
    @Override
    public String getComponent() {

        return m_component;
    }

    /**
     * Setter for component.
     * @param component The component
     */
    @Override
    public void setComponent(final String component) {

        if (component == null) {

            m_component = "";
        } else {

            m_component = component;
        }
    }

    /**
     * Getter for file.
     * @return File.
     */
    @Override
    public File getFile() {

        return m_file;
    }

    @Override
    public void addTo(TempFix tempFix, FileExistHandler handler) throws MAKException {

        // The descriptor picks the DB data handling itself, so the temp fix needs no type checks.
        tempFix.addDBDataZip(this, handler);

    }
}
