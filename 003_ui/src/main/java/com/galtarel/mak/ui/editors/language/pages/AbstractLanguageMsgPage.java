package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.util.language.StdMsgFormat;
import com.galtarel.mak.core.util.language.StdMsgFormatFactory;
import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.IValidatableDetails;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.util.LanguageDecimalModifyListener;
import com.galtarel.mak.ui.editors.language.util.LanguageUtils;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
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
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Base details page for creating messages under the language editor.
 */
public abstract class AbstractLanguageMsgPage extends AbstractLanguagePage
        implements IDetailsPage, ModifyListener, IValidatableDetails {

    /**
     * The group of information messages.
     */
    protected Group         m_groupInfo;

    /**
     * The group of standard messages.
     */
    protected Group         m_groupStd;

    /**
     * The group of template elements.
     */
    protected Group         m_groupTemplate;

    /**
     * The composite to scroll for.
     */
    protected Composite     m_client;

    /**
     * The groups containing button fields.
     */
    protected Composite     m_groupButton;

    /**
     * The section title.
     */
    protected String        m_titleSection;

    /**
     * The standard message group title.
     */
    protected String        m_titleStd;

    /**
     * The information message group title.
     */
    protected String        m_titleInfo;

    /**
     * The information message ID input field.
     */
    protected Text          m_textInfoID;

    /**
     * The information message text.
     */
    protected Text          m_textInfoMsg;

    /**
     * The standard message ID.
     */
    protected Text          m_textStdID;

    /**
     * The AA message text.
     */
    protected Text          m_textStdAA;

    /**
     * The 01 message text.
     */
    protected Text          m_textStd01;

    /**
     * The 02 message text.
     */
    protected Text          m_textStd02;

    /**
     * The 03 message text.
     */
    protected Text          m_textStd03;

    /**
     * The 04 message text.
     */
    protected Text          m_textStd04;

    /**
     * The 05 message text.
     */
    protected Text          m_textStd05;

    /**
     * The type combo.
     */
    protected CCombo[]      m_comboType;

    /**
     * The length text fields.
     */
    protected Text[]        m_textLength;

    /**
     * The decimal text fields.
     */
    protected Text[]        m_textDecimal;

    /**
     * The template element text fields.
     */
    protected Text[]        m_textTemplate;

    /**
     * The information option button.
     */
    protected Button        m_optionInfo;

    /**
     * The standard option button.
     */
    protected Button        m_optionStd;

    /**
     * The action listener for the info option.
     */
    protected SelectionListener m_selectInfo;

    /**
     * The action listener for the standard option.
     */
    protected SelectionListener m_selectStd;

    /**
     * The action listener for the template button.
     */
    protected SelectionListener m_selectTemplate;

    /**
     * The action listener for the template buttons.
     */
    protected SelectionListener m_selectButtons;

    /**
     * The managed form.
     */
    protected IManagedForm   m_mform;

    /**
     * The editor instance.
     */
    protected LanguageModifiedEditor m_editor;

    /**
     * Whether the page has been committed.
     */
    protected boolean       m_isCommitted;

    /**
     * The standard message template.
     */
    protected StdMsgFormat  m_msgTemplate;

    /**
     * The button to open the template panel.
     */
    protected Button        m_buttonTemplate;

    /**
     * The OK button.
     */
    protected Button        m_buttonOK;

    /**
     * The cancel button.
     */
    protected Button        m_buttonCancel;

    /**
     * OK string.
     */
    protected String        m_ok;

    /**
     * Cancel string.
     */
    protected String        m_cancel;

    /**
     * Permanent dirty flag.
     */
    protected boolean       m_permanentDirty;

    /**
     * Constructor which will instantiate the form listeners and all the member
     * fields.
     *
     * @param anEditor
     *      The parent editor.
     */
    public AbstractLanguageMsgPage(LanguageModifiedEditor anEditor) {
        super();

        m_editor = anEditor;
        // The listeners must exist before doDrawPage runs, because drawing registers
        // m_selectTemplate and m_selectButtons on the new buttons.
        initialize(m_editor.getManagedForm());

        m_titleSection = Labels.getString("LanguageModifiedNewMsgPage.title_section");
        m_titleStd = Labels.getString("LanguageModifiedNewMsgPage.title_std");
        m_titleInfo = Labels.getString("LanguageModifiedNewMsgPage.title_info");

        m_ok = Labels.getString("LanguageModifiedNewMsgPage.button_ok");
        m_cancel = Labels.getString("LanguageModifiedNewMsgPage.button_cancel");

        // Index 0 holds the single parameter of the standard group, and indexes 1 to 4 hold the
        // info placeholders &1 to &4.
        m_comboType = new CCombo[5];
        m_textLength = new Text[5];
        m_textDecimal = new Text[5];
        // There is one template field per StdMsgFormat type, and fields are filled and stored by
        // that same index.
        m_textTemplate = new Text[StdMsgFormat.getTypes().length];
    }

    /**
     * Initiates the various actions.
     */
    public final void initialize(IManagedForm mform) {
        m_mform = mform;

        /**
         * The radio button for information messages.
         */
        m_selectInfo = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // The visibility check skips redundant relayouts. Setting exclude makes a hidden
                // group take no space in the grid.
                if ((m_groupInfo != null) && (!m_groupInfo.isVisible())) {
                    m_groupInfo.setVisible(true);
                    m_groupStd.setVisible(false);
                    ((GridData)m_groupInfo.getLayoutData()).exclude = false;
                    ((GridData)m_groupStd.getLayoutData()).exclude = true;

                    // The template panel is hidden too because it edits standard messages only.
                    // The standard listener never reopens it.
                    if ((m_groupTemplate != null) && (m_groupTemplate.isVisible())) {
                        m_groupTemplate.setVisible(false);
                        ((GridData)m_groupTemplate.getLayoutData()).exclude = true;
                    }

                    m_client.layout();
                    m_mform.reflow(true);
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };

        /**
         * The radio button for standard messages.
         */
        m_selectStd = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                if ((m_groupStd != null) && (!m_groupStd.isVisible())) {
                    m_groupInfo.setVisible(false);
                    ((GridData)m_groupInfo.getLayoutData()).exclude = true;
                    m_groupStd.setVisible(true);
                    ((GridData)m_groupStd.getLayoutData()).exclude = false;
                    m_client.layout();
                    m_mform.reflow(true);
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };

        /**
         * The button opening the template panel.
         */
        m_selectTemplate = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                if ((m_groupTemplate != null) && (!m_groupTemplate.isVisible())) {
                    m_groupTemplate.setVisible(true);
                    ((GridData)m_groupTemplate.getLayoutData()).exclude = false;
                    m_client.layout();
                    m_mform.reflow(true);

                    // The template fields are refilled from m_msgTemplate every time the panel
                    // opens, so edits that were cancelled are not shown again. This needs
                    // m_msgTemplate, which initialContents loads only after drawing.
                    for (int i = 0; i < StdMsgFormat.getTypes().length; i++) {
                        m_textTemplate[i].setText(m_msgTemplate.getPattern(StdMsgFormat.getTypes()[i]));
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };

        /**
         * The OK and cancel buttons of the template panel.
         */
        m_selectButtons = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                boolean close = true;
                
                // A null event is treated like Cancel: the panel closes and nothing is stored.
                if (e != null) {
                    // Both template buttons share this listener, so OK and Cancel are told apart
                    // only by comparing the button text with m_ok. Any button whose label differs
                    // from m_ok, including Cancel, closes the panel without storing.
                    if (m_ok.equals(((Button)e.widget).getText())) {
                        if (storeMessageTemplate()) {
                            updateMessageFromTemplate();
                        }
                        else {
                            // OK with a rejected template leaves the panel open so the user can
                            // correct the field that storeMessageTemplate focused.
                            close = false;
                        }
                    }
                }

                if (close) {
                    if ((m_groupTemplate != null) && (m_groupTemplate.isVisible())) {
                        m_groupTemplate.setVisible(false);
                        ((GridData)m_groupTemplate.getLayoutData()).exclude = true;
                        m_client.layout();
                        m_mform.reflow(true);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };
    }

    /**
     * Create the UI part of the page that will display the data and functions
     * to operate on it.
     *
     * @param parent the parent widget.
     */
    public abstract void createContents(Composite parent);

    /**
     * Create the contents of the part.
     *
     * @param parent
     *      the parent composite.
     */
    protected final void initialContents(Composite parent) {
        FormToolkit toolkit = m_mform.getToolkit();

        // create the part
        doDrawPage(parent, toolkit, m_titleSection);

        // The template is loaded after drawing. Until then, updateMessageFromTemplate does nothing
        // and the template button listener would fail.
        m_msgTemplate = m_editor.getModel().getMessageTemplate();

        // Action buttons
        setButtonStates();

        // The page is not committed
        setCommitted(false);
    }

    /**
     * This method is called when the page appears. Then we can obtain this
     * page's structured section.
     *
     * @param part
     *      The part that has changed.
     * @param selection
     *      The current selection.
     */
    public abstract void selectionChanged(IFormPart part, ISelection selection);

    /**
     * Store the selection.
     *
     * @param selection
     *      The selected object.
     */
    protected final void initialSelection(ISelection selection) {
        IStructuredSelection isel = (IStructuredSelection) selection;

        // Only the first element of a multiple selection is used, and an empty selection clears
        // the current record. The casts assume a structured selection of LanguageModifiedRecord.
        if (isel.size() >= 1) {
            m_currentRecord = (LanguageModifiedRecord) isel.getFirstElement();
        }
        else {
            m_currentRecord = null;
        }
    }

    /**
     * Create the contents of the part.
     *
     * @param parent
     *      the parent composite.
     * @param toolkit
     *      the toolkit.
     * @param aTitle
     *      the title.
     */
    public final void doDrawPage(Composite parent, FormToolkit toolkit, String aTitle) {
        Composite client = LanguageUtils.createDetailsClientArea(parent, toolkit, aTitle);

        // Radio buttons
        doDrawRadioButton(client, toolkit);

        m_groupInfo = doDrawNewInfoGroup(client, toolkit);
        m_groupStd = doDrawNewStdGroup(client, toolkit);

        // Developer, date
        doDrawTODReference(client, Labels.getString("LanguageModifiedMasterPage.base_section"));

        // The status group is added to the parent of the standard group and starts hidden.
        if (LPD.isEnabled()) {
            m_groupStatus = doDrawStatus(m_groupStd.getParent(), m_mform.getToolkit());
            m_groupStatus.setVisible(false);
        }

        // Group wrapping the template elements
        m_groupTemplate = doDrawTemplateGroup(client, toolkit);

        // The buttons
        m_groupButton = doDrawTemplateButtons(m_groupTemplate, toolkit);

        // m_client is the parent passed in, not the client area created above. Relayout and
        // initialDispose therefore act on that parent.
        m_client = parent;
        m_client.layout();
        m_mform.reflow(true);
    }

    /**
     * Creates the last section, containing reference to programmer and date.
     *
     * @param parent
     *      The parent.
     * @param title
     *      The section title.
     */
    public abstract void doDrawTODReference(Composite parent, String title);

    /**
     * Creates the radio buttons.
     *
     * @param parent
     *      the parent composite.
     * @param toolkit
     *      the toolkit.
     */
    protected abstract void doDrawRadioButton(Composite parent, FormToolkit toolkit);

    /**
     * Draws the group including information messages.
     *
     * @param parent
     *      the parent.
     * @param toolkit
     *      the toolkit to create elements from.
     *
     * @return the group created.
     */
    protected final Group doDrawNewInfoGroup(Composite parent, FormToolkit toolkit) {
        Group group;

        group = new Group(parent, SWT.NONE);
        group.setText(m_titleInfo);
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        group.setVisible(false);

        toolkit.paintBordersFor(group);

        // checkInputInfo rejects IDs shorter than 7 characters, and the input format allows at
        // most 7 uppercase letters, digits or underscores, so valid info IDs are exactly 7 long.
        m_textInfoID = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_id"), 7, 70);
        TextUtil.applyAllowedInputFormat(m_textInfoID,
                "[A-Z0-9_]{1,7}",
                0);

        m_textInfoMsg = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_msg"), 128, 250);

        m_textInfoMsg.addModifyListener(this);

        // Placeholder slots start disabled and are enabled by modifyText once the message mentions
        // them.
        for (int i = 1; i < 5; i++) {
            m_comboType[i] = LanguageUtils.createCombo(group, toolkit,
                    Labels.getString("LanguageModifiedNewMsgPage.text_type" + i),
                    70, LanguageUtils.COMBO_TYPES);
            // Info combos default to the first entry of COMBO_TYPES, because only the standard
            // combo gets a blank entry.
            m_comboType[i].select(0);
            m_comboType[i].setEnabled(false);
            m_comboType[i].setEditable(false);

            m_textLength[i] = LanguageUtils.createText(group, toolkit,
                    Labels.getString("LanguageModifiedNewMsgPage.text_len" + i), 2, 20);
            m_textLength[i].setEnabled(false);
            TextUtil.applyAllowedInputFormat(m_textLength[i],
                    "[0-9]{1,2}",
                    0);

            m_textDecimal[i] = LanguageUtils.createText(group, toolkit,
                    Labels.getString("LanguageModifiedNewMsgPage.text_dec" + i), 1, 10);
            m_textDecimal[i].setEnabled(false);
            TextUtil.applyAllowedInputFormat(m_textDecimal[i],
                    "[0-9]{1,1}",
                    0);

            m_comboType[i].addModifyListener(new LanguageDecimalModifyListener(
                    m_comboType[i], m_textLength[i], m_textDecimal[i]));
        }

        return group;
    }

    /**
     * Draws the group including standard messages.
     *
     * @param parent
     *      the parent.
     * @param toolkit
     *      the toolkit to create elements from.
     *
     * @return the group created.
     */
    protected final Group doDrawNewStdGroup(Composite parent, FormToolkit toolkit) {
        Group group;

        group = new Group(parent, SWT.NONE);
        group.setText(m_titleStd);
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        group.setVisible(false);

        toolkit.paintBordersFor(group);

        m_textStdID = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_id"), 5, 70);
        TextUtil.applyAllowedInputFormat(m_textStdID,
                "[A-Z0-9_]{1,7}",
                0);
        // The ID is prefilled with "W" because checkInputStd requires that prefix, and isStdEmpty
        // treats a lone "W" as empty.
        m_textStdID.setText("W");

        m_comboType[0] = LanguageUtils.createCombo(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_type" + 0),
                70, LanguageUtils.COMBO_TYPES);

        m_textLength[0] = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_len" + 0), 2, 20);
        TextUtil.applyAllowedInputFormat(m_textLength[0],
                "[0-9]{1,2}",
                0);

        m_textDecimal[0] = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_dec" + 0), 1, 10);
        m_textDecimal[0].setEnabled(false);
        TextUtil.applyAllowedInputFormat(m_textDecimal[0],
                "[0-9]{1,1}",
                0);

        m_comboType[0].addModifyListener(new LanguageDecimalModifyListener(
                m_comboType[0], m_textLength[0], m_textDecimal[0]));

        m_textLength[0].setEnabled(false);
        // A blank entry is inserted at index 0 and selected so the standard type starts empty.
        // updateStdModel then stores COMBO_TYPES[0] with length "0".
        m_comboType[0].add("", 0);
        m_comboType[0].select(0);
        m_comboType[0].setEditable(false);

        m_textStdAA = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_aa"), 40, 250);
        m_textStdAA.addModifyListener(this);

        /**
         * Button for the template.
         */
        toolkit.createLabel(group, "");
        // The empty label above fills the first grid cell, and getTemplateData spans the remaining
        // 3, so the button lines up under the input fields.
        m_buttonTemplate = LanguageUtils.createButton(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.button_template") + "...",
                Labels.getString("LanguageModifiedNewMsgPage.button_template"));
        m_buttonTemplate.setLayoutData(getTemplateData());
        m_buttonTemplate.addSelectionListener(m_selectTemplate);

        m_textStd01 = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_01"), 99, 250);

        m_textStd02 = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_02"), 99, 250);

        m_textStd03 = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_03"), 99, 250);

        m_textStd04 = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_04"), 99, 250);

        m_textStd05 = LanguageUtils.createText(group, toolkit,
                Labels.getString("LanguageModifiedNewMsgPage.text_05"), 99, 250);

        return group;
    }

    /**
     * Draws the group including the template elements.
     *
     * @param parent
     *      the parent.
     * @param toolkit
     *      the toolkit to create elements from.
     *
     * @return the group created.
     */
    protected final Group doDrawTemplateGroup(Composite parent, FormToolkit toolkit) {
        Group group;
        Label remarkLabel;

        group = new Group(parent, SWT.NONE);
        group.setText(Labels.getString("LanguageModifiedNewMsgPage.title_template"));
        group.setLayout(LanguageUtils.getToggableLayout());
        group.setLayoutData(LanguageUtils.getToggableLayoutData(4));
        group.setVisible(false);

        toolkit.paintBordersFor(group);

        remarkLabel = toolkit.createLabel(group,
                Messages.getString("LanguageModifiedNewMsgPage.remark.hint1"));
        remarkLabel.setLayoutData(getHintData());

        remarkLabel = toolkit.createLabel(group,
                Messages.getString("LanguageModifiedNewMsgPage.remark.hint2"));
        remarkLabel.setLayoutData(getHintData());

        for (int i = 0; i < StdMsgFormat.getTypes().length; i++) {
            // Labels are built as text_01, text_02 and so on from i + 1, matching the names of the
            // standard message fields.
            m_textTemplate[i] = LanguageUtils.createText(group, toolkit,
                    Labels.getString("LanguageModifiedNewMsgPage.text_0" + (i + 1)),
                    SWT.DEFAULT, SWT.DEFAULT, "");
        }
        
        return group;
    }

    /**
     * Draws the buttons OK and cancel.
     *
     * @param parent
     *      The parent.
     * @param toolkit
     *      The toolkit used for rendering.
     *
     * @return The button group.
     */
    protected final Composite doDrawTemplateButtons(Composite parent, FormToolkit toolkit) {
        Composite buttonGroup;

        buttonGroup = new Composite(parent, SWT.NONE);

        // OK and Cancel buttons
        m_buttonOK = LanguageUtils.createButton(buttonGroup, toolkit, m_ok, m_ok);
        m_buttonOK.addSelectionListener(m_selectButtons);
        m_buttonCancel = LanguageUtils.createButton(buttonGroup, toolkit, m_cancel, m_cancel);
        m_buttonCancel.addSelectionListener(m_selectButtons);

        buttonGroup.setLayout(LanguageUtils.getButtonGroupLayout());
        buttonGroup.setLayoutData(LanguageUtils.getButtonGroupData(4));

        return buttonGroup;
    }

    /**
     * Creates the default GridData for the button.
     *
     * @return The grid data setting the span, grabExcess and indent.
     */
    protected final GridData getTemplateData() {
        GridData data = new GridData();
        data.horizontalSpan = 3;
        data.grabExcessHorizontalSpace = true;
        data.verticalIndent = 3;

        return data;
    }

    /**
     * Creates the hint data.
     *
     * @return the data.
     */
    protected final GridData getHintData() {
        GridData data = new GridData();
        data.horizontalSpan = 4;
        data.grabExcessHorizontalSpace = true;

        return data;
    }

    /**
     * Disables all the buttons of the master page.
     */
    protected final void setButtonStates() {
        // All six flags are false, so every master page button is disabled while this page is
        // shown.
        boolean[] states = new boolean[6];

        m_editor.getLanguageModifiedMasterPage().setButtonStates(states);
    }

    /**
     * Store the currently specified message template. The syntax of each
     * template pattern is validated first.
     *
     * @return true if OK.
     */
    protected final boolean storeMessageTemplate() {
        /**
         * Validate the syntax.
         */
        for (int i = 0; i < StdMsgFormat.getTypes().length; i++) {
            // Each pattern must be non-empty and made only of single-digit placeholders like {0}
            // and characters other than braces. For example, "{0} is required" passes, while
            // "{name}", "{12}" or an empty field fails.
            if (!m_textTemplate[i].getText().matches("((\\{\\d\\})|[^\\{\\}])+")) {
                MessageDialog.openError(m_textTemplate[0].getShell(),
                        Labels.getString("error"),
                        Messages.getString("LanguageModifiedNewMsgPage.error.syntax_error"));

                m_textTemplate[i].setFocus();

                return false;
            }
        }

        // Patterns are copied into m_msgTemplate only after every field has passed the syntax
        // loop, so a syntax error leaves the template object untouched.
        for (int i = 0; i < StdMsgFormat.getTypes().length; i++) {
            m_msgTemplate.addPattern(StdMsgFormat.getTypes()[i], m_textTemplate[i].getText());
        }

        try {
            StdMsgFormatFactory.store(m_msgTemplate, m_editor.getModel().getLanguageCode());
        }
        catch (MAKException me) {
            MessageDialog.openError(m_textTemplate[0].getShell(),
                    Labels.getString("error"), me.getMessage());
            // When storing fails, the in-memory template is replaced with the model's template so
            // the rejected edits are dropped. False keeps the template panel open.
            m_msgTemplate = m_editor.getModel().getMessageTemplate();
            return false;
        }

        return true;
    }

    /**
     * Validate the data set by the user.
     *
     * @return true if successful, false otherwise.
     */
    public abstract boolean checkInput();

    /**
     * On commit, the parent part viewer is set as an input, and is also
     * refreshed.
     *
     * @param onSave
     *      Indicates a real save or not.
     */
    public abstract void commit(boolean onSave);

    /**
     * Pushes the changed data in the message record to the model.
     *
     * @return true if everything is OK.
     */
    protected abstract boolean updateModel();

    /**
     * Update the info model from the UI fields.
     * @param viewer
     *      The containing viewer.
     * @param record
     *      The record to update.
     */
    protected final void updateInfoModel(TableViewer viewer, LanguageModifiedRecord record) {
        String sId = m_textInfoID.getText();

        record.setID(sId);
        // Records created here always get level "0".
        record.setLevel("0");
        record.setLanguageCode(m_editor.getModel().getLanguageCode());
        record.setMessage(m_textInfoMsg.getText());

        // A slot without a length has its type cleared, so type, length and decimal are stored
        // with the same null fallback.
        for (int i = 1; i < 5; i++) {
            if ("".equals(m_textLength[i].getText())) {
                m_comboType[i].setText("");
            }
        }

        record.setType1(LanguageConstants.empty(m_comboType[1].getText(), null));
        record.setType2(LanguageConstants.empty(m_comboType[2].getText(), null));
        record.setType3(LanguageConstants.empty(m_comboType[3].getText(), null));
        record.setType4(LanguageConstants.empty(m_comboType[4].getText(), null));

        record.setLength1(LanguageConstants.empty(m_textLength[1].getText(), null));
        record.setLength2(LanguageConstants.empty(m_textLength[2].getText(), null));
        record.setLength3(LanguageConstants.empty(m_textLength[3].getText(), null));
        record.setLength4(LanguageConstants.empty(m_textLength[4].getText(), null));

        record.setDecimal1(LanguageConstants.empty(m_textDecimal[1].getText(), null));
        record.setDecimal2(LanguageConstants.empty(m_textDecimal[2].getText(), null));
        record.setDecimal3(LanguageConstants.empty(m_textDecimal[3].getText(), null));
        record.setDecimal4(LanguageConstants.empty(m_textDecimal[4].getText(), null));
    }

    /**
     * Update the standard model from the UI fields.
     * @param viewer
     *      The containing viewer.
     * @param record
     *      The record to update.
     */
    protected final void updateStdModel(TableViewer viewer, LanguageModifiedRecord record) {
        // The stored ID is the entered ID plus "AA". For example, "W1234" becomes "W1234AA", the
        // same value that checkInputStd tests for duplicates.
        String sId = m_textStdID.getText() + "AA";

        record.setID(sId);
        record.setLevel("0");
        record.setLanguageCode(m_editor.getModel().getLanguageCode());
        // An empty standard type falls back to COMBO_TYPES[0] and an empty length falls back to
        // "0". Decimals have no fallback.
        record.setType1(LanguageConstants.empty(m_comboType[0].getText(), LanguageConstants.COMBO_TYPES[0]));
        record.setLength1(LanguageConstants.empty(m_textLength[0].getText(), "0"));
        record.setDecimal1(LanguageConstants.empty(m_textDecimal[0].getText(), null));

        // The six texts are keyed by the suffixes "AA" and "01" to "05".
        record.setOtherMessages("AA", m_textStdAA.getText());
        record.setOtherMessages("01", m_textStd01.getText());
        record.setOtherMessages("02", m_textStd02.getText());
        record.setOtherMessages("03", m_textStd03.getText());
        record.setOtherMessages("04", m_textStd04.getText());
        record.setOtherMessages("05", m_textStd05.getText());
    }

    /**
     * Validates the info group fields.
     *
     * @return true if but only if the input fields are OK.
     */
    protected final boolean checkInputInfo() {
        // Validate the ID length
        if (m_textInfoID.getText().length() < 7) {
            m_textInfoID.setFocus();
            MessageDialog.openError(m_textInfoID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageModifiedNewMsgPage.error.info_id_short",
                            String.valueOf(7)));

            return false;
        }

        // Checks run in order: length, reserved ID, placeholders, then duplicate. Only the first
        // failure is reported, in a single dialog.
        if (LanguageConstants.isIdReserved(m_textInfoID.getText())) {
            m_textInfoID.setFocus();
            MessageDialog.openError(m_textInfoID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageModifiedNewMsgPage.error.standard_msg_id",
                            m_textInfoID.getText()));

            return false;
        }

        if (!checkPlaceHolders()) {
            return false;
        }

        if (isDuplicate(m_textInfoID.getText())) {
            m_textInfoID.setFocus();
            MessageDialog.openError(m_textInfoID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageEditor.error.ID_exists", m_textInfoID.getText()));

            return false;
        }

        return true;
    }

    /**
     * Validates the standard group fields.
     * @return true if but only if the input fields are OK.
     */
    protected final boolean checkInputStd() {
        // Validate the ID length
        if (m_textStdID.getText().length() < 5) {
            // checkInputStd accepts IDs of at least 5 characters. The input format caps them at 7
            // before "AA" is appended.
            m_textStdID.setFocus();
            MessageDialog.openError(m_textStdID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageModifiedNewMsgPage.error.standard_id_short",
                            String.valueOf(5)));

            return false;
        }

        // Standard messages must start with W
        if (!m_textStdID.getText().startsWith("W")) {
            m_textStdID.setFocus();
            MessageDialog.openError(m_textStdID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageModifiedNewMsgPage.error.w_prefix"));

            return false;
        }

        // Only slot 0 is checked here, because the standard group has a single parameter.
        if (!checkLength(0)) {
            return false;
        }

        // It is a standard message, which means that AA is appended
        if (isDuplicate(m_textStdID.getText() + "AA")) {
            m_textStdID.setFocus();
            MessageDialog.openError(m_textStdID.getShell(),
                    Labels.getString("error"),
                    Messages.getString("LanguageEditor.error.ID_exists", m_textStdID.getText() + "AA"));

            return false;
        }

        return true;
    }

    /**
     * Validates the message placeholders which must have proper format set.
     *
     * @return true if OK.
     */
    protected final boolean checkPlaceHolders() {
        String sMsg = m_textInfoMsg.getText();

        for (int i = 1; i < 5; i++) {
            // Format rules apply only to placeholders that actually occur in the message, so
            // unused slots may stay empty.
            if ((sMsg.indexOf("&" + i) != -1) && !checkLength(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validates the length and number of decimal points.
     *
     * @return true if OK.
     */
    protected final boolean checkLength(int index) {
        String sError = null;

        // No length is specified
        if ((m_comboType[index].getText().equals(LanguageConstants.COMBO_TYPES[1]) ||
                (m_comboType[index].getText().equals(LanguageConstants.COMBO_TYPES[0])))
                && (m_textLength[index].getText().length() == 0)) {
            // COMBO_TYPES[0] and COMBO_TYPES[1] need a length, COMBO_TYPES[1] also needs decimals,
            // and other types need neither. Length is checked first, so only one error is shown.
            m_textLength[index].setFocus();
            sError = Messages.getString("LanguageModifiedNewMsgPage.error.enter_length");
        }
        // Is there any decimal information available?
        else if (m_comboType[index].getText().equals(LanguageConstants.COMBO_TYPES[1]) &&
                (m_textDecimal[index].getText().length() == 0)) {
            m_textDecimal[index].setFocus();
            sError = Messages.getString("LanguageModifiedNewMsgPage.error.enter_decimals");
        }

        if (sError != null) {
            // The shell of the info ID field is used for the dialog even when index 0 of the
            // standard group is being checked.
            MessageDialog.openError(m_textInfoID.getShell(), Labels.getString("error"), sError);

            return false;
        }

        return true;
    }

    /**
     * Try to verify if the message ID is already used or not.
     *
     * @param messageID
     *      The ID to look for.
     * @return true the ID is a duplicate.
     */
    protected abstract boolean isDuplicate(String messageID);

    /**
     * Tells whether the information group fields are empty.
     *
     * @return true if empty. False otherwise.
     */
    protected final boolean isInfoEmpty() {
        if ((m_textInfoID.getText().length() == 0) &&
                (m_textInfoMsg.getText().length() == 0)) {
            return true;
        }

        return false;
    }

    /**
     * Tells whether the standard group fields are empty.
     *
     * @return true if empty. False otherwise.
     */
    protected final boolean isStdEmpty() {
        // The standard type combo is not considered, so a group with only a type chosen still
        // counts as empty.
        if (
                ((m_textStdID.getText().length() != 0) && !"W".equals(m_textStdID.getText())) ||
                  (m_textLength[0].getText().length() != 0) ||
                  (m_textDecimal[0].getText().length() != 0) ||
                  (m_textStdAA.getText().length() != 0) ||
                  (m_textStd01.getText().length() != 0) ||
                  (m_textStd02.getText().length() != 0) ||
                  (m_textStd03.getText().length() != 0) ||
                  (m_textStd04.getText().length() != 0) ||
                  (m_textStd05.getText().length() != 0)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the erroneous field. If no fields are missing, null
     * is returned.
     *
     * @return the missing field or null.
     */
    protected final Text getMissingField() {
        // Fields are checked in on-screen order and the first empty one is returned. Length and
        // decimal fields are not checked.
        if (m_textStdID.getText().length() == 0) {
            return m_textStdID;
        }

        if (m_textStdAA.getText().length() == 0) {
            return m_textStdAA;
        }

        if (m_textStd01.getText().length() == 0) {
            return m_textStd01;
        }

        if (m_textStd02.getText().length() == 0) {
            return m_textStd02;
        }

        if (m_textStd03.getText().length() == 0) {
            return m_textStd03;
        }

        if (m_textStd04.getText().length() == 0) {
            return m_textStd04;
        }

        if (m_textStd05.getText().length() == 0) {
            return m_textStd05;
        }

        return null;
    }

    /**
     * Sets the focus to this page.
     */
    public final void setFocus() {
    }

    /**
     * Returns true if the underlying model is dirty.
     *
     * @return true if the underlying model is dirty
     */
    public final boolean isDirty() {
        // The dirty state comes from the editor rather than from this page.
        return m_editor.isDirty();
    }

    /**
     * Returns true if the underlying model is stale.
     *
     * @return true if the underlying model is stale
     */
    public final boolean isStale() {
        // The page never reports itself stale, so the managed form never asks it to refresh.
        return false;
    }

    /**
     * Refreshes this page or all pages in the managed form.
     */
    public final void refresh() {
    }

    /**
     * Sets the input to this page.
     *
     * @param input
     *      The object to put into the page.
     * @return true if the page accepted the input.
     */
    public final boolean setFormInput(Object input) {
        // The page always rejects form input. Its record arrives through selectionChanged and
        // initialSelection instead.
        return false;
    }

    /**
     * Notified when a text changes.
     *
     * @param e
     *      The change event.
     */
    public final void modifyText(ModifyEvent e) {
        // This listener is registered on both m_textInfoMsg and m_textStdAA. Edits to AA
        // regenerate messages 01 to 05, and every other change is treated as an edit of the
        // information message.
        if (!m_textStdAA.equals(e.widget)) {
            String sMsg = m_textInfoMsg.getText();
            boolean status = false;

            for (int i = 1; i < 5; i++) {
                // A placeholder slot is enabled only while "&1" to "&4" occurs in the message. For
                // example, "Value &2 too large" enables index 2 alone.
                status = sMsg.indexOf("&" + i) != -1;
                m_comboType[i].setEnabled(status);
                m_textLength[i].setEnabled(status);
                // Decimals make sense only for COMBO_TYPES[1], which matches the rule in
                // checkLength.
                m_textDecimal[i].setEnabled(status &&
                        m_comboType[i].getText().equals(LanguageConstants.COMBO_TYPES[1]));

                // Resetting a slot whose placeholder was removed stops a stale type, length or
                // decimal from being written by updateInfoModel.
                if (!status) {
                    m_comboType[i].select(0);
                    m_textLength[i].setText("");
                    m_textDecimal[i].setText("");
                }
            }
        }
        else {
            updateMessageFromTemplate();
        }
    }

    /**
     * Updates the standard fields from the template.
     */
    public final void updateMessageFromTemplate() {
        // Every change to AA overwrites 01 to 05, so manual edits there are lost on the next AA
        // keystroke. Template types 0 to 4 map in order onto fields 01 to 05.
        String sMsg = m_textStdAA.getText();

        // Nothing is regenerated until initialContents has loaded the template after drawing.
        if (m_msgTemplate != null) {
            m_textStd01.setText(LanguageUtils.firstCharUpper(m_msgTemplate.format(StdMsgFormat.getTypes()[0], sMsg)));
            m_textStd02.setText(LanguageUtils.firstCharUpper(m_msgTemplate.format(StdMsgFormat.getTypes()[1], sMsg)));
            m_textStd03.setText(LanguageUtils.firstCharUpper(m_msgTemplate.format(StdMsgFormat.getTypes()[2], sMsg)));
            m_textStd04.setText(LanguageUtils.firstCharUpper(m_msgTemplate.format(StdMsgFormat.getTypes()[3], sMsg)));
            m_textStd05.setText(LanguageUtils.firstCharUpper(m_msgTemplate.format(StdMsgFormat.getTypes()[4], sMsg)));
        }
    }

    /**
     * Returns the object of the page.
     *
     * @return the object of the page.
     */
    public final Object getObject() {
        return m_currentRecord;
    }

    /**
     * Set the committed flag for this page.
     *
     * @param committed
     *      The committed status.
     */
    public final void setCommitted(boolean committed) {
        m_isCommitted = committed;
    }

    /**
     * Abstract dispose method.
     */
    public abstract void dispose();

    /**
     * Clears the page fields.
     */
    protected final void initialDispose() {
        // This disposes the whole parent composite passed to createContents, not only this page's
        // client area.
        if (m_client != null) {
            if (!m_client.isDisposed()) {
                m_client.dispose();
            }
        }

        m_titleSection = null;
        m_titleStd = null;
        m_titleInfo = null;

        // After these listeners are cleared, the page cannot be drawn again without calling
        // initialize first.
        m_selectStd = null;
        m_selectInfo = null;
        m_selectTemplate = null;
        m_selectButtons = null;

        m_currentRecord = null;
        m_msgTemplate = null;
    }
}
