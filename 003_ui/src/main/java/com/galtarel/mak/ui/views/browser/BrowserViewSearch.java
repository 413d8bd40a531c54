/*
 * Builds the Entity Browser's search form and keeps a BrowserViewSearchData object in step with
 * the widgets on it. The form has three columns: environment, column and position-on fields; a
 * component list; and a fixed entity-type list. Every widget listener funnels into
 * updateSearchData, which copies all criteria into the search data and notifies its observers, one
 * of which is this form. Choosing a different project clears the criteria. It then starts a
 * cancellable background load of the project's entities, which ends on the UI thread by refreshing
 * the criteria and the component list.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewSearchData;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * The implementation of search criteria for Entity Browser.
 */
public class BrowserViewSearch extends Composite implements Observer {

    /** LOGGER for this class */
    protected static final Logger LOGGER = Logger.getLogger(BrowserViewSearch.class);
    /** the job/processor family ID for generating entity lists. */
    protected static final Object LIST_FAMILY = "List&Update searchtable"; //$NON-NLS-1$
    /** the search data */
    protected BrowserViewSearchData m_searchData;
    /** The environment selection widget */
    protected ProjectSelector m_comboEnvironment;
    /** The Filter select combo box */
    protected Combo m_comboFilterOn;
    /** The filter field */
    protected Text m_textFilter;
    /** The 'Position on' text field */
    protected Text m_textPositionOn;
    /** The component lists */
    protected List m_listComponent;
    /** The entity type list */
    protected List m_listEntityType;
    /** The label for the position on text field indicating the selected column */
    protected Label m_labelPositionOn;
    /** The listener set on the 'position on' text field */
    protected ModifyListener m_modifyListenerPositionOn;
    /** The listener set on the search lists */
    protected SelectionListener m_selectionListenerComponents;
    /** The listener set on the search list for the type of entities */
    protected SelectionListener m_selectionListenerEntityType;
    /** The data model for the entity browser */
    protected BrowserViewModel m_browserModel;
    /** the currently selected project */
    protected Project m_lastProject;

    /**
     * Fixed caption shown beside the selected-column label in the left column.
     */
    private Label m_labelColumn;
    /**
     * Shows the result-column header for the column carried by the search data; it is set in
     * update, not by the user.
     */
    private Label m_labelSelectedColumn;

    /**
     * Constructor
     * @param parent - The parent component
     * @param browserModel - the data model
     * @param style
     */
    public BrowserViewSearch(Composite parent, BrowserViewModel browserModel, int style) {
        // initComponents runs before the model and search data are assigned; the listeners it
        // installs read those fields only when an event fires.
        super(parent, style);
        this.initComponents();
        this.m_browserModel = browserModel;
        // Registering this form as an observer means each updateSearchData call also comes back
        // through update.
        this.m_searchData = new BrowserViewSearchData();
        this.m_searchData.addObserver(this);
    }

    /**
     * Returns the last project accepted by the environment listener, not what the combo currently
     * shows; it stays null until the first differing, non-null selection.
     */
    public final Project getSelectedEnvironment() {
        return this.m_lastProject;
    }

    /**
     * Create the search form components.
     */
    private void initComponents() {
        // Three outer columns hold the left, middle and right areas created below, one composite
        // each.
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 0;
        layout.marginWidth = 5;
        layout.marginBottom = 5;
        layout.verticalSpacing = 0;
        this.setLayout(layout);

        // The form grabs space in both directions inside its parent.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.setLayoutData(gridData);

        this.createLeftArea();
        this.createMiddleArea();
        this.createRightArea();
    }

    /**
     * Create the first column of the Entity Browser.
     */
    private void createLeftArea() {
        Composite columnComposite = new Composite(this, SWT.NONE);
        // The two-column column layout pairs each label with its field: a label in the first cell,
        // a widget in the second.
        columnComposite.setLayout(this.createColumnGridLayout());

        GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        columnComposite.setLayoutData(gridData);

        Label label0 = new Label(columnComposite, SWT.NONE);
        label0.setText(Labels.getString("BrowserView.environment")); //$NON-NLS-1$

        // Selecting a project here drives clearing, reloading and the component list through
        // createEnvironmentSelectionListener.
        this.m_comboEnvironment = new ProjectSelector(columnComposite, SWT.NONE, null, false, true);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.verticalIndent = 2;
        this.m_comboEnvironment.setLayoutData(gridData);
        this.m_comboEnvironment.addSelectionListener(this.createEnvironmentSelectionListener());

        this.m_labelColumn = new Label(columnComposite, SWT.NONE);
        this.m_labelColumn.setText("Column:");

        this.m_labelSelectedColumn = new Label(columnComposite, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.verticalIndent = 2;
        this.m_labelSelectedColumn.setLayoutData(gridData);

        this.m_labelPositionOn = new Label(columnComposite, SWT.NONE);
        this.m_labelPositionOn.setText(Labels.getString("BrowserView.position_on")); //$NON-NLS-1$

        // Every keystroke in this field fires updateSearchData through the modify listener.
        // clearAllCriteria and update detach that listener while they write the text themselves.
        this.m_textPositionOn = new Text(columnComposite, SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.verticalIndent = 2;
        this.m_textPositionOn.setLayoutData(gridData);
        this.m_textPositionOn.addModifyListener(this.createPositionOnModifyListener());
    }

    private void createMiddleArea() {
        Composite columnComposite = new Composite(this, SWT.NONE);
        columnComposite.setLayout(this.createColumnGridLayout());
        GridData columnData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        // A small height hint keeps the component list from setting the form's preferred height.
        // The list's GridData still grabs vertical space, so it stretches to fill the row.
        columnData.heightHint = 40;
        columnComposite.setLayoutData(columnData);

        GridData labelData = new GridData();
        labelData.verticalAlignment = SWT.BEGINNING;
        labelData.verticalIndent = 2;

        GridData fieldData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        fieldData.widthHint = 30;
        fieldData.verticalIndent = 2;

        Label component = new Label(columnComposite, SWT.NONE);
        component.setText(Labels.getString("BrowserView.component")); //$NON-NLS-1$
        component.setLayoutData(labelData);

        // Starts empty; setComponentList fills it only after a project's entities have been
        // loaded.
        this.m_listComponent = new List(columnComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        this.m_listComponent.setLayoutData(fieldData);
        this.m_listComponent.addSelectionListener(this.createComponentsSelectionListener());
    }

    private void createRightArea() {
        Composite columnComposite = new Composite(this, SWT.NONE);
        columnComposite.setLayout(this.createColumnGridLayout());
        GridData columnData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        columnComposite.setLayoutData(columnData);

        GridData labelData = new GridData();
        labelData.verticalAlignment = SWT.BEGINNING;
        labelData.verticalIndent = 2;

        GridData fieldData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        fieldData.verticalIndent = 2;

        Label entityLabel = new Label(columnComposite, SWT.NONE);
        entityLabel.setText(Labels.getString("BrowserView.entity_type")); //$NON-NLS-1$
        entityLabel.setLayoutData(labelData);

        // Multi-select, so updateSearchData may pass several entity types at once.
        this.m_listEntityType = new List(columnComposite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        this.m_listEntityType.setLayoutData(fieldData);
        this.m_listEntityType.addSelectionListener(this.createEntityTypeSelectionListener());

        // Items are set before pack so the list is sized to the longest fixed type name.
        this.m_listEntityType.setItems(createEntityTypeList());
        this.m_listEntityType.pack();
    }

    /**
     * Fixed set of seven entity type names in display order. findIndex matches selEntityType
     * arguments against these, ignoring case.
     */
    private String[] createEntityTypeList() {
        java.util.List<String> list = new ArrayList<String>();
        list.add("Database Interface");
        list.add("Data Structure");
        list.add("Field Help");
        list.add("Language");
        list.add("Out Interface");
        list.add("Program");
        list.add("View Definition");

        return list.toArray(new String[0]);
    }

    private GridLayout createColumnGridLayout() {
        GridLayout columnLayout = new GridLayout();
        columnLayout.numColumns = 2;
        columnLayout.marginHeight = 0;
        columnLayout.marginWidth = 0;
        return columnLayout;
    }

    private ISelectionChangedListener createEnvironmentSelectionListener() {
        ISelectionChangedListener listener = new ISelectionChangedListener() {

            public void selectionChanged(final SelectionChangedEvent event) {
                final Project selectedProject = BrowserViewSearch.this.m_comboEnvironment.getSelectedProject();
                if (selectedProject != null) {
                    // Reselecting the same project does nothing. Only a change clears the position
                    // text, pushes fresh criteria and reloads with the component list reset. The
                    // project is recorded only after the load has been started.
                    if (!selectedProject.equals(BrowserViewSearch.this.m_lastProject)) {
                        BrowserViewSearch.this.clearAllCriteria();
                        BrowserViewSearch.this.updateSearchData();
                        BrowserViewSearch.this.generateEntityList(selectedProject, true);
                        BrowserViewSearch.this.m_lastProject = selectedProject;
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Replaces the component list with the model's component names, sorted alphabetically in place
     * before display.
     */
    protected final void setComponentList() {
        this.m_listComponent.removeAll();
        final String[] components = this.m_browserModel.getComponentList();
        Arrays.sort(components);
        this.m_listComponent.setItems(components);
        this.m_listComponent.redraw();
    }

    /**
     * Shows a busy cursor while the load is set up and run. When clearComponent is true, the
     * component list is rebuilt from the model once the entities are generated.
     */
    public final void generateEntityList(final Project selectedProject, final boolean clearComponent) {
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            public void run() {
                // Cancels any earlier load of the same family so that only the most recent project
                // selection keeps running.
                ProcessorFactory.cancel(LIST_FAMILY);

                Processor processor = ProcessorFactory.create(LIST_FAMILY);
                processor.add(new AbstractUserInstruction("Loading records from index...") {
                    @Override
                    public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
                        // Runs inside the processor instruction with its progress monitor, so
                        // widget updates after it must be sent to the UI thread.
                        BrowserViewSearch.this.m_browserModel.generateEntityList(selectedProject, monitor);
                        // syncExec touches the widgets on the display thread and waits for that to
                        // finish before the instruction returns OK.
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                BrowserViewSearch.this.clearAllCriteria();
                                BrowserViewSearch.this.updateSearchData();
                                if (clearComponent) {
                                    BrowserViewSearch.this.setComponentList();
                                }
                            }
                        });
                        return OK;
                    }
                });
                processor.run();
            }
        });
    }

    private SelectionListener createComponentsSelectionListener() {
        // Both plain and default selection (e.g. double-click) re-read all criteria, not just the
        // component list.
        this.m_selectionListenerComponents = new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                BrowserViewSearch.this.updateSearchData();
            }

            public void widgetSelected(SelectionEvent e) {
                BrowserViewSearch.this.updateSearchData();
            }
        };
        return this.m_selectionListenerComponents;
    }

    private ModifyListener createPositionOnModifyListener() {
        this.m_modifyListenerPositionOn = new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                BrowserViewSearch.this.updateSearchData();
            }
        };
        return this.m_modifyListenerPositionOn;
    }

    private SelectionListener createEntityTypeSelectionListener() {
        this.m_selectionListenerEntityType = new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                BrowserViewSearch.this.updateSearchData();
            }

            public void widgetSelected(SelectionEvent e) {
                BrowserViewSearch.this.updateSearchData();
            }
        };
        return this.m_selectionListenerEntityType;
    }

    /**
     * Selects the given type of entity ind the entity list
     * @param entityType
     */
    public void selEntityType(String entityType) {
        // An unknown type name gives index 0, so the first entry ("Database Interface") is
        // selected. select adds to any existing selection in this multi-select list.
        final int selIndex = this.findIndex(entityType);
        this.m_listEntityType.select(selIndex);
    }

    /**
     * Case-insensitive linear search over the current items; the first match wins, and 0 is the
     * fallback when nothing matches.
     */
    private int findIndex(String entType) {
        final String[] listedTypes = this.m_listEntityType.getItems();
        for (int i = 0; i < listedTypes.length; i++) {
            if (listedTypes[i].equalsIgnoreCase(entType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Detaches all three listeners so clearing the text does not call updateSearchData. Callers
     * call it once themselves afterwards. Only the position-on text is cleared; list selections
     * stay as they are.
     */
    protected final void clearAllCriteria() {
        this.m_textPositionOn.removeModifyListener(this.m_modifyListenerPositionOn);
        this.m_listComponent.removeSelectionListener(this.m_selectionListenerComponents);
        this.m_listEntityType.removeSelectionListener(this.m_selectionListenerEntityType);

        this.m_textPositionOn.setText(""); //$NON-NLS-1$

        this.m_textPositionOn.addModifyListener(this.m_modifyListenerPositionOn);
        this.m_listComponent.addSelectionListener(this.m_selectionListenerComponents);
        this.m_listEntityType.addSelectionListener(this.m_selectionListenerEntityType);
    }

    /**
     * Reads the project, component selection, position text and entity-type selection from the
     * widgets in that order. Each setter gets false, and observers are notified once at the end
     * through doNotifyObservers(true).
     */
    protected final void updateSearchData() {
        this.m_searchData.setProject(this.m_comboEnvironment.getSelectedProject(), false);
        this.m_searchData.setComponents(this.m_listComponent.getSelection(), false);
        this.m_searchData.setPositionOn(this.m_textPositionOn.getText(), false);
        this.m_searchData.setEntityType(this.m_listEntityType.getSelection(), false);
        this.m_searchData.doNotifyObservers(true);
    }

    /**
     * Add an observer to the search data.
     * @param observer
     */
    public final void addObserver(Observer observer) {
        // Observers registered here are added to the same search data this form observes, so they
        // get the same notifications as update.
        this.m_searchData.addObserver(observer);
    }

    /**
     * Only reacts when the notification argument is a BrowserViewSearchData.
     */
    public final void update(Observable o, Object arg) {
        if (arg instanceof BrowserViewSearchData) {
            BrowserViewSearchData searchData = (BrowserViewSearchData) arg;
            String positionOn = searchData.getPositionOn();
            // Only an empty position resets the field and the column label; a non-empty position
            // leaves both widgets as they are.
            if (positionOn == null || positionOn.length() == 0) {
                // The listener is removed around setText so this write does not trigger
                // updateSearchData and another notification cycle.
                this.m_textPositionOn.removeModifyListener(this.m_modifyListenerPositionOn);
                this.m_textPositionOn.setText(positionOn);
                this.m_textPositionOn.addModifyListener(this.m_modifyListenerPositionOn);
                this.m_labelSelectedColumn
                        .setText(BrowserViewResults.getResultColumnHeader(searchData.getColumn()));
            }
        }
    }

}
