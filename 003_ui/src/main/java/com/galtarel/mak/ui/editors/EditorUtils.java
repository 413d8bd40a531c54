package com.galtarel.mak.ui.editors;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.ui.resources.VersionStringUtil;
import com.galtarel.mak.util.MAKException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.texteditor.StatusTextEditor;

/**
 * Some utilities for the editors.
 * 
 */
public final class EditorUtils {

    /**
     * This set keeps a reference to all document providers that a listener
     * has been registered to.
     */
    protected static final Set<IDocumentProvider> REGISTERED_PROVIDERS =
            new HashSet<IDocumentProvider>();

    /**
     * Last dirty flag seen per editor input element. It is read and written from element state
     * listener callbacks.
     */
    protected static final Map<Object, Boolean> PROGRAM_DIRTY_STATUS =
            new HashMap<Object, Boolean>();

    /**
     * Modification stamp of the file per editor input element, recorded after each dirty state
     * event. Used to tell a save from a revert.
     */
    protected static final Map<Object, Long> PROGRAM_TIME_STATUS =
            new HashMap<Object, Long>();

    protected static final Logger LOGGER =
            Logger.getLogger(EditorUtils.class);

    /**
     * Set to true after the part listener is added and never reset, so the listener is registered
     * at most once.
     */
    private static boolean partServiceAvailable;

    /**
     * Marker attribute holding the hash code of the element the problem belongs to.
     */
    private static final String ELEMENT_ATTRIBUTE = "element_attribute";

    private EditorUtils() {
        super();

    }

    /**
     * Gets the {@link MovexSystem} to which a file belongs.
     * 
     * @param file
     *            The file to get the {@link MovexSystem} for.
     * @return The {@link MovexSystem} to which a file belongs.
     * @throws MAKException
     *             if it is not possible to get the {@link MovexSystem}.
     */
    public static MovexSystem getMovexSystem(final IFile file)
            throws MAKException {
        // Wraps every MAKException, including the one thrown for a missing project, so the cause
        // chain has two levels.
        try {
            final IProject project = file.getProject();

            if (project == null) {
                throw new MAKException(
                        "Could not get the project associated for file "
                                + file.toString());
            }
            return Projects.getProject(project).getMovexSystem();

        } catch (final MAKException e) {
            throw new MAKException(
                    "Could not get the M3 system instance belonging to  "
                            + file, e);
        }
    }

    /**
     * Gets the configuration project for a specified file. The configuration
     * project will be null if an error occurs. A valid file must always belong
     * to a project.
     * 
     * @param file
     *            The file that the configuration project will be fetched for.
     * @return The configuration project for the given file.
     */
    public static IProject getConfigProject(final IFile file) {
        // Returns null when the lookup fails; callers must check for null.
        IProject configProject = null;

        try {
            configProject =
                    Projects.getProject(file).getConfigurationProject();
        } catch (final MAKException e) {
            LOGGER.error("Failed to get configuration project for " + file, e);
        }

        return configProject;
    }

    /**
     * Set the marker in the M3Editor indicating it contains an error.
     * 
     * @param editor
     *            The editor to set the marker in.
     * @param element
     *            The element containing the error.
     * @param line
     *            The line in the editor where error is located.
     * @param msg
     *            The message describing the error.
     */
    public static void reportError(final IMasterDetailsFileEditor editor,
            final Object element, final int line, final String msg) {
        final IResource resource = editor.getFile();
        // At most one problem marker per element. Elements are matched by hash code, across the
        // resource and all its members.
        if (!hasMarker(resource, element)) {
            try {
                final IMarker m =
                        resource
                                .createMarker(IMarker.PROBLEM);
                m.setAttribute(IMarker.LINE_NUMBER, line);
                m.setAttribute(IMarker.MESSAGE, msg);
                m.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                // The hash code is stored instead of the element because marker attributes hold
                // only primitive values and strings.
                m.setAttribute(ELEMENT_ATTRIBUTE, Integer.valueOf(element.hashCode()));
                // Refreshes the master viewer so it reflects the new marker.
                editor.getMasterPage().getViewer()
                        .refresh();
            } catch (final CoreException e) {
                LOGGER.warn("Failed setting marker.", e);
            }
        }
    }

    /**
     * Check if a marker was already set in the M3editor indicating it contains
     * an error.
     * 
     * @param resource
     *            The resource to look for markers in.
     * @param element
     *            The element containing the error.
     * @return Returns true is a marker is set on the element.
     */
    public static boolean hasMarker(final IResource resource,
            final Object element) {
        try {
            final IMarker[] markers =
                    resource
                            .findMarkers(IMarker.PROBLEM, true,
                                    IResource.DEPTH_INFINITE);
            for (int i = 0; i < markers.length; i++) {
                final IMarker marker = markers[i];
                // getAttribute returns null when the marker has no such attribute, and equals is
                // then false.
                if (new Integer(element.hashCode()).equals(marker
                        .getAttribute(ELEMENT_ATTRIBUTE)))
                    return true;
            }
            return false;
        } catch (final CoreException e) {
            LOGGER.warn("Failed getting markers.", e);
        }
        // A failed lookup reports false, so reportError will still try to create a marker.
        return false;
    }

    /**
     * Add a listener to the currently open editor and listen for saves. The
     * first call to this method sets up a IPartChange listener to detect when
     * a new editor is activated. If there is an active editor, an element
     * state listener is added to the corresponding document provider.
     * 
     * The method returns a boolean that indicates by it's value, if the method
     * has initialized the necessary listeners.
     * 
     * @return True if the part service was initialized, false otherwise
     */
    public static boolean setupVersionStringListeners() {
        // Only the first call that finds a part service registers the listener. While no workbench
        // window is active this returns false, and a later call tries again.
        if (!partServiceAvailable) {
            LOGGER.debug("Setting up part activated listeners.");

            final IPartService partService = getPartService();
            if (partService != null) {
                partServiceAvailable = true;
                LOGGER.debug("Got part service, adding part listener");
                partService.addPartListener(new IPartListener() {

                    public void partActivated(final IWorkbenchPart part) {
                        if (part instanceof IEditorPart) {
                            addListenerToJavaEditor((IEditorPart) part);
                        }

                    }

                    public void partBroughtToTop(final IWorkbenchPart part) {
                        // Do nothing

                    }

                    public void partClosed(final IWorkbenchPart part) {
                        // Do nothing

                    }

                    public void partDeactivated(final IWorkbenchPart part) {
                        // Do nothing

                    }

                    public void partOpened(final IWorkbenchPart part) {
                        // Do nothing
                    }
                });
                // The part listener only reacts to later activations, so an editor already active
                // at setup is handled here directly.
                final IEditorPart activeEditor = getActiveEditor();
                if (activeEditor != null) {
                    addListenerToJavaEditor(activeEditor);
                    LOGGER
                            .debug("Found active editor at startup, adding version string listener.");
                } else {
                    LOGGER
                            .debug("No active editor at startup, couldn't add version string listener");
                }
            } else {
                LOGGER
                        .debug("Couldn't lookup open editors. Unable to add a version string listener to open Java editors");
            }
        }
        return partServiceAvailable;
    }

    /**
     * Lookup the part service from the workbench
     * 
     * @return The part service, or null if it couldn't be found
     */
    protected static IPartService getPartService() {
        final IWorkbench wb = PlatformUI.getWorkbench();
        if (wb != null) {
            final IWorkbenchWindow wbw = wb.getActiveWorkbenchWindow();
            if (wbw != null) {
                // If workbench window is not null, we expect the part service
                // to be available
                return wbw.getPartService();
            }
        }
        LOGGER.debug("No part service available");
        return null;
    }

    /**
     * Get the currently active editor. Will return null if not all parts
     * necessary to fetch an active editor are available.
     * 
     * @return The currently active editor, or null if not available
     */
    protected static IEditorPart getActiveEditor() {
        final IWorkbench wb = PlatformUI.getWorkbench();
        if (wb != null) {
            final IWorkbenchWindow wbw = wb.getActiveWorkbenchWindow();
            if (wbw != null) {
                final IWorkbenchPage wbp = wbw.getActivePage();
                if (wbp != null) {
                    final IEditorPart ep = wbp.getActiveEditor();
                    return ep;
                }
            }
        }
        return null;
    }

    /**
     * Add an element state listener to the Java source editor It is not
     * possible to check for duplicate listeners, so we check for duplicate
     * providers instead. If both this method and the part listener is triggered
     * for the same editor we would have duplicate listeners without the check.
     * 
     * @param editor
     *            The java editor open
     */
    protected static synchronized void addListenerToJavaEditor(
            final IEditorPart editor) {
        // Only StatusTextEditor instances get a listener; other editors are ignored.
        if (editor instanceof StatusTextEditor) {
            // Cast to the text editor and add listener to its document provider
            final StatusTextEditor javaEd = (StatusTextEditor) editor;
            final IDocumentProvider provider =
                    javaEd.getDocumentProvider();
            // A new listener is built on each call but attached only when its provider is new. One
            // listener serves every element of a provider.
            final IElementStateListener listener = new IElementStateListener() {
                public void elementDirtyStateChanged(Object element,
                        final boolean isDirty) {
                    final Boolean lastDirtyStatus =
                            PROGRAM_DIRTY_STATUS.get(element);

                    // True only on a dirty-to-clean transition of a file input. The first event
                    // seen for an element (no previous status) never sets it.
                    final boolean setString =
                            !isDirty
                                    && lastDirtyStatus != null
                                    && lastDirtyStatus.booleanValue()
                                    && element instanceof IFileEditorInput;
                    if (lastDirtyStatus != null) {
                        LOGGER
                                .debug(element.toString() + " DirtyStateChanged: "
                                        + "setVersionString: " + setString
                                        + " booleans: "
                                        + (!isDirty) + " "
                                        + lastDirtyStatus.booleanValue()
                                        + " " + (element instanceof IFileEditorInput));
                    } else {
                        LOGGER
                                .debug(element.toString()
                                        + " DirtyStateChanged: "
                                        + "setVersionString: " + setString
                                        + " booleans: "
                                        + (!isDirty) + " " + "null" + " "
                                        + (element instanceof IFileEditorInput));
                    }

                    if (element instanceof IFileEditorInput) {
                        final IFileEditorInput input =
                                (IFileEditorInput) element;

                        if (setString) {
                            Long timestamp =
                                    PROGRAM_TIME_STATUS.get(element);

                            // On the first recorded event the current stamp is stored. The
                            // comparison below is then equal, so no version string is set.
                            if (timestamp == null) {
                                PROGRAM_TIME_STATUS.put(element, new Long(input
                                        .getFile().getModificationStamp()));
                                timestamp = PROGRAM_TIME_STATUS.get(element);
                            }

                            // A save changes the modification stamp and a revert does not. The
                            // version string is set only after a save of a file locked by the
                            // current user.
                            if (input.getFile().getModificationStamp() != timestamp
                                    .longValue()
                                    && lastDirtyStatus.booleanValue()
                                    && isLocked(input.getFile())) {
                                // Update the version string of the saved file
                                VersionStringUtil.setMovexVersion(input
                                        .getFile(), new NullProgressMonitor());
                            }
                        }
                        // Recorded after every event, so the next transition compares against the
                        // latest state.
                        PROGRAM_TIME_STATUS.put(element, input.getFile()
                                .getModificationStamp());
                        PROGRAM_DIRTY_STATUS.put(element, isDirty);
                    }
                }

                // Returns false if there is no entity for the file, if it is not locked by the
                // current user, or if the lookup fails.
                private boolean isLocked(final IFile file) {
                    try {
                        final Entity entity = Projects.getEntity(file);
                        if (entity != null
                                && entity.getLockInfo()
                                        .isLockedByCurrentUser()) {
                            return true;
                        }
                        return false;
                    } catch (final MAKException e) {
                        LOGGER.error(
                                "Failed to check lock status for " + file, e);
                        return false;
                    }
                }

                public void elementContentAboutToBeReplaced(
                        final Object element) {
                    // Do nothing
                }

                public void elementContentReplaced(final Object element) {
                    // Do nothing
                }

                public void elementDeleted(final Object element) {
                    // Do nothing
                }

                public void elementMoved(final Object originalElement,
                        final Object movedElement) {
                    // Do nothing
                }
            };
            // The check and the add run inside this synchronized method. This stops the startup
            // path and the part listener from both registering on the same provider.
            if (!REGISTERED_PROVIDERS.contains(provider)) {
                REGISTERED_PROVIDERS.add(provider);
                provider.addElementStateListener(listener);
                LOGGER.debug("Registered listener to document provider: "
                        + editor.getTitle());
            }
        }

    }

    /**
     * Closes the editors showing a file.
     * 
     * @param fileName
     *            Name of the file whose editors are closed.
     */
    public static void closeEditor(final String fileName) {
        // Requires an active workbench window and page. Every editor whose name matches
        // case-insensitively is closed without saving, so its unsaved changes are discarded.
        final IWorkbenchPage page =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage();
        final IEditorReference[] editors = page.getEditorReferences();
        for (int i = 0; i < editors.length; i++) {
            final IEditorReference editorRef = editors[i];
            if (fileName.equalsIgnoreCase(editorRef.getName())) {
                page.closeEditors(new IEditorReference[] {editorRef}, false);
            }
        }
    }

}
