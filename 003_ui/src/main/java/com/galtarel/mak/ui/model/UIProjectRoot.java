package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.common.tree.TreeNode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/** UI class for project root */
public final class UIProjectRoot implements TreeNode, IPropertyChangeNotifier, Observer {

    /** Logger */
    private static final Logger LOG = Logger.getLogger(UIProjectRoot.class);

    /** Type names */
    private static final String[] TYPE_NAMES = ProjectRoot.getTypeNames();

    /** Editor id */
    private static final String ECLIPSE_XML_EDITORID = "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart";

    /** Editor map */
    private static final Map<String, String> EDITORS = new HashMap<String, String>();
	static {
	    // This static block calls PlatformUI.getWorkbench, so the class can load only while the
	    // workbench is running.
	    EDITORS.put("Program", "org.eclipse.jdt.ui.CompilationUnitEditor");
	    EDITORS.put("OutInterface", "com.galtarel.mak.ui.editors.OutInterfaceEditor");
	    EDITORS.put("DatabaseInterface", "com.galtarel.mak.ui.editors.dbinterface.DatabaseInterfaceEditor");
	    EDITORS.put("ViewDefinition", "org.eclipse.ui.systemExternalEditor");
	    EDITORS.put("Datastructure",  "com.galtarel.mak.ui.editors.datastructure.DataStructureEditor");
	    EDITORS.put("Language", "com.galtarel.mak.ui.editors.LanguageModifiedEditor");
	    // FieldHelp opens in the system external editor when LPD is enabled and InfoPath is found;
	    // otherwise it uses the XML editor if that is registered, and the plug-in's own editor if
	    // not.
	    if (LPD.isEnabled() && verifyInfopath()) {
	    	EDITORS.put("FieldHelp", "org.eclipse.ui.systemExternalEditor");
	    } else {
	    	if (PlatformUI.getWorkbench().getEditorRegistry().findEditor(ECLIPSE_XML_EDITORID) != null) {
	    		EDITORS.put("FieldHelp", ECLIPSE_XML_EDITORID);
	    	} else {
	    		EDITORS.put("FieldHelp", "com.galtarel.mak.ui.editors.fieldhelp.FieldHelpEditor");
	    	}
	    }

	    // Check that every type name has an editor
	    Set<String> keys1 = EDITORS.keySet();
	    Set<String> keys2 = new HashSet<String>(Arrays.asList(TYPE_NAMES));
	    // The editor keys must equal the type names exactly; a missing or extra entry throws
	    // during class initialization, which makes the class unusable.
	    if (!keys1.equals(keys2)) {
	        String msg = "Mismatch between the type names and the defined editors.";
	        LOG.error(msg);
	        throw new RuntimeException(msg);
	    }
	}

    /**
     * Verify infopath
     * 
     * @return true on success
     */
    private static boolean verifyInfopath() {
        String key = "lawson.mak.infopath";
        String value = System.getProperty(key);
        // A non-blank property is enough, and the library path is not searched.
        if (value != null && value.trim().length() > 0) {
        	return true;
        }
        // Lets see if the library path has InfoPath.exe in some folder
        String libPath = System.getProperties().getProperty("java.library.path");
        if (libPath != null) {
        	return infopathOnPath(libPath);
        }
        return false;
    }

    /**
     * Checks whether InfoPath.exe is in one of the folders of the path
     * 
     * @param libPath the library path
     * @return true if InfoPath.exe was found
     */
    private static boolean infopathOnPath(String libPath ) {
    	// The path is split on semicolons only, so a path that uses another separator is tested as
    	// one folder.
    	for (String path : libPath.split(";")) {
    		Path realPath = new Path(path);
    		if (realPath.append("InfoPath.exe").toFile().exists()) {
    			return true;
    		}
    	}
	    return false;
    }

    /** Project root */
    private final ProjectRoot m_projectRoot;

    /** Registered listeners */
    private final ListenerList m_listeners;

    /** Cached children */
    private UIProject[] m_cachedCildren;

    /**
     * Creates a new UI project root.
     * 
     * @param projectRoot
     *            the project root
     */
    public UIProjectRoot(final ProjectRoot projectRoot) {
        m_projectRoot = projectRoot;
        // The listener list compares by identity, so adding the same listener twice keeps one
        // entry, while distinct but equal listeners are each kept.
        m_listeners = new ListenerList(ListenerList.IDENTITY);
        m_cachedCildren = null;
        projectRoot.addObserver(this);
    }

    /**
     * Gets the type names.
     * 
     * @return the type names
     */
    public String[] getTypeNames() {
        return TYPE_NAMES;
    }

    /**
     * Gets the editor id.
     * 
     * @param typeName
     *            the type name
     * @return the editor id
     */
    public static String getEditorID(String typeName) {
        // Type names that have no mapping open in the system external editor.
        String id = EDITORS.get(typeName);
        if (id != null) return id;
        return "org.eclipse.ui.systemExternalEditor";
    }

    /**
     * Gets the children.
     * 
     * @return the children
     */
    @Override public Object[] getChildren() {
        List<Project> projects = m_projectRoot.getProjects();
        if (!isCacheValid(projects)) {
        	UIProject[] result = new UIProject[projects.size()];
        	int pos = 0;
            Iterator<Project> i = projects.iterator();
            while (i.hasNext()) {
                Project project = i.next();
                UIProject oldUIProject = getUIProject(project);
                if (oldUIProject != null) {
                	result [pos++] = oldUIProject;
                } else {
                	result [pos++] = new UIProject(this, project);
                }
            }
            // Nodes are sorted by display text, and any null nodes sort first.
            m_cachedCildren = sort (result);
        }
        return m_cachedCildren;
    }

	/**
	 * Gets the children.
	 * 
	 * @param includeClosedProjects include closed projects
	 * @return the children
	 */
    public TreeNode[] getChildren(boolean includeClosedProjects) {
        // Both getChildren variants share one cache, so a project list with the same size and
        // members reuses it whichever flag was passed.
        List<Project> projects = m_projectRoot.getProjects(includeClosedProjects);
        if (!isCacheValid(projects)) {
        	UIProject[] result = new UIProject[projects.size()];
        	int pos = 0;
            Iterator<Project> i = projects.iterator();
            while (i.hasNext()) {
                Project project = i.next();
                UIProject oldUIProject = getUIProject(project);
                if (oldUIProject != null) {
                	result [pos++] = oldUIProject;
                } else {
                	result [pos++] = new UIProject(this, project);
                }
            }
            m_cachedCildren = sort (result);
        }
        return m_cachedCildren;
    }

	/**
	 * Gets the UI project.
	 * 
	 * @param project
	 *            the project
	 * @return the UI project
	 */
    public UIProject getUIProject(Project project) {
        if (m_cachedCildren == null) {
            return null;
        }
        for (int i = 0; i < m_cachedCildren.length; i++) {
            UIProject uiProject = m_cachedCildren [i];
            if (uiProject.getProject().equals (project)) {
                return uiProject;
            }
        }
        return null;
    }

	/**
	 * Checks if is cache valid.
	 * 
	 * @param projects
	 *            the projects
	 * @return true, if is cache valid
	 */
    private boolean isCacheValid(List<Project> projects) {
        // The cache holds only when the sizes match and every cached project is still in the list;
        // order is ignored because the result is sorted.
        if (m_cachedCildren != null && m_cachedCildren.length == projects.size()) {
            for (int i = 0; i < m_cachedCildren.length; i++) {
                UIProject uiProject = m_cachedCildren [i];
                if (!projects.contains(uiProject.getProject())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	/**
	 * Gets the parent.
	 * 
	 * @return the parent
	 */
    @Override public Object getParent() {
        return null;
    }

	/**
	 * Checks for children.
	 * 
	 * @return true, if successful
	 */
    @Override public boolean hasChildren() {
    	// This uses the default project list, which may differ from the list returned by
    	// getChildren(boolean).
    	return !m_projectRoot.getProjects().isEmpty();
    }

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
    public String getText() {
        return "";
    }

	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
    public Image getImage() {
        return null;
    }

	/**
	 * Adds the property change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        m_listeners.add(listener);
    }

	/**
	 * Removes the property change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        m_listeners.remove(listener);
    }

	/**
	 * Update.
	 * 
	 * @param o
	 *            the o
	 * @param arg
	 *            the arg
	 */
	public void update(Observable o, Object arg) {
        // Every notification from the project root becomes one event with an empty property name
        // and the observed argument as its new value.
        PropertyChangeEvent event = new PropertyChangeEvent(this, "", "", arg);
        Object[] listners = m_listeners.getListeners();
        for (int i = 0; i < listners.length; i++) {
            ((IPropertyChangeListener)listners[i]).propertyChange(event);
        }
    }

	/**
	 * Gets the project root.
	 * 
	 * @return the project root
	 */
    public ProjectRoot getProjectRoot() {
        return m_projectRoot;
    }

    public Object getAdapter(Class adapter) {
        return null;
    }

    public void dispose() {
        if (m_cachedCildren != null) {
            for (int i = 0; i < m_cachedCildren.length; i++) {
                m_cachedCildren [i].dispose();
            }
        }
    }

    /**
     * Sort.
     * 
     * @param treeNodes
     *            the tree nodes
     * @return the sorted nodes
     */
    private UIProject[] sort(UIProject[] treeNodes) {
        Arrays.sort(treeNodes, new Comparator<UIProject>() {
            public int compare(UIProject p1, UIProject p2) {
                if (p1 == null && p2 == null) return 0;
                if (p1 == null) return -1;
                if (p2 == null) return 1;
                return p1.getText().compareTo(p2.getText());
            }
        });
        return treeNodes;

    }

    /**
     * Reset.
     */
    public void reset() {
    	// The cache is dropped without disposing its nodes; the next getChildren builds new
    	// UIProject instances.
    	m_cachedCildren = null;
    }

	public int getTypeMask() {
	    return 0;
    }
}
