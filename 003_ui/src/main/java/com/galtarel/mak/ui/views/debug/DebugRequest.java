/*
 * Handles one request on an accepted socket that asks to start a debug session, and replies on the
 * same socket with a small HTML page. parseAndPrepareDebug reads and URL-decodes one request line
 * and accepts only "GET /debug?" with at least addr and dbgPort. It fills the address, ports and
 * normalized source paths, then writes a header and the initial settings. It must run first,
 * because it creates the writer that every send method uses. Afterwards processSourcePath maps the
 * source paths onto a root, and m_pathMap suppresses paths already returned. sendResults lists
 * them, and close flushes and releases the streams and socket.
 */
package com.galtarel.mak.ui.views.debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class DebugRequest {
    /**
     * Used for log management
     */
    private final static Logger LOGGER = Logger.getLogger(DebugRequest.class);
    private String m_address;
    /**
     * Optional, so it keeps its previous value (0 at first) when a request has no port parameter.
     */
    private int m_port;
    /**
     * Holds the decimal text of a parsed int, so "dbgPort=0080" is stored as "80"; reset to null
     * on each parse and required.
     */
    private String m_debugPort;
    /**
     * Normalized srcPath entries, reset to an empty array on each parse so a request without
     * srcPath yields no paths.
     */
    private String[] m_paths;
    private PrintWriter m_out;
    private LineNumberReader m_in;
    private Socket m_socket;
    /**
     * Used as a set (key equals value) of paths already returned or registered, cleared at the
     * start of each parseAndPrepareDebug.
     */
    private Map m_pathMap;

    public DebugRequest(final Socket socket) {
        m_socket = socket;
        m_pathMap = new Hashtable();
    }

    public boolean parseAndPrepareDebug() {
        try {
            // The writer and reader use the platform default charset, since no charset is given.
            m_out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                    m_socket.getOutputStream())));
            m_in = new LineNumberReader(new InputStreamReader(new BufferedInputStream(
                    m_socket.getInputStream())));
            m_pathMap.clear();

            // Only the first line is read; any further header lines are ignored.
            String incoming = m_in.readLine();
            // A null line means the peer closed the stream before sending a line.
            if (incoming == null) {
                sendResultHeader(null);
                sendMessage("Cannot read request from socket");
                sendResultFooter();
                return false;
            }

            // Decoding runs before the split on '&', so an encoded "%26" inside a value also acts
            // as a separator.
            final String commandString = URLDecoder.decode(incoming, "UTF-8");
            // On rejection parseRequest has already written its header and message, so only the
            // footer is added here.
            if (!parseRequest(commandString)) {
                sendResultFooter();
                return false;
            }

            // The header is written before parameter parsing so that a missing-parameter message
            // lands inside the body.
            sendResultHeader(null);
            if (!parseDebugInitParameters(commandString)) {
                sendResultFooter();
                return false;
            }

            sendDebugInitParameters();
            // Flushed but left open, so the caller can append sendResults output to the same page.
            flush();

            return true;

        }
        catch (IOException e) {
            LOGGER.error("Error while preparing debugger", e);
            sendResultHeader(null);
            sendMessage("Cannot start debug session, IO exception: " + e);
            sendResultFooter();
            return false;
        }
    }

    private boolean parseRequest(String commandString) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Command string:" + commandString);
        }

        // A reset request gets its own page and is reported as not a debug start (false).
        if (commandString.startsWith("GET /reset?")) {
            sendResultHeader("M3 Debugger");
            sendMessage("Eclipse debug server reset");
            return false;
        }

        if (!commandString.startsWith("GET /debug?")) {
            sendResultHeader("M3 Debugger");
            sendMessage("Error: invalid command: '" + escapeHtml(commandString) + "'");
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Command OK for launch debug: " + commandString);
        }

        return true;
    }

    private void sendDebugInitParameters() {
        m_out.println("<b>Debugger starting:</b><br>");
        sendInitParams();
    }

    private void handleParameter(final String debugParameter) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parameter " + debugParameter);
        }
        if (debugParameter.startsWith("addr=")) {
            m_address = debugParameter.substring("addr=".length());
        }
        else if (debugParameter.startsWith("port=")) {
            // A non-numeric value throws NumberFormatException, which is not an IOException and so
            // leaves parseAndPrepareDebug uncaught.
            m_port = Integer.parseInt(debugParameter.substring("port=".length()));
        }
        else if (debugParameter.startsWith("dbgPort=")) {
            m_debugPort = "" + Integer.parseInt(debugParameter.substring("dbgPort=".length()));
        }
        else if (debugParameter.startsWith("srcPath=")) {
            // A second srcPath parameter replaces the paths from the first.
            processRequestSourcePath(debugParameter.substring("srcPath=".length()));
        }
        else {
            LOGGER.warn("Unknown debug start parameter " + debugParameter);
        }
    }

    private boolean parseDebugInitParameters(final String commandString) {
        m_debugPort = null;
        m_address = null;
        m_paths = new String[0];
        // Assumes the line ends with exactly " HTTP/1.1": "GET /debug?addr=h&dbgPort=5 HTTP/1.1"
        // yields "addr=h&dbgPort=5"; a shorter line throws StringIndexOutOfBoundsException.
        final String debugParameters = commandString.substring("GET /debug?".length(),
                commandString.length() - " HTTP/1.1".length());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Debug parameters: " + debugParameters);
        }

        // StringTokenizer skips empty tokens, so "&&" or a trailing '&' adds nothing.
        final StringTokenizer st = new StringTokenizer(debugParameters, "&");
        while (st.hasMoreTokens()) {
            handleParameter(st.nextToken());
        }

        if (m_debugPort == null || m_address == null) {
            sendMessage("Missing dbgPort or addr in request " + escapeHtml(debugParameters));
            return false;
        }

        return true;
    }

    /**
     * Splits the ';' separated source path of the request, converts '\' to
     * '/', upper-cases a leading drive letter and strips a trailing '/'.
     * 
     * @param sourcePath , sources paths for debug
     */
    private void processRequestSourcePath(final String sourcePath) {
        final StringTokenizer tokenizer = new StringTokenizer(sourcePath, ";");

        // The array is sized from countTokens, which also skips empty entries. For example
        // "c:\src\;/x/" becomes "C:/src" and "/x". A lone "/" is kept, since stripping needs
        // length above 1.
        m_paths = new String[tokenizer.countTokens()];
        for (int i = 0; i < m_paths.length; i++) {
            m_paths[i] = tokenizer.nextToken().replace('\\', '/');
            if (m_paths[i].length() > 1 && m_paths[i].charAt(1) == ':') {
                m_paths[i] = Character.toUpperCase(m_paths[i].charAt(0)) + m_paths[i].substring(1);
            }
            if (m_paths[i].length() > 1 && m_paths[i].endsWith("/")) {
                m_paths[i] = m_paths[i].substring(0, m_paths[i].length() - 1);
            }
        }
    }

    private void sendInitParams() {
        // m_debugPort is printed unescaped because it only holds text produced from a parsed int.
        m_out.println("<b>Debug subsystem at:</b> " + escapeHtml(m_address) + ":" + m_port);
        m_out.println("<br>");
        m_out.println("<b>Debug port:</b> " + m_debugPort);
        m_out.println("<br>");
        m_out.println("<b>Processed initial source path:</b> ");
        m_out.println("<br>");
        for (int i = 0; i < m_paths.length; i++) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Init token '" + m_paths[i] + "'");
            }
            m_out.println(escapeHtml(m_paths[i]));
            m_out.println("<br>");
        }
    }

    public void close() {
        flush();
        // closeQuietly ignores null streams and close errors; only a socket close failure is
        // logged.
        IOUtils.closeQuietly(m_out);
        IOUtils.closeQuietly(m_in);
        try {
            m_socket.close();
        }
        catch (IOException e) {
            LOGGER.error("Failed close HTTP socket", e);
        }
    }

    public void flush() {
        if (m_out != null) {
            m_out.flush();
        }
    }

    public String getAddress() {
        return m_address;
    }

    public int getPort() {
        return m_port;
    }

    public String getDebugPort() {
        // Returns the text "null" when no dbgPort was parsed.
        return "" + m_debugPort;
    }

    /**
     * A registered path is treated as already known, so processSourcePath will neither return it
     * as the root nor as a mapped path.
     */
    public void addPathIntoHash(final String path) {
        m_pathMap.put(path, path);
    }

    /**
     * Process the source path. The source path contains a '*' then it indicates
     * the following path is relative to the incoming URL, i.e. the one from a
     * workspace when debugging from the workspace. If the path does not start
     * with a '*' then the path is treated like an absolute path and if a part
     * of it ends with '/MVX/' then the path is checked if it exists and if it
     * does it is used. If '/MVX/' is not part of the string then check for
     * '/foundation/' and if that is a part of the string then the root
     * directory is added.
     * 
     * @param root
     */
    public String[] processSourcePath(final String root) {
        final List paths = new ArrayList();

        // The root is added when it exists and is unregistered, but it is not recorded, so each
        // call adds it again.
        if (!m_pathMap.containsKey(root)) {
            final File f = new File(root);
            if (f.exists()) {
                paths.add(root);
            }
        }

        for (int i = 0; i < m_paths.length; i++) {
            String path = m_paths[i];

            processPath(root, path, paths);
        }

        return (String[]) paths.toArray(new String[paths.size()]);
    }

    private String addToRootPath(String root, String path) {
        // Avoids a doubled separator: root "C:/ws/" with "/src" gives "C:/ws/src", not
        // "C:/ws//src".
        if (path.startsWith("/") && (root.endsWith("/") || root.endsWith("\\"))) {
            return root + path.substring(1);
        }
        else {
            return root + path;
        }
    }

    private void processPath(final String root, final String path, final List paths) {
        String tmpPath = path;
        // A leading '*' marks a path relative to the root; everything else goes through marker
        // replacement.
        if (tmpPath.startsWith("*")) {
            tmpPath = tmpPath.substring(1);
            tmpPath = addToRootPath(root, tmpPath);
        }
        else {
            tmpPath = replaceAbsolutePath(root, path);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("source '" + tmpPath + "'");
        }

        // Recording each new path means later entries and later calls skip it even when it maps to
        // the same string.
        if (!m_pathMap.containsKey(tmpPath) && pathExists(tmpPath)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("New source '" + tmpPath + "'");
            }
            paths.add(tmpPath);
            m_pathMap.put(tmpPath, tmpPath);
        }
    }

    private boolean pathExists(final String path) {
        File f = null;
        // Only the existence test uses this form: "/srv/src" is checked as the UNC path \\srv\src,
        // while the returned path keeps its slashes.
        if (path.charAt(0) == '/') {
            f = new File("\\" + path.replace('/', '\\'));
        }
        else {
            f = new File(path);
        }

        return f.exists();
    }

    private String replaceAbsolutePath(final String root, final String path) {
        String tmpPath = path;
        int index = 0;
        // "/MVX/" wins over "/foundation/" when both occur; without either marker the path is
        // returned unchanged.
        index = tmpPath.indexOf("/MVX/");

        if (index == -1) {
            index = tmpPath.indexOf("/foundation/");
        }

        // Path "X:/a/MVX/src" with root "C:/ws/" gives index 4, shifted to 5, so "MVX/src" is
        // appended as "C:/ws/MVX/src"; with root "C:/ws" the slash is kept, giving the same
        // result.
        if (index != -1) {
            if (root.endsWith("/") || root.endsWith("\\")) {
                // Compensate for index by 1 and
                // remove the '/' characters
                ++index;
            }

            tmpPath = tmpPath.substring(index);
            tmpPath = root + tmpPath;
        }

        return tmpPath;
    }

    public void sendResults(final List sourcePath) {
        m_out.println("<b>Debug subsystem at:</b> " + escapeHtml(m_address) + ":" + m_port);
        m_out.println("<br>");
        m_out.println("<b>Debug port:</b> " + m_debugPort);
        m_out.println("<br>");
        m_out.println("<b>Processed source path:</b> ");
        m_out.println("<br>");
        // Every list element is cast to String and escaped before output.
        for (int i = 0; i < sourcePath.size(); i++) {
            m_out.println(escapeHtml((String) sourcePath.get(i)));
            m_out.println("<br>");
        }
    }

    private static String escapeHtml(final String s) {
        // String.valueOf turns a null argument into the text "null" instead of failing.
        final String str = String.valueOf(s);
        final StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void sendResultHeader(final String title) {
        // The blank line right after the status line ends the header section, so everything after
        // is body.
        m_out.println("HTTP/1.1 200 OK");
        m_out.println();
        m_out.println("<HTML>");
        m_out.println("<HEAD>");
        if (title != null) {
            m_out.println("<TITLE>" + title + "</TITLE>");
        }
        else {
            m_out.println("<TITLE>M3 Eclipse Debug server</TITLE>");
        }
        m_out.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">");
        m_out.println("</HEAD>");
        m_out.println("<BODY>");
    }

    /**
     * The text is written as is, so callers escape any request text themselves, as parseRequest
     * and parseDebugInitParameters do.
     */
    public void sendMessage(final String s) {
        m_out.println("<br>");
        m_out.println("<b>Debug message:</b>" + s);
        m_out.println("<br>");
    }

    /**
     * Writes only the closing tags; flushing is left to flush or close.
     */
    public void sendResultFooter() {
        m_out.println("</BODY>");
        m_out.println("</HTML>");
    }
}
