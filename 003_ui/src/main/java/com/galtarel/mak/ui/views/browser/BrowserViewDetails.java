package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManager;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.core.views.browser.tool.BrowserViewUtil;
import com.galtarel.mak.util.MAKException;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This is the BrowserViewDetails class.
 */
public class BrowserViewDetails extends Composite implements Observer {
    /** Class Logger. */
    public static final Logger LOGGER = Logger.getLogger(BrowserViewDetails.class);
    /** This is the TextField Widget that shows the details. */
    protected Text m_textDetails;

    /**
     * Constructor for BrowserViewDetails.
     * @param parent The parent of this widget
     * @param style The SWT style of this widget
     */
    public BrowserViewDetails(final Composite parent, final int style) {
        super(parent, style);
        initComponents();
    }

   /**
    * Initialize Components.
    */
    private void initComponents() {
        // Create the GridLayout
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 5;
        layout.marginBottom = 5;
        layout.verticalSpacing = 0;
        setLayout(layout);

        // Setup layout data
        GridData layoutData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        setLayoutData(layoutData);

        // Create the details text field
        createLabel();
    }

    /**
     * Method for creating the read-only details text field.
     */
    private void createLabel() {
        m_textDetails = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        GridData fieldData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
        fieldData.grabExcessHorizontalSpace = true;
        fieldData.grabExcessVerticalSpace = true;
        m_textDetails.setLayoutData(fieldData);
    }

    /** {@inheritDoc} */
    public final void update(final Observable o, final Object arg) {
        // Notifications carrying anything other than result data are ignored and leave the text
        // unchanged.
        if (arg instanceof BrowserViewResultData) {
            BrowserViewResultData resultData = (BrowserViewResultData) arg;
            StringBuffer sb = new StringBuffer();
            if (!resultData.getSelection().isEmpty()) {
                // Only the first selected record is described, even when several are selected.
                BrowserViewResultRecord record = (BrowserViewResultRecord) resultData.getSelection().getFirstElement();
                String desc = prefixDescription(record.getDisplayDescription());
                // prefixDescription returns "" for a missing description, so nothing is appended
                // then.
                if (desc != null && desc.trim().length() > 0) {
                    sb.append(desc);
                    sb.append("\n");
                }
                String lockDesc = getOtherDescription(resultData.getProject().getMovexSystem(), record);
                if (lockDesc.length() > 0) {
                    sb.append(lockDesc);
                }
                m_textDetails.setText(sb.toString());
            } else {
                // Clears the text so details from an earlier selection do not remain.
                m_textDetails.setText("");
            }
        }
    }

    /**
     * Helper method for checking if the parameter description already has a label and would in this case return the description without modification.
     * However, if no label would be found, a default label would be prefixed to this description and returned.
     * @param description The description with or without label
     * @return The description with the label
     */
    private String prefixDescription(final String description) {
        if (description != null && description.length() > 0) {
            // An existing label is detected in any letter case. For example, "DESCRIPTION: x" is
            // returned unchanged, while "x" becomes "Description: x".
            if (description.toLowerCase().startsWith("description:")) {
                return description;
            }
            return "Description: " + description;
        }
        return "";
    }

    /**
     * Helper method for getting other description to be shown to the user.
     * @param system The movex system
     * @param record The data record
     * @return The description
     */
    private String getOtherDescription(final MovexSystem system, final BrowserViewResultRecord record) {
        try {
            String qName = getQualifiedName(record);
            LockManager locker = LockManagerFactory.getInstance();
            // The entity type is turned into its folder name because locks are looked up by
            // folder, component and qualified name.
            Lock lock = locker.getLockFor(system,
                    BrowserViewUtil.convertEntityTypeToFoldername(record.getDisplayEntityType()), record.getDisplayComponent(), qName);
            StringBuffer sb = new StringBuffer();
            if (lock.isLocked()) {
                sb.append("Lock Information: \n");
                String user = lock.getUser(true);
                if (user != null && user.length() > 0) {
                    sb.append("  by User: ").append(user).append("\n");
                }
                String actionNumber = lock.getActionNumber();
                if (actionNumber != null && actionNumber.length() > 0) {
                    sb.append("  by A/N: ").append(actionNumber).append("\n");
                    // Looks in the verification area under the lock's action number.
                    sb.append(getVerificationAreaInformation(system, record, actionNumber));
                }
                sb.append("\n");
            }
            if ("Language".equals(record.getDisplayEntityType())) {
                // Language entries check the verification area with an empty action number, so no
                // action number segment is added to the path.
                sb.append(getVerificationAreaInformation(system, record, ""));
            } else if ("Field Help".equals(record.getDisplayEntityType())) {
                sb.append(getFieldHelpInformation(record));
            }
            return sb.toString();
        } catch (MAKException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * Helper method for getting the qualified name of the record.
     * @param record The data record
     * @return the fully qualified name
     */
    private String getQualifiedName(final BrowserViewResultRecord record) {
        // Package and name are joined with a dot, as in "pkg" and "Name" giving "pkg.Name". A null
        // or empty package gives the name alone.
        String qName = record.getDisplayPackage() + "." + record.getDisplayName();
        if (record.getDisplayPackage() == null || record.getDisplayPackage().length() < 1) {
            qName = record.getDisplayName();
        }
        return qName;
    }

    /**
     * Determine what is deployed in the verification area
     * @param system The system accessed.
     * @param record The data record of the entity group.
     * @param actionNumber The action number in the verification area.
     * @return The information about what is in the verification area
     * @throws MAKException If the verification area path cannot be determined
     */
    private String getVerificationAreaInformation(final MovexSystem system, final BrowserViewResultRecord record, final String actionNumber) throws MAKException {
        StringBuffer sb = new StringBuffer();
        IPath vaPath = LPD.getVerificationAreaPath(system).append(actionNumber);
        // The action number folder must exist before the entity file inside it is checked. If
        // either is missing, the result is "".
        if (vaPath.toFile().exists()) {
            IPath vaFile = BrowserViewUtil.getEntityResourcePath(vaPath, record);
            if (vaFile.toFile().exists()) {
                sb.append("Currently deployed in the Verification Area");
            }
        }
        return sb.toString();
    }

    /**
     * Provides specific information about a field help, i.e. information only needed for Field Help.
     * @param record The data record with the Field Help information.
     * @return The last modifier and remark of the field help
     */
    private String getFieldHelpInformation(final BrowserViewResultRecord record) {
        StringBuffer sb = new StringBuffer();
        // Only null values are skipped here; an empty user or remark still prints its label.
        if (record.getDisplayUser() != null) {
            sb.append("Last modified by: ").append(record.getDisplayUser()).append(" \n");
        }
        if (record.getDisplayRemark() != null) {
            sb.append("Remark: ").append(record.getDisplayRemark());
        }
        return sb.toString();
    }
}
