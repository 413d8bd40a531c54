package com.galtarel.mak.ui;

import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the MAK UI plug-in. Gives access to the plug-in's icons, dialog
 * settings and log, shows errors to the user, and sets the input of the MAK navigator
 * (the UI project root) once the workbench runs.
 */
public final class MAKUIPlugin extends AbstractUIPlugin {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(MAKUIPlugin.class);

    /** The shared instance. */
    private static MAKUIPlugin plugin;

    /**
     * Creates the plug-in; the framework creates the only instance.
     */
    public MAKUIPlugin() {
        // Set in the constructor so getDefault works while start is still running; cleared in
        // stop.
        plugin = this;
    }

    /**
     * Starts the plug-in. When the workbench runs (it does whenever a MAK view, editor,
     * wizard or action brings this plug-in up), the project root that the navigator and
     * the project selectors show is set.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Without a running workbench (e.g. headless) the project root is not set.
        if (PlatformUI.isWorkbenchRunning()) {
            try {
                WorkspaceUtil.setProjectRoot(new UIProjectRoot(ProjectRoot.getInstance()));
            } catch (MAKException e) {
                // A failure to build the project root is logged, and the plug-in still starts.
                log(e);
            }
        }
    }

    /**
     * Stops the plug-in.
     */
    public void stop(BundleContext context) throws Exception {
        try {
            super.stop(context);
        } finally {
            plugin = null;
        }
    }

    /**
     * Returns the shared instance.
     * 
     * @return the plug-in
     */
    public static MAKUIPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the name of the plug-in, its bundle's symbolic name, used as plug-in id
     * of status objects and as qualifier of properties.
     * 
     * @return the plug-in name
     */
    public String getPluginName() {
        return getBundle().getSymbolicName();
    }

    /**
     * Returns the descriptor of an image file of the plug-in, the missing image
     * descriptor when there is no such file.
     * 
     * @param path the plug-in relative path, e.g. <code>icons/logo.gif</code>
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // An empty result becomes null here so that a missing file gives a warning and the
        // placeholder instead of an exception.
        ImageDescriptor descriptor = ResourceLocator.imageDescriptorFromBundle(MAKUIPlugin.class, path).orElse(null);
        if (descriptor == null) {
            LOGGER.warn("Image not found in the MAK UI plug-in: " + path);
            return ImageDescriptor.getMissingImageDescriptor();
        }
        return descriptor;
    }

    /**
     * Returns an image of the plug-in, shared through the plug-in's image registry. The
     * image must not be disposed by the caller.
     * 
     * @param path the plug-in relative path, e.g. <code>icons/logo.gif</code>
     * @return the image
     */
    public static Image getImage(String path) {
        // Only while the plug-in is started. The registry owns the images and disposes them with
        // the plug-in.
        ImageRegistry registry = getDefault().getImageRegistry();
        Image image = registry.get(path);
        if (image == null) {
            // Registered on first use; a missing file stores the placeholder, so later calls
            // neither look up the file nor warn again.
            registry.put(path, getImageDescriptor(path));
            image = registry.get(path);
        }
        return image;
    }

    /**
     * Returns the shell of the active workbench window, else of the first workbench
     * window, or <code>null</code> if there is none (e.g. outside the UI thread).
     * 
     * @return the shell or <code>null</code>
     */
    public static Shell getActiveWorkbenchShell() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // No active window, e.g. while no window has focus; fall back to the first one.
        if (window == null) {
            IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
            if (windows.length == 0) {
                return null;
            }
            window = windows[0];
        }
        return window.getShell();
    }

    /**
     * Writes an exception to the MAK log and the platform log.
     * 
     * @param e the exception
     */
    public void log(Throwable e) {
        // The message may be null; toStatus then uses the exception text for the platform log.
        LOGGER.error(e.getMessage(), e);
        getLog().log(toStatus(e.getMessage(), e));
    }

    /**
     * Logs an error and shows it to the user in an error dialog.
     * 
     * @param message the message
     * @param e the cause, may be <code>null</code>
     */
    public void showError(String message, Throwable e) {
        showError(null, message, e);
    }

    /**
     * Logs an error and shows it to the user in an error dialog.
     * 
     * @param shell the parent shell, <code>null</code> for the active workbench shell
     * @param message the message
     * @param e the cause, may be <code>null</code>
     */
    public void showError(final Shell shell, final String message, final Throwable e) {
        LOGGER.error(message, e);
        // Only an error with a cause goes to the platform log; a plain message stays in the MAK
        // log.
        if (e != null) {
            getLog().log(toStatus(message, e));
        }
        Runnable dialog = new Runnable() {
            public void run() {
                // Chosen when the dialog runs, not when showError is called, so a shell disposed
                // in the meantime is replaced by the workbench shell.
                Shell parent = shell != null && !shell.isDisposed() ? shell : getActiveWorkbenchShell();
                if (e == null) {
                    MessageDialog.openError(parent, Labels.getString("error"), message);
                } else {
                    ErrorDialog.openError(parent, Labels.getString("error"), message, toStatus(message, e));
                }
            }
        };
        Display display = getDisplay();
        // Without a display the error is only logged.
        if (display == null) {
            return;
        }
        // On the UI thread the dialog opens at once and blocks until closed; from other threads it
        // is queued, since SWT widgets may only be used on the UI thread.
        if (Display.getCurrent() == display) {
            dialog.run();
        } else {
            display.asyncExec(dialog);
        }
    }

    /**
     * Shows a status to the user in an error dialog, once the UI thread is free.
     * 
     * @param title the dialog title
     * @param message the message
     * @param status the status to show
     */
    public void showDlg(final String title, final String message, final IStatus status) {
        Display display = getDisplay();
        // No display: the status text is logged so it is not lost.
        if (display == null) {
            LOGGER.error(message + ": " + status.getMessage());
            return;
        }
        // Always queued, even on the UI thread, so the caller returns before the dialog opens.
        display.asyncExec(new Runnable() {
            public void run() {
                ErrorDialog.openError(getActiveWorkbenchShell(), title, message, status);
            }
        });
    }

    /**
     * Returns the status of a core exception, else an error status of this plug-in.
     */
    private IStatus toStatus(String message, Throwable e) {
        if (e instanceof CoreException) {
            // A core exception keeps its own status; the message is not used.
            return ((CoreException) e).getStatus();
        }
        return new Status(IStatus.ERROR, getPluginName(), IStatus.OK,
                message != null ? message : e.toString(), e);
    }

    /**
     * Returns the workbench display, or <code>null</code> if there is none.
     */
    private static Display getDisplay() {
        if (PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            // The display is disposed while the workbench shuts down.
            if (!display.isDisposed()) {
                return display;
            }
        }
        return null;
    }
}
