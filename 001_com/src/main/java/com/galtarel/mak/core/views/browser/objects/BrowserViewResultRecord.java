/*
 * Holds the display values of one browser row, built from a FileObject plus the status columns of
 * its database row. The constructor copies the name, component, path and qualified name from the
 * FileObject. It routes package, location, description, status and maintenance program through
 * BrowserViewUtil.nvl with an empty-string default, and stores user and remark as given. The
 * timestamp is kept as milliseconds and turned into text only when first asked for.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.core.views.browser.tool.BrowserViewUtil;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

public final class BrowserViewResultRecord {
    
    protected static final Logger LOGGER = 
        Logger.getLogger(BrowserViewResultRecord.class);
    
    private String m_displayDescription;

    private String m_displayEntityType;

    private String m_displayPackage;

    private String m_displayName;

    private String m_displayComponent;

    private String m_displayLocation;

    private String m_displayStatus;
    
    private String m_displayMaintPgm;
    
    private String m_displayUser;
    
    private String m_displayRemark;

    private IPath m_displayPath;
    
    /**
     * Milliseconds from the status row; 0 when the row has no date.
     */
    private long m_timeStamp;
    
    private MovexSystem m_movexSystem;

    private String m_qualifiedName;
    
    /**
     * Cache filled by getDisplayTimeStamp; null means the text has not been produced yet.
     */
    private String m_displayTimeStamp;

    /**
     * fo must be non-null, since its name, component, display path and qualified name are read
     * straight away.
     */
    public BrowserViewResultRecord(FileObject fo, String entityType, String pkg,
            String location, String status, String maintPgm, String MAKuser, String remark, long timeStamp) {

        setDisplayName(fo.getName());
        setDisplayEntityType(entityType);
        setDisplayPackage(pkg);
        setDisplayComponent(fo.getComponent());
        setDisplayLocation(location);
        // The description starts from the empty default and is replaced below only for Java file
        // objects, which carry a program description.
        setDisplayDescription(null);
        setDisplayPath(fo.getDisplayPath());
        setQualifiedName(fo.getQualifiedName());
        setDisplayStatus(status);
        setDisplayMaintPgm(maintPgm);
        setDisplayTimeStamp(timeStamp);
        // User and remark bypass the setters, so they can be null when the newer query finds no
        // status row.
        m_displayUser = MAKuser;
        m_displayRemark = remark;
        
        if (fo instanceof JavaFileObject) {
            setDisplayDescription(((JavaFileObject) fo).getPgmDescription());
        }
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        this.m_displayName = displayName;
    }
    
    public String getQualifiedName() {
        return m_qualifiedName;
    }

    public void setQualifiedName(String displayName) {
        this.m_qualifiedName = displayName;
    }

    public String getDisplayEntityType() {
        return m_displayEntityType;
    }

    public void setDisplayEntityType(String entityType) {
        this.m_displayEntityType = entityType;
    }

    public String getDisplayPackage() {
        return m_displayPackage;
    }

    public void setDisplayPackage(String displayPackage) {
        this.m_displayPackage = BrowserViewUtil.nvl(displayPackage, "");
    }

    public String getDisplayComponent() {
        return m_displayComponent;
    }

    public void setDisplayComponent(String displayComponent) {
        this.m_displayComponent = displayComponent;
    }

    public String getDisplayLocation() {
        return m_displayLocation;
    }

    public void setDisplayLocation(String displayLocation) {
        this.m_displayLocation = BrowserViewUtil.nvl(displayLocation, "");
    }

    public String getDisplayDescription() {
        return m_displayDescription;
    }

    public void setDisplayDescription(String displayDescription) {
        this.m_displayDescription = BrowserViewUtil.nvl(displayDescription, 
                                                        "");
    }
    
    public String getDisplayStatus() {
        return m_displayStatus;
    }

    public void setDisplayStatus(String status) {
        this.m_displayStatus = BrowserViewUtil.nvl(status, "");
    }
    
    public String getDisplayMaintPgm() {
        return m_displayMaintPgm;
    }
    
    public void setDisplayPath(IPath displayPath) {
        this.m_displayPath = displayPath;
    }
    
    public IPath getDisplayPath() {
        return m_displayPath;
    }  
    
    public String getDisplayUser() {
        return m_displayUser;
    }
    
    public String getDisplayRemark() {
        return m_displayRemark;
    }

    public void setDisplayMaintPgm(String status) {
        this.m_displayMaintPgm = BrowserViewUtil.nvl(status, "");
    }
    
    public String getDisplayTimeStamp() {
        if (m_displayTimeStamp == null) {
            // Non-positive stamps give empty text; a row without a status date has 0 and shows no
            // date.
            if (m_timeStamp > 0) {
                // Formatted once and kept in m_displayTimeStamp for later calls.
                m_displayTimeStamp = TimeAndDateUtil.format(m_timeStamp); 
            } else {
                m_displayTimeStamp = "";
            }
        }
        return m_displayTimeStamp;    
    }
    
    public long getTimeStamp() {
        return m_timeStamp;    
    }

    /**
     * Stores only the raw milliseconds; getDisplayTimeStamp produces the text form.
     */
    public void setDisplayTimeStamp(long timeStamp) {
        this.m_timeStamp = timeStamp;
    }

    public FileObject getFileObject() {
        return null;
    }

    /**
     * BrowserViewModel sets this to the project's system right after construction.
     */
    public void setMovexSystem(MovexSystem movexSystem) {
        this.m_movexSystem = movexSystem;
    }
    
    public MovexSystem getMovexSystem() {
        return this.m_movexSystem;
    }

    /**
     * Compares with a BrowserViewResultRecord by only taking
     * the entity fields into account.
     * 
     * @param bvr
     * @return true if equal, otherwise false
     */
    public boolean equalsEntity(BrowserViewResultRecord bvr) {
        // Location, status, path and the other fields are ignored, so the same entity found in two
        // locations counts as equal; package is stored through nvl, so records built with a null
        // package match on it.
        if (    this.getDisplayName().equals(bvr.getDisplayName())
             && this.getDisplayEntityType().equals(bvr.getDisplayEntityType())
             && this.getDisplayPackage().equals(bvr.getDisplayPackage())
             && this.getDisplayComponent().equals(bvr.getDisplayComponent())) {
            return true;
        }
        return false;
    }    
}
