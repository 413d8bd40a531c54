/*
 * Manages a component's program sources as entities. It recognises Java files, fetches programs
 * listed by the MovexSystem into the component's Program folder, and creates new programs. A new
 * program is a copy of a source program with its package line and class name rewritten, an empty
 * subclass of the source, or the output of ProgramGenerator. The generator runs from an XML input
 * built by createInput and can also write a view definition into the view definition folder. Files
 * that are fetched or created get the action number as a persistent property, and fetched files
 * also record their remote path.
 */
package com.galtarel.mak.core.model.program;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.program.generator.ProgramGenerator;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Program Entity Container contains the program sources
 * (<code>mvx/app/{pgm,plist,util}[/customer|/market]/*.java</code>) of the
 * underlying component.
 */
public final class ProgramEntityContainer extends AbstractEntityContainer {

    /**
     * Returned by getTypeName, and also used as the name of the component folder that holds the
     * program files.
     */
    public static final String ENTITY_TYPE_NAME = "Program"; //$NON-NLS-1$
    public static final String FOLDER_NAME = ENTITY_TYPE_NAME;

    /**
     * Shown wherever the container is printed, through toString.
     */
    private static final String DISPLAY_NAME = "Programs";
    /** Sources are copied byte for byte; only ASCII names are replaced. */
    private static final String ENCODING = "ISO-8859-1"; //$NON-NLS-1$
    /**
     * Letters of the extra detail panels, taken in order after B and E, so a Panels value of 3
     * yields F, G and H. The five entries match the largest count that createInput accepts.
     */
    private static final String[] DETAIL_PANELS = {"F", "G", "H", "I", "J"}; //$NON-NLS-1$
    private static final Logger LOG = Logger.getLogger(ProgramEntityContainer.class);

    public ProgramEntityContainer(final Component parent) {
        super(parent);
    }

    public ProgramEntityContainer() {
        super(null);
    }

    /**
     * A remote file object matches an entity when its relative path equals the path of the
     * entity's file relative to this container. If that path cannot be computed, the error is
     * logged and the result is no match.
     */
    @Override
    protected boolean isEntity(final Entity entity, final FileObject fileObject) {
        try {
            return fileObject.getRelativePath().equals(getContainerRelativePath(entity.getFileResource()));
        } catch (MAKException e) {
            LOG.error("Error checking entity " + entity, e);
            return false;
        }
    }

    @Override
    public String toString() {
        return DISPLAY_NAME;
    }

    /**
     * Only files that acceptJava admits become program entities.
     */
    @Override
    protected boolean accept(final IFile file) {
        return acceptJava(file);
    }

    @Override
    protected Entity newEntity(final IFile localFile) throws MAKException {
        return new ProgramEntity(this, localFile);
    }

    @Override
    public String getTypeName() {
        return ENTITY_TYPE_NAME;
    }

    /**
     * The remote program list for the given name comes straight from the MovexSystem.
     */
    @Override
    public FileObject[] listFileObjects(final MovexSystem movexSystem, final String name, final IProgressMonitor monitor) {
        return movexSystem.listPrograms(name, monitor);
    }

    @Override
    protected String getFolderName() {
        return FOLDER_NAME;
    }

    /**
     * Copies the remote program into the component's Program folder at the same relative path,
     * then tags the local file with the remote OS path and the action number. The two monitor
     * units cover finding the folder and copying. Eclipse resource failures are rethrown as
     * MAKException, and the monitor is closed on every path.
     */
    @Override
    protected IFile createLocalResource(final FileObject remoteFileObject, final EntityProperties properties,
                                        final IProgressMonitor monitor) throws MAKException {
        try {
            monitor.beginTask("Creating local program resource", 2);
            IFolder folder = getComponentTypeFolder(remoteFileObject.getComponent(), FOLDER_NAME, new SubProgressMonitor(monitor, 1));
            IFile localFile = folder.getFile(remoteFileObject.getRelativePath());
            createLocalResource(localFile, remoteFileObject.getPath(), new SubProgressMonitor(monitor, 1));
            localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            return localFile;
        } catch (CoreException e) {
            throw new MAKException("Failed to create local program resource for " + remoteFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates a new program. With a source program it is a copy of the source
     * under the new package and class name or, when the property
     * <code>Extend</code> is true, a class that extends the source. Without a
     * source the program (and its view definition) is generated from the table
     * and panels chosen in the new program wizard.
     */
    @Override
    protected IFile createNewLocalResource(final FileObject remoteFileObject, final FileObject localFileObject,
                                           final EntityProperties properties, final IProgressMonitor monitor)
        throws MAKException {
        try {
            monitor.beginTask("Creating new local program resource", 3);
            String content;
            // Without a source program, the content comes from the generator, which may also write
            // a view definition as a side effect.
            if (remoteFileObject == null) {
                content = generate(localFileObject, properties, new SubProgressMonitor(monitor, 1));
            } else if (Boolean.parseBoolean(properties.getProperty("Extend"))) { //$NON-NLS-1$
                // The subclass gets the target's package, its own simple name and the source's
                // qualified name. For a target at mvx/app/pgm/customer/MMS001X.java, the line is
                // "package mvx.app.pgm.customer;".
                content = "package " + getPackageName(localFileObject) + ";\n\npublic class " + localFileObject.getName()
                    + " extends " + remoteFileObject.getQualifiedName() + " {\n}\n";
            } else {
                String source = FileUtils.readFileToString(remoteFileObject.getPath().toFile(), ENCODING);
                // Only the first package declaration is rewritten. In multiline mode ^ matches at
                // each line start, the group keeps the keyword and its whitespace, and the dotted
                // name after it becomes the target package.
                source = source.replaceFirst("(?m)^(\\s*package\\s+)[\\w.]+", "$1" + getPackageName(localFileObject)); //$NON-NLS-1$
                // Every whole-word occurrence of the old class name then becomes the new name, in
                // code, comments and string literals alike.
                content = rename(source, remoteFileObject.getName(), localFileObject.getName());
            }
            monitor.worked(1);
            IFile localFile = createFile(localFileObject.getComponent(), FOLDER_NAME, localFileObject.getRelativePath(), content,
                new SubProgressMonitor(monitor, 1));
            // New files get only the action number and carry no remote source property, unlike
            // fetched ones.
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            return localFile;
        } catch (IOException e) {
            throw new MAKException("Failed to read the source program " + remoteFileObject, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to create new local program resource for " + localFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Builds the package from the relative path without its file name, turning slashes into dots,
     * so mvx/app/pgm/MMS001.java gives mvx.app.pgm.
     */
    private static String getPackageName(final FileObject fileObject) {
        return fileObject.getRelativePath().removeLastSegments(1).toString().replace('/', '.');
    }

    /**
     * Word boundaries keep longer names intact: renaming MMS001 leaves MMS001X untouched but still
     * catches MMS001.class. Pattern.quote and Matcher.quoteReplacement stop characters in either
     * name from acting as regex syntax or as group references such as $1.
     */
    private static String rename(final String content, final String oldName, final String newName) {
        return content.replaceAll("\\b" + Pattern.quote(oldName) + "\\b", Matcher.quoteReplacement(newName)); //$NON-NLS-1$
    }

    /*
     * Generates the program with the program generator from the wizard's choices
     * (properties Table, TableComponent, Panels, gen_program, gen_viewdef) and
     * writes the view definition, if asked for. Returns the program source.
     */
    private String generate(final FileObject localFileObject, final EntityProperties properties, final IProgressMonitor monitor)
        throws MAKException {
        try {
            monitor.beginTask("Generating program " + localFileObject.getName(), 2);
            Project project = getComponent().getProject();
            String table = properties.getProperty("Table"); //$NON-NLS-1$
            // The table's XML description is found in the environment project under the table's
            // component, the database interface folder and mvx/db/dta, with the table name plus
            // .xml as the file name.
            IPath tableXml = project.getEnvironmentProject().getLocation().append(properties.getProperty("TableComponent")) //$NON-NLS-1$
                .append(DatabaseInterfaceEntityContainer.FOLDER_NAME).append("mvx").append("db").append("dta") //$NON-NLS-1$
                .append(table).addFileExtension("xml"); //$NON-NLS-1$

            // The target file object is set before generate runs, and the program and view
            // definition contents are read only afterwards.
            ProgramGenerator generator = new ProgramGenerator(createInput(project, localFileObject, properties, table), tableXml,
                monitor);
            generator.setLocalFileObject(localFileObject);
            generator.generate();
            monitor.worked(1);

            // The view definition is written only when gen_viewdef is true. Its folder is the
            // first two characters of the program name, so MMS001 becomes MM/MMS001.xml inside the
            // view definition folder.
            if (Boolean.parseBoolean(properties.getProperty("gen_viewdef"))) { //$NON-NLS-1$
                String name = localFileObject.getName();
                IFile viewDef = createFile(localFileObject.getComponent(), ViewDefinitionEntityContainer.FOLDER_NAME,
                    new Path(name.substring(0, 2)).append(name).addFileExtension("xml"), generator.getViewDefContent(), //$NON-NLS-1$
                    new SubProgressMonitor(monitor, 1));
                // The view definition carries the same action number as the program.
                viewDef.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            }
            return generator.getContent();
        } catch (CoreException e) {
            throw new MAKException("Failed to create the view definition of " + localFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /*
     * The program generator's input: <program name= gen_program= gen_viewdef= action_number=
     * action_number_desc= cus_lng_prefix=><Panels><Panel/>...</Panels><Tables><Table name=/></Tables></program>.
     * The panels are the list panel B, the detail panel E and the chosen number of further detail panels.
     */
    private Document createInput(final Project project, final FileObject localFileObject, final EntityProperties properties,
                                 final String table) throws MAKException {
        try {
            Document input = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element program = input.createElement("program"); //$NON-NLS-1$
            input.appendChild(program);
            program.setAttribute("name", localFileObject.getName()); //$NON-NLS-1$
            program.setAttribute("gen_program", properties.getProperty("gen_program")); //$NON-NLS-1$
            program.setAttribute("gen_viewdef", properties.getProperty("gen_viewdef")); //$NON-NLS-1$
            program.setAttribute("action_number", properties.getActionNumber()); //$NON-NLS-1$
            // An empty action number skips the action log lookup, and an empty or unresolved
            // number leaves action_number_desc empty.
            ActionLog actionLog = properties.getActionNumber().length() == 0 ? null
                : ActionLogManager.getActionLog(project.getMovexSystem(), properties.getActionNumber());
            program.setAttribute("action_number_desc", actionLog == null ? "" : actionLog.getDescription()); //$NON-NLS-1$
            String prefix = project.getCustomPrefix();
            // A null custom prefix is written as an empty attribute value.
            program.setAttribute("cus_lng_prefix", prefix == null ? "" : prefix); //$NON-NLS-1$

            Element panels = (Element) program.appendChild(input.createElement("Panels")); //$NON-NLS-1$
            // Panels B and E head every panel list, before any extra detail panels.
            panels.appendChild(input.createElement("Panel")).setTextContent("B"); //$NON-NLS-1$
            panels.appendChild(input.createElement("Panel")).setTextContent("E"); //$NON-NLS-1$
            String count = properties.getProperty("Panels"); //$NON-NLS-1$
            // Only a single digit from 0 to 5 counts. Anything else, such as 6 or an empty value,
            // adds no extra panel, and the bound keeps i inside DETAIL_PANELS.
            int detailPanels = count.matches("[0-5]") ? Integer.parseInt(count) : 0; //$NON-NLS-1$
            for (int i = 0; i < detailPanels; i++) {
                panels.appendChild(input.createElement("Panel")).setTextContent(DETAIL_PANELS[i]); //$NON-NLS-1$
            }
            Element tables = (Element) program.appendChild(input.createElement("Tables")); //$NON-NLS-1$
            ((Element) tables.appendChild(input.createElement("Table"))).setAttribute("name", table); //$NON-NLS-1$
            return input;
        } catch (ParserConfigurationException e) {
            throw new MAKException("Failed to create the program generator input", e);
        }
    }

    /**
     * Creates a file in a component's type folder, makes its missing parent folders first, and
     * fills it with the content encoded as ISO-8859-1. Both programs and generated view
     * definitions are written this way. The true flag asks Eclipse to create the file even if the
     * workspace is out of sync with the file system.
     */
    private IFile createFile(final String component, final String folderName, final IPath relativePath, final String content,
                             final IProgressMonitor monitor) throws MAKException, CoreException {
        try {
            monitor.beginTask("", 2);
            IFolder folder = getComponentTypeFolder(component, folderName, new SubProgressMonitor(monitor, 1));
            IFile file = folder.getFile(relativePath);
            // Parent folders, such as a two-letter view definition folder, have to exist before
            // IFile.create is called.
            mkdirs(file.getParent(), monitor);
            file.create(new ByteArrayInputStream(content.getBytes(ENCODING)), true, new SubProgressMonitor(monitor, 1));
            return file;
        } catch (IOException e) {
            throw new MAKException("Failed to encode " + relativePath, e);
        } finally {
            monitor.done();
        }
    }
}
