/*
 * Imports a list of chosen local files into a workspace folder. Each file is copied, turned into
 * XML, or collected for database-interface generation, depending on its type. importResources
 * walks the list and classifies each file with getType, using the file extension, the package name
 * read from source or bytecode, or marker strings in XML. Zip files are first extracted to a temp
 * folder and their entries are then sent through processFile. Database-interface files and their
 * guessed partner files are gathered in one name-keyed map that these calls share, and processDBIs
 * reads that map once every file is done. Choices the user makes in the language and class-folder
 * dialogs are kept in fields for the rest of the run.
 */
package com.galtarel.mak.ui.wizards.importlocal;

import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.out.OUTXmlBuilder;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.ui.common.dialogs.FolderSelectionDialog;
import com.galtarel.mak.ui.common.dialogs.LngCodeSelectionDialog;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class LocalImportInstruction {

	/**
	 * Type codes returned by getType and routed on by processFile; the code only compares them for
	 * equality, so the values just need to stay distinct.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_OUT_JAVA = 0;
	public static final int TYPE_OUT_XML = 1;
	public static final int TYPE_PGM = 3;
	public static final int TYPE_DB_XML = 4;
	public static final int TYPE_DB_CLASS = 5;
	public static final int TYPE_DB_JAVA = 8;
	public static final int TYPE_LNG = 6;
	public static final int TYPE_DS_JAVA = 9;
	public static final int TYPE_VIEW_XML = 10;
	public static final int TYPE_TEMPFIX = 11;
	public static final int TYPE_FH = 12; //field help
	public static final int TYPE_DS_XML = 13;

  	private static final Logger LOG = Logger.getLogger(LocalImportInstruction.class);

  	/**
  	 * Lazily set by getTempExtractionLocation and shared by every instance. Nothing here clears
  	 * the folder, so files extracted earlier stay there and getViewDefClassFile may find them.
  	 */
  	private static IPath m_tempExctractionLocation;

  	/**
  	 * Passed to the out-interface builder in buildOutXML. generateDBIXML reads its classpath from
  	 * the target project's own system instead.
  	 */
  	protected MovexSystem m_movexSystem;

	/**
	 * Handled in list order. Order matters for database files: once a file's partners are put in
	 * the map, a later selected partner with the same name is not guessed again.
	 */
	private final List<File> m_fileSystemObjects;
	/**
	 * getTargetFolder casts this to IFolder without a check, so it has to be a folder; createFile
	 * returns null otherwise.
	 */
	private final IResource m_targetFolder;
	private final LocalImportPage m_importPage;
	/**
	 * Set only when the user ticks apply-to-all in the language dialog. After that, field help
	 * files in this run get this code with no dialog.
	 */
	private String m_selectedLngCode;
	/**
	 * Remembered like the language code, but reused only while the needed class file exists
	 * beneath it.
	 */
	private IPath m_selectedClassFolder;

	/**
	 * Only stores references; nothing is read or imported until importResources is called.
	 */
	protected LocalImportInstruction(List<File> fileSystemObjects, LocalImportPage importPage,
										IResource targetResource, MovexSystem movexSystem) {
		m_movexSystem = movexSystem;
		m_fileSystemObjects = fileSystemObjects;
		m_targetFolder = targetResource;
		m_importPage = importPage;
	}

	public final boolean importResources() {

		// Once false, result stays false. Because it is tested first in each &&, any later file is
		// still classified but no longer processed.
		boolean result = true;

		// keep track of db sources encoutered so that we can create them when
		// all
		// files have been imported.
		Map<String, File> dbis = new HashMap<String, File>();

		Iterator<File> fileIterator = m_fileSystemObjects.iterator();

		m_importPage.setMessage("Please wait while processing imports.");
		try {
			// The matching stop sits in the finally block, so the IMPORT timer closes on an early
			// return or an exception as well.
			Profiler.start("IMPORT", "Import to Local");

			while (fileIterator.hasNext()) {
				File fileSystemObject = (File) fileIterator.next();
				int type = getType(fileSystemObject);

				// One file that cannot be classified aborts the whole import. Files already
				// handled in earlier rounds stay imported.
				if (type == TYPE_UNKNOWN) {
					m_importPage.setMessage("Unable to identify entity type for \"" + fileSystemObject.getName() + "\"", IMessageProvider.ERROR);
					String msg = "Unable to identify entity type for \"" + fileSystemObject.getName() + "\""
									+ "\n\nImport to Local supports the following types:"+
									"\n\nPrograms (.java)" +
									"\nLanguages (.xml)" +
									"\nData Structures (.xml, .java)" +
									"\nView definitions (.xml, .mvx + .class)" +
									"\nOut Interfaces (.xml, .java)" +
									"\nDatabase Interfaces (.xml, .java, .class)" +
									"\nField Helps (.xml)" +
									"\nTemp Fixes (.zip)";
					MessageDialog.openError(m_importPage.getShell(), "Error", msg );
					return false;
				}

				// A temp fix zip is extracted, and each entry runs through processFile with the
				// same database map.
				if (type == TYPE_TEMPFIX) {
					// traverse tempfix and extract java/class
					result = result && processTempFix(dbis, fileSystemObject);
				} else {
					result = result && processFile(dbis, fileSystemObject, type);
				}

				Profiler.trace("Processed " + fileSystemObject);
			}

			// enable busy cursor for build process and processDBIs
			Display display = Display.getDefault();
			// The busy cursor is created only after the file loop, so it covers just
			// database-interface generation. The same instance is handed to resetCursor later so
			// it can be restored.
			Cursor busy = new Cursor(display, SWT.CURSOR_WAIT);
			m_importPage.setBusyCursor(display, busy);

			m_importPage.setMessage("Building..");
			// Skipped when an earlier file failed. With an empty map it returns true.
			result =  (result && processDBIs(dbis));

			// The page is marked complete only on full success; otherwise the last error message
			// set during processing stays shown.
			if (result) {
				m_importPage.setMessage(null);
				m_importPage.setPageComplete(true);
			}

			m_importPage.resetCursor(display, busy);

			return result;

		} finally {
			Profiler.stop("IMPORT");
		}

	}

	/**
	 * Returns false without importing when no relative path can be found, which happens when a
	 * view definition's class file is missing or a field help language is not chosen.
	 */
	private boolean processFile(Map<String, File> dbis, File fileSystemObject, int type) {

		//Get the additional path. e.g com/movex or rsp or sl
		IPath relativeTargetPath = getRelativeTargetPath(fileSystemObject, type);

		// Database class files go under the project's bin folder and every other type under the
		// import folder. The folder is made even for types whose builders compute their own file
		// location.
		if (relativeTargetPath != null) {

			//Get the folder to import to.
			IFolder targetFolder = getTargetFolder(relativeTargetPath, (type == LocalImportInstruction.TYPE_DB_CLASS ? true : false));

			boolean result = false;

			// Java out interfaces and data structures are converted to XML instead of copied, a
			// data structure XML is copied under mvx/app/ds, and all other types are copied as
			// they are by the page.
			if (type == TYPE_OUT_JAVA) {
				result = buildOutXML(fileSystemObject, relativeTargetPath);
			} else if ( type == TYPE_DS_JAVA ) {
				result = buildDSXML(fileSystemObject, relativeTargetPath);
			} else if ( type == TYPE_DS_XML ) {
				result = createDSXML(fileSystemObject, relativeTargetPath);
			}else {
				result = m_importPage.importFile(fileSystemObject, targetFolder);
			}

			//Here we try to guess the other files that might be required
			if (isDB(type)) {

				// Partner handling runs first in the &&, so partners are still imported and
				// recorded even when the file itself failed to import.
				result = doDBSpecificProcessing(dbis, targetFolder, fileSystemObject, type) && result;
			}

			return result;
		}
		return false;
	}

	/**
	 * Records the file in the map under its simple name. The first time a name is seen, it also
	 * imports and records any guessed partner file that exists on disk. For example,
	 * .../def/d18.class leads to .../dta/18.class and .../dta/18$Inst.class.
	 */
	private boolean doDBSpecificProcessing(Map<String, File> dbis, IFolder targetFolder,
			File fileSystemObject, int type) {

		boolean result = true;

		//We have received dsd18.xml or d18.class (on build to local).
		// Guess the dti18.class or dta18.class regardless of if the file were actually selected for import or not.
		String name = fileSystemObject.getName();

		// A name already in the map, whether selected earlier or added as an earlier file's
		// partner, is skipped, so its partners are not imported twice.
		if (!dbis.containsKey(name)) {

			dbis.put(name, fileSystemObject);

			//Should have the dti file as well. Guess.
			List<File> otherFiles = guessOtherDBIFiles(name, fileSystemObject);

			if ( otherFiles.size() > 0 ) {

				Iterator<File> it = otherFiles.iterator();
				while (it.hasNext()) {

					File f = it.next();

					if (f.exists()) {

						dbis.put(f.getName(), f);
						// The partner's folder comes from its own package, read from its content,
						// with the selected file's type deciding bin or not. After one partner
						// import fails, later partners are still recorded but no longer imported.
						IFolder newTargetFolder = getTargetFolder(getRelativeTargetPath(f,type), (type == LocalImportInstruction.TYPE_DB_CLASS ? true : false));

						//Import the file. Some projects does not have the java source for the dti.
						result = result && m_importPage.importFile(f, newTargetFolder);
					}
				}
			}
		}

		return result;
	}

	/*
	 * Guesses the counterpart files of a database interface, looking in
	 * either the def or the dta folder.
	 */
	private List<File> guessOtherDBIFiles(String name, File dbiFile) {

		// Works on the parent folder's absolute path and maps def to dta or dta to def. When both
		// words appear, the def branch wins.
		String dbiFilePath = dbiFile.getParentFile().getAbsolutePath(); 	//.../dta or .../def

		//Could be dbb/def, dgb/def etc...
		boolean isDefFolder = dbiFilePath.indexOf("def") > 0;
		boolean isDtaFolder = dbiFilePath.indexOf("dta") > 0;

		List<File> possibleFiles = new ArrayList<File>();

		if ( isDefFolder || isDtaFolder ) {

			if ( isDefFolder ) {

				// The regex replaces def only as a whole word, ignoring case. For example,
				// /x/dbb/def becomes /x/dbb/dta, while a segment such as default is left as it is.
				String dtaFilePath = dbiFilePath.replaceAll("(?i)\\bdef\\b", "dta");
				// A def name drops its leading character, so d18.class becomes 18.class.
				String dtaFileName = name.substring(1);

				possibleFiles.add(new File(dtaFilePath, dtaFileName));

				if ( name.endsWith(".class")) {
					// For class files, the inner class in the dta folder is also expected, for
					// example 18$Inst.class.
					possibleFiles.add(new File(dtaFilePath, dtaFileName.substring(0, dtaFileName.lastIndexOf('.')) + "$Inst.class"));
				}

			} else if ( isDtaFolder ) {

				String defFilePath = dbiFilePath.replaceAll("(?i)\\bdta\\b", "def");
				// A dta name gains a leading d, so 18.class becomes d18.class. Its $Inst partner
				// is looked for in the same dta folder.
				String defFileName = "d" +name;

				possibleFiles.add(new File(defFilePath, defFileName));

				if ( name.endsWith(".class")) {
					possibleFiles.add(new File(dbiFilePath, name.substring(0, name.lastIndexOf('.')) + "$Inst.class"));
				}
			}
		}

		return possibleFiles;
	}

	/**
	 * Produces an XML file named after the Java file, for example Abc.java becomes Abc.xml, under
	 * the import folder plus the package path. The data structure container generates its content
	 * from the source on disk.
	 */
	private boolean buildDSXML(File javaFile, IPath targetPath) {

		IProgressMonitor monitor = new NullProgressMonitor();
		DataStructureEntityContainer dsContainer = new DataStructureEntityContainer();
		try {
			IFile localFile = createFile(javaFile.getName().replaceAll("java", "xml"), targetPath, false, monitor);

			if ( !localFile.exists() ) {

				//This will make sure that we use the same generator for producing the xml. Using the builder writes to file as part of generating.
				//So we can't really use the same algorithm for e.g. out.
				localFile.create(new ByteArrayInputStream(new byte[0]), true, monitor);
			}

			// The container reads the Java source from its absolute OS path and writes the
			// generated XML into localFile.
			dsContainer.setXMLFileContent(Path.fromOSString(javaFile.getAbsolutePath()), localFile, monitor);

		} catch (MAKException e ) {
			LOG.error("Failed creating XML from java DataStructure.", e);
			return false;
		} catch (CoreException e) {
			LOG.error("Failed creating XML from java DataStructure.", e);
			return false;
		} finally {
			// Runs in finally, so the trace is written on failure too.
			Profiler.trace("Built DS xml from " + javaFile);
		}

		return true;
	}

	private boolean createDSXML(File xmlFile, IPath targetPath) {

		InputStream xmlIn = null;

		try {
			// For this type getRelativeTargetPath gives ".", so the copy lands in mvx/app/ds below
			// the import folder.
			IFile localFile = createFile(xmlFile.getName(), targetPath.append("mvx").append("app").append("ds"), false, new NullProgressMonitor());

			if ( !localFile.exists() ) {

				// setContents needs an existing file, so an empty one is created first.
				localFile.create(new ByteArrayInputStream(new byte[0]), true, new NullProgressMonitor());
			}

			xmlIn = new BufferedInputStream( new FileInputStream( xmlFile ) );
			// force is false, so the workspace refuses the write if the file is out of sync with
			// the disk. That surfaces as the CoreException caught below.
			localFile.setContents(xmlIn, false, false, new NullProgressMonitor());

		} catch (CoreException e) {
			LOG.error("Failed import " + xmlFile.getName(), e);
			return false;
		} catch (IOException e) {
			LOG.error("Failed import " + xmlFile.getName(), e);
			return false;
		} finally {
			IOUtils.closeQuietly(xmlIn);
		}

		return true;
	}

	/**
	 * Parses the Java out interface and builds the XML model tree. The tree is marshalled to bytes
	 * in memory, and only then is the workspace file replaced. Any error before that point leaves
	 * an existing XML file as it was.
	 */
	private boolean buildOutXML( File javaOutInterface, IPath targetPath ) {

		InputStream in = null;
		ByteArrayOutputStream out = null;
		IProgressMonitor monitor = new NullProgressMonitor();
		IFile localFile = null;

		try {

			OUTXmlBuilder builder = new OUTXmlBuilder( m_movexSystem );
			in = new BufferedInputStream( new FileInputStream( javaOutInterface ), 4096 );

			// A parse failure shows a generic page error; the details go to the log only.
			if( !builder.parse( in ) ) {

				m_importPage.setMessage( "Unable to generate Out Interface. View log for more information.", IMessageProvider.ERROR );
				String msg = "Failed to parse file " + javaOutInterface.toString() + ".";
				LOG.error(msg);
				return false;
			}

			Base base = builder.buildXml( monitor );

			if( base == null ) {

				m_importPage.setMessage( "Unable to generate Out Interface. View log for more information.", IMessageProvider.ERROR );
				String msg = "Failed to build xml for file " + javaOutInterface.toString() + ".";
				LOG.error(msg);
				return false;
			}

			// The context is built from the XML model package through this class's own class
			// loader.
			JAXBContext context = JAXBContext.newInstance( "com.galtarel.mak.fom.xml", getClass().getClassLoader() );
			Marshaller marshaller = context.createMarshaller();
			out = new ByteArrayOutputStream();
			// These are the standard JAXB property names for output encoding and indented output.
			marshaller.setProperty( "jaxb.encoding", "UTF-8" );
			marshaller.setProperty( "jaxb.formatted.output", Boolean.TRUE );
			marshaller.marshal( base, out );

			// Any existing file is deleted before create, because IFile.create fails when the file
			// already exists.
			localFile = createFile(javaOutInterface.getName().replaceAll("java", "xml"),targetPath, false, monitor);

			// delete existing
			localFile.delete( true, false, new NullProgressMonitor() );
			in = new ByteArrayInputStream( out.toByteArray() );
			localFile.create( in, true, monitor );

		} catch( IOException e ) {

			String msg = "Could not read file " + javaOutInterface.toString() + ".";
			LOG.error(msg, e);
			m_importPage.setMessage( "Unable to generate Out Interface. View log for more information.", IMessageProvider.ERROR );
			return false;

		} catch( JAXBException e ) {

			String msg = "Could not write XML for " + javaOutInterface.toString() + ".";
			LOG.error(msg, e);
			m_importPage.setMessage( "Unable to generate Out Interface. View log for more information.", IMessageProvider.ERROR );
			return false;

		} catch( CoreException e ) {

			LOG.error("Error building out XML for " + javaOutInterface, e);
			m_importPage.setMessage( "Unable to generate Out Interface. View log for more information.", IMessageProvider.ERROR );
			return false;

		} finally {

			IOUtils.closeQuietly( in );
			IOUtils.closeQuietly( out );
			Profiler.trace("Built OUT xml from " + javaOutInterface); 
		}

		return true;
	}

	/***************************************************************
	 * Generates the XML for every database interface whose parts are
	 * all available.
	 ***************************************************************/
	private boolean processDBIs(Map<String, File> dbis)  {

		// result is overwritten by each generation, so it holds only the last outcome. The final
		// value is decided by the missing set below.
		boolean result = true;
		boolean doBuild =  false;
		// A TreeSet keeps the names in the error message sorted and without duplicates.
		Set<String> missingToBuild = new TreeSet<String>();
		// For each interface name, records which of the def, dta and $Inst parts have been seen
		// across all map entries.
		Map<String, boolean[]> dbiParts = new HashMap<String, boolean[]>();

		Iterator<String> dbiIterator = dbis.keySet().iterator();

		String dbiName = "";

		while (dbiIterator.hasNext()) {

			String fileName = (String) dbiIterator.next();

			boolean isJava = false;

			if (fileName.endsWith(".java")) {

				isJava = true;
			}

			dbiName = getDBIName(fileName);

			// Parts only ever turn true. So once an interface is complete, every later map entry
			// of the same interface triggers generation again, and HashMap order decides which
			// entry that is.
			doBuild = isReadyToGenerate(dbis, dbiParts, fileName, isJava, dbiName);

			if (doBuild) {

				result = generateDBIXML(dbiName);

				// A name added after a failed or not-yet-ready entry is removed only by a later
				// successful generation.
				if(result) {
					missingToBuild .remove(dbiName);
				} else {
					missingToBuild .add(dbiName);
				}
			} else {

				missingToBuild .add(dbiName);
			}
		}

		// Any name still in the set makes the whole step fail and lists the names.
		if (!missingToBuild.isEmpty()) {
			result = false;
			setMissingDBIFileMessage(missingToBuild);

		}

		return result;
	}

	/***************************************************************
	 * Sets information of missing db interface files needed to build db xml.
	 ***************************************************************/
	private void setMissingDBIFileMessage(Set<String> missingToBuild) {

		// Example: for {18, 20} the message reads "...database interfaces: 18, 20. Please...".
		StringBuffer msg = new StringBuffer();
		msg.append("Unable to generate XML for database interface");

		if (missingToBuild.size() > 1) {
			msg.append("s");
		}

		msg.append(": ");

		Iterator<String> iter = missingToBuild.iterator();

		while (iter.hasNext()) {
			msg.append(iter.next() + ", ");
		}

		// Cuts the trailing ", ". The set is never empty here, so at least two characters exist.
		msg.delete(msg.length() - 2, msg.length());
		msg.append(". Please import the using the dta file only or both def and dta files.\n");

		m_importPage.setMessage(msg.toString(), IMessageProvider.ERROR);
	}

	/**
	 * Builds a classpath string from the project's classpath entries, puts the import folder and
	 * its sibling bin folder in front, and runs the generator. The generator writes <name>.xml
	 * directly in the import folder.
	 */
	private boolean generateDBIXML(String dbiName) {

		boolean result = false;

		StringBuffer classPath = new StringBuffer();
		try {
			DatabaseInterfaceEntityContainer dbContainer = new DatabaseInterfaceEntityContainer();

			Project proj = Projects.getProject(m_targetFolder.getProject());

			M3ClassPathEntry[] classPaths = proj.getMovexSystem().getClasspath();
			classPath.append(dbContainer.generateClasspath(0, classPaths));
			// The path is inserted just after the first quote. Example with separator ';': "a;b"
			// becomes "<target>;a;b". With no quote, indexOf gives -1 and the insert lands at
			// position 0.
			classPath.insert(classPath.indexOf("\"") + 1, m_targetFolder.getLocation().toFile().getAbsolutePath() + File.pathSeparator);

			// bin sits beside the import folder on disk, for example /ws/proj/src gives
			// /ws/proj/bin.
			String binFolderPath = m_targetFolder.getLocation()
												 .removeLastSegments(1)
												 .append("bin")
												 .toFile()
												 .getAbsolutePath();

			// Inserted after the target folder, so the final order is "<bin>;<target>;a;b".
			classPath.insert(classPath.indexOf("\"") + 1, binFolderPath + File.pathSeparator);

			FileObject importedFile = new JavaFileObject(null,  new Path(dbiName + ".xml"), null);
			// The path "." places the XML directly in the import folder.
			IFile localFile = createFile(dbiName + ".xml", new Path("."), false, new NullProgressMonitor());

			dbContainer.callGenerator(classPath.toString(), importedFile, localFile, new NullProgressMonitor());

			result = true;

		} catch (MAKException e) {
			m_importPage.setMessage("Unable to import " + dbiName + ". \nCheck logg file for more information", IMessageProvider.ERROR);
			LOG.error("Failed to generate DBI xml for " + dbiName, e);
			result= false;
		}

		return result;
	}

	/**
	 * For one file name, checks whether three compiled parts exist under bin: d<name>.class in the
	 * def folder, and <name>.class and <name>$Inst.class in the dta folder. The file itself counts
	 * as present. The findings are merged into dbiParts.
	 */
	private boolean isReadyToGenerate( Map<String, File> dbis, Map<String, boolean[]> dbiParts,
										String fileName, boolean isJava, String dbiName) {

		boolean doBuild;

		// generate object name from ds and dti
		if (fileName.startsWith("d")) {

			// def database java files found
			IPath relativeTargetPath = getRelativeTargetPath(dbis.get(fileName), TYPE_OUT_JAVA);

			// The type argument has no effect for java and class files; the path comes from the
			// file's own package. Swapping the last segment turns a/db/def into a/db/dta.
			relativeTargetPath = relativeTargetPath.removeLastSegments(1);
			relativeTargetPath = relativeTargetPath.append("dta");

			IFolder dtaTargetFolder = getTargetFolder(relativeTargetPath, true);

			File dtaFile = dtaTargetFolder.getLocation()
										   .append( dbiName + ".class" )
										   .toFile();

			File dtaIFile = dtaTargetFolder.getLocation()
										   .append( dbiName + "$Inst.class" )
										   .toFile();

			// The def part counts as present because this file is the def.
			doBuild = trackAvailableDBIFiles(dbiParts, dbiName, true, dtaFile.exists(), dtaIFile.exists());

		} else {

			// assumption case somewhere else: either dta18.java or dti18.java.
			boolean dtaFileExists = false;
			boolean dtaIFileExists = false;

			IPath relativeTargetPath = getRelativeTargetPath(dbis.get(fileName), TYPE_OUT_JAVA);

			IFolder dtaTargetFolder = getTargetFolder(relativeTargetPath, true);

			// A $ after the first character marks the $Inst class. It counts as present, and only
			// the plain dta class is checked.
			if (fileName.indexOf("$") > 0) { // is dti

				File dtaFile = dtaTargetFolder.getLocation()
											   .append( dbiName + ".class" )
											   .toFile();

				dtaFileExists = dtaFile.exists();
				dtaIFileExists = true;

			} else {

				File dtaIFile = dtaTargetFolder.getLocation()
											   .append( dbiName + "$Inst.class" )
											   .toFile();

				// Else, if we are importing db java files to local.. assume
				// that everything is ok...
				if (!isJava) {
					// A dta class file needs its $Inst class compiled on disk, while a dta Java
					// source counts the $Inst part as present.
					dtaIFileExists = dtaIFile.exists();
				} else {
					dtaIFileExists = true;
				}

				dtaFileExists = true;

			}

			relativeTargetPath = relativeTargetPath.removeLastSegments(1);
			// Turns a/db/dta into a/db/def. The def class is always looked for in compiled form,
			// even when the imported file is a Java source.
			relativeTargetPath = relativeTargetPath.append("def");

			IFolder defTargetFolder = getTargetFolder(relativeTargetPath, true);

			File defFile = defTargetFolder.getLocation()
											.append( "d" + dbiName + ".class")
											.toFile();

			boolean defFileExists = defFile.exists();
			doBuild = trackAvailableDBIFiles(dbiParts, dbiName, defFileExists, dtaFileExists, dtaIFileExists);
		}

		return doBuild;
	}

	/**
	 * Examples: d18.class gives 18, 18$Inst.class gives 18, and 18.java gives 18. A def or dta
	 * name must contain a '.', or substring throws.
	 */
	private String getDBIName(String fileName) {

		String dbiName = null;

		if (fileName.startsWith("d")) { //def
			dbiName = fileName.substring(1, fileName.indexOf('.'));
		} else if (fileName.indexOf("$") > 0) { //dti
			dbiName = fileName.substring(0, fileName.indexOf('$'));
		} else { //dta
			dbiName = fileName.substring(0, fileName.indexOf('.'));
		}

		return dbiName;
	}

	/**
	 * parts[0] is def, parts[1] is dta and parts[2] is $Inst. Each is OR-ed with earlier calls, so
	 * it never turns back to false. Returns true once all three have been seen.
	 */
	private boolean trackAvailableDBIFiles(Map<String, boolean[]> dbiParts,
			String dbiName, boolean defFileExists, boolean dtaFileExists, boolean dtaIFileExists) {

		boolean[] parts = dbiParts.get(dbiName);

		if (parts == null) {
			parts = new boolean[3];
		}

		parts[0] = defFileExists || parts[0];
		parts[1] = dtaFileExists || parts[1];
		parts[2] = dtaIFileExists || parts[2];

		dbiParts.put(dbiName, parts);

		if (parts[0] == true && parts[1] == true && parts[2] == true) {
			return true;
		} else {
			return false;
		}
	}

	public static int getType(File file) {
		if (file.getName().endsWith("java")) {
        	// Java and class files get their type from their package path, read from the source
        	// text or parsed from the bytecode.
        	IPath packagePath = getPackageFromJava(file);
            return getTypeFromPackagePath(packagePath, file.getName());
		} else if (file.getName().endsWith("class")) {
			IPath packagePath = getPackageFromClass(file);
            return getTypeFromPackagePath(packagePath, file.getName());
		} else if ( file.getName().endsWith("xml") ) {
			return getXMLType(file);
		} else if ( file.getName().endsWith(".zip") && isTempFixFile(file) ) {
			return TYPE_TEMPFIX;
		} else {
			return TYPE_UNKNOWN;
		}
	}

	/**
	 * Reads the whole file into a string and tests marker strings in a fixed order, where the
	 * first match wins. For example, a file with both OutDatas and Type="Table" is an out XML. A
	 * marker at offset 0 is not counted, since indexOf must be above 0.
	 */
	private static int getXMLType(File file) {

		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream( new FileInputStream( file ));
			String content =  IOUtils.toString( bis );

			if ( content.indexOf("OutDatas") > 0 ) { //Out xml.
				return TYPE_OUT_XML;
			} else if ( isDBI(content) ) { // <lmc:def>
				return TYPE_DB_XML;
			} else  if ( content.indexOf("mneVersion") > 0 ) { //Is ViewDefinition
				return TYPE_VIEW_XML;
			} else if (isLanguage(content, file)){
				return TYPE_LNG;
			} else if (isFieldHelp(content)){
				return TYPE_FH;
			} else if ( content.indexOf("<Root ClassFile") > 0 && content.indexOf("ClassType=\"DS\"" ) > 0 ){
				return TYPE_DS_XML;
			}

			return TYPE_UNKNOWN;

		} catch( IOException e ) {
			// A read error is logged and the file reports as unknown.
			LOG.error("Failed to get XML type for " + file, e);
		} finally {
			IOUtils.closeQuietly( bis );
		}

		return TYPE_UNKNOWN;
	}


	/**
	 * Any one of the three markers is enough.
	 */
	private static boolean isDBI(String content) {
		if(	content.indexOf("Type=\"View\"") > 0 ||
				content.indexOf("Type=\"Table\"") > 0 ||
				content.indexOf("table.columns") > 0 ) {
			return true;
		}
		return false;
	}

	private static boolean isFieldHelp(String content) {
		if( content.indexOf("<fh:FieldHelpID>") > 0 || content.indexOf("<mne:fieldHelp ") > 0 ){
			return true;
		}
		return false;
	}


	/**
	 * Looks for a root tag built from the file name, or the fixed CSYMMC tag. Names of eight or
	 * more characters use their first eight in upper case, so custmast.xml gives <db:CUSTMAST. A
	 * shorter name is used whole, extension included.
	 */
	private static boolean isLanguage(String content, File file) {
		String alternative1 = "<db:" + file.getName();
		if( file.getName().length() >= 8 ) {
			alternative1 = "<db:" + file.getName().substring( 0, 8 ).toUpperCase();
		}
		String alternative2 = "<db:CSYMMC";
		if( content.indexOf( alternative1 ) > 0 || content.indexOf( alternative2 ) > 0 ) {
			return true;
		}
		return false;
	}

	private boolean isDB(int type) {
		return (type == LocalImportInstruction.TYPE_DB_CLASS || type == LocalImportInstruction.TYPE_DB_JAVA) ? true : false;
	}

    /***************************************************************
     * Derives the type based on the package extracted either from java or from class.
     ***************************************************************/
    private static int getTypeFromPackagePath(IPath packagePath, String fileName) {

        // Substring tests run in the order out, app, db, and the first hit decides. For example,
        // mvx/app/ds gives DS_JAVA, mvx/app/pgm gives PGM, and x/db/def with a .class name gives
        // DB_CLASS.
        String packageString = packagePath.toString();

        if (packageString.indexOf("out") > 0) { // Out
            return TYPE_OUT_JAVA;
        } else if (packageString.indexOf("app") > 0) { //(...)/app/(ds, ivw.. etc)
            if (packageString.indexOf("ds") > 0) {
                return TYPE_DS_JAVA;
            } else {
                return TYPE_PGM;
            }
        } else if (packageString.indexOf("db") > 0) { // Db
            if ( fileName.endsWith("class") ) {
                return TYPE_DB_CLASS;
            } else {
                return TYPE_DB_JAVA;
            }
        }
        return TYPE_UNKNOWN;
    }

	/*
	 * ################################# Resource handling methods.
	 * #################################
	 */
	private IFile createFile(String fileName, IPath targetPath, boolean bin,
			IProgressMonitor monitor) {

		// Returns only a handle, without creating the file. The containing folder is made by
		// getTargetFolder. The result is null when the import target is not a folder.
		if (m_targetFolder instanceof IFolder) {

			IFolder theFolder = getTargetFolder(targetPath, bin);
			IFile localFile = theFolder.getFile(fileName);
			return localFile;
		}
		return null;
	}

	/**
     * Returns the folder for the given source relative path, below the bin
     * folder if requested, creating it when missing.
     */
    private IFolder getTargetFolder(IPath srcRealtivePath, boolean bin) {

        IFolder targetFolder = (IFolder) m_targetFolder;

        IPath projectRelativePath = targetFolder.getProjectRelativePath();

        // With bin, the import folder's path is replaced by the project-root bin folder. For
        // example, src with mvx/dsp/obj becomes bin/mvx/dsp/obj.
        if (bin) {
            projectRelativePath = new Path("bin");
        }

        IFolder theFolder = targetFolder.getProject().getFolder(projectRelativePath.append(srcRealtivePath));

        if (!theFolder.exists()) {
            try {
                // A failure to create the folder is only logged, and the handle is still returned.
                ResourceUtil.ensureFolder(theFolder.getProjectRelativePath(), targetFolder.getProject());
            } catch ( CoreException e ) {
                LOG.error("Failed creating folder", e);
            }
        }

        return theFolder;
    }

	/**
	 * Java and class files map to their package path. View definitions map to the first two
	 * characters of the name, for example ABC100.xml gives AB, after their DSP class is imported
	 * as a side effect. Field helps map to a chosen language code, and everything else maps to
	 * ".". null makes processFile fail.
	 */
	private IPath getRelativeTargetPath(File file, int type) {
    	String fileName = file.getName();
		if (fileName.endsWith("java")) {
			return getPackageFromJava(file);
		} else if (fileName.endsWith("class")) {
			return getPackageFromClass(file);
		} else if ( fileName.endsWith("mvx") || TYPE_VIEW_XML == type ) {
			if (getViewDefClassFile(file) ) {
				return new Path( fileName.substring(0,2) );
			} else {
				return null;
			}
		} else if ( TYPE_FH == type ) {
			String lngCode = getLngCode( file );
			if ( lngCode != null ) {
				return new Path(lngCode);
			} else {
				return null;
			}
		} else {
			return new Path(".");
		}
	}

	private boolean getViewDefClassFile(File viewDefFile) {

		// Strips the extension and appends DSP.class. For example, ABC100.mvx looks for
		// mvx/dsp/obj/ABC100DSP.class.
		String viewDefName = viewDefFile.getName().substring(0, viewDefFile.getName().lastIndexOf('.'));

		IPath viewDefClassFile = new Path(viewDefName + "DSP").addFileExtension("class");
		IPath packagePath = new Path("mvx").append("dsp").append("obj");
		IPath relativeFilePath =  packagePath.append(viewDefClassFile);

		IFolder targetFolder = getTargetFolder(packagePath, true);

		// The bindbg tree from an earlier zip extraction is tried first, so view definitions from
		// a temp fix find their class with no dialog.
		File defaultClassFile = getTempExtractionLocation().append("bindbg").append(relativeFilePath).toFile();

		if( defaultClassFile.exists() ) {
			return m_importPage.importFile( defaultClassFile, targetFolder );
		} else {
			// Otherwise the user is asked for a folder. The result reports whether the class
			// import succeeded, and is false when no folder is given.
			IPath srcClassFilesFolder = getClassFilesFolder(relativeFilePath);
			if (srcClassFilesFolder != null) {
				File classFile = srcClassFilesFolder.append(relativeFilePath).toFile();
				return m_importPage.importFile(classFile, targetFolder);
			} else {
				//This might mean that the user has canceled the import.
				return false;
			}
		}
	}

	/**
	 * The remembered folder is reused only if it holds the wanted file. Otherwise a dialog asks,
	 * and null means it was cancelled.
	 */
	private IPath getClassFilesFolder(IPath relativePath) {
		if (m_selectedClassFolder != null && m_selectedClassFolder.append(
				relativePath).toFile().exists()) {
			return m_selectedClassFolder;
		}
		// ask the user for the folder
		IPath result = null;
		FolderSelectionDialog dlg = new FolderSelectionDialog(PlatformUI
				.getWorkbench().getDisplay().getActiveShell(),
				"Please provide the bindbg path, to where the corresponding "
						+ relativePath + " is located", relativePath);
		if (dlg.open() == Dialog.OK) {
			result = dlg.getSelectedFolder();

			// The answer is remembered only with apply-to-all; otherwise the user is asked again
			// for the next file.
			if (dlg.isApplyToAllSelected()) {
				m_selectedClassFolder = result;
			}
		}

		return result;
	}

	private String getLngCode(File fhFile) {
		String lngCode = null;
		lngCode = openLngCodeSelection( fhFile );
		return lngCode;
	}

	private String openLngCodeSelection(File fhFile) {
		// A remembered code skips the dialog. The dialog's starting suggestion comes from the
		// file's folders, and a cancelled dialog yields null.
		if (m_selectedLngCode != null) {
			return m_selectedLngCode;
		}

		String lngCode = null;
		LngCodeSelectionDialog dlg = new LngCodeSelectionDialog(
			getLngCodeFromFolderStructure( fhFile ),
			"Please select the correct language for field help "
						+ fhFile.getName().substring(0, fhFile.getName().lastIndexOf('.')));
		if (dlg.open() == Dialog.OK) {
			lngCode = dlg.getSelectedLngCode();

			if (dlg.isApplyToAll()) {
				m_selectedLngCode = lngCode;
			}
		}

		return lngCode;
	}

	/**
	 * Tries to retrieve the language code output folder.
	 * The language code output structure as follows:
	 * <br>
	 * <ul>
	 * <li>con</li>
	 * <ul>
	 * <li>LNG</li>
	 * <ul>
	 * <li>FieldHelp-xxx.xml</li>
	 * </ul>
	 * </ul>
	 * <ul>
	 * <li>prt</li>
	 * <ul>
	 * <li>LNG</li>
	 * </ul>
	 * </ul>
	 * <ul>
	 * <li>obj</li>
	 * <ul>
	 * <li>lng</li>
	 * <ul>
	 * <li>ENG</li>
	 * <ul>
	 * <li>shared</li>
	 * <li>tecmetlst.xml</li>
	 * <li>tecmetlst.java</li>
	 * </ul>
	 * </ul>
	 * </ul>
	 * </ul>
	 */
	private String getLngCodeFromFolderStructure(File fhFile) {

		if ( fhFile == null ) {
			//no parent
			return null;
		}

		// A file first steps to its parent. After that, folders are walked upward until a name
		// passes LangUtils.isValidLanguageCode, and null is returned past the root. For example,
		// con/ENG/FieldHelp-x.xml gives ENG when ENG is a valid code.
		if ( fhFile.isFile() ) {
			return getLngCodeFromFolderStructure( fhFile.getParentFile() );
		}


		if ( LangUtils.isValidLanguageCode(fhFile.getName()) ) {
			return fhFile.getName();
		} else {
			return getLngCodeFromFolderStructure( fhFile.getParentFile() );
		}

	}

	private static IPath getPackageFromClass(File file) {

		Exception exception = null;
		try {
			// BCEL reads the class file from disk. A package a.b.c becomes the path a/b/c.
			ClassParser parser = new ClassParser(file.getAbsolutePath());
			JavaClass clazz = parser.parse();
			return new Path(clazz.getPackageName().replace('.', File.separatorChar));
		} catch (IOException e) {
			exception = e;
		} catch (ClassFormatException e) {
			exception = e;
		}

		// A read or format error is logged, and "." stands in for the package.
		LOG.error("Failed to get package from class for " + file, exception);
		return new Path(".");
	}

	/**
	 * Takes the first line that starts with "package", with no leading spaces. The name is read
	 * from just after "package " (offset 7+1) up to the first ';' on that line. For example,
	 * "package mvx.app.pgm;" gives mvx/app/pgm. The ';' must be on the same line, or substring
	 * throws. With no such line, the result is ".".
	 */
	@SuppressWarnings("unchecked")
	private static IPath getPackageFromJava(File file) {

		BufferedInputStream bis = null;

		try {

			bis = new BufferedInputStream( new FileInputStream(file));
			List<String> lines = IOUtils.readLines(bis);
			Iterator<String> iter = lines.iterator();

			String line;
			while (iter.hasNext()) {

				line = (String) iter.next();

				if (line.startsWith("package")) {
					int start = line.indexOf("package") + 8;
					int stop = line.indexOf(';');
					String packageString = line.substring(start, stop).trim();
					packageString = packageString.replace('.', File.separatorChar);
					return new Path(packageString);
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to get package from java for " + file, e);
		} finally {
			IOUtils.closeQuietly(bis);
		}
		return new Path(".");
	}

	private static boolean isTempFixFile(File file) {
		//for now, just return true
		return true;
	}

	/**
	 * Extracts the zip and sends each entry it can classify through processFile with the shared
	 * database map, and entries it cannot classify are skipped silently. An archive with nothing
	 * to import only shows a warning and returns true, so the overall import goes on.
	 */
	private boolean processTempFix(Map<String, File> dbis, File zipFile) {

		boolean result = true;

		try {

			List<File> list = traverseToExtract(zipFile);

			if ( list.size() == 0 ) {

				MessageDialog.openWarning(m_importPage.getShell(),
						Labels.getString( "import" ),
						Messages.getString( "ImportDialog.no_tempfix_import" ) );

				return result;
			}

			Iterator<File> iter = list.iterator();
			while (iter.hasNext()) {

				File entryFile = iter.next();

				int entryType = getType(entryFile);

				if (entryType != TYPE_UNKNOWN) {

					//Make sure we only process db classes that has not already been imported...
					if (!(TYPE_DB_CLASS == entryType && dbis.containsKey(entryFile.getName()))) {
						// A database class already in the map, for example brought in as a guessed
						// partner of an earlier entry, is not processed again.
						result = result && processFile(dbis, entryFile, entryType);
					}
				}
			}

			return result;

		} catch (IOException e) {

			// An I/O error while reading or extracting the zip fails this file.
			LOG.error(e);
			result = false;
		}

		return result;
	}

	/**
	 * Extracts the entries worth importing into the temp folder, in zip order, and returns the
	 * extracted files. Nested archives whose names start with MNE and end in zip are extracted and
	 * traversed recursively, with their files added to the same list.
	 */
	private static List<File> traverseToExtract(File file) throws IOException {

		List<File> list = new Vector <File>();
		ZipFile zip = new ZipFile( file );

		try {

			Enumeration <? extends ZipEntry> entries = zip.entries();

			while( entries.hasMoreElements() ) {

				ZipEntry entry = entries.nextElement();
				String zipEntryName = entry.getName();

				// MI_ files are dropped before any other test.
				if( isMIREPUPD( zipEntryName ) ) {
					continue;	// skip MI_ files
				}

				// Kept entries are: src Java files outside dta/def paths, bindbg classes under dta
				// or def, bindbg DSP classes, ViewDefinitions XML and FieldHelp XML.
				if( ((isJava( zipEntryName ) && !isDBJava( zipEntryName )) || isDBClass( zipEntryName )  || isVewDefXml(zipEntryName) || isViewDefClass(zipEntryName) || isFieldHelpEntry(zipEntryName) ) ) {
					list.add( extractEntry( zip, entry ) );
				} else if( zipEntryName.startsWith("MNE") && zipEntryName.endsWith( "zip" ) ) {
					File mne = extractEntry( zip, entry );
					list.addAll( traverseToExtract( mne ) );
				}
			}

		} finally {

			// Closed in finally, so the archive is released even when an extraction throws.
			zip.close();
		}

		return list;
	}



	private static boolean isFieldHelpEntry(String zipEntryName) {

		if ( zipEntryName.indexOf( "FieldHelp" ) >= 0 && zipEntryName.endsWith( "xml" ) ) {

			return true;

		}

		return false;
	}

	private static boolean isMIREPUPD(String zipEntryName) {
		// The whole name must match, for example src/x/MI_ABC_12.java.
		return zipEntryName.matches( ".*MI_[a-zA-Z\\d]+_\\d+\\.(java|class)" );
	}

	private static boolean isViewDefClass(String zipEntryName) {
		if ( isClass(zipEntryName ) && zipEntryName.endsWith("DSP.class") ) {
			return true;
		}

		return false;
	}

	private static boolean isVewDefXml(String zipEntryName) {
		if (  zipEntryName.indexOf("ViewDefinitions") >= 0
				&& zipEntryName.endsWith("xml") ) {
			return true;
		}

		return false;
	}

	private static boolean isJava(String zipEntryName) {
		if ( zipEntryName.startsWith("src") && zipEntryName.endsWith("java") ) {
			return true;
		}

		return false;
	}

	private static boolean isDBJava(String zipEntryName) {
		// In a src/ entry, dta or def always lies past index 0, so the > 0 test acts as a plain
		// contains.
		if (isJava(zipEntryName) && (zipEntryName.indexOf("dta") > 0 || zipEntryName.indexOf("def") > 0) ) {
			return true;
		}

		return false;
	}

	private static boolean isClass(String zipEntryName) {
		if( zipEntryName.startsWith("bindbg") && zipEntryName.endsWith("class")) {
			return true;
		}
		return false;
	}

	private static boolean isDBClass(String zipEntryName) {
		if ( isClass(zipEntryName) && (zipEntryName.indexOf("dta") >= 0 || zipEntryName.indexOf("def") >= 0  ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the entry to the same relative path under the temp folder, making parent folders and
	 * overwriting any earlier copy. A copy error is only logged, and the file is returned anyway.
	 */
	private static File extractEntry(ZipFile zip, ZipEntry entry) throws FileNotFoundException {
		File tempFile = getTempFile(entry.getName());
		if (tempFile == null) {
			// Thrown as an IOException subtype, this ends the traversal and makes processTempFix
			// return false.
			throw new FileNotFoundException("Entry " + entry.getName() + " lies outside the extraction folder.");
		}
		tempFile.getParentFile().mkdirs();
		BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( tempFile ) );

		try {

			IOUtils.copy( zip.getInputStream( entry ), out );

		} catch ( IOException e ) {

			LOG.error(e.getMessage());

		} finally {

			IOUtils.closeQuietly(out);
		}
		return tempFile;
	}

	private static File getTempFile(String entry) {
		IPath path = new Path(entry);
		IPath base = getTempExtractionLocation();
		IPath tempdir = base.append(path);
		// Accepts an entry only if the combined path still starts with the base and has at least
		// one more segment than it, so it lies strictly below the base.
		if (!base.isPrefixOf(tempdir) || tempdir.segmentCount() <= base.segmentCount()) {
			return null;
		}
		return tempdir.toFile();
	}

	private static IPath getTempExtractionLocation() {

		if (m_tempExctractionLocation == null) {
			// The folder is <java.io.tmpdir>/MAK. It is made once per JVM and then reused by every
			// import.
			m_tempExctractionLocation = new Path(System.getProperty("java.io.tmpdir")).append("MAK");
			m_tempExctractionLocation.toFile().mkdirs();
		}
		return m_tempExctractionLocation;
	}
}
