package com.galtarel.mak.core.util;

import com.galtarel.mak.core.model.program.ProgramSource;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Keeps the modification array variable of one modification area of a program in line with the
 * rows of that area in the program header. The variable is the first member of the class:
 * <pre>
 * 	public static final String[] &lt;name&gt; = {"&lt;A/N&gt; &lt;date&gt; &lt;user&gt; &lt;description&gt;", ...};
 * </pre>
 */
public abstract class ModificationArrayFactory {

	/**
	 * Matches the first line that declares a class, up to its opening brace. Group 4 is the line
	 * break right after the brace, if there is one.
	 */
	private static final Pattern CLASS_START = Pattern.compile(
		"(?m)^[ \\t]*(public\\s+)?((final|abstract)\\s+)*class\\s+\\w+[^{;]*\\{[ \\t]*(\\r?\\n)?");

	private final Pattern m_areaTitle;
	private final String m_variable;
	private final Pattern m_declaration;

	/**
	 * @param areaName the name of the area in its title "Modification area - &lt;name&gt;"
	 * @param variable the name of the variable
	 */
	protected ModificationArrayFactory(String areaName, String variable) {
		// The area name is put into the pattern as it stands, so regex characters in it keep their
		// meaning.
		m_areaTitle = Pattern.compile("(?i)Modification\\s+area\\s*-\\s*" + areaName);
		m_variable = variable;
		// Matches only a one-line declaration spaced exactly as setModificationArray writes it.
		// Its trailing line break is removed with it.
		m_declaration = Pattern.compile("(?m)^[ \\t]*public static final String\\[\\] " + variable + " = \\{.*\\};[ \\t]*(\\r?\\n)?");
	}

	/**
	 * Removes the modification array variable of the area from a program source.
	 * 
	 * @param file the program source
	 * @throws IOException when the file cannot be read or written
	 */
	public final void cleanFileContent(File file) throws IOException {
		String content = read(file);
		// Removes every matching declaration. A file with none is not rewritten.
		String cleaned = m_declaration.matcher(content).replaceAll("");
		if (!cleaned.equals(content)) {
			write(file, cleaned);
		}
	}

	/**
	 * Declares the modification array variable of the area with the rows of the area, when the
	 * program header has that area.
	 * 
	 * @param file the program source
	 * @throws MAKException when the source has a header area but no class
	 * @throws IOException when the file cannot be read or written
	 */
	public final void setModificationArray(File file) throws MAKException, IOException {
		String content = read(file);
		// An existing declaration is not replaced here, so cleanFileContent must run first to
		// avoid a second one.
		if (!m_areaTitle.matcher(content).find()) {
			return;
		}
		Matcher classStart = CLASS_START.matcher(content);
		if (!classStart.find()) {
			throw new MAKException("No class declaration found in " + file);
		}
		// Follows the file's line ending. A single CRLF anywhere makes the inserted line CRLF.
		String newline = content.contains("\r\n") ? "\r\n" : "\n";
		StringBuilder declaration = new StringBuilder(content.substring(0, classStart.end()));
		// Code after the brace on the same line pushes the declaration onto a line of its own.
		if (classStart.group(4) == null) {
			declaration.append(newline);
		}
		declaration.append("\tpublic static final String[] ").append(m_variable).append(" = {");
		// Rows are taken from the content as read, before the insertion.
		List<ModificationArray> rows = new ProgramSource(content, null).listModificationArrays(m_areaTitle);
		for (int i = 0; i < rows.size(); i++) {
			// Backslashes must be escaped before quotes, or the backslashes added for quotes would
			// be doubled. For example, a"b\c becomes "a\"b\\c".
			declaration.append(i > 0 ? ", \"" : "\"").append(rows.get(i).toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		declaration.append("};").append(newline);
		write(file, declaration.append(content.substring(classStart.end())).toString());
	}

	private static String read(File file) throws IOException {
		// Read and written in the workspace default encoding.
		return FileUtils.readFileToString(file, ResourcesPlugin.getEncoding());
	}

	private static void write(File file, String content) throws IOException {
		FileUtils.writeStringToFile(file, content, ResourcesPlugin.getEncoding());
	}
}
