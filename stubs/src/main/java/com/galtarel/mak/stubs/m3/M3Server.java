package com.galtarel.mak.stubs.m3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the M3 BE server (not available here), on loopback only. It answers, from its own state, the
 * requests MAK makes:
 * <ul>
 * <li>server view (M3HTTPRuntime, its handlers, the debug-server view): the base page "/" with links to
 * "/jvminfo?" and "/properties?", "/getconfig?command=listconfigs|getconfig|getviewpath[&amp;configid=]",
 * "/dbg/show", "/dbg/set?p1=1&amp;p2=USER&amp;set=Activate|Deactivate", "/runjob?pgm=&amp;usr=&amp;cono=&amp;divi=...",
 * "/subs?p2=NAME", "/shutdown?p2=NAME...";</li>
 * <li>the Foundation API (com.galtarel.foundation.api.*, the stand-in client) under "/fnd/";</li>
 * <li>MI (MvxAPI.MvxSockJ) on the batch dispatcher port, see {@link MIServer}, when an MI metadata file is given.</li>
 * </ul>
 * Configurations (the environments and the standard configuration MVX), class paths and view paths are read from
 * the M3 tree it is given ({@link M3Tree}); debug users and subsystems are held in memory, each debug subsystem a
 * JVM on its configuration's class path that a debugger attaches to ({@link DebugState}). With --auth, every HTTP request needs basic authentication
 * (401 otherwise) and MI sessions the same user and password.
 * <p>
 * Usage: M3Server &lt;loopback address&gt; &lt;port&gt; &lt;M3 root&gt; [--mi &lt;MI metadata file&gt;] [--auth &lt;user&gt;:&lt;password&gt;]
 */
public final class M3Server {

	private final M3Tree m_tree;
	private final DebugState m_debug;
	private final HttpServer m_http;
	private final MIServer m_mi;
	private final String m_address;
	private final String m_base;
	private final String m_authorization;
	private final Map<String, String> m_properties = new LinkedHashMap<String, String>();

	public M3Server(String address, int port, File root, File miRepository, String credentials) throws IOException {
		InetAddress inet = InetAddress.getByName(address);
		if (!inet.isLoopbackAddress()) {
			throw new IOException("The M3 server stand-in runs on loopback only, not on " + address);
		}
		m_tree = new M3Tree(root);
		m_http = HttpServer.create(new InetSocketAddress(inet, port), 0);
		int httpPort = m_http.getAddress().getPort();
		m_address = address;
		m_base = "http://" + address + ":" + httpPort;
		m_debug = new DebugState(httpPort + 10);
		String user = null;
		String password = null;
		if (credentials != null) {
			int colon = credentials.indexOf(':');
			user = credentials.substring(0, colon);
			password = credentials.substring(colon + 1);
			m_authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		} else {
			m_authorization = null;
		}
		m_mi = miRepository == null ? null : new MIServer(miRepository, inet, user, password);
		m_properties.put("boot.approotpath", m_tree.getRoot().getPath());
		// the ME dispatcher is not served; its port only names view definition fix folders (Env_<ip>_<port>)
		m_properties.put("boot.medispatcher.port", String.valueOf(httpPort + 1));
		if (m_mi != null) {
			m_properties.put("boot.batchdispatcher.port", String.valueOf(m_mi.getPort()));
		}
		m_properties.put("m3.version", m_tree.getVersion());
		m_http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: M3Server <loopback address> <port> <M3 root> [--mi <MI metadata file>] [--auth <user>:<password>]");
			System.exit(2);
		}
		File mi = null;
		String auth = null;
		for (int i = 3; i + 1 < args.length; i += 2) {
			if ("--mi".equals(args[i])) {
				mi = new File(args[i + 1]);
			} else if ("--auth".equals(args[i])) {
				auth = args[i + 1];
			}
		}
		M3Server server = new M3Server(args[0], Integer.parseInt(args[1]), new File(args[2]), mi, auth);
		server.start();
		System.out.println("M3 BE server stand-in for " + server.m_tree.getRoot() + " at " + server.getBaseURL()
			+ (server.m_mi != null ? ", MI on port " + server.m_mi.getPort() : ""));
	}

	public void start() {
		m_http.start();
		if (m_mi != null) {
			Thread t = new Thread(m_mi, "MI server");
			t.setDaemon(true);
			t.start();
		}
	}

	public void stop() throws IOException {
		m_http.stop(0);
		m_debug.close();
		if (m_mi != null) {
			m_mi.close();
		}
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	public String getBaseURL() {
		return m_base;
	}

	private static final class Reply {
		int m_status = 200;
		String m_type = "text/html; charset=UTF-8";
		final StringBuilder m_body = new StringBuilder();

		Reply fail(int status, String message) {
			m_status = status;
			m_type = "text/plain; charset=UTF-8";
			m_body.setLength(0);
			m_body.append(message).append('\n');
			return this;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply = new Reply();
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
			if (m_authorization != null && !m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"M3 BE\"");
				reply.fail(401, "Authentication required");
			} else if (path.startsWith("/fnd/")) {
				reply.m_type = "text/plain; charset=UTF-8";
				foundation(path.substring("/fnd/".length()), q, reply);
			} else {
				serverView(path, q, reply);
			}
		} catch (IOException | RuntimeException e) {
			reply.fail(500, String.valueOf(e));
		}
		byte[] body = reply.m_body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", reply.m_type);
		exchange.sendResponseHeaders(reply.m_status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------ server view

	private void serverView(String path, Map<String, String> q, Reply r) throws IOException {
		StringBuilder b = r.m_body;
		if ("/".equals(path)) {
			page(b, "M3 BE server view");
			b.append("<p>M3 BE ").append(xml(m_tree.getVersion())).append(" at ").append(xml(m_tree.getRoot().getPath())).append("</p>\n<ul>\n");
			b.append("<li><a href=\"/jvminfo?\">JVM information</a></li>\n");
			b.append("<li><a href=\"/properties?\">Properties</a></li>\n");
			b.append("<li><a href=\"/dbg/show\">Debug</a></li>\n");
			b.append("<li><a href=\"/getconfig?command=listconfigs\">Configurations</a></li>\n</ul>\n");
		} else if ("/jvminfo".equals(path)) {
			Runtime rt = Runtime.getRuntime();
			page(b, "JVM information");
			b.append("<table border=\"1\">\n");
			row(b, "java.version", System.getProperty("java.version"));
			row(b, "java.vm.name", System.getProperty("java.vm.name"));
			row(b, "os.name", System.getProperty("os.name"));
			row(b, "uptime (ms)", String.valueOf(ManagementFactory.getRuntimeMXBean().getUptime()));
			row(b, "memory total/free (bytes)", rt.totalMemory() + " / " + rt.freeMemory());
			row(b, "processors", String.valueOf(rt.availableProcessors()));
			b.append("</table>\n");
		} else if ("/properties".equals(path)) {
			page(b, "Properties");
			b.append("<table border=\"1\">\n");
			for (Map.Entry<String, String> e : m_properties.entrySet()) {
				row(b, "MOVEX." + e.getKey(), e.getValue());
			}
			b.append("</table>\n");
		} else if ("/getconfig".equals(path)) {
			getconfig(q, r);
			return;
		} else if ("/dbg/show".equals(path)) {
			debugPage(b);
		} else if ("/dbg/set".equals(path)) {
			String user = q.getOrDefault("p2", "");
			page(b, "Debug user");
			if (user.length() == 0) {
				b.append("<p>No user given</p>");
			} else if ("Activate".equals(q.get("set"))) {
				b.append("<p>Debug user ").append(xml(user)).append(m_debug.activate(user) ? " activated</p>" : " is already activated</p>");
			} else if ("Deactivate".equals(q.get("set"))) {
				b.append("<p>Debug user ").append(xml(user))
					.append(m_debug.deactivate(user) ? " deactivated</p>" : " was not an active debug user</p>");
			} else {
				b.append("<p>Unknown operation ").append(xml(String.valueOf(q.get("set")))).append("</p>");
			}
		} else if ("/runjob".equals(path)) {
			runjob(q, b);
		} else if ("/subs".equals(path)) {
			DebugState.Subsys s = subsystem(q.get("p2"));
			page(b, "Subsystem");
			if (s == null) {
				b.append("<p>No subsystem ").append(xml(String.valueOf(q.get("p2")))).append("</p>");
			} else {
				b.append("<table border=\"1\">\n");
				row(b, "name", s.getName());
				row(b, "address", hostPort(s.m_port));
				row(b, "debug port", String.valueOf(s.m_debugPort));
				row(b, "started", String.valueOf(s.m_started));
				b.append("</table>\n");
			}
		} else if ("/shutdown".equals(path)) {
			String name = String.valueOf(q.get("p2"));
			page(b, "Subsystem");
			b.append(m_debug.shutdown(name) ? "<p>Shutdown of subsystem " + xml(name) + " starting</p>"
				: "<p>No subsystem " + xml(name) + " to stop</p>");
		} else {
			r.fail(404, "No such page: " + path);
			return;
		}
		b.append("</body></html>\n");
	}

	private static void page(StringBuilder b, String title) {
		b.append("<html><head><title>").append(title).append("</title></head><body>\n<h2>").append(title).append("</h2>\n");
	}

	private static void row(StringBuilder b, String name, String value) {
		b.append("<tr><td>").append(xml(name)).append("</td><td>").append(xml(value)).append("</td></tr>\n");
	}

	private String hostPort(int port) {
		return m_address + ":" + port;
	}

	private DebugState.Subsys subsystem(String name) {
		for (DebugState.Subsys s : m_debug.listSubsystems()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	private void getconfig(Map<String, String> q, Reply r) throws IOException {
		String command = String.valueOf(q.get("command"));
		String id = q.get("configid");
		StringBuilder b = r.m_body;
		r.m_type = "text/xml; charset=UTF-8";
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if ("listconfigs".equals(command)) {
			b.append("<configurations>\n");
			for (String name : m_tree.listConfigurations()) {
				b.append("  <configuration><name>").append(xml(name)).append("</name><description>")
					.append(xml(m_tree.getDescription(name))).append("</description></configuration>\n");
			}
			b.append("</configurations>\n");
		} else if (!"getconfig".equals(command) && !"getviewpath".equals(command)) {
			r.fail(400, "Unknown command " + command);
		} else if (!m_tree.hasConfiguration(id)) {
			r.fail(404, "No configuration " + id);
		} else if ("getconfig".equals(command)) {
			b.append("<configuration><name>").append(xml(id)).append("</name><classpath>")
				.append(xml(String.join(":", m_tree.getClassPath(id)))).append("</classpath></configuration>\n");
		} else {
			b.append("<configuration><name>").append(xml(id)).append("</name><viewpath>")
				.append(xml(m_tree.getViewPath(id))).append("</viewpath></configuration>\n");
		}
	}

	private void debugPage(StringBuilder b) throws IOException {
		page(b, "Debug");
		b.append("<b>Active Debugger Users</b>\n<table border=\"1\">\n<tr><th>User</th><th></th></tr>\n");
		for (String user : m_debug.listUsers()) {
			b.append("<tr><td>").append(xml(user)).append("</td><td><a href=\"").append(m_base)
				.append("/dbg/set?p1=1&p2=").append(user).append("&set=Deactivate\">Deactivate</a></td></tr>\n");
		}
		b.append("</table>\n<b>Active Debug Subsystems</b>\n<table border=\"1\">\n")
			.append("<tr><th>Name</th><th>Details</th><th>Address</th><th>Debug port</th><th>Started</th><th>Actions</th></tr>\n");
		for (DebugState.Subsys s : m_debug.listSubsystems()) {
			String name = s.getName();
			b.append("<tr><td>").append(name).append("</td><td><a href=\"").append(m_base).append("/subs?p2=")
				.append(name).append("\">Show</a></td><td>").append(hostPort(s.m_port)).append("</td><td>")
				.append(s.m_debugPort).append("</td><td>").append(s.m_started).append("</td><td><a href=\"")
				.append("http://127.0.0.1/debug?addr=").append(m_address)
				.append("&port=").append(s.m_port).append("&dbgPort=").append(s.m_debugPort)
				.append("&srcPath=").append(sourcePath(s.m_configuration)).append("\">Remote</a> <a href=\"")
				.append(m_base).append("/shutdown?p1=Subsystem:D&p2=").append(name).append("\">Shutdown</a></td></tr>\n");
		}
		b.append("</table>\n");
	}

	/**
	 * @return the source folders of a configuration's class path, '*'-prefixed (relative to the root), ';'-joined
	 */
	private String sourcePath(String configuration) throws IOException {
		List<String> sources = new ArrayList<String>();
		for (String entry : m_tree.getClassPath(configurationOf(configuration))) {
			if (entry.endsWith("/bindbg")) {
				sources.add("*\\" + entry.substring(0, entry.length() - "bindbg".length()).replace('/', '\\') + "src");
			}
		}
		return String.join(";", sources);
	}

	private void runjob(Map<String, String> q, StringBuilder b) throws IOException {
		String pgm = q.getOrDefault("pgm", "");
		String user = q.getOrDefault("usr", "");
		String cono = q.getOrDefault("cono", "");
		page(b, "Run job");
		try {
			// the job runs in the user's debug subsystem of the standard configuration
			DebugState.Subsys s = m_debug.start("", user,
				cono.length() > 0 ? Integer.parseInt(cono) : 0, q.getOrDefault("divi", ""), classPath(""));
			b.append("<p>Job ").append(xml(pgm)).append(" started for ").append(xml(user))
				.append(", running in subsystem ").append(xml(s.getName())).append("</p>");
		} catch (IllegalStateException | IOException e) {
			b.append("<p>Job ").append(xml(pgm)).append(" not started: ").append(xml(e.getMessage())).append("</p>");
		}
	}

	// ------------------------------------------------------------------ Foundation API

	private static void record(StringBuilder b, Object... fields) {
		for (int i = 0; i < fields.length; i++) {
			b.append(i > 0 ? "\t" : "").append(URLEncoder.encode(String.valueOf(fields[i]), StandardCharsets.UTF_8));
		}
		b.append('\n');
	}

	private void subsystemRecord(StringBuilder b, DebugState.Subsys s) {
		record(b, s.getName(), DebugState.DEBUG_TYPE, s.getKey(), m_address, s.m_port, s.m_debugPort,
			s.m_cono, s.m_divi);
	}

	/** The configuration of a subsystem key: "" stands for the standard configuration. */
	private String configurationOf(String key) {
		return key.length() == 0 ? M3Tree.STANDARD : key;
	}

	private void foundation(String command, Map<String, String> q, Reply r) throws IOException {
		StringBuilder b = r.m_body;
		String key = q.getOrDefault("key", "");
		switch (command) {
		case "supervisor":
			record(b, "supervisor", m_base);
			break;
		case "configurations":
			for (String name : m_tree.listConfigurations()) {
				record(b, name, m_tree.getDescription(name));
			}
			break;
		case "configuration":
		case "viewpath":
			if (!m_tree.hasConfiguration(q.get("name"))) {
				r.fail(404, "No configuration " + q.get("name"));
			} else {
				String name = q.get("name");
				record(b, "configuration".equals(command) ? String.join(":", m_tree.getClassPath(name)) : m_tree.getViewPath(name));
			}
			break;
		case "debugusers":
			for (String user : m_debug.listUsers()) {
				record(b, user);
			}
			break;
		case "debugusers/enable":
			m_debug.activate(q.getOrDefault("user", ""));
			record(b, m_debug.isActive(q.getOrDefault("user", "")));
			break;
		case "debugusers/disable":
			record(b, m_debug.deactivate(q.getOrDefault("user", "")));
			break;
		case "subsystems":
			for (DebugState.Subsys s : m_debug.listSubsystems()) {
				if (String.valueOf(DebugState.DEBUG_TYPE).equals(q.get("type")) && s.getKey().equals(key)) {
					subsystemRecord(b, s);
				}
			}
			break;
		case "subsystems/find":
			DebugState.Subsys found = q.containsKey("cono") ? m_debug.find(Integer.parseInt(q.get("cono")), q.get("divi"))
				: m_debug.find(key);
			if (found == null && "true".equals(q.get("start")) && key.indexOf(':') >= 0) {
				found = start(key.substring(0, key.lastIndexOf(':')), key.substring(key.lastIndexOf(':') + 1), 0, "", b);
			} else if (found != null) {
				subsystemRecord(b, found);
			}
			break;
		case "subsystems/debug":
			if (q.containsKey("cono")) {
				start("", q.getOrDefault("user", ""), Integer.parseInt(q.get("cono")), q.get("divi"), b);
			} else if (key.length() > 0 && !m_tree.hasConfiguration(key)) {
				record(b, "ERROR", "No configuration " + key);
			} else {
				start(key, q.getOrDefault("user", ""), 0, "", b);
			}
			break;
		case "subsystem/property":
			subsystemProperty(subsystem(q.get("name")), q.getOrDefault("group", ""), q.getOrDefault("prop", ""), r);
			break;
		case "subsystem/shutdown":
			record(b, m_debug.shutdown(q.getOrDefault("name", "")));
			break;
		case "properties":
			for (Map.Entry<String, String> e : m_properties.entrySet()) {
				record(b, "MOVEX", e.getKey(), "S", e.getValue());
			}
			break;
		case "property":
			if ("MOVEX".equals(q.get("group")) && m_properties.containsKey(q.get("name"))) {
				record(b, "MOVEX", q.get("name"), "S", m_properties.get(q.get("name")));
			}
			break;
		case "appleturl":
			record(b, m_base);
			break;
		default:
			r.fail(404, "No such request: " + command);
		}
	}

	private DebugState.Subsys start(String key, String user, int cono, String divi, StringBuilder b) {
		try {
			DebugState.Subsys s = m_debug.start(key, user, cono, divi, classPath(key));
			subsystemRecord(b, s);
			return s;
		} catch (IllegalStateException | IOException e) {
			record(b, "ERROR", e.getMessage());
			return null;
		}
	}

	/**
	 * @return the class path of a subsystem's JVM: its configuration's, made absolute, the separator of this machine
	 */
	private String classPath(String key) throws IOException {
		List<String> paths = new ArrayList<String>();
		for (String entry : m_tree.getClassPath(configurationOf(key))) {
			paths.add(new File(m_tree.getRoot(), entry).getPath());
		}
		return String.join(File.pathSeparator, paths);
	}

	/**
	 * The properties of a (classic, not grid) subsystem: its JVM's class path, made absolute from its
	 * configuration's, the separators of this machine, and the root it runs from.
	 */
	private void subsystemProperty(DebugState.Subsys s, String group, String name, Reply r) throws IOException {
		if (s == null) {
			r.fail(404, "No such subsystem");
			return;
		}
		String value = null;
		if ("JVM".equals(group) && "java.class.path".equals(name)) {
			value = classPath(s.m_configuration);
		} else if ("JVM".equals(group) && "path.separator".equals(name)) {
			value = File.pathSeparator;
		} else if ("JVM".equals(group) && "file.separator".equals(name)) {
			value = File.separator;
		} else if ("MOVEX".equals(group) && m_properties.containsKey(name)) {
			value = m_properties.get(name);
		}
		if (value != null) {
			record(r.m_body, group, name, "S", value);
		}
	}
}
