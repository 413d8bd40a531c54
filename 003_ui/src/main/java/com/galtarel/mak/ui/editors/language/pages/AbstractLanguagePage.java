/*
 * Base for language details pages that draws and fills a status area showing an entry's status,
 * user, solution ID, max length, description and modification time. initStatus loads the status
 * properties of the current record from a LanguageEntity and makes max length and description
 * editable for admins. Editing either text then reveals the Save button, and saving writes both
 * values back through updateStatusInfo and reloads the area. The m_skipTextModifyEvents flag keeps
 * the text initStatus sets itself from revealing the button. m_currentRecord must be set before
 * initStatus or a save runs, since both read its ID.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatusProperties;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractLanguagePage {

    private static final Logger LOGGER = Logger.getLogger(AbstractLanguagePage.class);

    /**
     * Contains all grouped controls of the status area.
     */
    protected Group m_groupStatus;

    // Status area
    protected Label m_statusControl;

    protected Label m_setByUSer;

    protected Text m_maxLength;

    protected Text m_statusDescription;

    /**
     * Set only when initStatus finds status properties, so the text and save listeners do nothing
     * until a load has succeeded.
     */
    protected LanguageEntity m_currentEntity;

    protected LanguageModifiedRecord m_currentRecord;

    /**
     * True while initStatus fills the texts, so the modify listeners ignore those programmatic
     * changes.
     */
    protected boolean m_skipTextModifyEvents;

    private Label m_solutionID;

    private Label m_modifiedDate;

    private Button m_saveButton;

    protected final Group doDrawStatus(Composite parent, FormToolkit toolkit) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Properties");
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        toolkit.paintBordersFor(group);

        toolkit.createLabel(group, "Status:");
        m_statusControl = toolkit.createLabel(group, "");
        GridData layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_statusControl.setLayoutData(layoutData);

        toolkit.createLabel(group, "Set by user:");
        m_setByUSer = toolkit.createLabel(group, "");
        layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_setByUSer.setLayoutData(layoutData);

        toolkit.createLabel(group, "Solution ID:");
        m_solutionID = toolkit.createLabel(group, "");
        layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_solutionID.setLayoutData(layoutData);

        toolkit.createLabel(group, "Max length:");
        m_maxLength = toolkit.createText(group, "", SWT.FLAT);
        m_maxLength.setTextLimit(6);
        layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_maxLength.setLayoutData(layoutData);
        // Max length accepts only digits, up to six characters.
        TextUtil.applyAllowedInputFormat(m_maxLength, "\\d*", 2);
        // Read-only and disabled until initStatus enables it for admins; the description below is
        // handled the same way.
        m_maxLength.setEditable(false);
        m_maxLength.setEnabled(false);

        toolkit.createLabel(group, "Description:");
        m_statusDescription = toolkit.createText(group, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        m_statusDescription.setTextLimit(1000);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.heightHint = 50;
        layoutData.horizontalSpan = 3;
        m_statusDescription.setLayoutData(layoutData);
        m_statusDescription.setEditable(false);
        m_statusDescription.setEnabled(false);

        toolkit.createLabel(group, "Modified:");
        m_modifiedDate = toolkit.createLabel(group, "");
        layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_modifiedDate.setLayoutData(layoutData);

        m_saveButton = LanguageUtils.createButton(group, toolkit, "Save", null);
        layoutData = new GridData(100, -1);
        layoutData.horizontalSpan = 3;
        m_saveButton.setLayoutData(layoutData);
        // The Save button stays hidden and disabled until an admin edits max length or
        // description.
        m_saveButton.setEnabled(false);
        m_saveButton.setVisible(false);
        // Both listener factories read m_saveButton when called, so they must run after the button
        // is created here.
        m_saveButton.addSelectionListener(createSaveStatusListener());

        m_maxLength.addModifyListener(createTextModifyListener());
        m_statusDescription.addModifyListener(createTextModifyListener());

        return group;
    }

    /**
     * On each edit, unless suppressed or no entity is loaded, shows and enables Save only for an
     * admin of the entity's system and type or a language status admin.
     */
    private ModifyListener createTextModifyListener() {
        final Button button = m_saveButton;
        return new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (m_currentEntity != null && !m_skipTextModifyEvents) {
                    final boolean isAdmin = LPD.isAdminFor(
                        m_currentEntity.getMovexSystem(),
                        m_currentEntity.getEntityContainer().getTypeName())
                        || LPD.isLngStatusAdmin(m_currentEntity.getMovexSystem());
                    button.setVisible(isAdmin);
                    button.setEnabled(isAdmin);
                }
            }
        };
    }

    private SelectionListener createSaveStatusListener() {
        final Logger logger = LOGGER;
        final Button button = m_saveButton;
        return new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    if (m_currentEntity != null) {
                        // A blank or non-numeric max length is sent as -1.
                        int maxLength = getMaxLength();
                        m_currentEntity.updateStatusInfo(m_currentRecord.getID(),
                            maxLength,
                            m_statusDescription.getText());

                        // Reloading under the skip flag refreshes the area without the reset texts
                        // showing the button again.
                        initStatus(m_currentEntity);
                    }

                    // The button is hidden only after a successful update; on MAKException these
                    // lines are skipped, so Save stays available after the error is logged.
                    button.setEnabled(false);
                    button.setVisible(false);
                } catch (MAKException e) {
                    logger.error("Failed to update status details", e);
                }

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Default selection saves the same way as a normal click.
                widgetSelected(e);
            }
        };
    }

    /**
     * Parses the max length text, e.g. "120" gives 120, while "" or an out-of-range number gives
     * -1.
     */
    protected final int getMaxLength() {
        try {
            return Integer.parseInt(m_maxLength.getText());
        } catch (NumberFormatException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid max length provided when updating lng status details", e);
            }
        }
        return -1;
    }

    protected final void initStatus(LanguageEntity languageEntity) {
        // With LPD disabled, the status area is left untouched.
        if (!LPD.isEnabled()) {
            return;
        }
        try {
            m_skipTextModifyEvents = true;

            LanguageStatusProperties lsp =
                languageEntity.getStatusProperties(m_currentRecord.getID());

            if (lsp != null) {
                boolean isAdmin = LPD.isAdminFor(languageEntity.getMovexSystem(),
                    languageEntity.getEntityContainer().getTypeName())
                    || LPD.isLngStatusAdmin(languageEntity.getMovexSystem());
                m_statusControl.setText(lsp.getStatus().name());
                m_setByUSer.setText(lsp.getUser());
                // Only a positive max length is shown; otherwise the text is blank, which
                // getMaxLength reads back as -1 on save.
                if (lsp.getMaxLength() > 0) {
                    m_maxLength.setText(String.valueOf(lsp.getMaxLength()));
                } else {
                    m_maxLength.setText("");
                }
                m_maxLength.setEditable(isAdmin);
                m_maxLength.setEnabled(isAdmin);

                if (lsp.getSolutionID() != null) {
                    m_solutionID.setText(lsp.getSolutionID());
                } else {
                    m_solutionID.setText("");
                }
                if (lsp.getDescription() != null) {
                    m_statusDescription.setText(lsp.getDescription());
                } else {
                    m_statusDescription.setText("");
                }
                m_statusDescription.setEditable(isAdmin);
                m_statusDescription.setEnabled(isAdmin);

                m_modifiedDate.setText(TimeAndDateUtil.format(lsp.getTimestamp()));

                m_currentEntity = languageEntity;
            } else {
                // Without status properties for the record the whole status group is hidden, and
                // m_currentEntity keeps its earlier value.
                m_groupStatus.setVisible(false);
            }

        } catch (MAKException e) {
            LOGGER.error("Init status failed", e);
        } finally {
            // The flag is cleared even when loading fails, so later user edits reach the listeners
            // again.
            m_skipTextModifyEvents = false;
        }
    }

}
