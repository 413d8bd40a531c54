package com.galtarel.mak.core.util.language;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.PropertiesUtil;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the standard message patterns of each language in a property file (keys
 * <code>&lt;language code&gt;.&lt;message type&gt;</code>), by default <code>stdmsg.properties</code>
 * in the local MAK data folder.
 */
public final class StdMsgFormatFactory {

	private static final String STORE_FILE = "stdmsg.properties";

	/**
	 * Hidden constructor.
	 */
	private StdMsgFormatFactory() {}

	/**
	 * Gets the standard messages of a language.
	 * 
	 * @param file the property file, null for the default one
	 * @param langCode the language code
	 * @return the standard messages; the default ones for the types that have no stored pattern
	 */
	public static StdMsgFormat getFormat(File file, String langCode) {
		// A missing or unreadable file gives no stored patterns.
		Properties properties = PropertiesUtil.load(file == null ? getStoreFile() : file);
		StdMsgFormat format = new StdMsgFormat();
		// Only known types are read. Other keys of the language are ignored.
		for (String type : StdMsgFormat.getTypes()) {
			String pattern = properties.getProperty(langCode + "." + type);
			if (pattern != null) {
				format.addPattern(type, pattern);
			}
		}
		return format;
	}

	/**
	 * Stores the standard messages of a language in the default property file.
	 * 
	 * @param format the standard messages
	 * @param langCode the language code
	 * @throws MAKException when the file cannot be written
	 */
	public static void store(StdMsgFormat format, String langCode) throws MAKException {
		File file = getStoreFile();
		// Loads the existing file first, because the whole file is rewritten. This keeps the
		// patterns of other languages.
		Properties properties = PropertiesUtil.load(file);
		format.store(properties, langCode);
		OutputStream os = null;
		try {
			// A missing folder or a read-only file ends up as a MAKException.
			os = new BufferedOutputStream(new FileOutputStream(file));
			// Properties.store writes ISO 8859-1 with escapes, and a comment line with the date
			// under the title.
			properties.store(os, "MAK standard messages");
		} catch (IOException e) {
			throw new MAKException("Failed to store the standard messages in " + file, e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	private static File getStoreFile() {
		return new File(MAKPreferences.getLocalDataFolder(), STORE_FILE);
	}
}
