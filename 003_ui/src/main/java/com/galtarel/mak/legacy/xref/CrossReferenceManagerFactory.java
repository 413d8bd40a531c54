package com.galtarel.mak.legacy.xref;

import com.galtarel.mak.core.movex.MovexSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Hands out the cross reference manager of each M3 configuration, holds the
 * options of the cross reference query (read, update, one row per program) and
 * tells its listeners (the cross reference view) which target to show.
 */
public final class CrossReferenceManagerFactory {

    /** The property of the change events: the new value is the target to show */
    public static final String TARGET = "target"; //$NON-NLS-1$

    /**
     * Failures of listeners in fire are logged here rather than passed on to the caller of show.
     */
    private static final Logger LOGGER = Logger.getLogger(CrossReferenceManagerFactory.class);

    private static final CrossReferenceManagerFactory INSTANCE = new CrossReferenceManagerFactory();

    /**
     * Weak keys: a manager is dropped once its configuration is no longer referenced elsewhere, so
     * closed configurations do not keep their managers alive.
     */
    private final Map<MovexSystem, CrossReferenceManager> m_managers = new WeakHashMap<MovexSystem, CrossReferenceManager>();

    private final List<IPropertyChangeListener> m_listeners = new ArrayList<IPropertyChangeListener>();

    /**
     * Null until the first show; refreshAgain does nothing before that.
     */
    private Object m_target;

    private boolean m_showRead = true;

    private boolean m_showUpdate = true;

    private boolean m_consolidating;

    private CrossReferenceManagerFactory() {
    }

    /**
     * @return the factory
     */
    public static CrossReferenceManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cross reference manager of the configuration, a new one if its source
     * path has changed since the last call.
     * 
     * @param system the configuration
     * @return its cross reference manager
     */
    public synchronized CrossReferenceManager create(MovexSystem system) {
        // Read on each call so a source path edited since the last call is noticed.
        IPath[] sourcePaths = system.getSourcePath().toPathArray();
        CrossReferenceManager manager = m_managers.get(system);
        // Arrays.equals compares element by element and in order, so reordering the source path
        // also builds a new manager, which replaces the old one in the map.
        if (manager == null || !Arrays.equals(manager.getSourcePaths(), sourcePaths)) {
            manager = new CrossReferenceManager(this, sourcePaths, system.getProgramPackages(), system.getRootPath(),
                    system.getCrossReferencePath());
            m_managers.put(system, manager);
        }
        return manager;
    }

    /**
     * Sets the options of the query.
     * 
     * @param showRead show the programs that read the table
     * @param showUpdate show the programs that update the table
     * @param consolidate one row per program: only the version of the program that the
     *            configuration runs (the first on its source path)
     */
    public synchronized void setOptions(boolean showRead, boolean showUpdate, boolean consolidate) {
        m_showRead = showRead;
        m_showUpdate = showUpdate;
        m_consolidating = consolidate;
    }

    public synchronized boolean isShowRead() {
        return m_showRead;
    }

    public synchronized boolean isShowUpdate() {
        return m_showUpdate;
    }

    public synchronized boolean isConsolidating() {
        return m_consolidating;
    }

    public synchronized void addPropertyChangeListner(IPropertyChangeListener listener) {
        // Adding a listener twice is ignored, so each listener is told once per event.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public synchronized void removePropertyChangeListner(IPropertyChangeListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Tells the listeners the target to show.
     * 
     * @param target the target
     */
    public void show(Object target) {
        Object old;
        // Only the swap is locked; listeners are called outside the lock so they may call back
        // into the factory or run UI code without holding its monitor.
        synchronized (this) {
            old = m_target;
            m_target = target;
        }
        fire(old, target);
    }

    /**
     * Tells the listeners again the target last shown, if any (for a view that was opened after it).
     */
    public void refreshAgain() {
        Object target;
        synchronized (this) {
            target = m_target;
        }
        if (target != null) {
            // Old and new are the same object; fire does not compare them, so listeners are told
            // even though nothing changed.
            fire(target, target);
        }
    }

    private void fire(Object oldTarget, Object newTarget) {
        IPropertyChangeListener[] listeners;
        synchronized (this) {
            // Listeners are copied under the lock so a listener may add or remove listeners while
            // the event is delivered.
            listeners = m_listeners.toArray(new IPropertyChangeListener[m_listeners.size()]);
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, TARGET, oldTarget, newTarget);
        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].propertyChange(event);
            } catch (RuntimeException e) {
                LOGGER.error("Cross reference listener failed", e);
            }
        }
    }
}
