package com.galtarel.mak.stubs.m3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the M3 BE server stand-in: the MI server (batch dispatcher port) that MvxAPI.MvxSockJ talks to,
 * answering the MI repository program MRS001MI from a small MI metadata file (stubs/mi/MRS001MI.txt: its
 * header describes the format). Record layouts are those of core.m3.mi (MIProgram, MITransaction, MIField,
 * MIText); field positions and text ids are computed from the file.
 * <p>
 * Wire protocol (one line each, UTF-8): "INIT\tsystem\tuser\tpassword\tprogram" is answered "OK" or
 * "NOK\tcode\tmessage"; "TRANS\trecord" is answered by the MI records (REP..., then OK or NOK...) and an empty
 * line; "CLOSE" ends the session.
 */
final class MIServer implements Runnable {

	private static final String PROGRAM = "MRS001MI";

	private static final class Txt {
		final List<String> m_lines = new ArrayList<String>();
		final String m_id;

		Txt(int id) {
			m_id = String.valueOf(id);
		}
	}

	private static final class Entry {
		final String[] m_columns;
		Txt m_lead;
		Txt m_trail;
		final Map<String, Entry> m_children = new LinkedHashMap<String, Entry>();
		int m_from = 16;

		Entry(String[] columns) {
			m_columns = columns;
		}

		String col(int i) {
			return i < m_columns.length ? m_columns[i] : "";
		}
	}

	private final Map<String, Entry> m_programs = new LinkedHashMap<String, Entry>();
	private final Map<String, Txt> m_texts = new LinkedHashMap<String, Txt>();
	private final String m_user;
	private final String m_password;
	private final ServerSocket m_socket;

	/**
	 * @param user, password the credentials the server asks for, or null to let any user in
	 */
	MIServer(File repository, InetAddress address, String user, String password) throws IOException {
		m_user = user;
		m_password = password;
		load(repository);
		m_socket = new ServerSocket(0, 50, address);
	}

	int getPort() {
		return m_socket.getLocalPort();
	}

	void close() throws IOException {
		m_socket.close();
	}

	private void load(File repository) throws IOException {
		Entry last = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(repository.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] c = line.split("\\|", -1);
			if ("PGM".equals(c[0])) {
				last = new Entry(c);
				m_programs.put(c[1], last);
			} else if ("TRN".equals(c[0]) && m_programs.containsKey(c[1])) {
				last = new Entry(c);
				m_programs.get(c[1]).m_children.put(c[2], last);
			} else if ("FLD".equals(c[0]) && m_programs.containsKey(c[1]) && m_programs.get(c[1]).m_children.containsKey(c[2])) {
				Entry transaction = m_programs.get(c[1]).m_children.get(c[2]);
				last = new Entry(c);
				// consecutive positions per layout, the first after the 15 characters of the transaction name
				String layout = "I".equals(c[3]) ? "I" : "O";
				Entry fields = transaction.m_children.computeIfAbsent(layout, k -> new Entry(new String[0]));
				last.m_from = fields.m_from;
				fields.m_from += Integer.parseInt(c[6]);
				fields.m_children.put(c[4], last);
			} else if (("LEAD".equals(c[0]) || "TRAIL".equals(c[0])) && last != null) {
				boolean lead = "LEAD".equals(c[0]);
				Txt text = lead ? last.m_lead : last.m_trail;
				if (text == null) {
					text = new Txt(m_texts.size() + 1);
					m_texts.put(text.m_id, text);
					if (lead) {
						last.m_lead = text;
					} else {
						last.m_trail = text;
					}
				}
				text.m_lines.add(c[1]);
			} else {
				throw new IOException(repository + ":" + lineNo + ": not a repository line: " + line);
			}
		}
	}

	@Override
	public void run() {
		while (!m_socket.isClosed()) {
			try {
				Socket client = m_socket.accept();
				Thread session = new Thread(() -> serve(client), "MI session " + client.getPort());
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket s = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))) {
			boolean open = false;
			String line;
			while ((line = in.readLine()) != null && !line.equals("CLOSE")) {
				String[] c = line.split("\t", -1);
				if ("INIT".equals(c[0])) {
					String refusal = init(c);
					open = refusal == null;
					out.print(open ? "OK\n" : "NOK\t2\t" + refusal + "\n");
				} else if ("TRANS".equals(c[0]) && open) {
					for (String record : transaction(line.substring("TRANS\t".length()))) {
						out.print(record + "\n");
					}
					out.print("\n");
				} else {
					out.print(String.format("%-15s%s%n%n", "NOK", "Session not initialised"));
				}
				out.flush();
			}
		} catch (IOException e) {
			// client went away
		}
	}

	private String init(String[] c) {
		if (c.length < 5) {
			return "Malformed INIT";
		}
		if (c[2].length() == 0 || (m_user != null && !(m_user.equals(c[2]) && m_password.equals(c[3])))) {
			return "User " + c[2] + " not authorised";
		}
		// Only the repository program can be opened, so an INIT for any other program is refused,
		// even one that LstPrograms lists from the metadata file; a real MI server opens the other
		// programs it has as well.
		if (!PROGRAM.equals(c[4])) {
			return "Program " + c[4] + " is not available";
		}
		return null;
	}

	private static String field(String record, int from, int to) {
		return record.length() < from ? "" : record.substring(from - 1, Math.min(to, record.length())).trim();
	}

	private static String pad(Object... valuesAndWidths) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < valuesAndWidths.length; i += 2) {
			String value = String.valueOf(valuesAndWidths[i]);
			int width = (Integer) valuesAndWidths[i + 1];
			sb.append(String.format("%-" + width + "." + width + "s", value));
		}
		return sb.toString();
	}

	private static String ok(String record) {
		return pad("OK", 15) + record;
	}

	private static String nok(String message) {
		return pad("NOK", 15) + message;
	}

	private static String id(Txt text) {
		return text == null ? "0" : text.m_id;
	}

	/** Registered and changed date, change number and user: a program's, which its transactions and fields share. */
	private static String stamp(Entry program) {
		return pad(program.col(5), 8, "000000", 6, program.col(5), 8, "1", 3, program.col(6), 10);
	}

	private static String programRecord(Entry p) {
		return pad(p.col(1), 10, p.col(2), 30, p.col(3), 60, id(p.m_lead), 13, id(p.m_trail), 13, p.col(5), 8,
			"000000", 6, p.col(4), 4, p.col(5), 8, "1", 3, p.col(6), 10);
	}

	private static String transactionRecord(Entry p, Entry t) {
		return pad(t.col(1), 10, t.col(2), 15, t.col(3), 60, id(t.m_lead), 13, id(t.m_trail), 13, p.col(4), 4,
			t.col(4), 2, "", 2, "", 2, "0", 1) + stamp(p);
	}

	private static String fieldRecord(Entry p, Entry f) {
		int length = Integer.parseInt(f.col(6));
		return pad(f.col(1), 10, f.col(2), 15, f.col(3), 1, f.col(4), 10, f.col(5), 60, id(f.m_lead), 13,
			f.m_from, 3, f.m_from + length - 1, 3, length, 3, f.col(7), 1, f.col(8), 1) + stamp(p);
	}

	/**
	 * @return the MI records answering one transaction of MRS001MI
	 */
	List<String> transaction(String record) {
		List<String> out = new ArrayList<String>();
		String name = field(record, 1, 15);
		Entry p = m_programs.get(field(record, 16, 25));
		if ("LstPrograms".equals(name)) {
			for (Entry each : m_programs.values()) {
				out.add(pad("REP", 15) + programRecord(each));
			}
			out.add(ok(""));
		} else if ("LstText".equals(name)) {
			Txt text = m_texts.get(field(record, 16, 28));
			if (text == null) {
				out.add(nok("Text identity " + field(record, 16, 28) + " does not exist"));
			} else {
				for (String line : text.m_lines) {
					out.add(pad("REP", 15, line, 60));
				}
				out.add(ok(""));
			}
		} else if (!name.matches("GetProgram|LstTransactions|GetTransaction|LstFields|GetField")) {
			out.add(nok("Transaction " + name + " does not exist in " + PROGRAM));
		} else if (p == null) {
			out.add(nok("Program " + field(record, 16, 25) + " does not exist"));
		} else if ("GetProgram".equals(name)) {
			out.add(ok(programRecord(p)));
		} else if ("LstTransactions".equals(name)) {
			for (Entry t : p.m_children.values()) {
				out.add(pad("REP", 15) + transactionRecord(p, t));
			}
			out.add(ok(""));
		} else {
			Entry t = p.m_children.get(field(record, 26, 40));
			Entry layout = t == null ? null : t.m_children.get(field(record, 41, 41));
			if (t == null) {
				out.add(nok("Transaction " + field(record, 26, 40) + " does not exist in " + p.col(1)));
			} else if ("GetTransaction".equals(name)) {
				out.add(ok(transactionRecord(p, t)));
			} else if ("LstFields".equals(name)) {
				for (Entry f : layout == null ? new ArrayList<Entry>() : layout.m_children.values()) {
					out.add(pad("REP", 15) + fieldRecord(p, f));
				}
				out.add(ok(""));
			} else {
				Entry f = layout == null ? null : layout.m_children.get(field(record, 42, 51));
				out.add(f == null ? nok("Field " + field(record, 42, 51) + " does not exist") : ok(fieldRecord(p, f)));
			}
		}
		return out;
	}
}
