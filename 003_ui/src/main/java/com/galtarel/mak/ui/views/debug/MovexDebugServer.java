package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

/**
 * This class represents the debug server to be launched and managed from
 * the MAK UI plugin.
 * The server object is used to start and stop a server. In addition, the
 * object implements the server functions of listening on the server port
 * and handling the incoming requests. The actual handling of the requests
 * is done on other objects and threads.
 *
 */
public final class MovexDebugServer extends Observable implements Runnable {
    /**
     * The server binds to the port for this host and will only listen to
     * connections from the local host.
     */
    public static final String LOCALHOST = "127.0.0.1";
    /**
     * This name can be used to identify the Debug Server when working with
     * various user interfaces etc.
     */
    public static final String DEBUG_SERVER_NAME = "M3 Debug Server";

    private static final Logger LOGGER = Logger.getLogger(MovexDebugServer.class);

    /**
     * Non-null from startServer until run() finishes. run() clears it without taking the lock.
     */
    private static MovexDebugServer instance;
    /**
     * This lock is used to coordinate starting and stopping the server.
     */
    private static Object lock = new Object();

    private ServerSocket m_serverSocket;
    /**
     * Written by stopServer under the lock and read by the server thread after accept() returns.
     */
    private boolean m_stopServer;
    private IPath m_rootPath;

    /**
     * Constructor.
     * @param serverSocket the server socket that will listen to incomming
     * connections.
     * @param rootPath path to launch profile
     */
    public MovexDebugServer(ServerSocket serverSocket, IPath rootPath) {
        m_serverSocket = serverSocket;
        m_rootPath = rootPath;
    }

    /**
     * Method to create a server socket that will be used when launching
     * the server.
     * @return a server socket that is listening to connections from the
     * local host.
     * @throws MAKException if the server socket failed to be created.
     */
    private static ServerSocket createServerSocket() throws MAKException {
        Exception exception;

        try {
            InetAddress inetAddress = InetAddress.getByName(LOCALHOST);
            final int minPortValue = DebuggerSettings.getMinPort();
            // A minimum port of 0 means any free port, and the maximum is then ignored.
            if (minPortValue == 0) {
                // Port 0 lets the system assign a free port.
                return new ServerSocket(0, 1, inetAddress);
            }
            final int maxPortValue = DebuggerSettings.getMaxPort();

            return createServerSocket(minPortValue, maxPortValue, inetAddress);
        } catch (UnknownHostException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        } catch (MAKException e) {
            exception = e;
        }

        // Every failure is wrapped in one MAKException.
        throw new MAKException("Failed to intiate a server socket for the MAK Debug Server", exception);
    }

    /**
     * Create a server socket. Use the max and min values as parameters.
     * @param minPortValue the least allowed port value
     * @param maxPortValue the largest allowed port value
     * @param inetAddress the address to bind to
     * @return a new server socket
     * @throws MAKException if no free port could be found
     * @throws IOException if the server socket could not be created
     */
    private static ServerSocket createServerSocket(int minPortValue, int maxPortValue, InetAddress inetAddress)
            throws IOException, MAKException {
        ServerSocket serverSocket = null;

        int port = minPortValue;
        // Linear scan where the first free port wins. For example, if 19991 and 19992 are taken,
        // it binds 19993. Only BindException continues the scan; any other IOException ends it.
        while (serverSocket == null && port <= maxPortValue) {
            try {
                serverSocket = new ServerSocket(port, 1, inetAddress);
            } catch (BindException e) {
                /* The port is already used - continue the search. */
                serverSocket = null;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Failed to bind server socket to port " + Integer.toString(port));
                }
            }
            ++port;
        }

        // This is also reached when min is greater than max, because then no port is tried.
        if (serverSocket == null) {
            throw new MAKException("Failed to find an available port in the range " + minPortValue + " - "
                    + maxPortValue);
        }

        return serverSocket;
    }

    /**
     * Method to launch the server. Calling this method will start the
     * server unless the server is already up and running.
     * @param rootPath the root path of the configuration project
     * @param observer observer of the debug server
     * @return true if the server was started, false otherwise
     * @throws MAKException if an error occurred
     */
    public static boolean startServer(IPath rootPath, Observer observer) throws MAKException {
        boolean started = false;
        synchronized (lock) {
            // The check and the creation happen under the same lock, so two callers cannot both
            // start a server.
            if (instance == null) {
                try {
                    // create a server socket to use for requests
                    ServerSocket serverSocket = createServerSocket();
                    instance = new MovexDebugServer(serverSocket, rootPath);
                    lock.notifyAll();
                    // The observer is added before the thread starts, so it cannot miss the stop
                    // notification.
                    instance.addObserver(observer);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Starting debug server thread");
                    }
                    new Thread(instance).start();
                    started = true;
                } catch (MAKException e) {
                    // instance is still null here, so a later call can retry.
                    throw new MAKException("Failed to start the debug server ", e);
                }

            } else {
                /* The server is already started. Report this. */
                LOGGER.info("The debug server is already started.");
            }
        }
        return started;
    }

    /**
     * This method simply finds the port at which the server accepts connections.
     * @return the local port used by the server
     */
    public int getLocalDebugPort() {
        return m_serverSocket.getLocalPort();
    }

    /**
     * Is the server running?
     * @return true if the server is currently running, false otherwise
     */
    public static boolean isRunning() {
        synchronized (lock) {
            return (instance != null);
        }
    }

    /**
     * Wake up the server. This method is intended to be called to stop the
     * server that is listening to requests. Calling the method will cause
     * the server to stop listening and actually stop the server. Make sure
     * to set the stopServer attribute in the server to 'true' before calling
     * this method.
     * @param localDebugPort the server port that the server is listening to
     */
    private static void wakeItUp(int localDebugPort) {
        Exception exception;

        try {
            InetAddress inetAddress = InetAddress.getByName(LOCALHOST);
            /* Open a new socket and close it immediately to wake up the server. */
            Socket socket = new Socket(inetAddress, localDebugPort);
            socket.close();
            return;
        } catch (UnknownHostException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        }

        // A failure is only logged. The server then keeps blocking in accept().
        LOGGER.warn("Failed to wake up " + LOCALHOST + ":" + localDebugPort, exception);
    }

    /**
     * Stop the server from listening to requests from the studio and terminate
     * the current connection if there is one.
     * @throws MAKException if the server failed to terminate the current connection.
     */
    public static void stopServer() throws MAKException {
        synchronized (lock) {
            int localDebugPort;
            try {
                /* Disconnect the debugger from the remote debug sub-system. */
                DebugUtil.disconnect();
                // The lock is reentrant, so isRunning() can take it again here.
                if (isRunning() == true) {
                    /*
                     * The server needs to get its server socket closed to stop.
                     * This is done by interrupting it while its waiting for a
                     * new connection by connecting to it. All the server does
                     * then is to close the socket.
                     */
                    localDebugPort = instance.getLocalDebugPort();
                    // The flag must be set before the wake-up connection. Otherwise the loop would
                    // treat that connection as a debug request.
                    instance.setStopServer(true);
                    wakeItUp(localDebugPort);
                }
            } catch (MAKException e) {
                throw new MAKException("Error while stopping debug server", e);
            }
        }
    }

    /**
     * Main loop for the server. The server creates and handles requests
     * until it is stopped.
     */
    public void run() {
        LOGGER.info(DEBUG_SERVER_NAME + " started at " + m_serverSocket.getInetAddress() + ", port "
                + m_serverSocket.getLocalPort());
        m_stopServer = false;
        while (true) {
            synchronized (m_serverSocket) {
                try {
                    final Socket socket = m_serverSocket.accept();
                    if (m_stopServer) {
                        // The wake-up connection is closed without being read.
                        socket.close();
                        break;
                    }

                    final DebugRequest debugRequest = new DebugRequest(socket);
                    // A request that fails to parse is closed here. Once startDebugger accepts it,
                    // DebugUtil closes it on the UI thread.
                    if (debugRequest.parseAndPrepareDebug()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Starting debugger...");
                        }
                        if (DebugUtil.startDebugger(debugRequest, m_rootPath, m_serverSocket.getLocalPort())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Debugger started");
                            }
                            // Only flushed here, because closing happens later in DebugUtil.
                            debugRequest.flush();
                        } else {
                            debugRequest.close();
                            LOGGER.error("Failed to start debugger");
                        }
                    } else {
                        debugRequest.close();
                        LOGGER.error("Failed to prepare debug");
                    }
                } catch (IOException e) {
                    // The error is shown and the loop keeps accepting.
                    MAKUIPlugin.getDefault().showError("MAK Debug Server failed to handle a debug request",
                            e);
                }
            }
        }

        if (m_serverSocket != null) {
            try {
                m_serverSocket.close();
            } catch (IOException e) {
                LOGGER.warn("Error closing debug server socket", e);
            }
            m_serverSocket = null;
        }

        // Cleared after the socket is closed, so a new startServer can bind again.
        instance = null;

        /*
         * The server was terminated. Call notifyObservers in order to update any
         * logic relying on this server. Do not lock here since the update must
         * have access to the lock object.
         */
        setChanged();
        notifyObservers();

        LOGGER.info("M3 Debug server stopped.");
    }

    /**
     * Will return this object if a server is currently running.
     * @return will return the MovexDebugServer that is currently running
     * and there is no such server it will return null.
     */
    public static MovexDebugServer getInstance() {
        // Read without the lock, so this may be null at any time.
        return instance;
    }

    /**
     * If stopServer is true, server will stop
     * @param stopServer do we want to stop the server?
     */
    public void setStopServer(boolean stopServer) {
        this.m_stopServer = stopServer;
    }
}
