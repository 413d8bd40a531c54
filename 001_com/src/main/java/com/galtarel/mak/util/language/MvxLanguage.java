package com.galtarel.mak.util.language;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A Movex language table: texts keyed by message id (COMSID), in the order of the file.
 * Created, loaded and saved by {@link MvxLanguageManager}.
 */
public final class MvxLanguage {

	/**
	 * The insertion order is the file order. Putting an existing id changes its text but keeps its
	 * place.
	 */
	private final Map<String, String> m_entries = new LinkedHashMap<String, String>();

	private final String m_version;

	/** The file the language was loaded from or last saved to, null if none */
	private File m_file;

	MvxLanguage(String version, File file) {
		m_version = version;
		m_file = file;
	}

	/**
	 * @param id the message id
	 * @return the text of the id, null if the language has no such id
	 */
	public String get(String id) {
		return m_entries.get(id);
	}

	/**
	 * Sets the text of an id; a new id is added at the end.
	 * 
	 * @param id the message id
	 * @param text the text
	 */
	public void put(String id, String text) {
		m_entries.put(id, text);
	}

	/**
	 * @return a new list of all entries (id, text) in file order
	 */
	public List<Map.Entry<String, String>> asList() {
		return filter(null, null);
	}

	/**
	 * Lists the entries whose id and text match regular expressions (whole value, case
	 * ignored).
	 * 
	 * @param idPattern the expression the id must match, null for any id
	 * @param textPattern the expression the text must match, null for any text
	 * @return a new list of the matching entries (id, text) in file order
	 */
	public List<Map.Entry<String, String>> filter(String idPattern, String textPattern) {
		// An invalid expression makes Pattern.compile throw. matches() needs the whole value to
		// match, so "ab" does not match "abc".
		Pattern id = idPattern == null ? null : Pattern.compile(idPattern, Pattern.CASE_INSENSITIVE);
		Pattern text = textPattern == null ? null : Pattern.compile(textPattern, Pattern.CASE_INSENSITIVE);
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();
		for (Map.Entry<String, String> entry : m_entries.entrySet()) {
			if ((id == null || id.matcher(entry.getKey()).matches())
					&& (text == null || text.matcher(entry.getValue()).matches())) {
				// Copies, so the list neither changes with the language nor writes through to it.
				list.add(new AbstractMap.SimpleImmutableEntry<String, String>(entry));
			}
		}
		return list;
	}

	String getVersion() {
		return m_version;
	}

	File getFile() {
		return m_file;
	}

	void setFile(File file) {
		m_file = file;
	}

	/**
	 * This is the live map, through which the manager reads and fills the language.
	 */
	Map<String, String> getEntries() {
		return m_entries;
	}

}
