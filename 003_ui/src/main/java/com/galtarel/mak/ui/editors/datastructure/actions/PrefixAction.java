/*
 * Replaces the first two characters of every selected field name with a prefix typed into a small
 * dialog. The dialog opens only when something is selected. On OK each selected field is looked up
 * in the model manager by its current name and renamed; then the selection is reapplied, the table
 * refreshed and the editor marked dirty.
 */
package com.galtarel.mak.ui.editors.datastructure.actions;

import com.galtarel.mak.ui.common.TextUtil;
import com.galtarel.mak.ui.editors.datastructure.DataStructureEditor;
import com.galtarel.mak.ui.editors.datastructure.model.DSField;
import com.galtarel.mak.ui.editors.datastructure.model.DSModelManager;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PrefixAction
extends Action
{
    private DataStructureEditor m_editor;

    public PrefixAction(DataStructureEditor editor,
        String text)
    {
        super(text);
        m_editor = editor;
    }

    public final void run()
    {
        DSModelManager modelManager = m_editor.getModelManager();
        TableViewer viewer = m_editor.getViewer();
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();

        Iterator selIterator = selection.iterator();
        // hasNext does not consume an element, so the rename loop below still starts at the first
        // selected field.
        if(selIterator.hasNext())
        {
            PrefixDialog prefixDialog = new PrefixDialog(
                Display.getDefault().getActiveShell());
            if(prefixDialog.open() == IDialogConstants.OK_ID)
            {
                String newPrefix = prefixDialog.getNewPrefix();
                while(selIterator.hasNext())
                {
                    DSField selectedField = (DSField)selIterator.next();
                    if(selectedField != null)
                    {
                        String fieldName = selectedField.getFieldName();
                        // A field ABITNO with prefix CD becomes CDITNO. Field names need at least
                        // two characters for this substring.
                        String newFieldName = newPrefix + fieldName.substring(
                            2, fieldName.length());
                        modelManager.getField(fieldName).setFieldName(newFieldName);
                    }
                }
                viewer.setSelection(selection);
                viewer.refresh();
                m_editor.setDirty(true);
            }
        }
    }

    /**
     * Dialog with one text box limited to two characters. OK is enabled only while exactly two are
     * entered, so after OK getNewPrefix returns a two-character prefix, and otherwise the initial
     * "".
     */
    private final class PrefixDialog
    extends Dialog
    {
        private String m_newPrefix;
        private Text m_prefixText;

        public PrefixDialog(Shell shell)
        {
            super(shell);
            m_newPrefix = "";
        }

        protected Control createDialogArea(Composite parent)
        {
            getShell().setText("Prefix");
            getShell().setImage(null);
            Composite panel = (Composite)super.createDialogArea(parent);
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 2;
            panel.setLayout(gridLayout);

            Label label = new Label(panel, SWT.NONE);
            label.setText("Enter new prefix for selected fields:");

            m_prefixText = new Text(panel, SWT.BORDER);
            m_prefixText.setTextLimit(2);
            TextUtil.applyAllowedInputFormat(m_prefixText, "[A-Z0-9]", 0);
            GridData prefixTextDData = new GridData();
            prefixTextDData.widthHint = 100;
            m_prefixText.setLayoutData(prefixTextDData);
            m_prefixText.setEditable(true);
            // Every edit re-evaluates whether OK may be pressed.
            m_prefixText.addModifyListener(new ModifyListener()
            {
                public void modifyText(ModifyEvent e)
                {
                    resetOKButton();
                }
            });

            return panel;
        }

        public String getNewPrefix() { return m_newPrefix; }

        /**
         * The text is copied before super.okPressed closes the dialog, because the Text widget is
         * disposed on close and run can no longer read it.
         */
        protected void okPressed()
        {
            if(m_prefixText.getText() != null && m_prefixText.getText().length() > 0)
            {
                m_newPrefix = m_prefixText.getText();
            }
            super.okPressed();
        }

        /**
         * The OK button exists only once the button bar is built, which JFace does after
         * createDialogArea, so its first state is set here; with the empty text box OK starts
         * disabled.
         */
        protected void createButtonsForButtonBar(Composite parent)
        {
            super.createButtonsForButtonBar(parent);
            resetOKButton();
        }

        /**
         * OK is enabled only when the text holds exactly two characters; one character, or none,
         * keeps it disabled.
         */
        protected void resetOKButton()
        {
            getButton(IDialogConstants.OK_ID).setEnabled(
               (m_prefixText.getText().length() == 2));
        }
    }
}
