/*
 * Command-line tool that walks an environment's directory tree and saves each Java source,
 * compiled class, language file, field help file and view definition it finds as a database entity
 * row, keyed by entity type, component, location and a package or language value. main builds the
 * tool from name=value arguments. run then checks the required folders and opens one connection
 * with auto-commit off. On a first run it creates the schema, then loads the location, entity-type
 * and component lookups, deletes fix-location rows whose files are gone, and scans the base, SP
 * and fix locations in that order. Each scan walks folders with FileFilter callbacks that always
 * return false, so listFiles serves only as an iterator; a save failure inside a callback is
 * parked in the shared m_sqlFailed and m_exception fields and rethrown after the walk. The whole
 * run is committed once at the end or rolled back as a whole.
 */
package com.galtarel.mak.core.views.browser.tool;

import com.galtarel.mak.core.db.MAKDB;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.core.movex.ui.MNESite12XX;
import com.galtarel.mak.core.movex.ui.MNEXMLSite;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.views.browser.objects.BrowserViewComponent;
import com.galtarel.mak.core.views.browser.objects.BrowserViewEntityType;
import com.galtarel.mak.core.views.browser.objects.BrowserViewLocation;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * One instance performs one indexing run. The three lookup fields are filled by loadLookupTables
 * and must be set before any populate or testFixPaths call, because those dereference them without
 * checks.
 */
public class BrowserViewTool {
    protected static final Logger LOGGER = Logger.getLogger(BrowserViewTool.class);

    /** Database schema of the environment, set when the tool runs. */
    protected String m_schema;
    /**
     * Maps location names such as base, SP, HFix, TFix and VFix to the integer ids the entity rows
     * store, through getID; built once by loadTableLocation.
     */
    private BrowserViewLocation m_tableLocation;
    /**
     * Maps entity type names such as Program, Language, Field Help and View Definition to ids;
     * built once by loadTableTypes.
     */
    private BrowserViewEntityType m_tableEntityType;
    /**
     * Component lookup built from the database, the root path and the environment name; it also
     * supplies getFileSystemComponents, the component list every Java scan iterates.
     */
    private BrowserViewComponent m_tableComponent;
    /**
     * Failure flag raised from inside FileFilter callbacks, which cannot throw checked exceptions;
     * each walk checks it after listFiles returns and throws m_exception. Only setSQLFailed
     * changes it, and every caller passes true, so once raised it stays raised for the rest of the
     * run.
     */
    private boolean m_sqlFailed;
    /**
     * The first or latest save failure recorded by setSQLFailed, rethrown through
     * getSQLMAKException.
     */
    private MAKException m_exception;
    /**
     * Component names that existed before this run. Scans of the base location skip these
     * components on later runs, so only new components get their base objects indexed again.
     */
    private Collection<String> m_originalTableComponent;

    /**
     * Settings parsed from the command-line arguments: paths, version, environment name, host,
     * ports and the first-run switch.
     */
    private BrowserViewProperties m_properties;

    /**
     * Logging is configured before the arguments are parsed, so a bad argument is reported through
     * the configured logger when main catches it.
     */
    public BrowserViewTool(final String[] args)
        throws MAKException {

        initLogging();

        parseArguments(args);
    }

    /**
     * A failure is logged and then rethrown, so the process still ends with the exception after
     * the log entry is written.
     */
    public static void main(final String[] args)
        throws MAKException {

        try {
            final BrowserViewTool model = new BrowserViewTool(args);
            model.run();
            return;
        } catch (final MAKException e) {
            LOGGER.error("Please see the error logs.", e);
            throw e;
        }
    }

    /**
     * Reads log4j.properties from the working directory and writes a default file first when none
     * exists. The level is then forced to DEBUG whatever the file says, which also turns on the
     * SQL and deletion messages logged by testFixPaths.
     */
    private void initLogging()
        throws MAKException {

        final File file = new File("log4j.properties");
        if (!file.exists()) {
            BrowserViewUtil.generateLoggerFile(file);
        }

        PropertyConfigurator.configure(file.getAbsolutePath());
    	LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * The order of steps matters. Folders are checked before a connection is opened. The schema
     * name must be known before the lookups load. The lookups must exist before testFixPaths and
     * the populate steps. Stale fix rows are deleted before the fix scans save the current files
     * again.
     */
    public final void run()
        throws MAKException {

        logTime("begins");

        Connection connection = null;
        MAKException exception = null;

        validateBEPaths();

        // The constructed system is used only to obtain the connection and the environment schema.
        final MovexSystem system = createConceptualMovexSystem();

        try {
            connection = MAKDB.getConnection(system);
            m_schema = MAKDB.getEnvSchema(system);

            // With auto-commit off, every delete and save in the run belongs to one transaction,
            // so a failure in any later scan also undoes the earlier scans.
            connection.setAutoCommit(false);

            // Tables and default rows are created before loadLookupTables, which reads them.
            if (m_properties.isFirstRun()) {
                BrowserViewUtil.createDBStructure(connection, m_schema);
                BrowserViewUtil.initDefaultValues(connection, m_schema);
            }

            loadLookupTables(connection);

            testFixPaths(connection);

            populateBaseDB(connection);
            populateSpDB(connection);
            populateFixDB(connection);

            connection.commit();
            LOGGER.info("Initializing and populating database completed.");
            // A successful run returns here after finally has closed the connection, so the error
            // path below is reached only after a caught failure.
            return;
        } catch (final MAKException e) {
            exception = e;
        } catch (final SQLException e) {
            // SQL errors are wrapped so callers handle a single exception type.
            exception = new MAKException(e.getMessage(), e);
        } finally {
            // Rollback happens only for a caught MAKException or SQLException. An unchecked
            // exception leaves exception null, so finally only closes the connection and lets that
            // exception propagate.
            if (exception != null) {
                MAKDB.silentRollback(connection);
            }
            MAKDB.silentClose(connection);
            logTime("ends");
        }

        // Reached only when exception was set in one of the catch blocks.
        LOGGER.error("Rolled back entire operation.");
        throw exception;
    }

    /**
     * Logs the current date and time with the given label, giving the start and end of a run in
     * the log.
     */
    private void logTime(String text) {
        final String string = "Execution " + text + ": " + new Date();
        LOGGER.info(string);
    }

    /**
     * Throws on the first missing folder, in the order Help, Languages, ViewDefinitions. The same
     * three paths are later walked by the help, language and view-definition scans.
     */
    private void validateBEPaths()
        throws MAKException {

        // Help folder
        final IPath helpPath = m_properties.getMNEPath().append("Help");
        if (!helpPath.toFile().exists()) {
            throw new MAKException("Missing path: " + helpPath.toOSString());
        }

        // Languages folder
        final IPath languagesPath = m_properties.getRootPath().append("tools").append("mak").append(m_properties.getEnvName()).append("Languages");
        if (!languagesPath.toFile().exists()) {
            throw new MAKException("Missing path: " + languagesPath.toOSString());
        }

        // ViewDefinitions folder
        IPath viewDefPath;
        // For a version starting with 12, such as 1243, view definitions sit under the MEX path;
        // for other versions they sit under the MNE path. The view-definition scans use the same
        // test.
        if (m_properties.getVersion().startsWith("12")) {
            viewDefPath = m_properties.getMEXPath().append("ViewDefinitions");
        } else {
            viewDefPath = m_properties.getMNEPath().append("ViewDefinitions");
        }
        if (!viewDefPath.toFile().exists()) {
            throw new MAKException("Missing path: " + viewDefPath.toOSString());
        }
    }

    /**
     * Indexes everything at location base: the four Java entity types, then languages, view
     * definitions and field help.
     */
    private void populateBaseDB(final Connection connection)
        throws MAKException {

        LOGGER.info("Base");

        populateJavaBasePath(connection, "Program", BrowserViewUtil.PROGRAM_PACKAGES_PATHS);
        populateJavaBasePath(connection, "Out Interface", BrowserViewUtil.OUT_PACKAGES_PATHS);
        populateJavaBasePath(connection, "Data Structure", BrowserViewUtil.DS_PACKAGES_PATHS);
        populateJavaBasePath(connection, "Database Interface", BrowserViewUtil.DBI_PACKAGES_PATHS);

        populateLanguageBasePath(connection);
        populateViewDefBasePath(connection);
        populateHelpBasePath(connection);
    }

    /**
     * Database Interface objects are compiled .class files under bindbg, while the other three
     * types are .java sources under src. For version 1243 and type Program the relative path is
     * 1243/base/src, which populateJavaObjects appends to root/<component>.
     */
    private void populateJavaBasePath(final Connection connection, final String entityType, final IPath[] pkgs)
        throws MAKException {

        String srcOrBase = "src";
        String extension = "java";
        if ("Database Interface".equals(entityType)) {
            extension = "class";
            srcOrBase = "bindbg";
        }

        final IPath relativeSourcePath = new Path(m_properties.getVersion()).append("base").append(srcOrBase);

        populateJavaObjects(connection, m_properties.getRootPath(), entityType, pkgs, relativeSourcePath, "base", extension);
    }

    /**
     * Opens one statement for the whole help walk and closes it whatever the outcome.
     */
    private void populateHelpBasePath(final Connection connection)
        throws MAKException {

        LOGGER.info("Updating (base) Field Help");
        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final IPath helpPath = m_properties.getMNEPath().append("Help");
            // Only two-character directories directly under Help are treated as language folders,
            // and their names are used as the language value.
            final File[] languages = helpPath.toFile().listFiles(new FileFilter() {

                @Override
                public boolean accept(final File file) {
                    if (file.isDirectory()
                        && file.getName().length() == 2) {
                        return true;
                    }

                    return false;
                }
            });

            for (final File language : languages) {
                // Each language walk starts at Help/<language>/FieldHelp/xml with component MVX;
                // subfolders found there replace the component.
                populateHelpBasePath(statement, helpPath.append(language.getName()).append("FieldHelp").append("xml"), "MVX", language.getName());
            }

        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(statement);
        }
    }

    /**
     * Recursive walk. Each subdirectory's name becomes the component for the files beneath it, so
     * Help/en/FieldHelp/xml/ABC/X.xml is saved as X with component ABC and language en, while
     * files directly in the xml folder keep component MVX. Ids are looked up again on every call
     * because the component changes per folder.
     */
    final void populateHelpBasePath(final Statement statement, final IPath helpPath, final String component, final String language)
        throws MAKException {

        final int entityTypeId = m_tableEntityType.getID(statement, "Field Help");
        final int componentId = m_tableComponent.getID(statement, component);
        final int locationId = m_tableLocation.getID(statement, "base");

        helpPath.toFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                try {
                    // Once a save has failed, the remaining entries are still visited by listFiles
                    // but are not processed.
                    if (!isSQLFailed()) {
                        if (file.isDirectory()) {
                            populateHelpBasePath(statement, helpPath.append(file.getName()), file.getName(), language);
                        } else {
                            if (debug(file.getName())) {
                                if (file.isFile()
                                    && file.getName().endsWith("xml")) {
                                    // The stored name drops the extension: X.xml is saved as X.
                                    final String name = new Path(file.getName()).removeFileExtension().toOSString();
                                    BrowserViewUtil.save(statement, m_schema, name, entityTypeId, componentId, language, locationId, file.getAbsolutePath(), null, false);
                                }
                            }
                        }
                    }
                } catch (final MAKException e) {
                    // A failure thrown by a recursive call is caught here and recorded again, so
                    // each enclosing level throws it after its own walk ends.
                    setSQLFailed(true, e);
                }

                // Returning false keeps listFiles from collecting anything; the callback does all
                // the work.
                return false;
            }
        });

        if (isSQLFailed()) {
            throw getSQLMAKException();
        }
    }

    /**
     * Location flag 0 marks the base scan; the SP scan passes 2 and the fix scan 1.
     * BrowserViewUtil uses the flag to choose the folders and to derive the component and location
     * from folder names.
     */
    final void populateViewDefBasePath(final Connection connection)
        throws MAKException {

        LOGGER.info("Updating (base) View Definition");

        if (m_properties.getVersion().startsWith("12")) {
            final IPath viewDefPath = m_properties.getMEXPath().append("ViewDefinitions");
            populateViewDefObjectPath1243(connection, viewDefPath, 0);
        } else {
            final IPath viewDefPath = m_properties.getMNEPath().append("ViewDefinitions");
            populateViewDefObjectPath(connection, viewDefPath, 0);
        }
    }

    /**
     * Variant for versions starting with 12. It follows the same walk as populateViewDefObjectPath
     * but matches .mvx files, selects folders without the version argument, and passes false as
     * the last save argument on every scan.
     */
    private void populateViewDefObjectPath1243(final Connection connection, final IPath viewDefPath, final int locationFlag)
        throws MAKException {

        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final Statement finalStatement = statement;
            final int entityTypeId = m_tableEntityType.getID(statement, "View Definition");
            final File[] viewDefFolders = BrowserViewUtil.getViewDefPathFolders1243(viewDefPath, locationFlag);

            for (final File file : viewDefFolders) {
                // Folder names are split on underscores; BrowserViewUtil derives the component and
                // the location from these tokens and the flag.
                final String[] tokens = file.getName().split("_");
                // View definition files sit one level down, in two-character prefix folders.
                final File[] prefixFolders = file.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(final File pathname) {
                        if (pathname.isDirectory()
                            && pathname.getName().length() == 2) {
                            return true;
                        }

                        return false;
                    }
                });
                final String component = BrowserViewUtil.getViewComponent(tokens, locationFlag);
                final int componentId = m_tableComponent.getID(statement, component);

                // Base scans (flag 0) on later runs skip components that existed before the run.
                // SP and fix scans, and every scan on a first run, always process the folder.
                if (m_properties.isFirstRun()
                    || locationFlag != 0
                    || !m_originalTableComponent.contains(component)) {

                    // The location id comes from the folder name and the flag rather than a fixed
                    // name, so one call can save rows for more than one location.
                    final int locationId = m_tableLocation.getID(statement, BrowserViewUtil.getViewLocation(tokens, locationFlag));

                    for (final File prefixFolder : prefixFolders) {
                        prefixFolder.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(final File viewDef) {
                                try {
                                    final String name = new Path(viewDef.getName()).removeFileExtension().toOSString();
                                    if (debug(viewDef.getName()) &&
                                        !isSQLFailed() && viewDef.isFile() &&
                                        viewDef.getName().endsWith("mvx")) {
                                        // View definitions store the fixed value mvx.dsp.obj where
                                        // Java objects store their package.
                                        BrowserViewUtil.save(finalStatement, m_schema, name, entityTypeId, componentId, "mvx.dsp.obj", locationId, viewDef.getAbsolutePath(), null, false);
                                    }
                                } catch (final MAKException e) {
                                    setSQLFailed(true, e);
                                }

                                return false;
                            }
                        });

                        // The recorded failure is checked after each prefix folder. The
                        // MAKException thrown here passes the SQLException catch, and finally
                        // still closes the statement.
                        if (isSQLFailed()) {
                            throw getSQLMAKException();
                        }
                    }
                }
            }

        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(statement);
        }
    }

    /**
     * Scans view definition folders for versions not starting with 12, saving .xml files from the
     * two-character prefix folders with component and location taken from the folder name.
     */
    final void populateViewDefObjectPath(final Connection connection, final IPath viewDefPath, final int locationFlag)
        throws MAKException {

        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final Statement finalStatement = statement;
            final int entityTypeId = m_tableEntityType.getID(statement, "View Definition");
            final File[] viewDefFolders = BrowserViewUtil.getViewDefPathFolders(viewDefPath, locationFlag, m_properties.getVersion());

            for (final File file : viewDefFolders) {
                // Tokens from the underscore-separated folder name drive both getViewComponent and
                // getViewLocation.
                final String[] tokens = file.getName().split("_");
                final File[] prefixFolders = file.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(final File pathname) {
                        if (pathname.isDirectory()
                            && pathname.getName().length() == 2) {
                            return true;
                        }

                        return false;
                    }
                });
                final String component = BrowserViewUtil.getViewComponent(tokens, locationFlag);
                final int componentId = m_tableComponent.getID(statement, component);

                // The same skip rule as the 12 variant: only base scans on later runs skip
                // components already known.
                if (m_properties.isFirstRun()
                    || locationFlag != 0
                    || !m_originalTableComponent.contains(component)) {

                    final int locationId = m_tableLocation.getID(statement, BrowserViewUtil.getViewLocation(tokens, locationFlag));

                    for (final File prefixFolder : prefixFolders) {
                        prefixFolder.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(final File viewDef) {
                                try {
                                    final String name = new Path(viewDef.getName()).removeFileExtension().toOSString();
                                    if (debug(viewDef.getName()) &&
                                        !isSQLFailed() && viewDef.isFile() &&
                                        viewDef.getName().endsWith("xml")) {

                                        // Only base scans (flag 0) pass true as the last save
                                        // argument; fix (1) and SP (2) scans pass false, in line
                                        // with how the Java scans treat SP and fix locations.
                                        boolean failDup = true;
                                        if (2 == locationFlag || 1 == locationFlag) {
                                            failDup = false;
                                        }

                                        BrowserViewUtil.save(finalStatement, m_schema, name, entityTypeId, componentId, "mvx.dsp.obj", locationId, viewDef.getAbsolutePath(), null, failDup);
                                    }
                                } catch (final MAKException e) {
                                    setSQLFailed(true, e);
                                }

                                return false;
                            }
                        });

                        // Checked after every prefix folder so a failure stops the scan before the
                        // next folder is read.
                        if (isSQLFailed()) {
                            throw getSQLMAKException();
                        }
                    }
                }
            }

        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(statement);
        }
    }

    /**
     * Saves the language files found directly in root/tools/mak/<environment>/Languages, without
     * descending into subfolders, all at location base.
     */
    final void populateLanguageBasePath(final Connection connection)
        throws MAKException {

        LOGGER.info("Updating (base) Language");

        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final Statement finalStatement = statement;
            final int entityTypeId = m_tableEntityType.getID(statement, "Language");
            final int locationId = m_tableLocation.getID(statement, "base");
            final BrowserViewComponent tableComponent = m_tableComponent;
            final IPath languagesPath = m_properties.getRootPath().append("tools").append("mak").append(m_properties.getEnvName()).append("Languages");

            languagesPath.toFile().listFiles(new FileFilter() {

                @Override
                public boolean accept(final File file) {
                    try {
                        // The name drops the extension before its length is checked, so
                        // ABCDEFGH.xml qualifies while a longer or shorter name is ignored.
                        final String name = new Path(file.getName()).removeFileExtension().toOSString();
                        if (debug(file.getName()) &&
                            !isSQLFailed() && file.isFile() &&
                            file.getName().endsWith("xml") &&
                            // Language file names have eight characters: component first, language last.
                            name.length() == 8) {
                            // For the name ABCDEFGH the component is ABC and the language GH;
                            // characters four to six are not used.
                            final String component = name.substring(0, 3);
                            final String language = name.substring(6);
                            // The component id is looked up per file because each file names its
                            // own component.
                            final int componentId = tableComponent.getID(finalStatement, component);

                            BrowserViewUtil.save(finalStatement, m_schema, name, entityTypeId, componentId, language, locationId, file.getAbsolutePath(), null, false);
                        }
                    } catch (final MAKException e) {
                        setSQLFailed(true, e);
                    }

                    return false;
                }
            });

            // Any failure recorded during the walk is thrown here, which leaves through finally
            // and closes the statement.
            if (isSQLFailed()) {
                throw getSQLMAKException();
            }
        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(statement);
        }
    }

    /**
     * SP scans always run, unlike base scans, whether or not the component existed before.
     */
    private void populateSpDB(final Connection connection)
        throws MAKException {

        LOGGER.info("SP");

        populateJavaSpDB(connection);
        populateViewDefSpPath(connection);
    }

    /**
     * For each file-system component, lists directories whose names start with SP under
     * root/<component>/<version> and indexes the four Java entity types from each at location SP.
     * A component without that folder is skipped, and a null listing is skipped too.
     */
    private void populateJavaSpDB(final Connection connection)
        throws MAKException {

        final String[] components = m_tableComponent.getFileSystemComponents();

        for (final String component : components) {
            final IPath path = m_properties.getRootPath().append(component).append(m_properties.getVersion());

            if (path.toFile().exists()) {
                final File[] files = path.toFile().listFiles(new FileFilter() {

                    @Override
                    public boolean accept(final File file) {
                        final String name = file.getName();
                        if (file.isDirectory()
                            && name.startsWith("SP")) {
                            return true;
                        }

                        return false;
                    }
                });

                if (files != null) {
                    for (final File file : files) {
                        LOGGER.info(file.getName());

                        // populateJavaObjects loops over every component itself, so an SP folder
                        // name found under one component is then looked up under every component's
                        // version folder.
                        populateJavaSpDB(connection,
                                         file, "Program", BrowserViewUtil.PROGRAM_PACKAGES_PATHS);
                        populateJavaSpDB(connection,
                                         file, "Out Interface", BrowserViewUtil.OUT_PACKAGES_PATHS);
                        populateJavaSpDB(connection,
                                         file, "Data Structure", BrowserViewUtil.DS_PACKAGES_PATHS);
                        populateJavaSpDB(connection,
                                         file, "Database Interface", BrowserViewUtil.DBI_PACKAGES_PATHS);
                    }
                }
            }
        }
    }

    /**
     * Builds the relative path version/<SP folder>/src, or bindbg for Database Interface; for
     * version 1243 and folder SP01 this gives 1243/SP01/src.
     */
    private void populateJavaSpDB(final Connection connection, final File file, final String entityType, final IPath[] pkgs)
        throws MAKException {

        String srcOrBase = "src";
        String extension = "java";
        if ("Database Interface".equals(entityType)) {
            extension = "class";
            srcOrBase = "bindbg";
        }

        final IPath relativeSourcePath = new Path(m_properties.getVersion()).append(file.getName()).append(srcOrBase);

        populateJavaObjects(connection, m_properties.getRootPath(), entityType, pkgs, relativeSourcePath, "SP", extension);
    }

    /**
     * Flag 2 makes the view-definition walk select SP folders and save without the base duplicate
     * rule.
     */
    private void populateViewDefSpPath(final Connection connection)
        throws MAKException {

        LOGGER.info("Updating (SP) View Definition");

        if (m_properties.getVersion().startsWith("12")) {
            final IPath viewDefPath = m_properties.getMEXPath().append("ViewDefinitions");
            populateViewDefObjectPath1243(connection, viewDefPath, 2);
        } else {
            final IPath viewDefPath = m_properties.getMNEPath().append("ViewDefinitions");
            populateViewDefObjectPath(connection, viewDefPath, 2);
        }
    }

    /**
     * Fix locations are scanned last, after base and SP, in the order HFix, TFix, VFix for each
     * Java type, then view definitions.
     */
    private void populateFixDB(final Connection connection)
        throws MAKException {

        LOGGER.info("Fixes");

        populateJavaFixPath(connection, "Program", BrowserViewUtil.PROGRAM_PACKAGES_PATHS);
        populateJavaFixPath(connection, "Out Interface", BrowserViewUtil.OUT_PACKAGES_PATHS);
        populateJavaFixPath(connection, "Data Structure", BrowserViewUtil.DS_PACKAGES_PATHS);
        populateJavaFixPath(connection, "Database Interface", BrowserViewUtil.DBI_PACKAGES_PATHS);

        populateViewDefFixPath(connection);
    }

    /**
     * Fix sources live under root/env/<environment>/Fix. populateJavaObjects appends the
     * component, so a Program in HFix is read from
     * root/env/<environment>/Fix/<component>/HFix/src/<package>.
     */
    private void populateJavaFixPath(final Connection connection, final String entityType, final IPath[] pkgs)
        throws MAKException {

        final IPath baseSourcePath = m_properties.getRootPath().append("env").append(m_properties.getEnvName()).append("Fix");

        String srcOrBase = "src";
        String extension = "java";
        if ("Database Interface".equals(entityType)) {
            extension = "class";
            srcOrBase = "bindbg";
        }

        IPath relativeSourcePath = new Path("HFix").append(srcOrBase);
        // Each of the three fix kinds is saved with its own location id, the same ids testFixPaths
        // uses to find stale rows.
        populateJavaObjects(connection, baseSourcePath, entityType, pkgs, relativeSourcePath, "HFix", extension);

        relativeSourcePath = new Path("TFix").append(srcOrBase);
        populateJavaObjects(connection, baseSourcePath, entityType, pkgs, relativeSourcePath, "TFix", extension);

        relativeSourcePath = new Path("VFix").append(srcOrBase);
        populateJavaObjects(connection, baseSourcePath, entityType, pkgs, relativeSourcePath, "VFix", extension);
    }

    /**
     * Shared Java scan. For each file-system component and each package path, it lists
     * root/<component>/<relative path>/<package> and saves every file whose name ends with the
     * extension. Program and Database Interface objects get a description read from the file;
     * other types get null. Entity type and location ids are looked up once per call, and
     * component ids once per component.
     */
    private void populateJavaObjects(final Connection connection, final IPath rootPath, final String entityType, final IPath[] pkgs, final IPath relativeSourcePath, final String location,
                                     final String extension)
        throws MAKException {

        LOGGER.info("Updating (" + location + ") " + entityType);

        final String[] components = m_tableComponent.getFileSystemComponents();

        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final Statement finalStatement = statement;
            final int entityTypeId = m_tableEntityType.getID(statement, entityType);
            final int locationId = m_tableLocation.getID(statement, location);

            for (final String component : components) {
                final int componentId = m_tableComponent.getID(statement, component);

                // Only base scans on later runs skip components that existed before the run; SP
                // and fix scans always process every component.
                if (m_properties.isFirstRun()
                    || !m_originalTableComponent.contains(component)
                    || !"base".equals(location)) {

                    final IPath basePath = rootPath.append(component).append(relativeSourcePath);

                    for (final IPath pkg : pkgs) {
                        // The package value saved with each object is built from the package path,
                        // with BrowserViewUtil.changeSeparator and a dot as the separator.
                        final String javaPkg = BrowserViewUtil.changeSeparator(pkg, ".");
                        final IPath entityPath = basePath.append(pkg);
                        // Missing package folders are skipped without error, since not every
                        // component holds every package.
                        if (entityPath.toFile().exists()) {
                            entityPath.toFile().listFiles(new FileFilter() {
                                @Override
                                public boolean accept(final File file) {
                                    final String name = new Path(file.getName()).removeFileExtension().toOSString();

                                    // Names containing $ are skipped, so compiled inner classes
                                    // such as A$1.class are not indexed on their own. The
                                    // extension test has no leading dot, so it is a plain suffix
                                    // match.
                                    if (!isSQLFailed() && debug(name) &&
                                        file.getName().endsWith(extension)
                                        && !name.contains("$")) {

                                        // The description is read before the try block, so only
                                        // failures from save are recorded in the failure flag.
                                        final String description = extractDescription(file, entityType);

                                        try {
                                            boolean failDup = true;
                                            if ("SP".equals(location) || location.endsWith("Fix")) {
                                                // SP/HFix/TFix/VFix could contain same object(s) as is in base
                                                failDup = false;
                                            }
                                            BrowserViewUtil.save(finalStatement, m_schema, name, entityTypeId, componentId, javaPkg, locationId, file.getAbsolutePath(), description, failDup);
                                        } catch (final MAKException e) {
                                            setSQLFailed(true, e);
                                        }
                                    }

                                    return false;
                                }

                                private String extractDescription(final File file, final String entityType) {
                                    String description = null;

                                    if ("Program".equals(entityType)) {
                                        description = BrowserViewUtil.extractPgmDescription(file);
                                    } else if ("Database Interface".equals(entityType)) {
                                        description = BrowserViewUtil.extractDbiDescription(file);
                                    }

                                    return description;
                                }
                            });

                            // Checked after each package folder, so no further folders are read
                            // once a save has failed.
                            if (isSQLFailed()) {
                                throw getSQLMAKException();
                            }
                        }
                    }
                }
            }

        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(statement);
        }
    }

    /**
     * For versions starting with 12 the fix walk reuses the MEX ViewDefinitions folder with flag
     * 1. Other versions read a separate fix folder under the MNE path.
     */
    private void populateViewDefFixPath(final Connection connection)
        throws MAKException {

        LOGGER.info("Updating (*Fix) View Definition");

        if (m_properties.getVersion().startsWith("12")) {
            final IPath viewDefPath = m_properties.getMEXPath().append("ViewDefinitions");
            populateViewDefObjectPath1243(connection, viewDefPath, 1);
        } else {
            // The back-end host is looked up in mapping.properties under the MNE path to get the
            // ip part of the fix folder name.
            final String ip = BrowserViewUtil.lookupIP(m_properties.getMNEPath().append("mapping.properties").toFile(),
                                                       m_properties.getBEHost());
            // The folder name takes the form Env_<ip>_<port>, using the view definition port from
            // the properties.
            final String fixPath = new StringBuilder("Env_").append(ip).append("_").append(m_properties.getViewDefPort()).toString();

            final IPath viewDefPath = m_properties.getMNEPath().append(fixPath).append("ViewDefinitions");
            populateViewDefObjectPath(connection, viewDefPath, 1);
        }
    }

    /**
     * Components are loaded first, so the snapshot of pre-existing components is taken before any
     * other lookup is built. Each loader builds its table only when the field is still null.
     */
    private void loadLookupTables(final Connection connection)
        throws MAKException {

        Statement statement = null;

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            loadTableComponents(statement);
            loadTableLocation(statement);
            loadTableTypes(statement);

        } catch (final SQLException e) {
            throw new MAKException(e.getMessage(), e);
        }
    }

    private void loadTableLocation(final Statement statement)
        throws MAKException {

        // Built only once per instance, so a second load keeps the existing lookup.
        if (m_tableLocation == null) {
            m_tableLocation = new BrowserViewLocation(statement, m_schema);
        }
    }

    private void loadTableTypes(final Statement statement)
        throws MAKException {

        if (m_tableEntityType == null) {
            m_tableEntityType = new BrowserViewEntityType(statement, m_schema);
        }
    }

    /**
     * On later runs the components already in the database are read before the second constructor
     * runs, which also takes the root path and environment, so the snapshot holds only the table
     * as it was at the start. The map's values are what the scans compare with component names.
     */
    private void loadTableComponents(final Statement statement)
        throws MAKException {

        if (m_tableComponent == null) {
            if (!m_properties.isFirstRun()) {
                final BrowserViewComponent original = new BrowserViewComponent(statement, m_schema);
                m_originalTableComponent = new Vector<String>(original.getValuePairs().values());
            }

            m_tableComponent = new BrowserViewComponent(statement, m_schema, m_properties.getRootPath(), m_properties.getEnvName());
            if (m_properties.isFirstRun()) {
                // On a first run the snapshot is the freshly built table, but the first-run checks
                // in the scans bypass it anyway.
                m_originalTableComponent = new Vector<String>(m_tableComponent.getValuePairs().values());
            }
        }
    }

    /**
     * Delete records from ENTITY where fix files does not exist in file system any more.
     *
     * @param connection db connection
     * @throws MAKException
     */
    private void testFixPaths(final Connection connection)
        throws MAKException {

        // Collects all entity rows in the HFix, TFix and VFix locations and deletes each row whose
        // stored path no longer exists on disk. The fix scans then save the files that still
        // exist.
        Statement statement = null;
        final StringBuffer sb = new StringBuffer();

        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            final int idHfix = m_tableLocation.getID(statement, "HFix");
            final int idTfix = m_tableLocation.getID(statement, "TFix");
            final int idVfix = m_tableLocation.getID(statement, "VFix");

            // The query is built by concatenation of the schema name and the three integer ids,
            // such as WHERE location_id in (3,4,5).
            sb.append("SELECT id, path FROM ");
            sb.append(m_schema).append(".entity ");
            sb.append("WHERE location_id in (");
            sb.append(idHfix).append(",");
            sb.append(idTfix).append(",");
            sb.append(idVfix).append(")");

            LOGGER.debug(sb.toString());
            // The result set is updatable because the statement was opened with CONCUR_UPDATABLE,
            // which deleteRow requires.
            final ResultSet rs = statement.executeQuery(sb.toString());

            while (rs.next()) {
                // The path column holds the absolute path each scan passed to save, so the
                // existence test does not depend on the working directory.
                final File file = new File(rs.getString("PATH"));
                if (!file.exists()) {
                    LOGGER.debug("Deleting from database: " + file.getAbsolutePath());
                    rs.deleteRow();
                }
            }

        } catch (final SQLException e) {
            // The SQL text becomes the exception message, showing which query failed.
            throw new MAKException(sb.toString(), e);
        } finally {
            try {
                statement.close();
            } catch (final SQLException e) {
                throw new MAKException(e.getMessage(), e);
            }
        }
    }

    /**
     * Always returns true, so the debug checks in the scans never filter out a file.
     */
    protected final boolean debug(final String string) {
        return true;
    }

    /**
     * Called from FileFilter callbacks to record a save failure; the walk methods read it back
     * through isSQLFailed and getSQLMAKException once listFiles returns.
     */
    protected final void setSQLFailed(final boolean failed, final MAKException e) {
        m_sqlFailed = failed;
        m_exception = e;
    }

    protected final boolean isSQLFailed() {
        return m_sqlFailed;
    }

    protected final MAKException getSQLMAKException() {
        return m_exception;
    }

    /**
     * Constructor arguments must be in the form name=value.<br>
     * String.split("=") is applied on each argument unknown number of arguments.
     *
     * @param args command line arguments
     * @throws MAKException
     */
    private void parseArguments(final String[] args)
        throws MAKException {

        // Each argument must split on = into exactly two parts. key=value passes, while key=a=b,
        // key= and a bare key are rejected; =value passes with an empty key. A repeated key keeps
        // its last value, and no arguments give an empty map.
        final Map<String, String> arguments = new HashMap<String, String>();

        for (final String arg : args) {
            final String[] token = arg.split("=");
            if (token.length != 2) {
                throw new MAKException("Argument is invalid: " + arg);
            }

            arguments.put(token[0], token[1]);
        }

        // All later path, version and host lookups go through these properties.
        m_properties = new BrowserViewProperties(arguments);
    }

    /**
     * Constructs a system for conceptual processing. Only its database is used by this tool.
     *
     * @return a system wrapping data for virtual processing
     */
    private MovexSystem createConceptualMovexSystem()
        throws MAKException {

        // Only the root path, back-end host name, server port, version and a derived class path
        // are set on the system's properties.
        final String rootPath = m_properties.getRootPath().toOSString();
        final String version = m_properties.getVersion();
        final String serverName = m_properties.getBEHost().getName();
        final String environment = m_properties.getEnvName();
        final String classPath = createConceptualClassPath(rootPath, environment, version);
        final int serverPort = m_properties.getServerPort();

        final EnvironmentProperties ep = new EnvironmentProperties();
        ep.setRootPath(rootPath);
        ep.setServerAddress(serverName);
        ep.setServerPort(serverPort);
        ep.setVersion(version);

        final ConfigurationProperties cp = new ConfigurationProperties();
        cp.setClassPath(classPath);

        final MovexUISiteList uiSites = createConceptualSiteList();

        // The site list is built before the system and passed in with the environment and
        // configuration properties.
        return MovexSystemFactory.newMovexSystem(ep, cp, uiSites);
    }

    /**
     * Conceptually create the class path part of the environment root paths.
     * @param rootPath the system root path
     * @param environment
     * @param version MVX version
     *
     * @return the class path
     */
    private static String createConceptualClassPath(final String rootPath, final String environment, final String version) {
        // Returns a relative path. For environment DEV and version 1243 the result is
        // env/DEV/binopt with the platform's separators, and for other versions env/DEV/bindbg.
        String binFolder = "bindbg";

        // Version 12 uses optimised builds
        if (version.startsWith("12")) {
            binFolder = "binopt";
        }

        return new Path("env").append(environment).append(binFolder).toOSString();
    }

    /**
     * Creates a site list holding a single master site named TOOL.
     *
     * @return the site list
     */
    private MovexUISiteList createConceptualSiteList() {
        // The site list is filled with one site and returned.
        final MovexUISiteList uiSiteList = new MovexUISiteList();

        MovexUISite uiSite;
        // The site class follows the same version test as the folder checks: versions starting
        // with 12 get MNESite12XX, all others MNEXMLSite.
        if (m_properties.getVersion().startsWith("12")) {
            uiSite = new MNESite12XX();
        } else {
            uiSite = new MNEXMLSite();
        }

        // Marked as master, at storage index 0, and named TOOL before being added to the list.
        uiSite.setAsMaster(true);
        uiSite.setStorageIndex(0);
        uiSite.setName("TOOL");
        uiSiteList.add(uiSite);

        return uiSiteList;
    }
}
