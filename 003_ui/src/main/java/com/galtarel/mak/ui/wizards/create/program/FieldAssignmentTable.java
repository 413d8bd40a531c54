/*
 * Shows one row per field, with the field name and the label of its assigned panel; the panel
 * column is edited through a read-only combo. The constructor lays out the table, installs the
 * providers and cell editing, then sets as input one new FieldAssignmentRecord per field. A record
 * stores its panel as an index into the panel list passed in. The combo copies that list at
 * construction while labels read it live, so the two stay aligned only while the list is not
 * changed.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.core.program.generator.FieldAssignmentRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;

public final class FieldAssignmentTable extends TableViewer {
    
    /**
     * Column property names: index 0 is the field column and index 1 the panel column, matching
     * the positions in the cell editor array.
     */
    protected static final String[] PROPS = { "FIELDS","PANELS" };

    protected List<String> m_fields;
    protected List<String> m_panels;
    
    public FieldAssignmentTable(final Composite composite, final List<String> fields, final List<String> panels) {
        super(composite, SWT.BORDER | SWT.FULL_SELECTION);
        m_fields = fields;
        m_panels = panels;
        setControl();
        setProviders();
        setInput(init(fields));
    }


    /**
     * Records are created in list order, so the rows follow the order of the field list passed in.
     */
    private List<FieldAssignmentRecord> init(final List<String> fields) {
        List<FieldAssignmentRecord> list = new ArrayList<FieldAssignmentRecord>();
        final Iterator<String> iter = fields.iterator();
        while (iter.hasNext()) {
            FieldAssignmentRecord record = new FieldAssignmentRecord(iter.next());
            list.add(record);
        }
        return list;
    }


    private void setControl() {
        getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        getTable().setHeaderVisible(true);
        getTable().setLinesVisible(true);
        ((GridData) getTable().getLayoutData()).heightHint = 180;       
        
        TableColumn column1 = new TableColumn(getTable(), SWT.CENTER);
        column1.setText("Fields");
        // Packed before any rows exist, so the field column is sized to its header text.
        column1.pack();

        TableColumn column2 = new TableColumn(getTable(), SWT.CENTER);
        column2.setText("Panels");
        column2.setWidth(90);
    }


    private void setProviders() {
        setContentProvider(new IStructuredContentProvider() {
            public void dispose() {
                // Not used
            }
            public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
                // Not used
            }
            public Object[] getElements(final Object inputElement) {
                if (inputElement instanceof List<?>) {
                    return (((List<?>) inputElement).toArray());
                }
                return null;
            }
        });
        
        setLabelProvider(new ITableLabelProvider() {
            public Image getColumnImage(final Object element, final int columnIndex) {
                // Not used
                return null;
            }
            public String getColumnText(final Object element, final int columnIndex) {
                if (columnIndex == 0) {
                    String field = ((FieldAssignmentRecord) element).getField();
                    return field;
                } else if (columnIndex == 1) {
                    // The record's panel index is looked up in m_panels; with the list built by
                    // FieldAssignmentPage, index 1 shows "E".
                    int index = ((FieldAssignmentRecord) element).getPanel();
                    String item = (String) m_panels.get(index);
                    return item;
                }
                return null;
            }
            public void addListener(final ILabelProviderListener listener) {
                // Not used               
            }
            public void dispose() {
                // Not used             
            }
            public boolean isLabelProperty(final Object element, final String property) {
                // Not used
                return false;
            }
            public void removeListener(final ILabelProviderListener listener) {
                // Not used                
            }
        });

        // Only the panel column gets an editor; editors[0] stays null, so the field column is not
        // edited even though canModify always returns true.
        CellEditor[] editors = new CellEditor[2]; 
        // The combo's items are copied from the panel list now, so a combo index equals an index
        // into m_panels.
        editors[1] = new ComboBoxCellEditor(getTable(), (String[])m_panels.toArray(new String[m_panels.size()]), SWT.READ_ONLY);
        setColumnProperties(PROPS);
        setCellModifier(new FieldAssignmentCellModifier());
        setCellEditors(editors);
    }


    /**
     * Panel values pass through as Integer indices, the form ComboBoxCellEditor takes and returns.
     */
    protected final class FieldAssignmentCellModifier implements ICellModifier  {
        public boolean canModify(final Object element, final String property) {
            return true;
        }
        public Object getValue(Object element, String property) {
            if (PROPS[0].equals(property)) {
                return ((FieldAssignmentRecord) element).getField();
            } else if (PROPS[1].equals(property)) {
                return new Integer(((FieldAssignmentRecord) element).getPanel());
            }
            return null;
        }
        public void modify(final Object element, final String property, final Object value) {
            if (element instanceof Item) {
                // JFace hands the table Item to modify, so the record is taken from the item's
                // data.
                FieldAssignmentRecord record = (FieldAssignmentRecord) ((Item)element).getData();   
                if (PROPS[0].equals(property)) {
                    record.setField((String) value);
                } else if (PROPS[1].equals(property)) {
                    record.setPanel(((Integer) value).intValue()); 
                    // Both the index and the matching label from m_panels are stored on the
                    // record; for example, value 2 stores the third panel label.
                    record.setPanelName(m_panels.get((((Integer) value).intValue())));
                }
             }
            // Redraws all rows so the edited panel label shows at once.
            refresh();
        }
    }
}
