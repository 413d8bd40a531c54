/*
 * Lists the fields of the chosen database interface and lets the user assign each field to a
 * panel. initValues reads the interface's XML file at a path built from the "Table" and
 * "TableComponent" properties. It takes the last four characters of each column name as a field,
 * drops fields used in any unique index, and sorts the rest. Panel choices start with an empty
 * entry and "E" and grow according to the "Panels" property. Both lists are built once, in
 * createControl, and feed a FieldAssignmentTable. Each selection change in the table copies all
 * rows' records onto the local source when that source is a JavaFileObject.
 */
package com.galtarel.mak.ui.wizards.create.program;

import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.program.generator.FieldAssignmentRecord;
import com.galtarel.mak.ui.wizards.create.NewEntityData;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FieldAssignmentPage extends WizardPage implements IWizardPage {

    private static final Logger LOGGER = Logger.getLogger(FieldAssignmentPage.class);

    /**
     * Panel choice at index 0, shown as a blank panel cell.
     */
    private static final String EMPTY_STRING = "";

    protected NewEntityData m_newEntityData;
    /**
     * Field keys, without duplicates and sorted once initFields has finished.
     */
    private List<String> m_fieldList;
    /**
     * Panel labels; a record's panel number is an index into this list.
     */
    private List<String> m_panelList;
    private FieldAssignmentTable m_fieldTable;


    public FieldAssignmentPage(final NewEntityData newEntityData) {
        super ("FieldAssignmentPage", "Assign fields to panels", null);
        setDescription("Select which fields should appear in each panel.");
        m_newEntityData = newEntityData;
    }

    public void createControl(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData (GridData.FILL_HORIZONTAL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(layoutData);
        m_fieldList = new ArrayList<String>();
        m_panelList = new ArrayList<String>();
        // The lists are filled here, before the table is built from them, and the table keeps
        // these same list objects.
        initValues();

        m_fieldTable = new FieldAssignmentTable(composite, m_fieldList, m_panelList);
        m_fieldTable.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged (SelectionChangedEvent event) {
                updatePageStatus();
            }
        });

        // The page counts as complete from the start, because assigning panels is not required.
        setPageComplete(true);
        setControl(composite);
    }


    /**
     * Rebuilds the whole record list from the table rows on each selection change, rather than
     * tracking only the edited row; each row's data is the FieldAssignmentRecord given to the
     * table as input. When the local source is not a JavaFileObject, the list is dropped.
     */
    protected void updatePageStatus() {
        @SuppressWarnings("unchecked")
        List<FieldAssignmentRecord> list = new ArrayList(); 
        TableItem[] item = m_fieldTable.getTable().getItems();
        for (int i = 0; i < item.length; i++) {
            list.add((FieldAssignmentRecord) item[i].getData());
        }
        
        if (m_newEntityData.getLocalSource() instanceof JavaFileObject) {
            ((JavaFileObject) m_newEntityData.getLocalSource()).setFieldAssignment(list);
        }
    }



    /**
     * If reading the XML file fails with a MAKUtilException, the error is logged and the page
     * carries on with no fields and only the two default panels.
     */
    private void initValues() {
        try {
            m_panelList.add(EMPTY_STRING);
            m_panelList.add("E"); //$NON-NLS-1$

            EntityProperties properties = m_newEntityData.getEntityProperties();
            String usedDBI = properties.getProperty("Table"); 
            String usedDBIComponent = properties.getProperty("TableComponent"); 
            
            IProject envProject = m_newEntityData.getProject().getEnvironmentProject(); 
            IPath localRelFilePath = new Path("DatabaseInterface").append("mvx").append("db").append("dta").append(usedDBI).addFileExtension("xml");
            IPath xmlFilePath = envProject.getLocation().append(usedDBIComponent).append(localRelFilePath);
            
            Document xmlDoc = XMLUtil.createDocumentFromFile(xmlFilePath.toFile());
            initFields(xmlDoc);
            String panelsValue = properties.getProperty("Panels");
            // Only a one-character "Panels" value is used: "3" adds F, G and H, giving five
            // choices in all, while a missing or longer value adds none.
            if (panelsValue == null || panelsValue.length() != 1) return;
            int noPanels = new Integer(panelsValue).intValue();

            String[] addPanels = getAdditionalPanels();
            for (int i = 0; i < noPanels; i++) {
                m_panelList.add(addPanels[i]);
            } 
        } catch (MAKUtilException e) {
            LOGGER.error(e);
        }

    }


    private void initFields(Document xmlDoc) {
        Element tableElmt = xmlDoc.getDocumentElement();
        NodeList columnsList = tableElmt.getElementsByTagName("table.columns");
        Element columnsElmt = (Element) columnsList.item(0);
        NodeList columnList = columnsElmt.getElementsByTagName("column");
        for (int i = 0; i < columnList.getLength(); i++) {
            Element columnElmt = (Element) columnList.item(i);
            String columnName = columnElmt.getAttribute("name");
            // The last four characters form the field key; a column named ABCDEFGH gives EFGH, and
            // two columns ending the same way merge into one field.
            String keyName = columnName.substring(columnName.length() - 4, columnName.length());
            if (!m_fieldList.contains(keyName)) m_fieldList.add(keyName);
        }
        // Columns that take part in a unique index are removed, so they never appear in the table.
        m_fieldList.removeAll(getNonUniqueFields(xmlDoc));
        Collections.sort(m_fieldList, new Comparator() {
            public int compare(Object o1, Object o2) {
                return o1.toString().compareTo(o2.toString());
            }
         });
    }

    
    /**
     * Collects the four-character keys of the columns under "keys" in each index whose isUnique
     * attribute is exactly "true". Only the first table.indexes element is read, and only the
     * first keys element of each index.
     */
    private List<String> getNonUniqueFields(Document xmlDoc) {
        List<String> keysInIndexList = new ArrayList<String>();
        Element tableElmt = xmlDoc.getDocumentElement();
        NodeList indexesList = tableElmt.getElementsByTagName("table.indexes");
        Element indexesElmt = (Element) indexesList.item(0);
        NodeList indexList = indexesElmt.getElementsByTagName("index");
        for (int i = 0; i < indexList.getLength(); i++) {
            Element indexElmt = (Element) indexList.item(i);
            if ("true".equals(indexElmt.getAttribute("isUnique"))) {
                NodeList keysList = indexElmt.getElementsByTagName("keys");
                Element keysElmt = (Element) keysList.item(0);
                NodeList columnList = keysElmt.getElementsByTagName("column");
                for (int n = 0; n < columnList.getLength(); n++) {
                    Element columnElmt = (Element) columnList.item(n);
                    String columnName = columnElmt.getAttribute("name");
                    String keyName = columnName.substring(columnName.length() - 4, columnName.length());
                    if (!keysInIndexList.contains(keyName)) keysInIndexList.add(keyName);
                }
            }
        }
        return keysInIndexList;
    }


    private String[] getAdditionalPanels() {
        // Five fixed extra panel labels, taken in order after "E".
        String[] panelsList = new String[5];
        panelsList[0] = "F";
        panelsList[1] = "G";
        panelsList[2] = "H";
        panelsList[3] = "I";
        panelsList[4] = "J";
        return panelsList;
    }

}
