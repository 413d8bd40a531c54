/*
 * Builds and runs the master side of a field-help metadata form: a heading group (heading ID and
 * heading text) and a properties group (status, user, maintenance program, remark and modified
 * date), filled from the editor's model manager. Widgets are created first, then filled with
 * values, and only then are listeners attached, so the initial fill does not mark the editor
 * dirty. Edits flow back through the listeners into the shared FieldHelpHeadingData and
 * FieldHelpMetaData objects and set the editor's dirty flag. Two flags, read by callers through
 * isHeadingUpdated and isStatusUpdated, record whether the heading was filled from the constants
 * or the status properties were changed; refresh resets both.
 */
package com.galtarel.mak.ui.editors.fieldhelp.pages;

import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.ui.editors.IMasterViewer;
import com.galtarel.mak.ui.editors.fieldhelp.MetaDataEditor;
import com.galtarel.mak.ui.editors.fieldhelp.model.FieldHelpHeadingData;
import com.galtarel.mak.ui.editors.fieldhelp.model.FieldHelpMetaData;
import com.galtarel.mak.ui.editors.fieldhelp.model.MetaDataModelManager;
import com.galtarel.mak.ui.text.Labels;

import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The Class MetaDataMasterPage. This is the MAster page for the Meta Data
 * editor for the Field help files
 */
public class MetaDataMasterPage extends MasterDetailsBlock implements IMasterViewer {

	/**
	 * Owning editor; it supplies the model manager and receives every dirty-state change made by
	 * this page.
	 */
	protected MetaDataEditor m_editor;
	  
	/** The heading id string. */
	private String m_headingIDString;
	
	/** The heading data string. */
	private String m_headingString;
	

	/** The text id. */
	private Text m_textID;
	
	/** The text heading. */
	private Text m_textHeading;
	
	/** The text description. */
	private Text m_textDescription;
	
	/** The text status. */
	private Text m_textStatus;
	
	/** The text user. */
	private Text m_textUser;
	
	/** The label modified date. */
	private Text m_labelModifiedDate;
	

	/** The combo maint pgm. */
	private CCombo m_comboMaintPgm;
	
	
	/** The panel. */
	private Composite m_panel;
	
	/** The properties panel. */
	private Composite m_propertiesPanel;
	
	/** The headings panel. */
	private Composite m_headingPanel;
	
	/** The constant map.This map has all the Field help headings constants */
	private Map<String, String> m_constantMap;
	
	/** The m_manager. */
	private MetaDataModelManager m_manager;
	
	/** The m_meta data. */
	private FieldHelpMetaData m_metaData;
	
	/** The heading data. */
	private  FieldHelpHeadingData m_headingData;
	
	/** The m_heading updated. */
	private boolean m_headingUpdated;
	
	/** The m_status updated. */
	private boolean m_statusUpdated;

	/**
	 * Instantiates a new meta data master page.
	 * 
	 * @param a_editor
	 *            the a_editor
	 */
	public MetaDataMasterPage(MetaDataEditor a_editor) {
		m_editor=a_editor;
		// The manager is fetched once here, so the editor must already hold its model manager when
		// the page is constructed; every later read and write on this page goes through this one
		// reference.
		m_manager=m_editor.getModelManager();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.forms.IManagedForm, org.eclipse.swt.widgets.Composite)
	 */
	protected final void createMasterPart(IManagedForm managedForm, Composite parent) {
		// The toolkit is used only to paint the borders of the two groups.
		FormToolkit toolkit = managedForm.getToolkit();
		
		m_panel= new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.numColumns=1;
		m_panel.setLayout(layout);
		m_panel.setBackground(parent.getBackground());
		
		createHeading(m_panel, toolkit);
		createProperties(m_panel,toolkit);

		// Values are loaded before addListeners runs, so the setText calls here fire no modify
		// listeners and cannot mark the editor dirty or set the update flags.
		setMetaDataValues();
		setHeadingValues();
		
		addListeners();
		
		// Clears any dirty state left over from building the form, so a freshly opened editor
		// starts clean.
		m_editor.setDirty(false);
	}

	
	/**
	 * Realod data.
	 */
	private void realoadData(){
		// With listeners attached, the setText calls in setMetaDataValues fire them; the
		// description listener sets m_statusUpdated, so both flags are cleared only after the
		// reload. Heading fields are not reloaded and keep their current text.
		setMetaDataValues();
		m_headingUpdated=false;
		m_statusUpdated=false;
	}
	
	
	/**
	 * Sets the heading values.
	 */
	private void setHeadingValues(){
		// Keeps the heading object so that updateHeadingsData can later write the edited ID and
		// text into it.
		m_headingData= m_manager.getHeadingData();
		m_headingIDString=m_headingData.getHeadingID();
		m_headingString=m_headingData.getHeadingText();
		m_textID.setText(m_headingIDString);
		m_textHeading.setText(m_headingString);
	}
	

	private void setMetaDataValues(){	
		// When the manager has no metadata the method returns at once and every property widget
		// keeps whatever it already shows.
		m_metaData=m_manager.getMetaData();
		
		if(m_metaData==null){
			return;
		}
		
		if (m_metaData.getStatus()!=null){
			// The status is an enum and is shown by its constant name.
			m_textStatus.setText(m_metaData.getStatus().name());
		}
		
		m_textUser.setText(m_metaData.getUser());
		setMaintPgmSel(m_metaData.getMaintPgm());
		
		if(m_metaData.getDescription()!=null){
			m_textDescription.setText(m_metaData.getDescription());
		}
		
		// A timestamp of zero or less is treated as unset, and the modified-date field is left
		// unchanged.
		if(m_metaData.getTimestamp()>0){
			m_labelModifiedDate.setText(TimeAndDateUtil.format(m_metaData.getTimestamp()));			
		}

	}
	
	private void setMaintPgmSel(String maintProg){
		
		// An empty or null program name leaves the combo selection as it is.
		if(((maintProg==null) || (maintProg.length()<=0)) || (m_comboMaintPgm.getItems()==null)){
			return;
		}
		
		String[] maintPgmList=m_comboMaintPgm.getItems();
		// The comparison ignores case and the first matching item is selected; when nothing
		// matches, the previous selection is kept.
		for(int i=0; i<maintPgmList.length; i++){
			if(maintProg.equalsIgnoreCase(maintPgmList[i])){
				m_comboMaintPgm.select(i);
				return;
			}
		}
		
	}
	
	/**
	 * Adds the tool bar actions.
	 */
	protected void createToolBarActions(IManagedForm managedForm) {
		//NOP
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.forms.DetailsPart)
	 */
	protected void registerPages(DetailsPart detailsPart) {
		//NOP	
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtarel.mak.ui.editors.IMasterViewer#getViewer()
	 */
	@Override
	public final Viewer getViewer() {
		// This page has no JFace viewer, so callers of this method receive null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtarel.mak.ui.editors.IMasterViewer#refresh()
	 */
	public final void refresh() {
		realoadData();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galtarel.mak.ui.editors.IMasterViewer#dispose()
	 */
	public final void dispose() {
		// Disposing the top panel also disposes every group, label, text and combo created under
		// it.
		m_panel.dispose();

	}
	
	/**
	 * Checks if is heading updated.
	 * 
	 * @return the m_heading updated
	 */
	public final boolean isHeadingUpdated() {
		return m_headingUpdated;
	}

	public final boolean isStatusUpdated() {
		return m_statusUpdated;
	}

	/**
	 * Adds the listeners.
	 */
	private void addListeners(){
		
		// Typing in the ID runs updateHeadingsText, which may set the heading text and so also
		// trigger the heading listener below.
		m_textID.addModifyListener(new ModifyListener() {				
			public void modifyText(ModifyEvent e) {
				updateHeadingsText();				
			}
		});
		
		m_textHeading.addModifyListener(new ModifyListener() {					
			public void modifyText(ModifyEvent e) {
				// Copies the current ID and heading text into the heading data on every keystroke
				// in the heading field, including changes made in code by updateHeadingsText.
				updateHeadingsData();
				
				m_editor.setDirty(true);				
			}
		});
		
		m_textStatus.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {
				m_editor.setDirty(true);				
			}
		});
		
		m_textUser.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {
				m_editor.setDirty(false);				
			}
		});
		
		m_comboMaintPgm.addSelectionListener(new SelectionListener() {			
			public void widgetSelected(SelectionEvent e) {
				setMaintPrgm();
				m_editor.setDirty(true);				
			}			
			// Pressing Enter in the combo stores the program without calling setDirty.
			public void widgetDefaultSelected(SelectionEvent e) {
				setMaintPrgm();		
			}
		});
		
		m_textDescription.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {
				setDescription();
				m_editor.setDirty(true);				
			}
		});
		
	}

	/**
	 * Creates the heading.
	 * 
	 * @param toolkit
	 *            the toolkit
	 */
	private void createHeading(Composite parent, FormToolkit toolkit) {

		Group group = new Group(parent, SWT.LEFT);
		group.setText(Labels.getString("MetaDataEditor.title.fieldhelpheading"));
		// Uses the shared group layout of two columns with 5-pixel margins; the heading panel
		// inside it sets its own two-column grid.
		group.setLayout(getToggableLayout());
		group.setLayoutData(getToggableLayoutData(0));
		group.setBackground(parent.getBackground());
		toolkit.paintBordersFor(group);

		m_headingPanel = new Composite(group, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 3;
		m_headingPanel.setLayout(gridLayout);
		m_headingPanel.setBackground(parent.getBackground());
		
		Label labelFHID = new Label(m_headingPanel, SWT.NONE);
		labelFHID.setText(Labels.getString("MetaDataEditor.label.headingID"));
		labelFHID.setBackground(parent.getBackground());
		
		m_textID = new Text(m_headingPanel, SWT.BORDER);
		m_textID.setEditable(true);
		// The ID holds at most five characters, so with the length check in updateHeadingsText
		// only a full five-character ID is looked up.
		m_textID.setTextLimit(5);
		m_textID.setBackground(parent.getBackground());
		GridData headingIDData = new GridData();
		headingIDData.horizontalSpan = 1;
		headingIDData.grabExcessHorizontalSpace = true;
		headingIDData.widthHint = 50;
		m_textID.setLayoutData(headingIDData);
		
		Label labelHeading = new Label(m_headingPanel, SWT.NONE);
		labelHeading.setText(Labels.getString("FieldHelpEditor.heading"));
		labelHeading.setBackground(parent.getBackground());

		m_textHeading = new Text(m_headingPanel, SWT.BORDER);
		GridData textLabelData = new GridData();
		textLabelData.horizontalSpan = 1;
		textLabelData.horizontalAlignment = GridData.FILL;
		textLabelData.grabExcessHorizontalSpace = true;
		textLabelData.widthHint = 300;
		m_textHeading.setLayoutData(textLabelData);
		
	}
	
	/**
	 * Update headings text.
	 */
	public final void updateHeadingsText() {

		// Only a complete heading ID is looked up in the constants;
		// otherwise the heading text is cleared.
		String constID = m_textID.getText();

		// For example, typing "ABCD" clears the heading, and that setText fires the heading
		// listener, which writes the empty text into the heading data and marks the editor dirty.
		if (constID.length() <= 4) {
			m_textHeading.setText("");
			return;
		}
		
		// Loads the constant map on first use; later calls reuse the cached map.
		getHeadingConstants();

		// An ID with no entry leaves the heading text, the update flag and the dirty state
		// untouched.
		if (!m_constantMap.containsKey(constID + "AA")) {
			return;
		}
		
		// Extract the actual heading text, stored under the ID suffixed
		// with the type of description text
		String txt = (String) m_constantMap.get(constID
				+ "AA");
		// For the ID "ABCDE" the key "ABCDEAA" is looked up and its value replaces the heading
		// text.
		m_textHeading.setText(txt);
		m_headingUpdated = true;
		m_editor.setDirty(true);
	}
	
	/**
	 * Loads the heading constants once.
	 */
	private void getHeadingConstants() {
		if (m_constantMap == null) {
			// The map is taken from the manager once and cached in m_constantMap for the life of
			// the page.
			m_constantMap = (Map<String, String>) m_editor.getModelManager()
					.getheadingConstants();
		}
	}
	
	/**
	 * Update headings data.
	 */
	public final void updateHeadingsData() {
		// Writes both values together, so the heading data always receives the ID and heading text
		// as currently shown.
		m_headingData.update(m_textID.getText(), m_textHeading.getText());
	}
	
	/**
	 * Creates the properties.
	 * 
	 * @param toolkit
	 *            the toolkit
	 */
	private void createProperties(Composite parent, FormToolkit toolkit) {

		Group groupProperties = new Group(parent, SWT.LEFT);
		groupProperties.setText(Labels.getString("MetaDataEditor.title.statusProperties"));
		groupProperties.setLayout(getToggableLayout());
		groupProperties.setLayoutData(getToggableLayoutData(0));
		groupProperties.setBackground(parent.getBackground());
		toolkit.paintBordersFor(groupProperties);

		m_propertiesPanel = new Composite(groupProperties, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 3;
		m_propertiesPanel.setLayout(gridLayout);
		m_propertiesPanel.setBackground(parent.getBackground());

		Label labelStatus = new Label(m_propertiesPanel, SWT.NONE);
		labelStatus.setText(Labels.getString("MetaDataEditor.label.status"));
		labelStatus.setBackground(parent.getBackground());
		
		m_textStatus = new Text(m_propertiesPanel,  SWT.NONE);
		m_textStatus.setBackground(parent.getBackground());

		Label labelUser = new Label(m_propertiesPanel, SWT.NONE);
		labelUser.setText(Labels.getString("MetaDataEditor.label.user"));
		labelUser.setBackground(parent.getBackground());
		
		m_textUser = new Text(m_propertiesPanel,  SWT.NONE);
		m_textUser.setBackground(parent.getBackground());
		m_textUser.setEditable(false);

		Label labelMaintPgm = new Label(m_propertiesPanel, SWT.NONE);
		labelMaintPgm.setText(Labels.getString("MetaDataEditor.label.maintpgm"));
		labelMaintPgm.setBackground(parent.getBackground());
		m_comboMaintPgm =new CCombo(m_propertiesPanel, SWT.NONE);
		// The combo is filled only when the manager returns a program list; otherwise it stays
		// empty and setMaintPgmSel finds no match.
		if(m_manager.getMaintPrograms()!=null){
			m_comboMaintPgm.setItems(m_manager.getMaintPrograms());
		}

		Label labelDescription = new Label(m_propertiesPanel, SWT.NONE);
		labelDescription.setText(Labels.getString("MetaDataEditor.label.remark"));
		labelDescription.setBackground(parent.getBackground());
		m_textDescription = new Text(m_propertiesPanel, SWT.BORDER);
		// Remarks are capped at 100 characters by the widget.
		m_textDescription.setTextLimit(100);
		m_textDescription.setEditable(true);
		m_textDescription.setText("");
		GridData textDescriptionData = new GridData();
		textDescriptionData.horizontalSpan = 1;
		textDescriptionData.horizontalAlignment = GridData.FILL;
		textDescriptionData.grabExcessHorizontalSpace = true;
		textDescriptionData.widthHint = 300;
		m_textDescription.setLayoutData(textDescriptionData);

		Label labelModifiedDate = new Label(m_propertiesPanel, SWT.NONE);
		labelModifiedDate.setText(Labels.getString("MetaDataEditor.label.modifieddate"));
		labelModifiedDate.setBackground(parent.getBackground());

		m_labelModifiedDate = new Text(m_propertiesPanel, SWT.NONE);		
		m_labelModifiedDate.setTextLimit(100);
		m_labelModifiedDate.setEditable(false);
		m_labelModifiedDate.setBackground(parent.getBackground());
		GridData dateDescData = new GridData();
		dateDescData.horizontalSpan = 1;
		dateDescData.horizontalAlignment = GridData.FILL;
		dateDescData.grabExcessHorizontalSpace = true;
		dateDescData.widthHint = 200;
		m_labelModifiedDate.setLayoutData(dateDescData);
	
	}

	/**
	 * Sets the description.
	 */
	protected final void setDescription() {
		// Without loaded metadata there is nothing to update, so the remark edit is neither stored
		// nor flagged.
		if(m_metaData==null){
			return;
		}
		m_metaData.setDescription(m_textDescription.getText());		
		m_statusUpdated=true;
	}
	
	/**
	 * Sets the maint prgm.
	 */
	protected final void setMaintPrgm() {
		// The index is -1 when no item is selected, and in that case nothing is stored.
		int index = m_comboMaintPgm.getSelectionIndex();
		if(index<0 || m_metaData==null){
			return;
		}
		// Stores the item text exactly as listed in the combo, whatever case the loaded value had.
		m_metaData.setMaintProg(m_comboMaintPgm.getItem(index));
		m_statusUpdated=true;
	}

	/**
	 * Gets the layout used by the groups of this page.
	 * 
	 * @return the toggable layout
	 */
	public final GridLayout getToggableLayout() {
		// Creates a new layout on each call, because SWT widgets cannot share one layout instance.
		GridLayout glayout = new GridLayout();
		glayout.marginTop = 5;
		glayout.marginBottom = 5;
		glayout.marginLeft = 5;
		glayout.marginRight = 5;
		glayout.numColumns = 2;
		return glayout;
	}
	
	public final GridData getToggableLayoutData(int aSpan) {

		// The FILL_HORIZONTAL style is set first, and the later assignment of SWT.LEFT replaces
		// its horizontal alignment.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = aSpan;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalIndent = 5;
		data.horizontalAlignment = SWT.LEFT;

		return data;
	}
}
