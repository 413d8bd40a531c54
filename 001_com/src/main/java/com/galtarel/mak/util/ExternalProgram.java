package com.galtarel.mak.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs an external program and collects what it writes to its standard output and error.
 * <p>
 * The program is started directly, without a shell. A command given as one line is split
 * into arguments at white space, where double quotes group an argument that contains white
 * space and are removed (as the Windows command line does). Arguments of a command given
 * as an array are passed as they are, except that double quotes around a whole argument
 * are removed.
 */
public class ExternalProgram {

	private static final Logger LOGGER = Logger.getLogger(ExternalProgram.class);

	/** The java launcher of the running virtual machine, quoted for a command line */
	public static final String JAVA = '"' + System.getProperty("java.home") + File.separator + "bin" + File.separator
			+ "java" + '"';

	private final List<String> m_command;

	private boolean m_waitForSubProcess = true;

	private String m_outContent;

	private String m_errContent;

	/**
	 * Constructor
	 * 
	 * @param commandLine the program and its arguments on one line
	 */
	public ExternalProgram(String commandLine) {
		m_command = split(commandLine);
	}

	/**
	 * Constructor
	 * 
	 * @param command the program and its arguments
	 */
	public ExternalProgram(String[] command) {
		m_command = new ArrayList<String>();
		for (String argument : command) {
			// Only quotes around the whole argument are removed: "a b" becomes a b, while a"b"
			// keeps both quotes.
			m_command.add(unquote(argument));
		}
	}

	/**
	 * Sets whether {@link #execute()} waits until the program has ended (the default). A
	 * program that is not waited for has its output discarded.
	 * 
	 * @param wait
	 */
	public void setWaitForSubProcessToFinish(boolean wait) {
		m_waitForSubProcess = wait;
	}

	/**
	 * Runs the program.
	 * 
	 * @return the exit code of the program; 0 for a program that was started and not waited
	 *         for; -1 if the program could not be started or the wait was interrupted (the
	 *         reason is then in {@link #getErrContent()})
	 */
	public int execute() {
		// Cleared first so that a failed run never shows the output of the run before.
		m_outContent = "";
		m_errContent = "";
		if (m_command.isEmpty()) {
			m_errContent = "No program to run";
			return -1;
		}
		ProcessBuilder builder = new ProcessBuilder(m_command);
		if (!m_waitForSubProcess) {
			// Nobody reads the pipes of a program that is not waited for, so they are discarded
			// rather than left to fill up.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		}
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			LOGGER.debug("Failed to start " + this, e);
			m_errContent = e.getMessage();
			return -1;
		}
		if (!m_waitForSubProcess) {
			return 0;
		}
		try {
			// Closing its input at once gives a program that reads standard input an end of file
			// instead of a wait.
			process.getOutputStream().close();
			// Both readers start before waitFor, so the program can write any amount without
			// blocking on a full pipe.
			StreamReader out = new StreamReader(process.getInputStream());
			StreamReader err = new StreamReader(process.getErrorStream());
			int exitCode = process.waitFor();
			m_outContent = out.getContent();
			m_errContent = err.getContent();
			return exitCode;
		} catch (IOException e) {
			m_errContent = e.getMessage();
		} catch (InterruptedException e) {
			// The program is stopped and the interrupt flag is set again, so that callers still
			// see the interrupt.
			process.destroy();
			Thread.currentThread().interrupt();
			m_errContent = "Interrupted while waiting for " + this;
		}
		return -1;
	}

	/**
	 * @return what the program wrote to its standard output in its last run
	 */
	public String getOutContent() {
		return m_outContent;
	}

	/**
	 * @return what the program wrote to its standard error in its last run
	 */
	public String getErrContent() {
		return m_errContent;
	}

	/**
	 * @return the command, arguments with white space quoted
	 */
	public String toString() {
		StringBuilder line = new StringBuilder();
		for (String argument : m_command) {
			if (line.length() > 0) {
				line.append(' ');
			}
			// An empty argument is quoted too, so that it does not vanish from the line.
			if (argument.length() == 0 || argument.matches(".*\\s.*")) {
				line.append('"').append(argument).append('"');
			} else {
				line.append(argument);
			}
		}
		return line.toString();
	}

	private static String unquote(String argument) {
		if (argument.length() >= 2 && argument.startsWith("\"") && argument.endsWith("\"")) {
			return argument.substring(1, argument.length() - 1);
		}
		return argument;
	}

	private static List<String> split(String commandLine) {
		List<String> arguments = new ArrayList<String>();
		StringBuilder argument = new StringBuilder();
		boolean quoted = false;
		boolean inArgument = false;
		for (char c : commandLine.toCharArray()) {
			// A quote toggles quoting and is dropped. It still marks an argument, so "" gives an
			// empty argument and x"a b" gives xa b.
			if (c == '"') {
				quoted = !quoted;
				inArgument = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArgument) {
					arguments.add(argument.toString());
					argument.setLength(0);
					inArgument = false;
				}
			} else {
				argument.append(c);
				inArgument = true;
			}
		}
		if (inArgument) {
			arguments.add(argument.toString());
		}
		return arguments;
	}

	/**
	 * Reads a stream of the program to its end in a thread of its own, so that neither
	 * output pipe can fill up and block the program.
	 */
	private static final class StreamReader extends Thread {

		private final InputStream m_stream;

		private final ByteArrayOutputStream m_content = new ByteArrayOutputStream();

		StreamReader(InputStream stream) {
			m_stream = stream;
			// As a daemon, a reader still blocked on a stream never keeps the virtual machine from
			// exiting.
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] buffer = new byte[4096];
			try {
				int read;
				while ((read = m_stream.read(buffer)) != -1) {
					m_content.write(buffer, 0, read);
				}
			} catch (IOException e) {
				LOGGER.debug("Failed to read the output of an external program", e);
			} finally {
				try {
					m_stream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		String getContent() throws InterruptedException {
			join();
			return new String(m_content.toByteArray(), Charset.defaultCharset());
		}
	}

}
