package com.galtarel.mak.core.model.language.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the text of language files with the characters that XML reserves written as entities:
 * besides &amp;, &lt; and &gt;, also the quotes (&amp;quot; and &amp;apos;).
 */
public class LanguageEscapeWriter extends Writer {

	private final Writer m_out;

	/**
	 * @param out the writer of the XML document
	 */
	public LanguageEscapeWriter(Writer out) {
		m_out = out;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Start marks the first character not yet written; plain runs between entities go out in
		// one call each.
		int start = off;
		for (int i = off; i < off + len; i++) {
			String entity = getEntity(cbuf[i]);
			if (entity != null) {
				m_out.write(cbuf, start, i - start);
				m_out.write(entity);
				start = i + 1;
			}
		}
		// Writes the tail after the last entity, e.g. "a<b" becomes "a", "&lt;", "b".
		m_out.write(cbuf, start, off + len - start);
	}

	private static String getEntity(char c) {
		switch (c) {
			case '&': return "&amp;";
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '"': return "&quot;";
			case '\'': return "&apos;";
			default: return null;
		}
	}

	@Override
	public void flush() throws IOException {
		m_out.flush();
	}

	@Override
	public void close() throws IOException {
		// Closing also closes the wrapped writer.
		m_out.close();
	}
}
