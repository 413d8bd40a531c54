package com.galtarel.mak.ui.editors.fieldhelp;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.editors.AbstractExternalEditorOpener;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;

/**
 * Class for opening fieldhelp files in infopath if installed.
 *
 */
public final class InfoPathOpener extends AbstractExternalEditorOpener {

    /**
     * Name of field help boilerplate checker template.
     */
    private static final String FH_STAND_TEMPL = "FH_Standards.xsn";
    /**
     * Name of field help template.
     */
    private static final String FIELDHELP_TEMPL = "FieldHelp.xsn";

    /** The field help entity to open in Infopath. */
    private final FieldHelpEntity m_fieldhelpEntity;

    /** Temporary file opened in Infopath. */
    private File m_tmpFile;

    /**
     * Creation time for temporary file.
     */
    private long m_tmpFileCreation;

    /** The org. source XML Handler. */
    private FieldHelpXMLHandler m_sourcexmlhandler;

    /** Hash map table for language texts with key as language text id. */
    private Map<String, String>  m_langConstants;

    /** The mvx language. */
    private MvxLanguage m_mvxLanguage;

    /**
     * Constructor.
     *
     * @param movexSystem current movex system
     * @param fileEntity the field help entity to open
     */
    public InfoPathOpener(MovexSystem movexSystem, Entity fileEntity) {
        super(movexSystem);
        // The entity must be a FieldHelpEntity, otherwise this cast throws ClassCastException.
        m_fieldhelpEntity = (FieldHelpEntity) fileEntity;
    }

    /**
     * Creates the command to execute.
     *
     * @param fieldhelpFile the temporary fieldhelp file
     * @return command to execute as string array
     */
    private String[] createCommand(File fieldhelpFile) {
        final String[] command = new String[2];

        int i = 0;
        String path2InfoPath = getInfopath();
        command[i++] = path2InfoPath;
        // The path is quoted so that a temp path containing spaces stays one argument.
        command[i++]  = "\"" + fieldhelpFile.getAbsolutePath() + "\"";
        return command;
    }

    /**
     * Method for returning the path to Infopath.
     *
     * @return path to executable
     */
    private String getInfopath() {
        final String key =  "infor.mak.infopath";
        final String value = System.getProperty(key);
        String programName = "InfoPath.exe";
        // A blank or unset property yields the bare executable name, left to the system search
        // path. With the property set to "/opt/ip" and '/' as separator, the result is
        // "/opt/ip/InfoPath.exe".
        if (value != null && value.trim().length() > 0) {
            return value + File.separator + programName;
        } else {
            return programName;
        }
    }


    @Override
    protected String[] createCommand(File fieldhelpFile, File tmpFile) {
        // The field help file itself is ignored. InfoPath works on the temporary copy, and
        // editorClosed writes changes back.
        return createCommand(tmpFile);
    }

    @Override
    protected File createInputFile() throws MAKException {

        Writer writer = null;
        try {
            LOGGER.debug("Preparing temporary file to open in Infopath");
            File tmpFile = File.createTempFile("MAK", ".xml");
            m_sourcexmlhandler = new FieldHelpXMLHandler(m_fieldhelpEntity.getFileResource());

            String bodyContent = m_sourcexmlhandler.getBodypart();
            String nsDefition = " xmlns:fh=\"http://schemas.vendor.example/fieldhelp\"";
            String fileHeading = getFileheading(m_sourcexmlhandler.isBoilerPlateFormat());
            // The namespace declaration goes in before the first '>', inside the root start tag.
            // For example, "<body>x</body>" becomes "<body xmlns:fh=\"...\">x</body>".
            int endOfTag = bodyContent.indexOf(">");
            bodyContent = bodyContent.substring(0, endOfTag) + " xmlns:fh=\"http://schemas.vendor.example/fieldhelp\""
                    + bodyContent.substring(endOfTag,bodyContent.length());
            OutputStream out = new FileOutputStream(tmpFile);
            writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(fileHeading + bodyContent);
            // The writer is closed before the timestamp is read, so the baseline reflects the
            // fully written file.
            writer.close();
            m_tmpFile = tmpFile;
            // editorClosed compares against this value to decide whether anything was edited.
            m_tmpFileCreation = tmpFile.lastModified();
            // The heading's href points at templates in the source file's folder, so they must be
            // copied there.
            copyFHTemplates(m_fieldhelpEntity.getFileResource().getParent().getLocation());
            return tmpFile;
        } catch (MAKException e) {
            throw new MAKException("Failed to parse field help:"
                    + m_fieldhelpEntity.getQualifiedName() + ". Please check log file", e);
        } catch (IOException e) {
            throw new MAKException("Failed to create temporary field help file", e);
        } finally {
            writer = null;
        }
    }

    /**
     * Return the location of the Templates folder that contains infopath
     * templates and css and js files.
     *
     * @param toolName the name of the InfoPath-template
     * @return path to templates folder
     */
    private static IPath getTemplatesPath(String toolName) throws MAKException {
        try {
            URL[] fileURLs = FileLocator.findEntries(MAKCorePlugin.getDefault().getBundle(),
                    new Path("Templates").append(toolName));
            // Exactly one matching entry is required, unless LPD is enabled. In that case several
            // are accepted and the last one is used.
            if (fileURLs != null && (fileURLs.length == 1 || (LPD.isEnabled() && fileURLs.length >= 1))) {
                int index = 0;
                if (LPD.isEnabled()) {
                     index = fileURLs.length - 1;
                }
                // The file: URL must be converted into a local file
                // name so we get a proper path.
                IPath path = new Path(FileLocator.resolve(fileURLs[index]).getPath());
                if (path.toFile().exists()) {
                    // Returns the folder holding the template, not the template file.
                    return path.removeLastSegments(1);
                } else {
                    LOGGER.error("Failed to find path to templates for infopath. Not a valid path=" + path);
                }
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        // Every path that does not return ends here, including the logged IOException.
        throw new MAKException("Failed to find path to templates for infopath");

    }

    private void copyFHTemplates(IPath destFolder) throws MAKException {

        // Only FH_Standards.xsn is looked up. FieldHelp.xsn is expected in the same folder.
        IPath sourceFolder = getTemplatesPath(FH_STAND_TEMPL);
        LOGGER.debug("Path to templates for infopath " + sourceFolder.toString());

        // Templates already present in the destination are never overwritten.
        if (!destFolder.append(FH_STAND_TEMPL).toFile().exists()) {
            copy(sourceFolder.append(FH_STAND_TEMPL).toFile(), destFolder.toFile());
        }
        if (!destFolder.append(FIELDHELP_TEMPL).toFile().exists()) {
            copy(sourceFolder.append(FIELDHELP_TEMPL).toFile(), destFolder.toFile());
        }
    }

    /**
     * Copy file.
     *
     * @param src - source file
     * @param dest - destination directory
     */
    private static void copy(File src, File dest) {
        try {
            FileUtils.copyFileToDirectory(src, dest);
            LOGGER.info("Copied file " + src.getName() + " to " + dest);
        } catch (IOException e) {
            // A failed copy is only logged, and opening continues.
            LOGGER.warn("Stylesheet files not found. Check paths to Field help files", e);
        }

    }

    /**
     * Filter for dependency files (.css, .xsl, .xsd, .js) for the source folder.
     *
     * @param sourceFolder the folder to search
     * @return the matching files, or an empty array
     */
    private static File[] getFHDependencyFiles(IPath sourceFolder) {
        File[] files = sourceFolder.toFile().listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                if (name.endsWith(".xsl") || name.endsWith(".xsd") ||
                        name.endsWith(".css") || name.endsWith(".js")) {
                    return true;
                }
                return false;
            }

        });
        if (files != null) {
            return files;
        } else {
            return new File[0];
        }
    }



    /**
     * Creates the file heading for Infopath.
     *
     * @param boilerplateFormat boolean indicating boilerplate format
     * @return the file heading
     */
    private String getFileheading(boolean boilerplateFormat) {
        LOGGER.debug("Getting file heading tags for temporary file of field help");
        StringBuffer sbuffer = new StringBuffer();
        IPath tmpPath = m_fieldhelpEntity.getFileResource().getParent().getLocation();
        // The header must name the same template family as the body format, since InfoPath opens
        // the document with that solution.
        if (boilerplateFormat) {
            tmpPath = tmpPath.append(FH_STAND_TEMPL);
        } else {
            tmpPath = tmpPath.append(FIELDHELP_TEMPL);
        }
        sbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sbuffer.append("<?mso-application progid=\"InfoPath.Document\"?>\n");
        sbuffer.append("<?mso-infoPathSolution PIVersion=\"1.0.0.0\"");
        sbuffer.append( " href=\"" + "file:" + tmpPath.toString()  + "\"" + " language="
                + "\"" + "en-us"  + "\"" );
        sbuffer.append(" name=\"");
        sbuffer.append("urn:schemas-microsoft-com:office:infopath:FieldHelp:http---schemas-vendor-example-fieldhelp\"");
        sbuffer.append(" solutionVersion=\"1.0.0.85\"");
        sbuffer.append(" productVersion=\"11.0.8034\"?>\n");
        return sbuffer.toString();
    }

    @Override
    protected void addParameters(Properties parameters) throws MAKException {
    }

    @Override
    protected void editorClosed(final IFile file) throws CoreException {
        long lastModified = m_tmpFile.lastModified();
        // Only write back when the temporary file was modified
        if (m_tmpFileCreation != lastModified) {
            try {
                FieldHelpXMLHandler tmpXmlhandler = new FieldHelpXMLHandler(m_tmpFile);


                // Get the new texts
                Element bodyContent = tmpXmlhandler.getRootNode();

                // The source body is replaced with the root element of the edited temp file.
                m_sourcexmlhandler.setBodypart(bodyContent);

                // Import scanned pgm references and texts
                String[] programRefs = tmpXmlhandler.getProgramRefsAsArray();

                if (programRefs != null) {
                    // load mvxcon file
                    loadMVXCON();

                    for (String progRef : programRefs) {
                        String msgId = getMsgID(progRef);
                        String msgString = getMessage(msgId);
                        m_sourcexmlhandler.addPgmRef(progRef, msgId, msgString);

                    }

                }

                m_sourcexmlhandler.saveHelpFileToXML();
            } catch (CoreException ce) {
                LOGGER.error("Failed to save field help " + file.getName(), ce);
                throw new MAKException("Failed to save field help " + file.getName(), ce);
            }
            // Make sure the model is notified of the change
            file.touch(null);
            file.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        // The temp file is deleted and the caches are cleared whether or not anything changed, so
        // the next close reloads mvxcon.
        m_tmpFile.delete();

        m_langConstants = null;
        m_mvxLanguage = null;
    }

    private String getMessage(String messageID) {
        // A missing key, or constants that never loaded, yields an empty message.
        if (m_langConstants != null) {
            if (m_langConstants.containsKey(messageID)) {
                return m_langConstants.get(messageID);
            }
        }
        return "";
    }

    private String getMsgID(String progRef) {
        if (progRef.length() >= 6) {
            // Characters 0-1 plus 3-5 plus "01", with the character at index 2 dropped. For
            // example, "XY9ABC" gives "XYABC01". References shorter than 6 characters give "".
            String msgID = progRef.substring(0, 2).concat(progRef.substring(3, 6)).concat("01");
            return msgID;
        } else {
            return "";
        }
    }

    /**
     * Method for loading the MVXCON.
     */
    private void loadMVXCON() {
        if (m_langConstants == null) {
            // The file name uses the lowercased language code, so code "GB" looks up "mvxcongb". A
            // null path leaves m_langConstants null.
            String conFilePath = LangUtils.getFileByName("mvxcon" + m_fieldhelpEntity.getLanguageCode().toLowerCase(),
                    m_fieldhelpEntity.getMovexSystem(), false);
            if (conFilePath != null) {
                MvxLanguageManager.newInstance("1");
                try {
                    m_mvxLanguage = MvxLanguageManager.load(new Path(conFilePath).toFile());
                    List<Map.Entry<String, String>> constants = m_mvxLanguage.asList();
                    // The map is built only after a successful load, and a failed load leaves it
                    // null. With duplicate keys, the later entry wins.
                    m_langConstants =  new HashMap<String, String>();
                    for (int i = 0; i < constants.size(); i++) {
                        Map.Entry<String, String> item = constants.get(i);
                         m_langConstants.put(item.getKey(), item.getValue());
                    }
                } catch (MvxLanguageException e) {
                    LOGGER.error("Failed to load language handler for " + conFilePath + ".", e);
                }
            }
        }
    }

    /**
     * Tells whether the process exit code signals success.
     *
     * @param exitCode exit code
     * @return true if exit code is 0
     */
    @Override
    public boolean isExitCodeOK(int exitCode) {
        // Only exit code 0 counts as success.
        if (exitCode == 0) {
            return true;
        }
        return false;
    }
}
