package com.galtarel.mak.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utilities for property files.
 */
public final class PropertiesUtil {

	private static final Logger LOGGER = Logger.getLogger(PropertiesUtil.class);

	/**
	 * Hidden constructor.
	 */
	private PropertiesUtil() {}

	/**
	 * Loads a property file.
	 * 
	 * @param file the file
	 * @return its properties; empty when the file does not exist or cannot be read (logged)
	 */
	public static Properties load(File file) {
		Properties properties = new Properties();
		// A missing file or a directory gives empty properties and a warning, not an exception.
		if (!file.isFile()) {
			LOGGER.warn("Property file not found: " + file);
			return properties;
		}
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			properties.load(is);
		} catch (IOException e) {
			LOGGER.error("Failed to load properties from " + file, e);
		} finally {
			// Also covers a null stream when opening the file failed.
			IOUtils.closeQuietly(is);
		}
		return properties;
	}
}
