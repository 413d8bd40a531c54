package com.galtarel.mak.ui.common;

import com.galtarel.mak.core.util.ConsoleWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Console implementation which writes the log output to a UI console (MAK Console). 
 * 
 */
public final class UIConsoleWriter implements ConsoleWriter {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(UIConsoleWriter.class);

    /** MAK console. */
    private static final MessageConsole CONSOLE = new MessageConsole("MAK Console", null);

    static {
        // Static initializers run in textual order. CONSOLE must exist before this block and
        // before INSTANCE, because the constructor opens streams on it.
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {CONSOLE});
        ConsolePlugin.getDefault().getConsoleManager().showConsoleView(CONSOLE);
    }

    /** Singleton instance. */
    private static final ConsoleWriter INSTANCE = new UIConsoleWriter();

    /** Message console info stream. */
    private final MessageConsoleStream m_infoStream;

    /** Message console warn stream. */
    private final MessageConsoleStream m_warnStream;

    /** Message console error stream. */
    private final MessageConsoleStream m_errStream;

    /**
     * Creates a new instance of this class.
     */
    private UIConsoleWriter() {
        Display display = Display.getDefault();
        // Three streams on one console give info, warnings and errors their own colours in a
        // single view. System colours are owned by the display and are not disposed here.
        m_infoStream = CONSOLE.newMessageStream();
        m_infoStream.setColor(display.getSystemColor(SWT.COLOR_BLACK));
        m_warnStream = CONSOLE.newMessageStream();
        m_warnStream.setColor(display.getSystemColor(SWT.COLOR_DARK_YELLOW));
        m_errStream = CONSOLE.newMessageStream();
        m_errStream.setColor(display.getSystemColor(SWT.COLOR_RED));
    }

    /**
     * Returns the singleton instance that can be used for writing
     * log output to the console. 
     * 
     * @return ConsoleWriter singleton instance
     */
    public static ConsoleWriter getInstance() {
        return INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public void info(String message) {
        writeln(m_infoStream, message);
    }

    /** {@inheritDoc} */
    @Override
    public void warning(String message) {
        writeln(m_warnStream, message);
    }

    /** {@inheritDoc} */
    @Override
    public void error(String message) {
        writeln(m_errStream, message);
    }

    /**
     * Writes a message to the UI Console.
     * 
     * @param stream Stream to write to
     * @param message Message to be writte
     */
    private void writeln(MessageConsoleStream stream, String message) {
        // The lock is per stream. Writes to one stream do not interleave, but writes to different
        // streams are not ordered against each other.
        synchronized (stream) {
            show();
            // Every message is also logged at INFO level, whatever its severity.
            LOGGER.info(message);
            stream.println(message);
            try {
                stream.flush();
            } catch (IOException e) {
                // A flush failure is only logged; the caller is not told.
                LOGGER.error("Failed to write to console", e);
            }
        }
    }

    /**
     * Brings the console forward. From a non-UI thread the workbench reports no active window, so
     * the message is written but the view is not raised.
     */
    private void show() {
        //Check if console is already visible
        //If not -> open it (May steal focus)
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (activeWorkbenchWindow == null) {
            return;
        }

        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        if (activePage == null) {
            return;
        }

        IViewPart view = activePage.findView(IConsoleConstants.ID_CONSOLE_VIEW);
        if (view == null) {
            // If the console view is closed, activate asks the console manager to open it.
            // Otherwise the open view switches to this console.
            CONSOLE.activate();
        } else if (view != null && view instanceof IConsoleView) {
            ((IConsoleView) view).display(CONSOLE);
        }
    }
}
