package MvxAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for MvxAPI.MvxSockJ, the M3 MI socket client (proprietary, not available). Only the members MAK's
 * MIRepository calls. It opens a socket to the given host and port, where the M3 BE server stand-in's MI server
 * answers from its MI metadata file (see com.galtarel.mak.stubs.m3.MIServer for the line protocol): a transaction
 * is sent as one fixed-width record, and its answer (one record, or REP records closed by OK/NOK) is read whole;
 * {@link #mvxTrans(String)} returns the first record and {@link #mvxRecv()} the following ones.
 */
public class MvxSockJ {

	private static final int TIMEOUT = 10000;

	private final String m_host;
	private final int m_port;
	private Socket m_socket;
	private BufferedReader m_in;
	private PrintWriter m_out;
	private final Deque<String> m_pending = new ArrayDeque<String>();
	private String m_lastError = "";

	/**
	 * @param host, port the MI server
	 * @param option1, option2, option3 further connection settings of the real client; the stand-in needs none
	 */
	public MvxSockJ(String host, int port, String option1, int option2, String option3) {
		m_host = host;
		m_port = port;
	}

	/**
	 * Connects and opens a session of the given MI program.
	 *
	 * @return 0 when the session is open, 1 when the server cannot be reached, 2 when it refuses the session
	 */
	public int mvxInit(String system, String user, String password, String program) {
		try {
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(m_host, m_port), TIMEOUT);
			m_socket.setSoTimeout(TIMEOUT);
			m_in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8));
			m_out = new PrintWriter(new OutputStreamWriter(m_socket.getOutputStream(), StandardCharsets.UTF_8));
			m_out.print("INIT\t" + system + "\t" + user + "\t" + password + "\t" + program + "\n");
			m_out.flush();
			String answer = m_in.readLine();
			if ("OK".equals(answer)) {
				return 0;
			}
			m_lastError = answer == null ? "No answer from " + m_host + ":" + m_port : answer.substring(answer.lastIndexOf('\t') + 1);
			mvxClose();
			return 2;
		} catch (IOException e) {
			m_lastError = "Cannot connect to " + m_host + ":" + m_port + ": " + e.getMessage();
			mvxClose();
			return 1;
		}
	}

	/**
	 * Sends one transaction record.
	 *
	 * @return the first record of the answer, or null on a communication error (see {@link #mvxGetLastError()})
	 */
	public String mvxTrans(String record) {
		m_pending.clear();
		if (m_out == null) {
			m_lastError = "No open MI session";
			return null;
		}
		try {
			m_out.print("TRANS\t" + record + "\n");
			m_out.flush();
			String line;
			while ((line = m_in.readLine()) != null && line.length() > 0) {
				m_pending.add(line);
			}
			if (line == null) {
				m_lastError = "Connection closed by " + m_host + ":" + m_port;
				return null;
			}
			return mvxRecv();
		} catch (IOException e) {
			m_lastError = "MI transaction failed: " + e.getMessage();
			return null;
		}
	}

	/**
	 * @return the next record of the last answer, or null when there is none
	 */
	public String mvxRecv() {
		if (m_pending.isEmpty()) {
			m_lastError = "No more records";
			return null;
		}
		return m_pending.poll();
	}

	public String mvxGetLastError() {
		return m_lastError;
	}

	public void mvxClose() {
		try {
			if (m_out != null) {
				m_out.print("CLOSE\n");
				m_out.flush();
			}
			if (m_socket != null) {
				m_socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		} finally {
			m_socket = null;
			m_in = null;
			m_out = null;
		}
	}
}
