/*
 * Builds a JFace dialog in which the user picks a descriptor type, a zip file and a component of
 * the given MovexSystem, and returns the configured descriptor. open() creates an anonymous Dialog
 * whose createDialogArea builds the widgets, places them with a FormLayout and wires three
 * selection listeners. These listeners share m_mceFile. Choosing a type replaces it with the
 * descriptor stored in the type combo and copies the current path and component into it. Browsing
 * and picking a component change it only once a type exists. After each change, updateDialogStatus
 * enables OK only for a valid descriptor with a non-empty component.
 */
package com.galtarel.mak.ui.wizards.export;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.tempfix.DBDataZipDescriptor;
import com.galtarel.mak.core.movex.tempfix.ExternalZipDescriptor;
import com.galtarel.mak.core.movex.tempfix.StreamServeZipDescriptor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is used to add a new external file resource to the M3
 * system.
 */
public final class FileAddDialog {

    /**
     * Parent for both the JFace dialog and the file chooser; it is also packed once the dialog
     * area is built.
     */
    protected Shell      m_shell;
    /**
     * Null until a type is chosen; afterwards it is the very descriptor instance stored as data in
     * the type combo, so choosing a type again reuses that object and overwrites its path and
     * component.
     */
    protected ExternalZipDescriptor m_mceFile;
    protected MovexSystem m_m3System;

    public FileAddDialog(Shell shell, MovexSystem system) {
        m_shell = shell;
        m_m3System = system;
    }

    /**
     * Opens the dialog allowing the user to make changes to the selected file.
     * 
     * @return the resulting mce file or null.
     */
    public ExternalZipDescriptor open() {
        Dialog dlg = createDialog();
        // Cancelling or closing the window gives a code other than OK, so the caller gets null and
        // never a half-filled descriptor.
        if (dlg.open() == Dialog.OK) {
            return m_mceFile;
        }
        return null;
    }

    /**
     * Create a dialog allowing the user to enter the properties of a new
     * external file resource
     */
    private Dialog createDialog() {
        Dialog dlg = new Dialog(m_shell) {
            @Override
            protected Control createDialogArea(Composite parent) {
                // The cast relies on JFace returning a Composite here; its default layout is
                // replaced by a FormLayout with 5 px margins and spacing.
                Composite composite = (Composite) super.createDialogArea(parent);
                FormLayout layout = new FormLayout();
                layout.marginHeight = 5;
                layout.marginWidth = 5;
                layout.spacing = 5;
                composite.setLayout(layout);

                // Type definition
                Label comboLabel = new Label(composite, SWT.NONE);
                comboLabel.setText("Select the type of file to be added:");
                final Combo typeCombo = createTypeCombo(composite);

                // Filename definition
                Label pathLabel = new Label(composite, SWT.NONE);
                pathLabel.setText("Select file:");

                final Text pathEntryField = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
                Button browseButton = new Button(composite, SWT.NONE);
                browseButton.setText("Browse...");

                Label componentLabel = new Label(composite, SWT.NONE);
                componentLabel.setText("Belongs to component:");
                final Combo componentCombo = createComponentCombo(composite);

                // An empty FormData leaves the first label at the top-left corner, and every other
                // control is attached to it directly or indirectly.
                FormData data = new FormData();
                comboLabel.setLayoutData(data);

                data = new FormData();
                // Attaching left and right to the label's edges gives the combo exactly the
                // label's width, and the top attachment places it just below the label.
                data.left = new FormAttachment(comboLabel, 0, SWT.LEFT);
                data.right = new FormAttachment(comboLabel, 0, SWT.RIGHT);
                data.top = new FormAttachment(comboLabel, 0, SWT.DEFAULT);
                typeCombo.setLayoutData(data);

                data = new FormData();
                data.top = new FormAttachment(typeCombo, 0, SWT.DEFAULT);
                pathLabel.setLayoutData(data);

                data = new FormData();
                data.left = new FormAttachment(0, 0);
                // The field stretches from the left edge up to the Browse button's left side, so
                // the field's hint width and the button width together set the row width.
                data.right = new FormAttachment(browseButton, 0, SWT.DEFAULT);
                data.top = new FormAttachment(pathLabel, 0, SWT.DEFAULT);
                data.width = 300; // might want to make this smaller...
                pathEntryField.setLayoutData(data);

                data = new FormData();
                // The button is pinned to the right edge (100%) and centred vertically on the path
                // field.
                data.right = new FormAttachment(100, 0);
                data.top = new FormAttachment(pathEntryField, 0, SWT.CENTER);
                browseButton.setLayoutData(data);

                data = new FormData();
                data.left = new FormAttachment(0, 0);
                data.top = new FormAttachment(pathEntryField, 0, SWT.DEFAULT);
                componentLabel.setLayoutData(data);

                data = new FormData();
                // Same pattern as the type combo: the component combo is as wide as its label and
                // sits below it.
                data.left = new FormAttachment(componentLabel, 0, SWT.LEFT);
                data.right = new FormAttachment(componentLabel, 0, SWT.RIGHT);
                data.top = new FormAttachment(componentLabel, 0, SWT.DEFAULT);
                componentCombo.setLayoutData(data);

                // Listeners are attached only after all widgets exist, because the type listener
                // reads both the path field and the component combo.
                browseButton.addSelectionListener(createBrowserSelectionListener(pathEntryField));
                typeCombo.addSelectionListener(createTypeSelectionListener(typeCombo, pathEntryField, componentCombo));                
                componentCombo.addSelectionListener(createComponentSelectionListener(componentCombo));

                m_shell.pack();
                return composite;
            }

            private SelectionListener createComponentSelectionListener(final Combo componentCombo) {
                return new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    // A component chosen before any type is not lost; the type listener copies
                    // componentCombo's text into the descriptor later.
                    public void widgetSelected(SelectionEvent e) {
                        if (m_mceFile != null) {
                            m_mceFile.setComponent(componentCombo.getText());
                            updateDialogStatus();
                        }
                    }
                };
            }

            private Combo createComponentCombo(Composite composite) {
                // No item is preselected, so getText is empty until the user picks one, and that
                // keeps OK disabled.
                Combo combo = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
                for( String component : m_m3System.listComponents()){
                    combo.add(component);
                }
                return combo;
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                super.createButtonsForButtonBar(parent);
                // JFace builds the button bar after the dialog area, so OK exists here and starts
                // disabled because no type has been chosen yet.
                getTheOKButton().setEnabled(false);
            }

            private SelectionListener createTypeSelectionListener(final Combo typeCombo,
                    final Text pathEntryField, final Combo componentCombo) {
                return new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e) {
                        // The lookup key is the visible item text that createTypeCombo used with
                        // setData. Text with no stored descriptor yields null, and OK stays
                        // disabled.
                        m_mceFile = (ExternalZipDescriptor) typeCombo.getData(typeCombo.getText());
                        if (m_mceFile != null) {
                            // Copying the already entered values makes the input order irrelevant;
                            // for example, browsing first and choosing the type afterwards still
                            // puts the path into the descriptor.
                            m_mceFile.setPath(pathEntryField.getText());
                            m_mceFile.setComponent(componentCombo.getText());
                        }
                        updateDialogStatus();
                    }
                };
            }

            protected Button getTheOKButton() {
                // Window.OK has the same value as the OK button id, so this returns the dialog's
                // OK button.
                return this.getButton(Window.OK);
            }

            private SelectionListener createBrowserSelectionListener(final Text pathEntryField) {
                return new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e) {
                        FileDialog dlg = new FileDialog(m_shell);
                        String[] filterExtensions = new String[1];
                        // Only files matching *.zip are listed in the chooser.
                        filterExtensions[0] = "*.zip";
                        dlg.setFilterExtensions(filterExtensions);
                        // The chooser opens at whatever the field holds; the field is empty on the
                        // first browse.
                        dlg.setFilterPath(pathEntryField.getText());

                        String path = dlg.open();
                        // A null path means the user cancelled the chooser, so the field, the
                        // descriptor and the OK state stay unchanged.
                        if (path != null) {
                            pathEntryField.setText(path);
                            if (m_mceFile != null) {
                                // Without a type, the path lives only in the read-only field until
                                // the type listener copies it.
                                m_mceFile.setPath(path);
                            }
                            updateDialogStatus();
                        }
                    }
                };
            }

            protected void updateDialogStatus() {
                // All three conditions must hold; for example, with a type chosen and isValid true
                // but no component picked, the empty component text keeps OK disabled.
                getTheOKButton().setEnabled(
                        m_mceFile != null && m_mceFile.isValid() && m_mceFile.getComponent().length() > 0);
            }

            private Combo createTypeCombo(Composite composite) {
                Combo comboBox = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
                // index tracks the position of each item just added, so getItem(index++) returns
                // that item's text to use as the data key for its descriptor.
                int index = 0;

                ExternalZipDescriptor mceFile = new StreamServeZipDescriptor();
                comboBox.add(mceFile.getType());
                comboBox.setData(comboBox.getItem(index++), mceFile);

                mceFile = new DBDataZipDescriptor();
                comboBox.add(mceFile.getType());
                comboBox.setData(comboBox.getItem(index++), mceFile);

                return comboBox;
            }

            @Override
            protected void okPressed() {
                super.okPressed();
            }
        };
        return dlg;
    }
}
