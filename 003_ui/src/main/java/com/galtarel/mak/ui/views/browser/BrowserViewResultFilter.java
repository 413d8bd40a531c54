package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.views.browser.objects.BrowserViewFieldHelpDateData;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.core.views.browser.objects.BrowserViewSearchData;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This class is filter for the resulttable.
 *
 * @see ViewerFilter
 */
public class BrowserViewResultFilter extends ViewerFilter {


    /**
     * Search data.
     */
    private BrowserViewSearchData m_searchData;

    /**
     * The column used for the position-on check.
     */
    private int m_column;

    /**
     * Sort direction.
     */
    private int m_direction;

    /**
     * This is called to setup the search data.
     *
     * @param searchData
     *
     */
    public final void setSearchData(final BrowserViewSearchData searchData) {
        m_searchData = searchData;
    }

    /**
     * Select the search data.
     *
     * @see ViewerFilter#select(Viewer, Object, Object)
     * @param viewer
     * @param parent
     * @param element
     * @return boolean
     */
    public final boolean select(final Viewer viewer,
            final Object parent,
            final Object element) {

        // Without search data no record is shown. With search data a record must pass every check,
        // and the checks after the first failing one are not evaluated.
        if (null != m_searchData && element instanceof BrowserViewResultRecord) {
            final BrowserViewResultRecord editEntity = (BrowserViewResultRecord) element;
            if (checkEntityType(editEntity)
                && checkComponent(editEntity)
                && checkPositionOn(editEntity)
                && checkStatus(editEntity)
                && checkMaintPgm(editEntity)
                && checkModifiedFromDate(editEntity)
                && checkModifiedToDate(editEntity)
               ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Check if the a record is in position on.
     *
     * @param editEntity
     * @return boolean
     */
    
    private boolean checkPositionOn(final BrowserViewResultRecord editEntity) {
        // Keeps the records that sort at or after the position-on text in the current column and
        // direction. A null position-on keeps every record.
        final String positionOn = m_searchData.getPositionOn();
        boolean returnValue = false;
        
        if (null != positionOn) {
            String str = "";
            // Picks the value the comparator sorts by for this column. An unknown column leaves an
            // empty string, which passes an ascending check only against an empty position-on and
            // always passes a descending check.
            switch(m_column) {
            case BrowserViewResultComparator.COL_ENTITY:
                str = editEntity.getDisplayName();
                break;
            case BrowserViewResultComparator.COL_TYPE:
                str = String.valueOf(editEntity.getDisplayEntityType());
                break;
            case BrowserViewResultComparator.COL_PACKAGE:
                str = editEntity.getDisplayPackage();
                break;
            case BrowserViewResultComparator.COL_COMPONENT:
                str = editEntity.getDisplayComponent();
                break;
            case BrowserViewResultComparator.COL_LOCATION:
                str = editEntity.getDisplayLocation();
                break;
            case BrowserViewResultComparator.COL_DESC:
                str = editEntity.getDisplayDescription();
                break;
            case BrowserViewResultComparator.COL_STATUS:
                str = editEntity.getDisplayStatus();
                break;
            case BrowserViewResultComparator.COL_MAINTPGM:
                str = editEntity.getDisplayMaintPgm();
                break;
            case BrowserViewResultComparator.COL_TIMESTAMP:
                str = editEntity.getDisplayTimeStamp();
                break;
            default:
            }
            
            // Direction 0 also counts as ascending. Values not below the text are kept, ignoring
            // case: with "m", "Mak" and "zeta" pass but "abc" does not. An empty text passes every
            // row.
            if (m_direction >= 0) { // ascending
                returnValue = (str.toLowerCase().compareTo(positionOn.toLowerCase()) >= 0);
            } else { // descending
                // Descending keeps values not above the text, plus those starting with it. "mak"
                // sorts after "m" and would otherwise be dropped.
                returnValue = (str.toLowerCase().compareTo(positionOn.toLowerCase()) <= 0)
                        || str.toLowerCase().startsWith(positionOn.toLowerCase());
            }
            
        } else {
            returnValue = true;
        }
        return returnValue;
    }


    /**
     * Check if the a component is selected and check if selected component match
     * the input component.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkComponent(final BrowserViewResultRecord editEntity) {
        // A null or empty component list means no filter. Otherwise the display component must
        // equal one entry exactly, case included.
        final String[] components = m_searchData.getComponents();
        for (int i = 0; (components != null) && (i < components.length); ++i) {
            if (components[i].equals(editEntity.getDisplayComponent())) {
                return true;
            }
        } // end for
        if (components != null && components.length != 0) { // Filter set, but no match.
            return false;
        }
        return true; // Not selected any filter, return is OK.
    }

    /**
     * Check if the a entitytype is selected and check if selected entitytypes match
     * the input entitytype.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkEntityType(final BrowserViewResultRecord editEntity) {
        // A null or empty type list means no filter. Otherwise the display type must equal one
        // entry exactly, case included.
        final String[] type = m_searchData.getEntityTypes();
        for (int i = 0; (type != null) && (i < type.length); ++i) {
            if (type[i].equals(editEntity.getDisplayEntityType())) {
                return true;
            }
        } // end for

        if (type != null && type.length != 0) { // Filter set, but no match.
            return false;
        }

        return true; // Not selected any filter, return is OK.
    }

    /**
     * Check if the a status is selected and check if selected status match
     * the input status.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkStatus(final BrowserViewResultRecord editEntity) {
        // A null status list means no filter, but an empty one rejects every record. A status
        // matches its enum name, ignoring case.
        if (null != m_searchData.getStatus()) {            
            final FieldHelpStatus[] statusFilter = m_searchData.getStatus();
            for (int i = 0; i < statusFilter.length; ++i) {
                if (editEntity.getDisplayStatus().equalsIgnoreCase(statusFilter[i].name())) { // Match filter.
                    return true;
                }
            } // end for
            return false; // Not match filter.
        } else { // Not set, selected all..
            return true;
        }
    }
    
   

    /**
     * Check if the a 'maintpgm' is selected and check if selected status match
     * the input status.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkMaintPgm(final BrowserViewResultRecord editEntity) {
        // This uses the same rule as the status check: null accepts all, empty rejects all, and
        // matching ignores case.
        if (null != m_searchData.getMaintPgms()) {            
            final String[] maintPgmFilter = m_searchData.getMaintPgms();
            for (int i = 0; i < maintPgmFilter.length; ++i) {
                if (editEntity.getDisplayMaintPgm().equalsIgnoreCase(maintPgmFilter[i])) { // Match filter.
                    return true;
                }
            } // end for
            return false; // Not match filter.
        } else { // Not set, selected all..
            return true;
        }
    }
    

    /**
     * Check if the From date is selected and check if the modification
     * timestamp match the selected From date.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkModifiedFromDate(final BrowserViewResultRecord editEntity) {
        // The from bound is inclusive. Once it is set, records whose timestamp is zero or negative
        // are excluded.
        final BrowserViewFieldHelpDateData fhDate = m_searchData.getFieldHelpDate();
        if (!fhDate.isSelectedFrom()) { // Not selected, return OK.
            return true;
        } else { // Selected
            if (fhDate.getTimeFrom() <= editEntity.getTimeStamp()
             && editEntity.getTimeStamp() > 0) { // Is included, return OK.
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Check if the To date is selected and check if the modification
     * timestamp match the selected To date.
     *
     * @param editEntity
     * @return boolean
     */
    private boolean checkModifiedToDate(final BrowserViewResultRecord editEntity) {
        // The to bound is inclusive and also excludes records with a non-positive timestamp.
        final BrowserViewFieldHelpDateData fhDate = m_searchData.getFieldHelpDate();
        if (!fhDate.isSelectedTo()) { // Not selected, return OK.
            return true;
        } else { // Selected
            if (fhDate.getTimeTo() >= editEntity.getTimeStamp()
             && editEntity.getTimeStamp() > 0) { // Is included, return OK.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Set selected colummn.
     *
     * @param column
     */
    public final void setColumn(final int column) {
        // The column and direction are copied from the results comparator so the position-on check
        // follows the visible sort. Until they are set both are 0: the entity column, treated as
        // ascending.
        m_column = column;
    }
    
    /**
     * Set sort direction.
     *
     * @param direction
     */
    public final void setDirection(final int direction) {
        m_direction = direction;
    }
    
    /**
     * Get searchdata.
     *
     * @return the search data.
     */
    public final BrowserViewSearchData getSearchData() {
        return m_searchData;
    }
}
