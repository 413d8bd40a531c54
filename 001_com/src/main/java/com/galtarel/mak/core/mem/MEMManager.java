package com.galtarel.mak.core.mem;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A manager for the LCM/MEM, this class helps to save action logs and create deployment notifications.
 */
public final class MEMManager {

	private static final Logger LOGGER = Logger.getLogger(MEMManager.class);
	/**
	 * Marker file whose existence is the signal. It is created empty.
	 */
	private static final String UPDATE_NOTIFICATION_FILE = "refresh.mak";
	
	/**
	 * Do not instantiate this class!
	 */
	private MEMManager()
	{
	}
			
	/**
	 * Create a notification file to indicate to LCM/MEM that the meta data has been changed (different action logs have
	 * been saved among other information being updated).
	 * 
	 * @param movexSystem a movex system
	 */
	public static void createUpdateNotification(MovexSystem movexSystem) {
		File memFolder = movexSystem.getMEMFolder().toFile();
    	
    	if (isFolderAvailable(memFolder)) {      		
    		File refreshFile = new File(memFolder, UPDATE_NOTIFICATION_FILE);
    		
    		// An existing marker is left untouched. A failure to create one is only logged.
    		if (!refreshFile.exists()) {
				try {
					refreshFile.createNewFile();
				} catch (IOException e) {
					LOGGER.warn("Failed to create a deployment notification file for LCM/MEM", e);
				}
    		}
    	} 
	}
	
	/**
	 * Copy action log content to the LCM/MEM folder (for the current movex system).
	 * 
	 * @param movexSystem the online Movex system for the action log
	 * @param log the content to copy
	 * @param state the component status to set on the action log
	 */
	public static void copyToMEM(MovexSystem movexSystem, ActionLog log, String state) {
		IPath memFolder = movexSystem.getMEMFolder();

		if (isFolderAvailable(memFolder.toFile())) {
			try {
				log.setComponentStatus(state);
				
				// The copy keeps the source file's name inside the MEM folder.
				IPath logFile = memFolder.append(log.toFile().getName());
				copyAndFilter(log.toFile(), logFile.toFile());
			
				// Older systems only get the Fix/ targeted files
				if (Integer.parseInt(movexSystem.getVersion()) < 1310) {
					filterForMEM(logFile.toFile());
					
					if (LOGGER.isDebugEnabled())
						LOGGER.debug(log.getId() + " was copied to " + logFile.toOSString());
				}
			} catch (MAKException e) {
				// Failures are logged and not rethrown, so the caller never learns the copy
				// failed.
				LOGGER.warn("Failed to save action log for LCM/MEM");
			}
		}
	}

	/**
	 * Copy an action log file to the LCM/MEM folder and filter its content.
	 * 
	 * @param fromFile the source file
	 * @param toFile the destination (in the LCM/MEM folder)
	 * @throws MAKException If the file could not be copied to the destination, ex. file lock
	 */
	private static void copyAndFilter(File fromFile, File toFile) throws MAKException{
		InputStream is = null;
		try{
			XMLReader reader;
			reader = XMLReaderFactory.createXMLReader();
			// Reports xmlns attributes inside Attributes, so the handler copies the declarations
			// along with each element.
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// Makes the parser supply localName, which the handler compares against "file",
			// "filename" and "targetpath".
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			// External entities are not fetched while parsing the log.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			FilterXMLHandler handler = new FilterXMLHandler(toFile);
			reader.setContentHandler(handler);
			is = new BufferedInputStream(new FileInputStream(fromFile));
			reader.parse(new InputSource(is));
		} catch (SAXNotRecognizedException e) {
			throw new MAKException("Failed to copy (and filter) action log from " + fromFile + " to " + toFile, e);
		} catch (SAXNotSupportedException e) {
			throw new MAKException("Failed to copy (and filter) action log from " + fromFile + " to " + toFile, e);
		} catch (FileNotFoundException e) {
			throw new MAKException("Failed to copy (and filter) action log from " + fromFile + " to " + toFile, e);
		} catch (SAXException e) {
			throw new MAKException("Failed to copy (and filter) action log from " + fromFile + " to " + toFile, e);
		} catch (IOException e) {
			throw new MAKException("Failed to copy (and filter) action log from " + fromFile + " to " + toFile, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Try to make a directory for the given folder (if non is found).
	 * 
	 * @param memFolder
	 * @return true if the direcory already exists or if it was successfully created
	 */
	private static boolean isFolderAvailable(File memFolder) {
		// A path that exists as a plain file makes mkdirs fail, so this returns false.
		if ((memFolder.exists() && memFolder.isDirectory()) || memFolder.mkdirs())
			return true;
		else {
			LOGGER.error("Failed to create LCM/MEM folder (" + memFolder +")");		
			return false;
		}
	}
	
	/**
	 * Filter an action log, action log not targeted for path starting with Fix/, are removed from the action log.
	 * 
	 * @param logFile file to filter
	 * @throws MAKException
	 */
	private static void filterForMEM(File logFile) throws MAKException {
		try {
			XMLLog memLog = new XMLLog(logFile);
			Document document = memLog.load();

			// Selects every file element whose targetpath text does not start with "Fix/". This
			// includes file elements that have no targetpath at all.
			NodeList nodes = XPathAPI.selectNodeList(document, "//file[not(starts-with(targetpath/text(), 'Fix/'))]");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);

				if (n != null) {
					Node p = n.getParentNode();
					
					if (p != null)
						p.removeChild(n);
				}
			}

			memLog.save(true);
		} catch (TransformerException e) {
			// In this case the copy stays on disk unfiltered.
			LOGGER.error("Failed to filter action log for LCM/MEM", e);
		} catch (XMLLog.SaveConflictException e) {
			LOGGER.warn("Failed to save action log for LCM/MEM", e);
		} catch (MAKUtilException e) {
			throw new MAKException ("Error filtering " + logFile +" for LCM/MEM", e);
		}
	}
	
}
