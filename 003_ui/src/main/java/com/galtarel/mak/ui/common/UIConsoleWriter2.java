package com.galtarel.mak.ui.common;

import com.galtarel.mak.core.util.ConsoleWriter;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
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
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Console implementation which writes the log output to a UI console (MAK Console). 
 * 
 */
public final class UIConsoleWriter2 implements ConsoleWriter {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(UIConsoleWriter2.class);

    /** Singleton instance. */
    private static final ConsoleWriter INSTANCE = new UIConsoleWriter2();

    /**
     * Creates a new instance of this class.
     */
    private UIConsoleWriter2() {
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

    /**
     * Returns the MAK console, creating and showing it if it does not exist yet.
     * 
     * @return MAK console
     */
    MessageConsole findConsole() {
        // Looks the console up by name, so a "MAK Console" registered by UIConsoleWriter is
        // reused. Any console with that name must be a MessageConsole, or the cast throws.
        ConsolePlugin plugin = ConsolePlugin.getDefault();
        IConsoleManager conMan = plugin.getConsoleManager();
        IConsole[] existing = conMan.getConsoles();
        for (int i = 0; i < existing.length; i++) {
            if ("MAK Console".equals(existing[i].getName())) {
                return (MessageConsole) existing[i];
            }
        }
        
        //no console found, so create a new one
        MessageConsole myConsole = new MessageConsole("MAK Console", null);
        conMan.addConsoles(new IConsole[] {myConsole});
        conMan.showConsoleView(myConsole);
        return myConsole;
    }

    /**
     * Writes a message to the console asynchronously on the UI thread.
     * 
     * @param message Message to be written
     * @param color SWT system color id of the text
     */
    private void writeToConsole(final String message, final int color) {
        final Display display = Display.getDefault();
        // asyncExec queues the write on the UI thread and returns at once. Callers on any thread
        // never block, and messages appear in call order.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                MessageConsoleStream stream = null;
                try {
                    MessageConsole console = findConsole();
                    // A fresh stream per message lets each message carry its own colour. The
                    // stream is closed after the write.
                    stream = console.newMessageStream();
                    stream.setColor(display.getSystemColor(color));
                    writeln(stream, message);
                    stream.close();
                } catch (IOException e) {
                    // Flush errors are caught inside writeln, so this catch sees only a failure
                    // from close().
                    IOUtils.closeQuietly(stream);
                }

            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void info(String message) {
        writeToConsole(message, SWT.COLOR_BLACK);
    }

    /** {@inheritDoc} */
    @Override
    public void warning(String message) {
        writeToConsole(message, SWT.COLOR_YELLOW);
    }

    /** {@inheritDoc} */
    @Override
    public void error(String message) {
        writeToConsole(message, SWT.COLOR_RED);
    }

    /**
     * Writes a message to the UI Console.
     * 
     * @param stream Stream to write to
     * @param message Message to be writte
     */
    void writeln(MessageConsoleStream stream, String message) {
        // Locks on the singleton, so all writes are serialized whatever their stream. Every call
        // already arrives on the UI thread through asyncExec.
        synchronized (INSTANCE) {
            show();
            LOGGER.info(message);
            stream.println(message);
            try {
                stream.flush();
            } catch (IOException e) {
                LOGGER.error("Failed to write to console", e);
            }
        }
    }

    /**
     * Runs on the UI thread, so an active window is found when one exists. findConsole creates and
     * shows the console even when no page is active.
     */
    private void show() {
        //Check if console is already visible
        //If not -> open it (May steal focus)
        MessageConsole console = findConsole();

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
            console.activate();
        } else if (view != null && view instanceof IConsoleView) {
            ((IConsoleView) view).display(console);
        }
    }
}
