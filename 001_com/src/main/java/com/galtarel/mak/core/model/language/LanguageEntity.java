/*
 * Deploys a language entity by merging the user's delta XML of changed entries into every
 * configured .lng file, packing the delta into a ZIP for the deploy location, and replacing the
 * shared master XML with the merged result. The call path is deployEntity, then merge, then
 * deployLanguage, then mergeChanges, then mergeLngFile and updateLngFile. The merge runs under a
 * lock with the id MERGING. When LPD is enabled and the auto-merge property is set, the same
 * changes are also written row by row into a database table, on one connection that is committed
 * at the end or rolled back on failure. Per-deploy state lives in m_backup and m_clashLogger:
 * deployLanguage fills them, and rollbackLang and saveClashLogger use them. Per-entry locks are
 * keyed by the qualified name plus the entry id, and each lock receives the action number once its
 * entry is merged.
 */
package com.galtarel.mak.core.model.language;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.db.MAKDB;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.language.merging.LanguageXMLMerger;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatus;
import com.galtarel.mak.core.model.language.status.LanguageStatusHandler;
import com.galtarel.mak.core.model.language.status.LanguageStatusHandlerFactory;
import com.galtarel.mak.core.model.language.status.LanguageStatusProperties;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.core.util.ResourceUtil;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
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
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents an abstraction of a Movex Language String Table.
 * 
 */
public final class LanguageEntity extends AbstractEntity {

  /** Used when logging. */
  private static final Logger LOGGER = Logger.getLogger(LanguageEntity.class);

  /** The name of the XSD file added to the ZIP file. */
  private static final String XSD_FILE = "CSYMMC.xsd";

  /**
   * Returned by getDisplayName and used in the failure message of delete.
   */
  private static final String DISPLAY_NAME = "Language";

  /**
   * Folder name that mergeChanges expects as the parent of a target before it asks for a backup
   * path; a target in any other folder gets a Languages segment inserted into the path handed to
   * getBackupPath.
   */
  private static final String FOLDER_LANG = "Languages";

  /** The master XML file of this entity. */
  protected IFile m_masterXML;

  /**
   * Maps each .lng target written in the current deploy to its backup copy, or to null when the
   * target was created new. It is cleared at the start of deployLanguage, and rollbackLang walks
   * it to restore or delete files.
   */
  private Map<IPath, IPath> m_backup;

  /**
   * Set in deployLanguage just before mergeChanges and closed by saveClashLogger just after.
   * updateLngFile writes to it when not creating, so a merge into an existing file must run only
   * between those two calls.
   */
  private ClashLogger m_clashLogger;

  /**
   * Constructs a new Entity.
   * 
   * @param parent a reference to the parent EntityContainer.
   * @param file The file in the sandbox.
   */
  protected LanguageEntity(EntityContainer parent, IFile file) {
    super(parent, file, false);
    // The file handed in is both the entity's resource and the reference to its master XML.
    m_masterXML = file;
    // Starts empty; deployLanguage clears it on each run so a rollback never touches files from an
    // earlier deploy.
    m_backup = new HashMap<IPath, IPath>();
  }

  @Override
  public boolean isSandboxDeployable() {
    // Always false, whatever the entity's state.
    return false;
  }

  @Override
  public boolean isDeployable(boolean toSandbox) {
    // Deployable only when the delta XML exists and yields at least one entry. getXmlFile throws
    // when the file is missing, and the catch turns that, or any parse failure, into false after
    // logging the message at info level.
    try {
      // Return false if we do not have any data to merge.
      if (!getXmlFile().exists()) {
        return false;
      }

      Map<String, String> map = getEntries(getXmlFile().getLocation().toFile());
      return !map.isEmpty();
    } catch (MAKException e) {
      LOGGER.info(e.getMessage());
      return false;
    }
  }

  @Override
  protected void deployEntity(String comment, boolean toSandbox, boolean releaseLock, IProgressMonitor monitor,
      ConsoleWriter console) throws MAKException {
    // The total is 6000 units; merge gets a sub-monitor worth 1 unit and the team notification a
    // sub-monitor worth 3000.
    monitor.beginTask("", 1000 * 6);
    // merge carries out the whole pipeline, including deployLanguage, so listeners are told about
    // the deploy only if merge returns without throwing.
    merge(comment, releaseLock, new SubProgressMonitor(monitor, 1), console);
    TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, 3 * 1000));
  }

  private void deployLanguage(final String comment, boolean releaseLock, final IProgressMonitor monitor,
      final ConsoleWriter console) throws MAKException {
    // Steps in order: read the delta, open the clash logger, merge into every target .lng, close
    // the logger, build and copy the ZIP, update the action log, stamp the action number on the
    // locks, delete the delta.
    monitor.subTask("Gathering modified entries");
    // get all the xml.
    Map<String, String> xmlEntries = null;
    // Without this clear, a rollback after a failed run would also restore files backed up by an
    // earlier deploy.
    m_backup.clear();
    FileTransaction dt = new FileTransaction(monitor, console);
    IFile deltaXML = getXmlFile();
    // Master file name with its extension replaced by bak, under the languages path, for example
    // ABC.xml becomes ABC.bak. mergeChanges reads entries from it only when a target .lng file
    // does not exist yet and must be built from scratch.
    IPath masterXMLFile = getMovexSystem().getMAKLanguagesPath().append(getFileResource().getName())
        .removeFileExtension().addFileExtension("bak");

    // One path per UI site whose language deploy path is set and differs from its source path; the
    // extension is swapped to lng later.
    IPath[] destFiles = getDeployPaths(getFileResource().getName());

    // Entries keyed by header id, with the message text as value; these are the only records
    // merged, linked to locks and later deleted with the delta.
    xmlEntries = getEntries(deltaXML.getLocation().toFile());

    monitor.worked(1000);
    monitor.subTask("Creating clash logger");

    // Must exist before mergeChanges, because updateLngFile logs each clash to it.
    m_clashLogger = getClashLogger();

    monitor.worked(1000);
    monitor.subTask("Merging changes");
    // merge the changes to all lng files in all environment.
    mergeChanges(destFiles, xmlEntries, masterXMLFile, console, new SubProgressMonitor(monitor, 1000));

    monitor.subTask("Saving clash logger");
    // Closed only after every target has been merged, so all clashes of this deploy go to one
    // logger.
    saveClashLogger();

    monitor.worked(1000);
    monitor.subTask("Creating zip file");
    // The name combines resource name and action number, as HFix_<resource>_<action number>.zip. A
    // second deploy under the same action number therefore produces the same name, which createZIP
    // uses to find and merge the earlier ZIP.
    StringBuffer nameBuffer = new StringBuffer("HFix_");
    nameBuffer.append(getResourceName()).append('_');
    nameBuffer.append(getActionNumber()).append(".zip");

    String zipFileName = nameBuffer.toString();
    // First create the zip file in the project folder.

    IPath localZipPath = Projects.getComponentProject(getComponent()).getLocation();
    try {
      // Create the zip file locally, then copy it to the MOVEX environment.
      createZIP(localZipPath, zipFileName, comment, console, deltaXML.getLocation().toFile());
      M3File deployPath = getMovexSystem().getLanguageZipDeployPath(getComponent().getName(), zipFileName);

      // The copy to the deploy path is registered with a backup path, and executeCopy then carries
      // out the copy.
      dt.addTransaction(localZipPath.append(zipFileName), deployPath.getPath(), deployPath.getBackupFilePath(), true);
      dt.executeCopy();
      Profiler.trace("Files copied to deploy paths");

      monitor.worked(1000);

      monitor.subTask("Updating action log");

      // Copy entry to Action Log
      ActionLogEntries entries = getActionLogEntries(false);

      if (entries != null) {
        MovexSystem movexSystem = getMovexSystem();

        // Add .lng file.
        IPath path = getRemoteSourcePath();
        Component component = getComponent();
        // Only the last segment of the remote source path is logged, with its extension changed,
        // so a path ending in ABC.xml is logged as ABC.lng.
        entries.addLanguage(component, new Path(path.removeFileExtension().addFileExtension("lng").lastSegment()),
            comment);

        // Add .zip file.
        IPath zipANPath = movexSystem.getActionLogEntryPathFromRealLanguageZip(component.getName());
        // The ZIP is logged under the action-log path derived for the component, not under the
        // real deploy path.
        entries.addFile(component, zipANPath.append(zipFileName), comment);
        updateActionLog(entries);

        monitor.worked(1000);
        monitor.subTask("Updating A/N dependency info");

      }

      // Link the AN to the locks.
      for (String headerID : xmlEntries.keySet()) {
        Lock lock = getLock(headerID, null);
        if (lock != null)
          lock.setActionNumber(getActionNumber().getActionLogIDString());
      }

      // The delta is deleted only after every earlier step succeeded; any exception leaves it in
      // place for another attempt.
      deltaXML.delete(true, null);

      monitor.worked(1000);

    } catch (CoreException e) {
      throw new MAKException("Could not deploy the language file \"" + getFileResource().getName() + "\".", e);
    } finally {
      // Delete locally created file.
      delete(localZipPath.append(zipFileName).toFile());
      monitor.done();
    }
  }

  private void saveClashLogger() {
    m_clashLogger.close();
  }

  /**
   * Sequence: optional connection, merger on the server master, MERGING lock, XML merge, database
   * merge, deployLanguage, replacing the master with the merged temp file, syncing the local copy,
   * commit. A MAKException at any point rolls back the database, deletes the temp file and
   * restores the .lng backups, then the lock is released and the connection closed.
   */
  private void merge(String comment, boolean unlock, IProgressMonitor monitor, final ConsoleWriter console)
      throws MAKException {
    monitor.beginTask("", 1000 * 2);
    monitor.subTask("Merging " + getDisplayName());
    Connection connection = null;
    if (LPD.isEnabled() && isAutoCommitToDB()) {
      // When the auto-merge property is off, or LPD is disabled, the connection stays null, and
      // setAutoCommitFalse, mergeToDatabase and commitConnection then do nothing.
      connection = MAKDB.getLPDConnection(getMovexSystem());
    }

    // The merger works on the master XML under the languages path, the same path
    // synchronizeToLocal later copies from.
    LanguageXMLMerger merger = new LanguageXMLMerger(extractMasterPath(this));

    // Captured before merging so that the catch block can delete the merged output if a later step
    // fails.
    File tempFile = merger.getTempFile();

    Lock lock = null;
    try {
      if (LPD.isEnabled()) {
        setAutoCommitFalse(connection);
      }

      // Merge the delta into the master while holding the merge lock.
      lock = getLock("MERGING", null);
      // Taken through the same key scheme as the entry locks, with the fixed id MERGING; the
      // finally block releases it only if the current user still holds it.
      lock.lock();
      merger.merge(this, unlock, new SubProgressMonitor(monitor, 1000), console);

      // Clear not used memory.
      doGarbageCollection();

      if (LPD.isEnabled()) {
        // Merge all data change to data base.
        mergeToDatabase(connection, merger.getChangesCache(), console);
      }

      // Now deploy the same.
      monitor.setTaskName("Deploying");
      deployLanguage(comment, unlock, new SubProgressMonitor(monitor, 1000), console);

      // The master is replaced by the merged temp file only while the current user still holds the
      // MERGING lock.
      if (lock.isLockedByCurrentUser()) {
        File mergedFile = tempFile;
        tempFile = null; // the merged file is kept if replacing the master fails
        merger.renameTempFile(mergedFile, true, true);
      }

      monitor.subTask("Synchronizing local copy");
      // Copies the new server master over the local resource and records its timestamp.
      synchronizeToLocal(this);

      if (LPD.isEnabled()) {
        // Committed last, so a failure in any file step above leaves the database changes
        // uncommitted for the rollback in the catch.
        commitConnection(connection);
      }

    } catch (MAKException e) {
      if (LPD.isEnabled()) {
        MAKDB.silentRollback(connection);
      }
      rollbackLang(tempFile);
      rollbackLang(console);
      console.info("Deploy failed.");
      throw new MAKException("Failed to merge language entity " + this, e);
    } finally {

      // Checking ownership avoids unlocking when lock.lock() threw or the lock was taken over.
      if (lock != null && lock.isLockedByCurrentUser()) {
        lock.unlock();
      }
      if (LPD.isEnabled()) {
        MAKDB.silentClose(connection);
      }
      // The merger is disposed even after a failure.
      merger.dispose();
      merger = null;
      monitor.done();
    }

  }

  private boolean isAutoCommitToDB() {
    // Only the exact string "1" enables it; a missing property returns null, and values such as
    // "true" also count as off.
    String value = LPD.getProperties(this.getMovexSystem()).getProperty("mak.language.automerge_db", null);
    return "1".equals(value);
  }

  /**
   * A null connection is accepted and ignored, so callers need not check whether database merging
   * is active.
   */
  private void setAutoCommitFalse(Connection connection) throws MAKException {
    try {
      if (connection != null)
        connection.setAutoCommit(false);
    } catch (SQLException e) {
      throw new MAKException(e.getMessage(), e);
    }
  }

  private void commitConnection(Connection connection) throws MAKException {
    try {
      if (connection != null)
        connection.commit();
    } catch (SQLException e) {
      throw new MAKException(e.getMessage(), e);
    }
  }

  /**
   * Each changed record is padded, then updated in place or inserted. The record variable lives
   * outside the loop so the error message can name the record that failed.
   */
  private void mergeToDatabase(Connection connection, Map<String, LanguageModifiedRecord> changes,
      ConsoleWriter console) throws MAKException {

    if (connection == null) // No auto commit
      return;

    LanguageModifiedRecord record = null;
    String msg;
    try {

      // getTable gives the schema-qualified table the records go to.
      console.info("Merging changes to database (schema table: " + getTable() + ")");

      for (Map.Entry<String, LanguageModifiedRecord> entry : changes.entrySet()) {
        // Need to fill with spaces.
        record = padded(entry.getValue());

        saveLanguageRecordToDatabase(connection, record);
      }

    } catch (SQLException e) {
      msg = "Failed to commit to database Language ID: ";
      if (record != null)
        msg += record.getID();

      LOGGER.error(msg);
      throw new MAKException(msg, e);
    }

  }

  /**
   * Builds a copy for the database: the four type fields get a leading asterisk and are padded to
   * 10, lengths and decimals go through pad with width 10 and flag true, and a null message
   * becomes an empty string. ID, language code and level are copied unchanged.
   */
  private LanguageModifiedRecord padded(LanguageModifiedRecord record) {
    LanguageModifiedRecord newRecord = new LanguageModifiedRecord();
    newRecord.setID(record.getID());
    newRecord.setLanguageCode(record.getLanguageCode());
    newRecord.setLevel(record.getLevel());

    newRecord.setType1(insertAsterisk((record.getType1()), 10));
    newRecord.setLength1(LanguageConstants.pad(record.getLength1(), 10, true));
    newRecord.setDecimal1(LanguageConstants.pad(record.getDecimal1(), 10, true));

    newRecord.setType2(insertAsterisk(record.getType2(), 10));
    newRecord.setLength2(LanguageConstants.pad(record.getLength2(), 10, true));
    newRecord.setDecimal2(LanguageConstants.pad(record.getDecimal2(), 10, true));

    newRecord.setType3(insertAsterisk(record.getType3(), 10));
    newRecord.setLength3(LanguageConstants.pad(record.getLength3(), 10, true));
    newRecord.setDecimal3(LanguageConstants.pad(record.getDecimal3(), 10, true));

    newRecord.setType4(insertAsterisk(record.getType4(), 10));
    newRecord.setLength4(LanguageConstants.pad(record.getLength4(), 10, true));
    newRecord.setDecimal4(LanguageConstants.pad(record.getDecimal4(), 10, true));

    newRecord.setMessage(LanguageConstants.nvl(record.getMessage(), ""));

    return newRecord;
  }

  /**
   * A non-empty value such as ABC becomes *ABC before padding to the given length; null or empty
   * values get no asterisk and go to pad as they are.
   */
  private String insertAsterisk(String string, int length) {
    String type = string;
    if (string != null && !"".equals(string))
      type = "*" + type;
    return LanguageConstants.pad(type, length);
  }

  /**
   * Works as an upsert: the update path is tried first, and only when no row matches both COMSID
   * and COLANC is a new row inserted with all 16 columns.
   */
  private void saveLanguageRecordToDatabase(Connection connection, LanguageModifiedRecord record) throws SQLException {
    if (!updateLanguageRecordDatabase(connection, record)) {
      StringBuffer sb = new StringBuffer();
      sb.append("INSERT INTO ");
      sb.append(getTable()).append("\n");
      sb.append("(COMSID,COLANC,COLEVL,COFTT1,COFTL1,COFTD1,COFTT2,COFTL2,");
      sb.append("COFTD2,COFTT3,COFTL3,COFTD3,COFTT4,COFTL4,COFTD4,COMSG) \n");
      sb.append("  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      PreparedStatement statement = null;

      try {
        statement = connection.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_UPDATABLE);
        statement.setString(1, record.getID());
        statement.setString(2, record.getLanguageCode());
        // The level is bound as a NUMERIC object, while the update path parses it with
        // Integer.parseInt.
        statement.setObject(3, record.getLevel(), Types.NUMERIC);

        statement.setString(4, record.getType1());
        statement.setString(5, record.getLength1());
        statement.setString(6, record.getDecimal1());

        statement.setString(7, record.getType2());
        statement.setString(8, record.getLength2());
        statement.setString(9, record.getDecimal2());

        statement.setString(10, record.getType3());
        statement.setString(11, record.getLength3());
        statement.setString(12, record.getDecimal3());

        statement.setString(13, record.getType4());
        statement.setString(14, record.getLength4());
        statement.setString(15, record.getDecimal4());
        statement.setString(16, record.getMessage());
        LOGGER.debug(sb.toString());
        statement.executeUpdate();
      } finally {
        MAKDB.silentClose(statement);
      }

      LOGGER.info("Row inserted: " + getTable() + ": " + record.getID());
    }

  }

  /**
   * Selects rows with the record's COMSID and COLANC through an updatable forward-only cursor. It
   * returns false when no row matches, and true after updating the first matching row.
   */
  private boolean updateLanguageRecordDatabase(Connection connection, LanguageModifiedRecord record)
      throws SQLException {
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT * FROM ").append(getTable()).append(" WHERE COMSID=");
    sb.append("?").append(" AND COLANC=");
    sb.append("?");

    PreparedStatement statement = null;

    try {
      statement = connection.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_UPDATABLE);
      statement.setString(1, record.getID());
      statement.setString(2, record.getLanguageCode());
      LOGGER.debug(sb.toString());
      ResultSet rs = statement.executeQuery();
      if (!rs.next()) {
        return false; // not found
      }
      // Only the first matching row is updated, through the open cursor before the statement is
      // closed.
      updateLanguageRecordDatabase(rs, record);
    } finally {
      MAKDB.silentClose(statement);
    }

    return true;
  }

  private void updateLanguageRecordDatabase(ResultSet rs, LanguageModifiedRecord record) throws SQLException {

    // COLEVL must hold a decimal integer string; Integer.parseInt throws NumberFormatException
    // otherwise.
    rs.updateInt("COLEVL", Integer.parseInt(record.getLevel()));

    rs.updateString("COFTT1", record.getType1());
    rs.updateString("COFTL1", record.getLength1());
    rs.updateString("COFTD1", record.getDecimal1());

    rs.updateString("COFTT2", record.getType2());
    rs.updateString("COFTL2", record.getLength2());
    rs.updateString("COFTD2", record.getDecimal2());

    rs.updateString("COFTT3", record.getType3());
    rs.updateString("COFTL3", record.getLength3());
    rs.updateString("COFTD3", record.getDecimal3());

    rs.updateString("COFTT4", record.getType4());
    rs.updateString("COFTL4", record.getLength4());
    rs.updateString("COFTD4", record.getDecimal4());

    rs.updateString("COMSG", record.getMessage());

    // Writes the changed columns of the current row back to the table; COMSID and COLANC are left
    // as they are.
    rs.updateRow();

    LOGGER.info("Row updated: " + getTable() + ": " + record.getID());
  }

  private String getSchema() {
    // The component's string form with JDTA appended; for component X the schema is XJDTA.
    return getComponent() + "JDTA";
  }

  private String getTable() {
    // Schema and resource name joined by a dot; component X and resource Y give XJDTA.Y.
    return getSchema() + "." + getResourceName();
  }

  /**
   * Deletes the merged temp file after a failure; null means merge already handed the file to
   * renameTempFile.
   */
  private void rollbackLang(File tempFile) {
    if (tempFile != null && tempFile.exists())
      // Ignore if we couldn't delete file
      tempFile.delete();
  }

  /**
   * Copies the server master over the local resource, then stores the server file's last-modified
   * time as a persistent property on the local file.
   */
  private void synchronizeToLocal(LanguageEntity entity) throws MAKException {
    // Synchronize local copy
    File serverXML = extractMasterPath(entity).toFile();
    IFile localXML = entity.getFileResource();
    ResourceUtil.createResource(serverXML, localXML, new NullProgressMonitor());
    // update its timestamp
    try {
      localXML.setPersistentProperty(EntityCst.PROPERTY_SERVER_XML_TIMESTAMP, String.valueOf(serverXML.lastModified()));
    } catch (CoreException e) {
      throw new MAKException(e.getMessage(), e);
    }
  }

  /**
   * The request runs on a new unnamed thread and the method returns at once.
   */
  private void doGarbageCollection() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        System.gc();
      }
    }).start();

  }

  /**
   * Master file = the system's languages path plus the entity's file name.
   */
  private IPath extractMasterPath(Entity entity) {
    return entity.getMovexSystem().getMAKLanguagesPath().append(entity.getFileResource().getName());
  }

  /**
   * For each deploy path the target is the same name with the lng extension. An existing target is
   * backed up and then merged with the delta. A missing target is built from the master .bak
   * entries, then merged with the delta, and recorded with a null backup so a rollback deletes it.
   */
  private void mergeChanges(IPath[] destFiles, Map<String, String> xmlEntries, IPath masterXMLFile,
      ConsoleWriter console, IProgressMonitor monitor) throws MAKException {

    try {
      monitor.beginTask("", destFiles.length * 1000);
      for (int i = 0; i < destFiles.length; i++) {
        IPath targetPath = destFiles[i].removeFileExtension().addFileExtension("lng");
        File target = targetPath.toFile();
        // Local file exists merge must be done.
        if (target.exists()) {
          IPath tempPath = targetPath;
          // For example, a target in a site folder becomes site/Languages/ABC.lng for backup
          // naming, while a target already under Languages is used as it is.
          if (!FOLDER_LANG.equals(tempPath.removeLastSegments(1).lastSegment())) {
            tempPath = targetPath.removeLastSegments(1).append(FOLDER_LANG).append(targetPath.lastSegment());
          }
          // The backup file name is derived from the adjusted path and the current user.
          IPath stored = FileTransaction.createBackupFile(getBackupPath(tempPath, true), MAKPreferences.getUser());
          try {
            monitor.subTask("Creating backup");
            FileUtils.copyFile(target, stored.toFile());
            // Recorded only after the copy succeeded, so rollbackLang never restores from a backup
            // that was not written.
            m_backup.put(targetPath, stored);
          } catch (IOException e) {
            throw new MAKException("Failed to create backup file. " + stored.toOSString(), e);
          }

          monitor.subTask("Merging into " + targetPath);
          mergeLngFile(xmlEntries, targetPath, console);
          Profiler.trace("Language file merged");
        } else {
          // Local file does not exist create a local file
          try {

            Map<String, String> xmlMasterEntries = getEntries(masterXMLFile.toFile());
            monitor.subTask("Creating " + targetPath);
            createLngFile(targetPath, xmlMasterEntries);
            console.info("Created language file " + targetPath.toOSString());

            monitor.subTask("Merging to " + targetPath);
            // After local file created then merge the changes in.
            mergeLngFile(xmlEntries, targetPath, console);
            // Mark the file as new so a rollback deletes it.
            m_backup.put(targetPath, null);
          } catch (MAKException e) {
            throw new MAKException("Could not create new local LNG file ", e);
          }
        }

        monitor.worked(1000);

      }

    } finally {
      monitor.done();
    }
  }

  /**
   * Rollsback existing files.
   * 
   * @param console to write info to
   */
  public void rollbackLang(ConsoleWriter console) {
    // Restores each recorded target: it copies the backup over the target and deletes the backup,
    // or deletes a target that was created new. A copy failure is written to the console and the
    // log, and the loop moves on. The map is not cleared here.
    Iterator<IPath> iter = m_backup.keySet().iterator();
    while (iter.hasNext()) {
      IPath target = iter.next();
      IPath backup = m_backup.get(target);
      try {
        if (backup != null) {
          FileUtils.copyFile(backup.toFile(), target.toFile());
          backup.toFile().delete();
        } else {
          // remove the new created lng file.
          target.toFile().delete();
        }

      } catch (IOException e) {
        String msg = "Failed to restore " + target.toOSString() + " using " + backup.toOSString();
        console.info(msg);
        LOGGER.error(msg);
      }
    }
  }

  /**
   * Creates the parent directories, saves an empty language file whose version string is user;New
   * lng file generated;path, reloads it and fills it from the given entries. isCreate is true
   * here, so no clash is logged and no lock is touched. It saves again only when there are
   * entries.
   */
  private void createLngFile(IPath lngFile, Map<String, String> xmlEntries) throws MAKException {

    try {

      mkdirs(lngFile.removeLastSegments(1).toFile());

      String version = MAKPreferences.getUser() + ";" + "New lng file generated" + ";" + lngFile;
      MvxLanguage mvxLanguage = MvxLanguageManager.newInstance(version);
      MvxLanguageManager.saveAs(mvxLanguage, lngFile.toFile());
      MvxLanguage language = MvxLanguageManager.load(lngFile.toFile());

      if (updateLngFile(xmlEntries, language, true)) {
        MvxLanguageManager.save(language);
      }

    } catch (MvxLanguageException mle) {
      throw new MAKException("Failed to create new language file.", mle); //$NON-NLS-1$
    }

  }

  private void mkdirs(File file) throws MvxLanguageException {
    // mkdirs returns false when the directory already exists, so the error is raised only if it is
    // still absent afterwards.
    if (!file.mkdirs()) {
      if (!file.exists())
        throw new MvxLanguageException("Cannot create directory. " + file.getAbsolutePath());
    }
  }

  @Override
  public FileObject getFileObject() throws MAKException {

    // Built from the component name and the workspace path of the file resource.
    return new LanguageFileObject(getComponent().getName(), getFileResource().getFullPath());
  }

  @Override
  public String getPackage() throws MAKException {
    // An eight-character base name yields its last two characters, for example ABCDEFXY gives XY;
    // any other length, or a null name, yields GB.
    String entityName = getFileResource().getFullPath().removeFileExtension().lastSegment();
    if (entityName != null && entityName.length() == 8)
      return entityName.substring(6, 8);

    return "GB";
  }

  @Override
  public String getLocation() throws MAKException {
    // Every language entity reports the same location.
    return "base";
  }

  @Override
  public String getDeployPath() {
    // Same master path that extractMasterPath builds, returned as an OS string.
    IPath deployPath = getMovexSystem().getMAKLanguagesPath().append(getFileResource().getName());
    return deployPath.toOSString();
  }

  /**
   * Creates a .lck file beside the target with the extension replaced, so /x/ABC.lng uses
   * /x/ABC.lck. createNewFile fails when that file already exists, so a second merge on the same
   * file throws instead of waiting. release deletes the file afterwards.
   */
  private File acquire(File remoteLngFile) throws MAKException {

    try {
      String lckFileName = FilenameUtils.removeExtension(remoteLngFile.getCanonicalPath()) + ".lck";
      File lockFile = new File(lckFileName);
      if (!lockFile.createNewFile() || !lockFile.canWrite())
        throw new MAKException("Could not create the lock file " + lckFileName);

      return lockFile;
    } catch (IOException e) {
      throw new MAKException("Failed to get lockfile for " + remoteLngFile, e);
    } catch (MAKException e) {
      throw new MAKException("Failed to get lockfile for " + remoteLngFile, e);
    }
  }

  /**
   * Uses the remote source name when it is set. Otherwise it uses the master UI site's language
   * path plus the file name, and throws when that path is null or empty. Every failure is
   * rewrapped with one message.
   */
  private IPath getRemoteSourcePath() throws MAKException {
    try {
      String remoteSourceName = getRemoteSourceName();
      if (remoteSourceName != null) {
        return new Path(remoteSourceName);
      }
      MovexUISite site = getMovexSystem().getMovexUISites().getMasterSite();
      IPath path = site.getLanguagePath();

      if (path == null || path.isEmpty())
        throw new MAKException("Language source path has not been set");

      return path.append(getFileResource().getName());
    } catch (MAKException e) {
      throw new MAKException("Could not get the remote language source path", e);
    }

  }

  /**
   * Holds the .lck file for the whole load, update and save. The file is deleted in finally even
   * when loading or saving fails.
   */
  private void mergeLngFile(Map<String, String> entries, IPath remoteLngFile, ConsoleWriter console)
      throws MAKException {

    File lock = null;

    try {
      lock = acquire(remoteLngFile.toFile());

      console.info("Merging changes to " + remoteLngFile.toOSString());

      MvxLanguage language = MvxLanguageManager.load(remoteLngFile.toFile());

      // updateLngFile returns false only for an empty entry map, in which case the file is not
      // saved and no status is set.
      if (updateLngFile(entries, language)) {
        MvxLanguageManager.save(language);
        if (LPD.isEnabled()) {
          // With LPD enabled, every merged entry is marked Development under the current action
          // number, or has its status deleted if it carries the deleted marker.
          setStatus(entries, LanguageStatus.Development, getActionNumber().getActionLogIDString());
        }
      }

    } catch (MvxLanguageException e) {
      throw new MAKException("Could not access " + remoteLngFile, e);
    } finally {
      release(lock);
    }
  }

  /**
   * Creates a clash logger for the master language file.
   * 
   * @return the clash logger.
   */
  public ClashLogger getClashLogger() {
    // Each call builds a new logger for the master XML, tagged with the action number.
    IPath masterXMLFile = getMovexSystem().getMAKLanguagesPath().append(getFileResource().getName());

    return new ClashLogger(masterXMLFile.toFile(), getActionNumber().getActionLogIDString());
  }

  /**
   * Sites are skipped when their deploy path is empty or equal to their source language path. The
   * file name is appended to each path kept, and the result follows the list's iteration order.
   */
  private IPath[] getDeployPaths(String fileName) throws MAKException {
    List<IPath> paths = new ArrayList<IPath>();

    MovexUISiteList uiSites = getMovexSystem().getMovexUISites();
    Iterator<MovexUISite> iter = uiSites.iterator();
    while (iter.hasNext()) {
      MovexUISite site = iter.next();
      IPath path = site.getLanguageDeployPath(getMovexSystem());
      if (!path.isEmpty() && !path.equals(site.getLanguagePath())) {
        paths.add(path.append(fileName));
      }
    }
    return paths.toArray(new IPath[paths.size()]);
  }

  private void release(File lock) {
    // A null lock means acquire never succeeded, so there is nothing to delete.
    if (lock != null) {
      lock.delete();
    }
  }

  private boolean updateLngFile(Map<String, String> entries, MvxLanguage language) throws MAKException {
    return updateLngFile(entries, language, false);
  }

  /**
   * Every entry's message is trimmed and stored under its id, replacing any existing text. When
   * not creating, the old value is first passed to the clash logger and the action number is set
   * on the entry's lock. Only an empty map returns false.
   */
  private boolean updateLngFile(Map<String, String> entries, MvxLanguage language, boolean isCreate)
      throws MAKException {

    if (entries.size() == 0)
      return false;

    final Iterator<Map.Entry<String, String>> i = entries.entrySet().iterator();

    while (i.hasNext()) {
      final Map.Entry<String, String> entry = i.next();
      final String id = entry.getKey();
      // Surrounding whitespace is removed, so "  Text " is stored as "Text".
      final String msg = entry.getValue().trim();

      // Only log clashes and link locks when merging into an existing file.
      if (!isCreate) {
        // Logged before the put, so the logger sees the value the file held before this merge.
        m_clashLogger.log(id, msg, language.get(id));
        // Update the AN to locks.
        setAnOnLock(id);
      }

      language.put(id, msg);
    }

    return true;
  }

  private void setAnOnLock(String id) {
    try {
      // A failure to stamp one lock is logged as a warning and does not stop the merge of the
      // other entries.
      getLock(id, null).setActionNumber(getActionNumber().getActionLogIDString());
    } catch (MAKException e) {
      // Not important
      LOGGER.warn("Failed to set A/N info on lock for " + id, e);
    }

  }

  /**
   * Extracts the entries in a provided xml file.
   * 
   * @param xmlFile The file to scan for entries.
   * @return Returns a Map with the entries keyed by headerID.
   */
  public Map<String, String> getEntries(File xmlFile) throws MAKException {
    // Parses with a validating SAX parser with external general entities turned off;
    // LanguageXmlHandler fills the map. Each parser, I/O and configuration error is wrapped in a
    // MAKException naming the file.
    try {
      Map<String, String> result = new HashMap<String, String>();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.newSAXParser().parse(new FileInputStream(xmlFile), new LanguageXmlHandler(result));
      return result;
    } catch (SAXException e) {
      throw new MAKException("Failed to get entries from " + xmlFile, e);
    } catch (IOException e) {
      throw new MAKException("Failed to get entries from " + xmlFile, e);
    } catch (ParserConfigurationException e) {
      throw new MAKException("Failed to get entries from " + xmlFile, e);
    }
  }

  /**
   * Retrieves the IFile reference to the XML file to be used for reading the entries from.
   * 
   * @return Returns an instance of IFile pointing to the XML file referensed within this LanguageEntity.
   */
  public IFile getXmlFile() throws MAKException {
    // The delta lives in the lng subfolder of the source folder, under the resource's base name
    // with an xml extension. It throws when the file is missing, so callers must expect an
    // exception rather than null.
    IFolder lngFolder = getSourceFolder().getFolder("lng");
    String fileName = getXmlFileName();
    IFile file = lngFolder.getFile(fileName);
    if (file == null || !file.exists())
      throw new MAKException("Could not find the XML entries file " + file);
    return file;
  }

  private String getXmlFileName() {
    // Only the last segment is kept, the resource file name with its extension replaced by xml.
    return changeExtension(getFileResource().getRawLocation(), "xml").lastSegment();
  }

  /**
   * The README holds a timestamp line followed by the comment. If a ZIP with the same name is
   * already at the deploy path, its XML rows are merged into the delta and its README text is put
   * before the new one. The ZIP then gets four entries in order: README, xmlTables.xml, the delta
   * under data, and the XSD under data/schema.
   */
  private void createZIP(IPath localPath, String zipFileName, String comment, ConsoleWriter console, File deltaFile)
      throws MAKException {

    File zipFile = null;
    ZipOutputStream out = null;

    try {
      StringBuffer nameBuffer = new StringBuffer(zipFileName);

      // Add Date time in the README file
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

      // The pattern gives a four-digit year, month, day, 24-hour hour and minute with no
      // separators.
      String dateString = format.format(Calendar.getInstance().getTime());
      String readMeContent = dateString + "\n" + comment;

      //Merged the Zip file content with new modifcation
      M3File lngZipDeployPath = getMovexSystem().getLanguageZipDeployPath(getComponent().getName(), zipFileName);

      // Because the ZIP name carries the action number, this finds an earlier deploy under the
      // same action, and its contents are kept in the new ZIP.
      if (lngZipDeployPath.toFile().exists()) {
        mergeXMLFiles(lngZipDeployPath.getPath(), getResourceName());
        readMeContent = mergeReadMeFiles(lngZipDeployPath.getPath(), readMeContent);
      }

      // Fails if the file already exists in the project folder; deployLanguage deletes it after
      // every run, so a leftover from an earlier run is normally gone.
      zipFile = createZipFile(nameBuffer, localPath);

      out = new ZipOutputStream(new FileOutputStream(zipFile));

      addREADME(out, readMeContent);
      addXmlTables(out);
      addXmlContent(out);
      addXsd(out);

    } catch (MAKException e) {
      // A partly written ZIP is removed before the error is rethrown.
      delete(zipFile);
      throw new MAKException("Could not create the ZIP file", e);
    } catch (FileNotFoundException e) {
      delete(zipFile);
      throw new MAKException("Could not create the ZIP file", e);
    } finally {
      // Closing the stream also writes the ZIP's central directory; the stream is still null if
      // creation failed earlier.
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Extracts the earlier ZIP's data/<xml> entry to a temp file named <resource>_zip.xml and parses
   * both documents. For each row of the new delta, a row in the old document with the same COMSID
   * is updated, otherwise the row is appended. The old document, now holding both sets, is written
   * over the delta, so new values win.
   */
  private void mergeXMLFiles(final IPath zipFilePath, final String xmlFileName) throws MAKException {

    // Fetch the XML file from Old zipfolder
    IPath extractedFilePath = getSourceFolder().getFolder("lng").getRawLocation()
        .append(xmlFileName + "_zip").addFileExtension("xml");

    try {
      File xmlFile = extractFileFromZip(zipFilePath.toFile(), new StringBuilder("data/").append(getXmlFileName())
          .toString(), extractedFilePath);

      Document oldXMLDocument = getXMLFileContent(xmlFile);
      Document newXMLDocument = getXMLFileContent(getXmlFile().getRawLocation().toFile());

      // Used as a set of ids; the values are always empty strings.
      Map<String, String> comsidMap = getAllCOMSID(oldXMLDocument);

      // Get the root element
      Element rootElement = newXMLDocument.getDocumentElement();
      // Get All rows into node list
      NodeList rowNodeList = rootElement.getElementsByTagName("row");
      //check new content exists or not
      if (rowNodeList != null && rowNodeList.getLength() != 0) {
        //Process each row to update and add into old file
        for (int nodeIndex = 0; nodeIndex < rowNodeList.getLength(); nodeIndex++) {

          Element rowElement = (Element) rowNodeList.item(nodeIndex);
          String valueCOMSID = getTagValue(rowElement, "COMSID");
          // check the key exists
          if (comsidMap.containsKey(valueCOMSID)) {
            updateConstant(oldXMLDocument, rowElement, valueCOMSID);
          } else {
            addConstant(oldXMLDocument, rowElement);
          }

        }

        // In both branches the old document overwrites the delta, so a delta without rows ends up
        // with the earlier ZIP's rows only.
        transformDocumentToXML(oldXMLDocument, getXmlFile());
      } else {
        transformDocumentToXML(oldXMLDocument, getXmlFile());
      }
    } catch (MAKException me) {
      throw new MAKException("Failed to merge XML file content in Zip file and new modifications", me);
    } finally {
      // The temp extraction is removed whether or not the merge succeeded.
      if (extractedFilePath.toFile().exists()) {
        extractedFilePath.toFile().delete();
      }
    }
  }

  /**
   * Looks for the README with the same name that addREADME writes, and returns the old text, a
   * newline, then the new text. On any failure it logs the error and returns the new text alone.
   */
  private String mergeReadMeFiles(final IPath zipFilePath, final String newComment) {
    // Extract the README file from the zip file
    String filename = new StringBuilder("README_").append(getResourceName()).append("_").append(getActionNumber())
        .append(".txt").toString();
    IPath extractedFilePath = getSourceFolder().getFolder("lng").getRawLocation().append(filename);
    String newContent = newComment;
    try {
      extractFileFromZip(zipFilePath.toFile(), filename, extractedFilePath);
      // A null encoding makes readFileToString use the platform default charset.
      String oldContent = FileUtils.readFileToString(extractedFilePath.toFile(), null);
      newContent = oldContent + "\n" + newComment;
    } catch (IOException ioe) {
      String msg = "Failed to get Readme file content in Zip file";
      LOGGER.error(msg, ioe);
      return newContent;
    } catch (MAKException me) {
      String msg = "Failed to merge Readme file content in Zip file and new modifications";
      LOGGER.error(msg, me);
      return newContent;
    } finally {
      if (extractedFilePath.toFile().exists()) {
        extractedFilePath.toFile().delete();
      }
    }
    return newContent;
  }

  /**
   * Reads the text of the first descendant element with the given tag. A missing element throws,
   * and an element with no children yields an empty string.
   */
  private String getTagValue(Element parentElement, String tagName) throws MAKException {

    Element tagElement = (Element) parentElement.getElementsByTagName(tagName).item(0);
    if (tagElement == null)
      throw new MAKException("Delta XML has a missing element: " + tagName);
    if (tagElement.getFirstChild() == null)
      return "";
    return tagElement.getFirstChild().getNodeValue();
  }

  /**
   * Collects every row's COMSID as a key; duplicate ids collapse into one, and a document without
   * rows gives an empty map.
   */
  private Map<String, String> getAllCOMSID(Document xmlDocument) throws MAKException {

    Map<String, String> map = new HashMap<String, String>();
    // Get the root element
    Element rootElement = xmlDocument.getDocumentElement();
    // Get All rows into node list
    NodeList rowNodeList = rootElement.getElementsByTagName("row");
    //check content exists or not
    if (rowNodeList != null && rowNodeList.getLength() != 0) {

      for (int nodeIndex = 0; nodeIndex < rowNodeList.getLength(); nodeIndex++) {
        Element rowElement = (Element) rowNodeList.item(nodeIndex);
        String valueCOMSID = getTagValue(rowElement, "COMSID");
        // put the COMSID into map
        map.put(valueCOMSID, "");
      }
      return map;
    } else {
      return map;
    }
  }

  /**
   * Scans all entries and copies each one whose name matches, ignoring case, to the destination,
   * 1024 bytes at a time. It returns that file, or null when no entry matches.
   */
  private File extractFileFromZip(final File zipFile, String fileToExtract, IPath destination) throws MAKException {
    InputStream is = null;
    try {
      File newFile = null;

      is = new BufferedInputStream(new FileInputStream(zipFile));
      ZipInputStream in = new ZipInputStream(is);
      ZipEntry entry = null;
      while ((entry = in.getNextEntry()) != null) {
        // Skip all but the required file
        if (entry.getName().equalsIgnoreCase(fileToExtract)) {

          // Write file from Zip folder
          byte[] buf = new byte[1024];
          // Create new file
          newFile = new File(destination.toString());
          FileOutputStream fileoutputstream = new FileOutputStream(newFile);
          int n;
          while ((n = in.read(buf, 0, 1024)) > -1) {
            fileoutputstream.write(buf, 0, n);
          }
          fileoutputstream.close();
          in.closeEntry();
        }
      }
      in.close();
      return newFile;
    } catch (IOException e) {
      throw new MAKException(new StringBuilder("Failed to extract ").append(fileToExtract).append(" from ")
          .append(zipFile).append(" to ").append(destination).toString(), e);
    } finally {
      IOUtils.closeQuietly(is);
    }

  }

  /**
   * Builds a DOM with namespaces off and external general entities disabled, and reads the bytes
   * as UTF-8 whatever the file declares.
   */
  private Document getXMLFileContent(final File file) throws MAKException {
    Document xmlContentDocument = null;

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setEncoding("UTF-8");

      BufferedInputStream bisContent = new BufferedInputStream(new FileInputStream(file));
      is.setByteStream(bisContent);
      xmlContentDocument = builder.parse(is);
    } catch (ParserConfigurationException e) {
      throw new MAKException("Failed to get XML file content", e);
    } catch (SAXException e) {
      throw new MAKException("Failed to get XML file content", e);
    } catch (IOException e) {
      throw new MAKException("Failed to get XML file content", e);
    }

    return xmlContentDocument;
  }

  /**
   * A null file is ignored; a failed delete is logged only when debug logging is on.
   */
  private void delete(final File zipFile) {

    if (zipFile != null) {
      try {
        FileUtils.forceDelete(zipFile);
      } catch (IOException e) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Failed to delete " + zipFile, e);
        }
      }
    }
  }

  /**
   * Creates the directory if needed, then the empty ZIP file; an existing file with the same name
   * is treated as an error.
   */
  private File createZipFile(final StringBuffer nameBuffer, final IPath lngZipDeployPath) throws MAKException {
    try {

      FileUtils.forceMkdir(lngZipDeployPath.toFile());

      File result = lngZipDeployPath.append(nameBuffer.toString()).toFile();

      if (!result.createNewFile()) {
        throw new MAKException("The ZIP file does already exist");
      }

      return result;

    } catch (IOException e) {
      throw new MAKException(new StringBuilder("Failed to create ZIP file for ").append(nameBuffer).append(" in ")
          .append(lngZipDeployPath).toString(), e);
    } catch (MAKException e) {
      throw new MAKException(new StringBuilder("Failed to create ZIP file for ").append(nameBuffer).append(" in ")
          .append(lngZipDeployPath).toString(), e);
    }

  }

  private void addREADME(final ZipOutputStream out, final String comment) throws MAKException {
    // The entry is named README_<resource>_<action number>.txt, the same name mergeReadMeFiles
    // later looks for; the text is stored as UTF-8.
    String fileName = new StringBuilder("README_").append(getResourceName()).append("_").append(getActionNumber())
        .append(".txt").toString();

    try {
      add(out, new ZipEntry(fileName), new ByteArrayInputStream(comment.getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      throw new MAKException(new StringBuilder("Failed to add ").append(fileName).toString(), e);
    }
  }

  private void addXmlTables(final ZipOutputStream out) throws MAKException {
    try {
      // A fixed descriptor listing one table, named after the resource, with def CSYMMC and an
      // empty cono element.
      StringBuffer buffer = new StringBuffer("<?xml version= \"1.0\" encoding=\"UTF-8\"?>");
      buffer.append("<tables xmlVersion=\"1.09\" copyType=\"all-divi\">");
      buffer.append("<cono></cono><table><name>");
      buffer.append(getResourceName());
      buffer.append("</name><def>");
      buffer.append("CSYMMC");
      buffer.append("</def></table></tables>");
      add(out, new ZipEntry("xmlTables.xml"), new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      throw new MAKException("Failed to add xmlTables.xml", e);
    }
  }

  private void addXmlContent(final ZipOutputStream out) throws MAKException {
    try {
      // The delta XML, possibly already merged with the earlier ZIP, goes in as
      // data/<resource>.xml.
      IPath entryPath = new Path("data").append(getXmlFileName());
      ZipEntry entry = new ZipEntry(entryPath.toString());

      BufferedInputStream bisAdd = new BufferedInputStream(new FileInputStream(getXmlFile().getRawLocation().toFile()));
      add(out, entry, bisAdd);
    } catch (FileNotFoundException e) {
      throw new MAKException("Could not add the XML entries file", e);
    }
  }

  private void addXsd(final ZipOutputStream out) throws MAKException {
    try {
      // The schema comes from the plugin's templates folder and is stored as
      // data/schema/CSYMMC.xsd.
      IPath entryPath = new Path("data").append("schema").append(XSD_FILE);
      ZipEntry entry = new ZipEntry(entryPath.toString());

      IPath xsdPath = MAKCorePlugin.getPath("templates").append(XSD_FILE);

      BufferedInputStream bisXsd = new BufferedInputStream(new FileInputStream(xsdPath.toFile()));
      add(out, entry, bisXsd);
    } catch (FileNotFoundException e) {
      throw new MAKException("Could not add the " + XSD_FILE + " file", e);
    }
  }

  /**
   * Writes one entry and closes it, then always closes the input stream; the ZIP stream itself
   * stays open for the next entry.
   */
  private void add(final ZipOutputStream out, ZipEntry entry, final InputStream in) throws MAKException {
    try {

      out.putNextEntry(entry);

      IOUtils.copy(in, out);

      out.closeEntry();

    } catch (IOException e) {
      throw new MAKException("Could not add \"" + entry.toString() + "\" to ZIP file", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @Override
  public void delete(IProgressMonitor monitor, ConsoleWriter console, boolean releaseLock) throws MAKException {

    try {
      // Two steps of 1000 units: deleting the local resource, then the delta XML.
      monitor.beginTask("Deleting", 1000 * 2);
      // Delete the local temp file.
      deleteLocalResource(new SubProgressMonitor(monitor, 1000), console);

      if (releaseLock) {
        // Only release the locks when LPD is off or the entity has not been deployed.
        if (!LPD.isEnabled() || !hasBeenDeployed()) {
          deleteLocks();
        }
      }

      // Also delete the XML lng file.
      IPath xmlPath = changeExtension(new Path(getFileResource().getName()), "xml");
      IFile xmlFile = getSourceFolder().getFolder("lng").getFile(xmlPath);
      if (xmlFile.exists()) {
        xmlFile.delete(true, true, new SubProgressMonitor(monitor, 1000));
      }
    } catch (CoreException e) {
      throw new MAKException("Failed to delete " + DISPLAY_NAME + " entity " + this, e);
    } finally {
      monitor.done();
    }

  }

  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public String toString() {
    return getFileResource().getName();
  }

  @Override
  protected IPath getLatestDeployed() throws MAKException {
    // Only the first UI site is checked. The result is its deploy path plus the resource name with
    // the lng extension, or null when that file is absent or the resource is null.
    IResource resource = getActualResource();

    if (resource != null) {
      MovexUISiteList sites = getMovexSystem().getMovexUISites();
      Iterator<MovexUISite> iter = sites.iterator();
      if (iter.hasNext()) {
        IPath path = iter.next().getLanguageDeployPath(getMovexSystem());

        path = path.append(resource.getName()).removeFileExtension().addFileExtension("lng");
        if (path.toFile().exists()) {
          return path;
        }
      }
    }

    return null;
  }

  @Override
  public void replaceLocal(IPath replacement, IProgressMonitor monitor) throws MAKException {
    // Not expecting the param to be set.
    try {
      // A missing local delta makes getXmlFile throw; that is ignored so the master sync below
      // still runs.
      try {
        IFile localDelta = getXmlFile();
        localDelta.delete(true, true, new NullProgressMonitor());
      } catch (MAKException e) {
        // Ignore if we didn't have any local delta
      }

      // update resource and its timestamp
      synchronizeToLocal(this);
    } catch (CoreException e) {
      throw new MAKException("Failed to replace local master with server side master language file", e);
    }

  }

  /**
   * The lock key is the qualified name, a dot and the heading id, for example ABC.MERGING, scoped
   * by system, container type and component. A non-null observer is registered on every call.
   */
  public Lock getLock(String headingID, Observer listener) throws MAKException {
    Lock lock = LockManagerFactory.getInstance().getLockFor(getMovexSystem(), getEntityContainer().getTypeName(),
        getComponent().getName(), getQualifiedName() + "." + headingID);

    if (listener != null) {
      lock.addLockStateChangeObserver(listener);
    }
    return lock;
  }

  @Override
  public String getQualifiedName() throws MAKException {
    // The file's base name without extension, used as the prefix of every lock key.
    return getFileResource().getLocation().removeFileExtension().lastSegment();
  }

  /**
   * Adds constants from newXMLDocument to oldXMLDocument
   * 
   * @param xmlDocument
   * @param newRowElement
   * @throws MAKException
   */
  private void addConstant(Document xmlDocument, Element newRowElement) throws MAKException {
    // Get the root element
    Element rootElement = xmlDocument.getDocumentElement();

    //Create Row element
    Element rowElement = xmlDocument.createElement("row");
    // The new row goes at the end of the root element, with all 16 columns copied from the delta
    // row; a column missing from the delta row makes getTagValue throw.
    rootElement.appendChild(rowElement);

    // Create COMSID element and append
    rowElement.appendChild(createElement("COMSID", getTagValue(newRowElement, "COMSID"), xmlDocument));

    // Create  COLANC element and append
    rowElement.appendChild(createElement("COLANC", getTagValue(newRowElement, "COLANC"), xmlDocument));

    // Create  COLEVL element and append
    rowElement.appendChild(createElement("COLEVL", getTagValue(newRowElement, "COLEVL"), xmlDocument));

    // Create  COFTT1 element and append
    rowElement.appendChild(createElement("COFTT1", getTagValue(newRowElement, "COFTT1"), xmlDocument));

    // Create  COFTL1 element and append
    rowElement.appendChild(createElement("COFTL1", getTagValue(newRowElement, "COFTL1"), xmlDocument));

    // Create  COFTD1 element and append
    rowElement.appendChild(createElement("COFTD1", getTagValue(newRowElement, "COFTD1"), xmlDocument));

    // Create  COFTT2 element and append
    rowElement.appendChild(createElement("COFTT2", getTagValue(newRowElement, "COFTT2"), xmlDocument));

    // Create  COFTL2 element and append
    rowElement.appendChild(createElement("COFTL2", getTagValue(newRowElement, "COFTL2"), xmlDocument));

    // Create  COFTD2 element and append
    rowElement.appendChild(createElement("COFTD2", getTagValue(newRowElement, "COFTD2"), xmlDocument));

    // Create  COFTT3 element and append
    rowElement.appendChild(createElement("COFTT3", getTagValue(newRowElement, "COFTT3"), xmlDocument));

    // Create  COFTL3 element and append
    rowElement.appendChild(createElement("COFTL3", getTagValue(newRowElement, "COFTL3"), xmlDocument));

    // Create  COFTD3 element and append
    rowElement.appendChild(createElement("COFTD3", getTagValue(newRowElement, "COFTD3"), xmlDocument));

    // Create  COFTT4 element and append
    rowElement.appendChild(createElement("COFTT4", getTagValue(newRowElement, "COFTT4"), xmlDocument));

    // Create  COFTL4 element and append
    rowElement.appendChild(createElement("COFTL4", getTagValue(newRowElement, "COFTL4"), xmlDocument));

    // Create  COFTD4 element and append
    rowElement.appendChild(createElement("COFTD4", getTagValue(newRowElement, "COFTD4"), xmlDocument));

    // Create  COMSG element and append
    rowElement.appendChild(createElement("COMSG", getTagValue(newRowElement, "COMSG"), xmlDocument));

  }

  /**
   * Update constants from newXMLDocument to oldXMLDocument
   * 
   * @param xmlDocument
   * @param newRowElement
   * @param comsid
   * @throws MAKException
   */
  private void updateConstant(Document xmlDocument, Element newRowElement, String comsid) throws MAKException {

    // Get the root element
    Element rootElement = xmlDocument.getDocumentElement();
    // Get All rows into node list
    NodeList rowNodeList = rootElement.getElementsByTagName("row");
    // Rows are compared with the COMSID ignoring case. Only the 13 value columns are overwritten;
    // COMSID, COLANC and COLEVL keep the values of the old row.
    if (rowNodeList != null && rowNodeList.getLength() != 0) {
      // Get all constants and compare
      for (int nodeIndex = 0; nodeIndex < rowNodeList.getLength(); nodeIndex++) {

        Element rowElement = (Element) rowNodeList.item(nodeIndex);
        String valueCOMSID = getTagValue(rowElement, "COMSID");
        // Update the matching row
        if (comsid.equalsIgnoreCase(valueCOMSID)) {

          // Update COFTT1 value
          updateTagValue(xmlDocument, rowElement, "COFTT1", getTagValue(newRowElement, "COFTT1"));

          // Update COFTL1 value
          updateTagValue(xmlDocument, rowElement, "COFTL1", getTagValue(newRowElement, "COFTL1"));

          // Update  COFTD1 value
          updateTagValue(xmlDocument, rowElement, "COFTD1", getTagValue(newRowElement, "COFTD1"));

          // Update  COFTT2 value
          updateTagValue(xmlDocument, rowElement, "COFTT2", getTagValue(newRowElement, "COFTT2"));

          // Update  COFTL2 value
          updateTagValue(xmlDocument, rowElement, "COFTL2", getTagValue(newRowElement, "COFTL2"));

          // Update   COFTD2 value
          updateTagValue(xmlDocument, rowElement, "COFTD2", getTagValue(newRowElement, "COFTD2"));

          // Update   COFTT3 value
          updateTagValue(xmlDocument, rowElement, "COFTT3", getTagValue(newRowElement, "COFTT3"));

          // Update   COFTL3 value
          updateTagValue(xmlDocument, rowElement, "COFTL3", getTagValue(newRowElement, "COFTL3"));

          // Update   COFTD3 value  
          updateTagValue(xmlDocument, rowElement, "COFTD3", getTagValue(newRowElement, "COFTD3"));

          // Update   COFTT4 value 
          updateTagValue(xmlDocument, rowElement, "COFTT4", getTagValue(newRowElement, "COFTT4"));

          // Update   COFTL4 value
          updateTagValue(xmlDocument, rowElement, "COFTL4", getTagValue(newRowElement, "COFTL4"));

          // Update  COFTD4 value
          updateTagValue(xmlDocument, rowElement, "COFTD4", getTagValue(newRowElement, "COFTD4"));

          // Update  COMSG value
          updateTagValue(xmlDocument, rowElement, "COMSG", getTagValue(newRowElement, "COMSG"));

          // Only the first matching row is updated.
          break;
        } else {
          continue;
        }

      }
    } else {
      return;
    }

  }

  /**
   * Update tag value
   * 
   * @param xmlDocument
   * @param parentElement
   * @param tagName
   * @param tagValue
   */
  private void updateTagValue(Document xmlDocument, Element parentElement, String tagName, String tagValue) {
    // A missing tag is appended as a new element, an empty tag gets a text node, and otherwise the
    // first child's value is replaced.
    Element tagElement = (Element) parentElement.getElementsByTagName(tagName).item(0);
    if (tagElement == null)
      parentElement.appendChild(createElement(tagName, tagValue, xmlDocument));
    else if (tagElement.getFirstChild() == null)
      tagElement.appendChild(xmlDocument.createTextNode(tagValue));
    else
      tagElement.getFirstChild().setNodeValue(tagValue);
  }

  /**
   * Create an element
   * 
   * @param tagName
   * @param tagValue
   * @param xmlDocument
   * @return the new element holding the value as text.
   */
  private Element createElement(String tagName, String tagValue, Document xmlDocument) {
    // Create new element and set value
    Element newElement = null;
    // The element holds a single text child with the given value.
    Text newTextNode = null;

    newElement = xmlDocument.createElement(tagName);
    newTextNode = xmlDocument.createTextNode(tagValue);
    newElement.appendChild(newTextNode);

    return newElement;

  }

  /**
   * Transform document to XML into file
   * 
   * @param document
   * @param xmlFile
   * @throws MAKException
   */
  private void transformDocumentToXML(final Document document, final IFile xmlFile) throws MAKException {
    // The DOM is serialized with indentation and UTF-8 into memory, then written with setContents.
    // Because force is false, the write fails when the workspace resource is out of sync with the
    // file system, and no local history is kept.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    InputStream is = null;

    try {
      // Transform document to xml
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      DOMSource source = new DOMSource(document);

      StreamResult sResult = new StreamResult(bos);
      transformer.transform(source, sResult);
      is = new ByteArrayInputStream(bos.toByteArray());

      // Update new content into XML file
      xmlFile.setContents(is, false, false, null);

    } catch (TransformerConfigurationException e) {
      throw new MAKException("Failed to set XML contents in file " + xmlFile, e);
    } catch (TransformerException e) {
      throw new MAKException("Failed to set XML contents in file " + xmlFile, e);
    } catch (CoreException e) {
      throw new MAKException("Failed to set XML contents in file " + xmlFile, e);
    } finally {
      IOUtils.closeQuietly(bos);
      IOUtils.closeQuietly(is);
    }
  }

  @Override
  protected IFile getLocalJavaSourceFile(IPath relativeSourceFilePath) throws MAKException {
    // Language entities have no Java source, so the lookup always yields null.
    return null;
  }

  /**
   * Builds the prefix <type>.<component>.<qualified name>, scans the lock directory for files
   * starting with it, and takes the fourth dot-separated token of each name as the heading id.
   * Only locks held by the current user are released.
   */
  private void deleteLocks() throws MAKException {

    //Construct the Prefix used by the locks.
    StringBuffer sb = new StringBuffer();
    sb.append(getEntityContainer().getTypeName()).append(".");
    sb.append(getComponent().getName()).append(".");
    sb.append(getQualifiedName());

    // Check the file system for files named with the prefix.
    File locksPath = getMovexSystem().getFileLocksPath().toFile();
    if (locksPath.isDirectory()) {
      File members[] = locksPath.listFiles();
      for (int i = 0; members != null && i < members.length; i++) {
        if (members[i].getName().startsWith(sb.toString())) {
          // For a lock file named T.C.Q.H the tokens are T, C, Q and H, so index 3 is the heading
          // id.
          String[] tokens = members[i].getName().split("\\.");
          Lock lock = getLock(tokens[3], null);
          if (lock.isLockedByCurrentUser()) {
            lock.unlock();
          }
        }
      }
    }

  }

  @Override
  public void lock() throws MAKException {
    // Locks exist only per entry, so locking the whole entity always throws.
    throw new UnsupportedOperationException("Locking an entire Language entity is not supported");

  }

  @Override
  public void unlock() throws MAKException {
    // Finds every lock under this entity's qualified name and releases only those held by the
    // current user; other users' locks stay.
    Lock[] locks = LockManagerFactory.getInstance().findMatching(getMovexSystem(), getEntityContainer().getTypeName(),
        getComponent().getName(), getQualifiedName());
    for (Lock lock : locks) {
      if (lock.isLockedByCurrentUser())
        lock.unlock();
    }

  }

  @Override
  public boolean hasMarketModifications() {
    // Always false for language entities.
    return false;
  }

  @Override
  protected boolean isLockRequiredToSetAN() {
    // Always false, so an action number can be set without holding a lock.
    return false;
  }

  /**
   * Get status of supplied record in language entity
   * 
   * @param recordID
   * @return the status properties of the record.
   */
  public LanguageStatusProperties getStatusProperties(String recordID) throws MAKException {
    // Status is looked up by the file's base name and the record id through the handler for this
    // system.
    LanguageStatusHandler statusHandler = LanguageStatusHandlerFactory.get(getMovexSystem());
    return statusHandler.getProperties(getFileResource().getLocation().removeFileExtension().lastSegment(), recordID);
  }

  /**
   * Update status for record in language entity
   * 
   * @param recordID
   * @param status
   */
  public void updateStatus(String recordID, LanguageStatus status, String solutionID) throws MAKException {
    // Refuses only when another user holds the record's lock; an unlocked record, or one locked by
    // the current user, may be updated.
    LockInfo lock = getLock(recordID, null);
    if (lock.isLocked() && !lock.isLockedByCurrentUser())
      throw new MAKException("Can not set status on " + recordID + " since it is locked by " + lock.getUser());

    LanguageStatusHandler statusHandler = LanguageStatusHandlerFactory.get(getMovexSystem());
    statusHandler.update(getFileResource().getLocation().removeFileExtension().lastSegment(), recordID, status,
        solutionID);
  }

  /**
   * Entries whose text contains the *****DELETED***** marker have their status removed; all others
   * get the given status. A failure is logged per entry and the loop continues.
   */
  private void setStatus(Map<String, String> entries, LanguageStatus status, String solutionID) {
    for (Map.Entry<String, String> entry : entries.entrySet()) {
      try {
        if (entry.getValue().contains("*****DELETED*****"))
          deleteStatus(entry.getKey());
        else
          updateStatus(entry.getKey(), status, solutionID);
      } catch (MAKException e) {
        LOGGER.error("Failed to update status " + status + " on " + entry.getKey() + " in "
            + getFileResource().getName(), e);
      }
    }
  }

  private void deleteStatus(String recordName) throws MAKException {
    LanguageStatusHandler statusHandler = LanguageStatusHandlerFactory.get(getMovexSystem());
    statusHandler.delete(getFileResource().getLocation().removeFileExtension().lastSegment(), recordName);
  }

  /**
   * Update additional status info.
   * 
   * @param recordID
   * @param maxLength
   * @param description
   */
  public void updateStatusInfo(String recordID, int maxLength, String description) throws MAKException {
    // Stores the maximum length and description for the record, keyed by the file's base name like
    // the other status calls.
    LanguageStatusHandler statusHandler = LanguageStatusHandlerFactory.get(getMovexSystem());
    statusHandler
        .update(getFileResource().getLocation().removeFileExtension().lastSegment(), recordID, maxLength, description);
  }
}
