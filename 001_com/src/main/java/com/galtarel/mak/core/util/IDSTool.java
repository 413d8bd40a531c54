package com.galtarel.mak.core.util;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionIDFactory;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Utilities for running the IDS tooling
 */
public final class IDSTool {
	
	private static final Logger LOGGER = Logger.getLogger(IDSTool.class);

	/**
	 * Hidden constructor
	 */
	private IDSTool() {}
	
	/**
	 * Updates the a/n markings in modification arrays in an IFile based on 
	 * the last saved backup of the pgm and the file active in the editor.
	 * @param editedFile some java source file
	 * @throws MAKException
	 */
	public static void setActionMarkings(IFile editedFile) throws MAKException {
		try {
			if (!checkFile(editedFile)) {
				return;
			}//if
			
			ActionLog actionLog = getActionLog(editedFile);
			if (actionLog == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("No A/N set for " + editedFile + ", A/N marking skipped");
				}//if
				return;
			}//if
			
			File outputFile = File.createTempFile("AN_Marked_", null);
			Project project = Projects.getProject(editedFile);
			if (!LPD.isEnabled() || LPD.isMovexSystemDevelopment(project.getMovexSystem())) {
				copy(editedFile, outputFile);
			} else {
				IPath lastSavedFile = getLastSavedFileFrom(editedFile);
				if (!lastSavedFile.toFile().exists()) {
					throw new MAKException("Failed to run action marking tool");
				}//if
				String command = createCommand(editedFile, lastSavedFile, outputFile, actionLog);
				runActionMarkingTool(command);
			}
			
			if (LPD.isEnabled() && !LPD.isMovexSystemDevelopment(project.getMovexSystem())
					|| !LPD.isEnabled() && MAKPreferences.isProgramMarkingEnabled()) {
				setModificationArrays(outputFile);
			}//if
			
			setContents(editedFile, outputFile);
		} catch (MAKException e) {
			LOGGER.error("Failed to set A/N markings for " + editedFile, e);
			throw new MAKException("Failed to set A/N markings for " + editedFile, e);
		} catch (IOException e) {
			LOGGER.error("Failed to set A/N markings for " + editedFile, e);
			throw new MAKException("Failed to set A/N markings for " + editedFile, e);
		}//try
	}//setActionMarkings
	
	/**
	 * Checks file validities
	 * @param editedFile some Java Source file
	 * @return true if further processing can be done, false otherwise
	 */
	private static boolean checkFile(IFile editedFile) {
		//Null check
		if (editedFile == null) {
			LOGGER.error("File was null");
			return false;
		}//if
		
		//IFile exist check
		if (!editedFile.exists()) {
			LOGGER.warn(editedFile + " doesn't exist");
			return false;
		}//if
		
		return true;
	}//checkFile

	/**
	 * Sets modification array variables
	 * @param outputFile
	 * @throws MAKException
	 */
	private static void setModificationArrays(File outputFile) throws MAKException {
		try {
			ModificationArrayFactory arrayFactoryStandard = new ModificationArrayStandard();
			ModificationArrayFactory arrayFactoryMarket = new ModificationArrayMarket();
			ModificationArrayFactory arrayFactoryCustomer = new ModificationArrayCustomer();
			
			//Clean up
			arrayFactoryStandard.cleanFileContent(outputFile);
			if (!LPD.isEnabled()) {
				arrayFactoryMarket.cleanFileContent(outputFile);
				arrayFactoryCustomer.cleanFileContent(outputFile);
			}//if
			
			//Set new variables
			arrayFactoryStandard.setModificationArray(outputFile);
			if (!LPD.isEnabled()) {
				arrayFactoryMarket.setModificationArray(outputFile);
				arrayFactoryCustomer.setModificationArray(outputFile);
			}//if
		} catch (MAKException e) {
			throw new MAKException("Failed to set modification array variables", e);
		} catch (IOException e) {
			throw new MAKException("Failed to set modification array variables", e);
		}//try
	}//setModificationArrays
	
	/**
	 * Copies a source to an destination
	 * @param source IFile
	 * @param destination File
	 * @throws MAKException
	 */
	private static void copy(IFile source, File destination) throws MAKException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = source.getContents();
			os = new FileOutputStream(destination);
			IOUtils.copy(is, os);
 		} catch (IOException e) {
 			throw new MAKException("Failed to copy " + source + " to " + destination, e);
 		} catch (CoreException e) {
 			throw new MAKException("Failed to copy " + source + " to " + destination, e);
 		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}//try
	}//copy
	
	/**
	 * Updates the contents of destination IFile from source File
	 * @param destination IFile
	 * @param source
	 * @throws MAKException
	 */
	private static void setContents(IFile destination, File source) throws MAKException {
		InputStream is = null; 
		try {
			is = new BufferedInputStream(new ByteArrayInputStream(
					ResourceUtil.getContentsAsString(source).getBytes(ResourcesPlugin.getEncoding())));
			destination.setContents(is, true, true, new NullProgressMonitor());
			IOUtils.closeQuietly(is);
			destination.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (IOException e) {
			throw new MAKException("Failed to set contents in " + destination + " from " + source, e);
		} catch (CoreException e) {
			throw new MAKException("Failed to set contents in " + destination + " from " + source, e);
		} finally {
			IOUtils.closeQuietly(is);
		}//try
	}//setContents
	
	/**
	 * Replaces the last saved backup copy of a file
	 * @param editedFile newly modification 
	 * @param lastSavedFile the backup copy
	 */
	private static void updateLastModified(IFile editedFile, IPath lastSavedFile) {
		try {
			FileUtils.copyFile(editedFile.getLocation().toFile(), lastSavedFile.toFile());
		} catch (IOException e) {
			lastSavedFile.toFile().delete();
			LOGGER.error("Failed to update last used copy for " + editedFile + ", used by the A/N marking functionality", e);
		}//try
	}//updateLastModified
	
	/**
	 * Gets the ActionLog on an IFile if one is set, else null
	 * @param editedFile
	 * @return null if there is no AL set. 
	 */
	private static ActionLog getActionLog(IFile editedFile) {
		try {
			ActionID actionID = ActionIDFactory.create(editedFile.getPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER));
			if (!actionID.isValid()) {
				return null;
			}//if
			Project project = Projects.getProject(editedFile);
			if (project == null) {
				return null;
			}//if
			return ActionLogManager.getActionLog(project.getMovexSystem(), actionID.getActionLogIDString());
		} catch (CoreException e) {
			LOGGER.error("Failed to lookup A/N connected to " + editedFile, e);
			return null;
		}//try
	}//getActionLog
	
	/**
	 * Create IDSDiff command.
	 * 
	 * Example command: IDSDiff --java --clear-action \ 
	 * 		--action-number 1111111123 \
	 *  	--user-id ‘USERID’ \
	 *  	--change-date 20090401 \
	 *  	--action-description ‘A/N description’ \
	 *  	--modification-area 5 \
	 *  	--outfile ‘K:\outfilename.java’ \
	 *  	‘K:\infilename.java’
	 * 
	 * @param editedFile
	 * @param lastSavedFile
	 * @param outputFile
	 * @param actionLog
	 * @return a command that can be run externally
	 * @throws MAKException
	 */
	private static String createCommand(IFile editedFile, IPath lastSavedFile, File outputFile, ActionLog actionLog) throws MAKException {
		try {
			StringBuffer command = new StringBuffer();
			command.append(getToolPath("IDSDiff.exe"));
			command.append(" --java");
			command.append(" --clear-action");
			command.append(" --action-number");
			command.append(" \"");command.append(actionLog.getId());command.append("\"");
			command.append(" --user-id");
			command.append(" \"");command.append(MAKPreferences.getUser());command.append("\"");
			command.append(" --change-date");
			command.append(" \"");command.append(TimeAndDateUtil.getDateString("yyyyMMdd"));command.append("\"");
			command.append(" --action-description");
			command.append(" \"");command.append(escapeQuotes(actionLog.getDescription()));command.append("\"");
			command.append(" --modification-area 1");
			command.append(" --outfile");
			command.append(" \"");command.append(outputFile.getAbsolutePath());command.append("\"");
			command.append(" \"");command.append(lastSavedFile.toOSString());command.append("\"");
			command.append(" \"");command.append(editedFile.getLocation().toOSString());command.append("\"");
			return command.toString();						 
		} catch (MAKException e) {
			throw new MAKException("Failed to create IDSDiff command", e);
		}//try
	}//createCommand
	
	/**
	 * Escapes double quotes in a value
	 * @param value input
	 * @return the value with every double quote escaped with a backslash
	 */
	private static String escapeQuotes(String value) {
		String escaped = value.replaceAll("\"", "\\\\\"");
		return escaped;
	}//escapeQuotes
	
	/**
	 * Gets the path to an external tool
	 * @param toolName found in the plugins Tools directory
	 * @return the path to the tool
	 * @throws MAKException
	 */
	private static String getToolPath(String toolName) throws MAKException {
		try {
			URL [] fileURLs = FileLocator.findEntries(MAKCorePlugin.getDefault().getBundle(), new Path("tools").append(toolName));	
			if (fileURLs != null && (fileURLs.length == 1 || (LPD.isEnabled() && fileURLs.length >= 1))) {
				int index = 0;
				if (LPD.isEnabled()) {
					index = fileURLs.length - 1;
				}//if
				IPath path = new Path(FileLocator.resolve(fileURLs[index]).getPath());
				if (path.toFile().exists()) {
					return path.toOSString();
				} else {
					LOGGER.error("Not a valid path=" + path);
				}//if
			}//if
		} catch (IOException e) {
			LOGGER.error(e);
		}//try
		
		throw new MAKException("Failed to find path to IDSDiff tool");
	}//getToolPath
	
	/**
	 * Runs the external IDSDiff tool 
	 * @param command the IDSDiff command
	 * @throws MAKException
	 */
	private static void runActionMarkingTool(String command) throws MAKException {		
		ExternalProgram pgm = new ExternalProgram(command);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Running:\n" + pgm.toString());
		}//if
		
		int exitCode = pgm.execute();
		if (exitCode == 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("IDSDiff run successfully. No difference found\n" + command);
			}//if
		} else if (exitCode == 1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("IDSDiff run successfully. Differences found\n" + command);
			}//if
		} else {
			throw new MAKException("Failed to run IDS tooling:\n" +
					"Exit code:" + exitCode + "\n" +
					"Cmd: " + command + "\n" +
					"Out: " + pgm.getOutContent() + "\n" +
					"Err: " + pgm.getErrContent());
		}//if
	}//runActionMarkingTool
	
	/**
	 * Gets the path of the last saved backup copy of editedFile
	 * @param editedFile
	 * @return the backup file path
	 * @throws MAKException
	 */
	private static IPath getLastSavedFileFrom(IFile editedFile) throws MAKException {
		try {
			Project project = Projects.getProject(editedFile);
			String envName = project.getEnvironmentProject().getName();
			String cmpName = Projects.getComponentName(editedFile.getProject());
			IPath lastSavedFile = LPD.getBackupFilePath(envName, cmpName, editedFile);
			return lastSavedFile;
		} catch (MAKException e) {
			throw new MAKException("Failed to find the last saved file for " + editedFile);
		}//try
	}//getLastSavedFileFrom
	
	/**
	 * Sets the action markings on all files in program entity containers in a project
	 * @param project
	 * @throws MAKException
	 */
	public static void setActionMarkings(Project project) throws MAKException {
	       for (Component component : project.getComponents()) {
	            for (EntityContainer entityContainer : component.getEntityContainers()) {
	                if (entityContainer instanceof ProgramEntityContainer) {
	                    for (Entity entity : entityContainer.getEntities()) {
	                        setActionMarkings(entity.getFileResource());
	                    }//for
	                }//if
	            }//for
	        }//for
	}//setActionMarkings
	
	/**
	 * Clears all action markings in an file
	 * @param currentFile
	 * @throws MAKException
	 */
	public static void clearActionMarkings(IFile currentFile) throws MAKException {
		try {
			File tempFile = createTempFile(currentFile);
			String cmd = createClearActionsCmd(currentFile, tempFile.getParentFile());
			runClearActionMarkingTool(cmd);
			if (!tempFile.exists()) {
				throw new MAKException("Temp file was not created!");
			}//if
			setModificationArrays(tempFile);
			setContents(currentFile, tempFile);
			removeTempFileStructure(tempFile);
			updateLastModified(currentFile, getLastSavedFileFrom(currentFile));
		} catch (MAKException e) {
			throw new MAKException("Failed to clear A/N markings in " + currentFile, e);
		}//try
	}//clearActionMarkings
	
	/**
	 * Runs the clear A/N IDS tool
	 * @param command
	 * @throws MAKException
	 */
	private static void runClearActionMarkingTool(String command) throws MAKException {		
		ExternalProgram pgm = new ExternalProgram(command);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Running:\n" + pgm.toString());
		}//if
		int exitCode = pgm.execute();
		if (exitCode != 0) {
			throw new MAKException("Failed to run IDS tooling:\n" +
					"Exit code:" + exitCode + "\n" +
					"Cmd: " + command + "\n" +
					"Out: " + pgm.getOutContent() + "\n" +
					"Err: " + pgm.getErrContent());
		}//if
	}//runClearActionMarkingTool
	
	/**
	 * Removes the structure of a temporary directory
	 * @param tempFile
	 */
	private static void removeTempFileStructure(File tempFile) {
		tempFile.delete();
		tempFile.getParentFile().delete();
	}//removeTempFileStructure

	/**
	 * Creates command to clear all A/N from a file
	 * @param  currentFile
	 * @param  outputDir
	 * @return the command
	 * @throws MAKException 
	 */
	private static String createClearActionsCmd(IFile currentFile, File outputDir) throws MAKException {
		try {
			String pgmName = parsePgmName(currentFile);
			StringBuffer command = new StringBuffer();
			command.append(getToolPath("CmdIDSActionMarkRemover.exe"));
			command.append(" -ID"); command.append(" \"");command.append(currentFile.getLocation().toFile().getParentFile().getAbsolutePath());command.append("\"");
			command.append(" -OD"); command.append(" \"");command.append(outputDir.getAbsolutePath());command.append("\"");
			command.append(" -FM"); command.append(" ");command.append(pgmName);
			command.append(" -TM"); command.append(" ");command.append(pgmName);
			return command.toString();
		} catch (MAKException e) {
			throw new MAKException("Failed to create clear actions command for " + currentFile, e);
		}
	}//createClearActionsCmd

	/**
	 * Creates a temporary file
	 * @param currentFile
	 * @return
	 */
	private static File createTempFile(IFile currentFile) {
		String tempDirStr = System.getProperty("java.io.tmpdir");
		if (tempDirStr == null) {
			tempDirStr = "c:\\temp";
		}
		File tempFile = new File(new File(new File(tempDirStr),
				System.currentTimeMillis()+""), currentFile.getName());
		tempFile.getParentFile().mkdirs();
		return tempFile;
	}//createTempFile
	
	/**
	 * Gets the program name without extension from an IFile
	 * @param currentFile
	 * @return
	 */
	private static String parsePgmName(IFile currentFile) {
		return currentFile.getLocation().removeFileExtension().lastSegment();
	}//parsePgmName
}//IDSTool
