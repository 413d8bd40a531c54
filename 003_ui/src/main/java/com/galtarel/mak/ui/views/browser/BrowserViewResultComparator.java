package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * This class handles the sorting of the resulttable.
 *
 */
public class BrowserViewResultComparator extends ViewerComparator {

    /**
     * sort order Ascending.
     */
    public static final int ASCENDING = 1;

    /**
     * sort order Descending.
     */
    public static final int DESCENDING = -1;

    /**
     * Column index.
     */
    public static final int COL_ENTITY = BrowserViewResults.COLUMN_ENTITY;

    /**
     * Column index.
     */
    public static final int COL_TYPE = BrowserViewResults.COLUMN_ENTITY_TYPE;

    /**
     * Column index.
     */
    public static final int COL_PACKAGE = BrowserViewResults.COLUMN_PACKAGE;

    /**
     * Column index.
     */
    public static final int COL_COMPONENT = BrowserViewResults.COLUMN_COMPONENT;

    /**
     * Column index.
     */
    public static final int COL_LOCATION = BrowserViewResults.COLUMN_LOCATION;

    /**
     * Column index.
     */
    public static final int COL_DESC = BrowserViewResults.COLUMN_DESCRIPTION;

    /**
     * Column index.
     */
    public static final int COL_STATUS = BrowserViewResults.COLUMN_STATUS;

    /**
     * Column index.
     */
    public static final int COL_MAINTPGM = BrowserViewResults.COLUMN_MAINTAREA;

    /**
     * Column index.
     */
    public static final int COL_TIMESTAMP = BrowserViewResults.COLUMN_MOD_DATE;

    /**
     * Column active.
     */
    private int m_column;

    /**
     * Sort direction.
     */
    private int m_direction;

    /**
     * Constructor.
     */
    public BrowserViewResultComparator() {
        // -1 matches no column, so the first setColumn call starts an ascending sort for any index
        // instead of toggling.
        m_column = -1;
        m_direction = ASCENDING;
    }

    /**
     * This is called it select the column AND direction (according to the selected column).
     *
     * @param column
     */
    public final void setColumn(final int column) {
        // Selecting the same column again flips the direction between ascending (1) and descending
        // (-1).
        if (column == m_column) {
            // Same column as last sort; toggle the direction
            m_direction = -m_direction;
        } else {
            // New column; do an ascending sort
            m_direction = ASCENDING;
        }
        m_column = column;
    }

    /**
     * This is called to sort the entire set of columns.
     *
     * @see ViewerComparator#compare(Viewer, Object, Object)
     * @param viewer
     * @param obj1
     * @param obj2
     * @return int
     */
    @Override
    public final int compare(final Viewer viewer,
            final Object   obj1,
            final Object   obj2) {
        // Non-record elements and an unknown column compare as equal (0).
        int returnValue = 0;
        if (obj1 instanceof BrowserViewResultRecord
         && obj2 instanceof BrowserViewResultRecord) {
            final BrowserViewResultRecord editEntity1 = (BrowserViewResultRecord) obj1;
            final BrowserViewResultRecord editEntity2 = (BrowserViewResultRecord) obj2;

            switch(m_column) {
            case COL_ENTITY:
                // The entity sort breaks ties by type, then by component, with the MVX component
                // ahead of the others.
                returnValue =
                    compareTo(editEntity1.getDisplayName(),
                              editEntity2.getDisplayName());
                if (returnValue == 0) {
                    returnValue =
                        compareTo(editEntity1.getDisplayEntityType(),
                                  editEntity2.getDisplayEntityType());
                }
                if (returnValue == 0) {
                    returnValue =
                        compareTo(editEntity1.getDisplayComponent(),
                                  editEntity2.getDisplayComponent(), "MVX"); // MVX component first
                }
                break;
            case COL_TYPE:
                returnValue =
                    compareTo(editEntity1.getDisplayEntityType(),
                              editEntity2.getDisplayEntityType());
                break;
            case COL_PACKAGE:
                returnValue =
                    compareTo(editEntity1.getDisplayPackage(),
                              editEntity2.getDisplayPackage());
                break;
            case COL_COMPONENT:
                returnValue =
                    compareTo(editEntity1.getDisplayComponent(),
                              editEntity2.getDisplayComponent());
                break;
            case COL_LOCATION:
                returnValue =
                    compareTo(editEntity1.getDisplayLocation(),
                              editEntity2.getDisplayLocation());
                break;
            case COL_DESC:
                returnValue =
                    compareTo(editEntity1.getDisplayDescription(),
                              editEntity2.getDisplayDescription());
                break;
            case COL_STATUS:
                returnValue =
                    compareTo(editEntity1.getDisplayStatus(),
                              editEntity2.getDisplayStatus());
                break;
            case COL_MAINTPGM:
                returnValue =
                    compareTo(editEntity1.getDisplayMaintPgm(),
                              editEntity2.getDisplayMaintPgm());
                break;
            case COL_TIMESTAMP:
                returnValue =
                    compareTo(editEntity1.getDisplayTimeStamp(),
                              editEntity2.getDisplayTimeStamp());
                break;
            default:
                returnValue = 0;
            } // end switch
        } // end if
        // Flipping the sign here reverses the whole order for a descending sort.
        return returnValue * m_direction;
    }

    /**
     * Compares to entiteties by a char compare.
     *
     * @param str1
     * @param str2
     * @return int
     */
    private int compareTo(final String str1, final String str2) {
        // With the default marker, a value of a single space sorts first.
        return compareTo(str1, str2, " ");
    }

    /**
     * Compares to entiteties by a char compare.
     *
     * @param str1
     * @param str2
     * @return int
     */
    private int compareTo(final String str1, final String str2, final String greaterString) {
        int returnValue = 0;
        // The comparison ignores case, so "abc" and "ABC" compare equal.
        returnValue = str1.toLowerCase().compareTo(str2.toLowerCase());
        if (greaterString.equals(str1) // special value always sorts first
            && returnValue != 0) {
            // The special value is multiplied by the direction so that the multiplication in
            // compare cancels it out. Descending gives -9999 * -1 = 9999 here and 9999 * -1 =
            // -9999 there, so the special value stays first in both orders.
            returnValue = -9999 * m_direction;
        }
        // Both checks need returnValue != 0, so two equal special values still compare as 0.
        if (greaterString.equals(str2) // special value always sorts first
            && returnValue != 0) {
            returnValue = 9999 * m_direction;
        }
        return returnValue;
    }

    /**
     * Returns selected column for this comparator.
     *
     * @return int
     */
    public final int getColumn() {
        return m_column;
    }

    /**
     * Returns the sort direction for this comparator.
     *
     * @return int
     */
    public final int getDirection() {
        return m_direction;
    }
}
