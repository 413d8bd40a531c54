package com.galtarel.mak.core.model.database;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Database Interface Entity Container contains the database interfaces
 * (tables) of the underlying component. A database interface is kept as the
 * table XML that the M3 generator <code>tools.generator.xml.MetaDataDef</code>
 * writes from the compiled table class (<code>mvx/db/dta/&lt;TABLE&gt;.class</code>).
 */
public final class DatabaseInterfaceEntityContainer extends AbstractEntityContainer {

    public static final String ENTITY_TYPE_NAME = "DatabaseInterface"; //$NON-NLS-1$
    public static final String FOLDER_NAME = ENTITY_TYPE_NAME;

    private static final String DISPLAY_NAME = "Database Interfaces";
    private static final String GENERATOR = "tools.generator.xml.MetaDataDef"; //$NON-NLS-1$
    private static final String[] GENERATOR_JARS = {"generatorV12.jar", "crimson.jar", "commons-logging-1.1.jar"}; //$NON-NLS-1$
    private static final Logger LOG = Logger.getLogger(DatabaseInterfaceEntityContainer.class);

    public DatabaseInterfaceEntityContainer(final Component parent) {
        super(parent);
    }

    public DatabaseInterfaceEntityContainer() {
        super(null);
    }

    @Override
    protected boolean isEntity(final Entity entity, final FileObject fileObject) {
        try {
            // The extensions are dropped so the remote T.class and the local T.xml at the same
            // relative path compare equal.
            IPath file = fileObject.getRelativePath().removeFileExtension();
            IPath entFile = getContainerRelativePath(entity.getFileResource()).removeFileExtension();
            return file.equals(entFile);
        } catch (MAKException e) {
            // An entity that cannot be checked is treated as not matching instead of failing the
            // whole listing.
            LOG.error("Error checking entity " + entity, e);
            return false;
        }
    }

    @Override
    public String toString() {
        return DISPLAY_NAME;
    }

    @Override
    protected boolean accept(final IFile file) {
        return acceptXml(file);
    }

    @Override
    protected Entity newEntity(final IFile localFile) throws MAKException {
        return new DatabaseInterfaceEntity(this, localFile);
    }

    @Override
    public String getTypeName() {
        return ENTITY_TYPE_NAME;
    }

    @Override
    public FileObject[] listFileObjects(final MovexSystem movexSystem, final String name, final IProgressMonitor monitor) {
        return movexSystem.listDBInterfaces(name, monitor);
    }

    @Override
    protected String getFolderName() {
        return FOLDER_NAME;
    }

    /**
     * The class path for the table XML generator: the generator jars, then the
     * M3 class path from the given entry on, so that the table class is taken
     * from that entry. The result is quoted as one command line argument.
     *
     * @param index index of the class path entry that holds the table class
     * @param classPath the class path of the Movex system
     * @return the quoted class path
     */
    public String generateClasspath(final int index, final M3ClassPathEntry[] classPath) {
        // The whole class path is quoted as one argument, so paths with spaces stay together; a
        // separator is left after the last entry.
        StringBuilder result = new StringBuilder("\"");
        for (String jar : GENERATOR_JARS) {
            // The generator jars come first and are taken from the lib folder of the plug-in,
            // which must be started.
            result.append(MAKCorePlugin.getPath("lib").append(jar).toFile().getAbsolutePath()).append(File.pathSeparator);
        }
        // Entries before index are skipped so the table class loads from the entry at index. Index
        // 0 keeps the whole class path; an index past the end leaves only the jars.
        for (int i = index; i < classPath.length; i++) {
            result.append(classPath[i].getPath().toFile().getAbsolutePath()).append(File.pathSeparator);
        }
        return result.append('"').toString();
    }

    /**
     * Runs the table XML generator for the table named by the given file
     * object and refreshes the local XML file it writes.
     *
     * @param classPath the (quoted) class path, see {@link #generateClasspath(int, M3ClassPathEntry[])}
     * @param fileObject the table, by name
     * @param xmlFile the local table XML file
     * @param monitor the progress monitor
     * @throws MAKException if the generator fails or writes no XML
     */
    public void callGenerator(final String classPath, final FileObject fileObject, final IFile xmlFile,
                              final IProgressMonitor monitor) throws MAKException {
        try {
            monitor.beginTask("Generating the table XML for " + fileObject.getName(), 2);
            // The XML file must be local; its location is where the external generator writes.
            generateTableXml(classPath, fileObject.getName(), xmlFile.getLocation().toFile());
            monitor.worked(1);
            // The generator writes outside the workspace API, so the workspace must refresh to see
            // the content.
            xmlFile.refreshLocal(IResource.DEPTH_ZERO, new SubProgressMonitor(monitor, 1));
        } catch (CoreException e) {
            throw new MAKException("Failed to refresh " + xmlFile, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Runs the table XML generator for a table.
     *
     * @param classPath the (quoted) class path, see {@link #generateClasspath(int, M3ClassPathEntry[])}
     * @param table the table name
     * @param xmlFile the file to write the table XML to
     * @throws MAKException if the generator fails or writes no XML
     */
    public static void generateTableXml(final String classPath, final String table, final File xmlFile) throws MAKException {
        // The XML path is quoted for spaces; the table name is passed bare.
        String[] command = {ExternalProgram.JAVA, "-cp", classPath, GENERATOR, table, '"' + xmlFile.getAbsolutePath() + '"'}; //$NON-NLS-1$
        ExternalProgram generator = new ExternalProgram(command);
        int exitCode = generator.execute();
        // Exit code 0 alone is not trusted. createLocalFile creates the file empty, so an empty
        // file means the generator wrote nothing.
        if (exitCode != 0 || !xmlFile.isFile() || xmlFile.length() == 0) {
            throw new MAKException("The table XML generator failed for " + table + " (exit code " + exitCode
                + ")\nStdErr: " + generator.getErrContent() + "\nStdOut: " + generator.getOutContent());
        }
    }

    /*
     * Generates the table XML of the remote table class into the given local file.
     */
    private void generate(final FileObject remoteFileObject, final IFile localFile, final IProgressMonitor monitor)
        throws MAKException {
        M3ClassPathEntry[] classPath = getComponent().getProject().getMovexSystem().getClasspath();
        int index = 0;
        // The first entry whose original path is a prefix of the remote path wins. With [/a, /b]
        // and /b/mvx/db/dta/T.class the index is 1; with no match it stays 0 and the whole class
        // path is used.
        for (int i = 0; i < classPath.length; i++) {
            if (FileAndDirUtil.isPrefixOf(classPath[i].getOriginalPath(), remoteFileObject.getPath())) {
                index = i;
                break;
            }
        }
        callGenerator(generateClasspath(index, classPath), remoteFileObject, localFile, monitor);
    }

    @Override
    protected IFile createLocalResource(final FileObject remoteFileObject, final EntityProperties properties,
                                        final IProgressMonitor monitor) throws MAKException {
        try {
            monitor.beginTask("Creating local database interface resource", 3);
            IFile localFile = createLocalFile(remoteFileObject, new SubProgressMonitor(monitor, 1));
            generate(remoteFileObject, localFile, new SubProgressMonitor(monitor, 1));
            // The remote source is recorded for later operations on the entity; the new table
            // variant below stores only the action number.
            localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            monitor.worked(1);
            return localFile;
        } catch (CoreException e) {
            throw new MAKException("Failed to create local DBI resource for " + remoteFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates a new table from the remote one: its XML under the new name,
     * with the field prefix of the columns replaced by the one given in the
     * property <code>fieldPrefix</code> (blank keeps it).
     */
    @Override
    protected IFile createNewLocalResource(final FileObject remoteFileObject, final FileObject localFileObject,
                                           final EntityProperties properties, final IProgressMonitor monitor)
        throws MAKException {
        try {
            monitor.beginTask("Creating new local database interface resource", 3);
            IFile localFile = createLocalFile(localFileObject, new SubProgressMonitor(monitor, 1));
            generate(remoteFileObject, localFile, new SubProgressMonitor(monitor, 1));

            Document table = XMLUtil.createDocumentFromFile(localFile.getLocation().toFile());
            // The generated XML still carries the remote names, so the remote name is the one
            // replaced.
            rename(table.getDocumentElement(), remoteFileObject.getName(), localFileObject.getName(),
                properties.getProperty("fieldPrefix").trim()); //$NON-NLS-1$
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            // The generator output is overwritten in place, indented and in UTF-8.
            transformer.transform(new DOMSource(table), new StreamResult(localFile.getLocation().toFile()));
            // The file was written outside the workspace API, so it is refreshed again.
            localFile.refreshLocal(IResource.DEPTH_ZERO, new SubProgressMonitor(monitor, 1));

            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            return localFile;
        } catch (MAKUtilException e) {
            throw new MAKException("Failed to read the generated XML of " + localFileObject, e);
        } catch (TransformerException e) {
            throw new MAKException("Failed to write the XML of " + localFileObject, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to create new local DBI resource for " + localFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /*
     * Renames the table (root name and the index names that start with it) and,
     * if a field prefix is given, the prefix of every column name and column reference.
     */
    private void rename(final Element table, final String oldName, final String newName, final String fieldPrefix) {
        // Table names are always written in upper case.
        table.setAttribute("name", newName.toUpperCase()); //$NON-NLS-1$
        NodeList indexes = table.getElementsByTagName("index"); //$NON-NLS-1$
        for (int i = 0; i < indexes.getLength(); i++) {
            Element index = (Element) indexes.item(i);
            String indexName = index.getAttribute("name"); //$NON-NLS-1$
            // The match ignores case, and the cut uses the old name's length: with old ABC and new
            // xyz, index ABC00 becomes XYZ00. Other indexes are left untouched.
            if (indexName.toUpperCase().startsWith(oldName.toUpperCase())) {
                index.setAttribute("name", newName.toUpperCase() + indexName.substring(oldName.length())); //$NON-NLS-1$
            }
        }
        NodeList columns = table.getElementsByTagName("column"); //$NON-NLS-1$
        // Without a prefix or columns only the table and index names change.
        if (fieldPrefix.length() == 0 || columns.getLength() == 0) {
            return;
        }
        // The old prefix is the start of the first column name, as long as the new prefix; that
        // name must be at least that long. With new prefix "XY" and first column "ABCONO", ABCONO
        // becomes XYCONO. Columns not starting with "AB", case sensitive, are kept.
        String oldPrefix = ((Element) columns.item(0)).getAttribute("name").substring(0, fieldPrefix.length()); //$NON-NLS-1$
        for (int i = 0; i < columns.getLength(); i++) {
            Element column = (Element) columns.item(i);
            String columnName = column.getAttribute("name"); //$NON-NLS-1$
            if (columnName.startsWith(oldPrefix)) {
                column.setAttribute("name", fieldPrefix.toUpperCase() + columnName.substring(oldPrefix.length())); //$NON-NLS-1$
            }
        }
    }

    /*
     * Creates the (empty) local table XML file of the given file object, in its
     * package folder below the database interface folder.
     */
    private IFile createLocalFile(final FileObject fileObject, final IProgressMonitor monitor) throws MAKException {
        try {
            monitor.beginTask("Creating local structure", 2);
            IFolder folder = getComponentTypeFolder(fileObject.getComponent(), FOLDER_NAME, new SubProgressMonitor(monitor, 1));
            // The local file takes the remote relative path with an xml extension, e.g.
            // pkg/T.class becomes pkg/T.xml.
            IFile localFile = folder.getFile(fileObject.getRelativePath().removeFileExtension().addFileExtension("xml")); //$NON-NLS-1$
            mkdirs(localFile.getParent(), monitor);
            // The file is created empty for the generator to fill. create fails when the file
            // already exists, and the failure is reported as a MAKException.
            localFile.create(new ByteArrayInputStream(new byte[0]), true, new SubProgressMonitor(monitor, 1));
            return localFile;
        } catch (CoreException e) {
            throw new MAKException("Failed to create local DBI structure for " + fileObject, e);
        } finally {
            monitor.done();
        }
    }
}
