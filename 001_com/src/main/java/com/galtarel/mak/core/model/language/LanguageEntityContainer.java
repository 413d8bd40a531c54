/*
 * Handles the `Language` entity type: it accepts workspace files with extension `xml`, wraps them
 * in `LanguageEntity`, and lists remote language files through the `MovexSystem`.
 * `createLocalResource` copies an existing remote file into the workspace and stamps its origin,
 * action number and server timestamp as persistent properties. `createNewLocalResource` instead
 * creates an empty file and fills it from the plugin's `Language.xml` template. `isEntity` ties a
 * remote file object to an entity by comparing container-relative paths. Each creation method
 * splits its progress monitor into 1000-unit subtasks and always calls `done()` in `finally`.
 */
package com.galtarel.mak.core.model.language;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class LanguageEntityContainer extends AbstractEntityContainer {

  public final static String ENTITY_TYPE_NAME = "Language";
  public static final String FOLDER_NAME = ENTITY_TYPE_NAME;
  public static final String FILE_EXTENTION = "xml";

  private static final Logger LOG = Logger.getLogger(LanguageEntityContainer.class);
  private static final String DISPLAY_NAME = ENTITY_TYPE_NAME + "s";

  public LanguageEntityContainer(Component parent) {
    super(parent);
  }

  public LanguageEntityContainer() {
    super(null);
  }

  /**
   * A remote file object matches when its relative path equals the entity file's path relative to
   * this container; a failure resolving the path is logged and counted as no match.
   */
  @Override
  protected boolean isEntity(Entity entity, FileObject fileObject) {
    try {
      IPath file = fileObject.getRelativePath();
      IPath entFile = getContainerRelativePath(entity.getFileResource());

      return file.equals(entFile);
    } catch (MAKException e) {
      LOG.error("Error while checking entity " + entity, e);
      return false;
    }
  }

  @Override
  public String toString() {
    return DISPLAY_NAME;
  }

  /**
   * Returns null for any path.
   */
  protected IFile getLocalEntityFile(IPath remoteFileObject) {
    return null;
  }

  /**
   * The comparison is case-sensitive, and a file with no extension yields null from
   * `getFileExtension`, so it is rejected.
   */
  @Override
  protected boolean accept(IFile file) {
    return FILE_EXTENTION.equals(file.getFileExtension());
  }

  @Override
  protected Entity newEntity(IFile localFile) throws MAKException {
    return new LanguageEntity(this, localFile);
  }

  @Override
  public String getTypeName() {
    return ENTITY_TYPE_NAME;
  }

  @Override
  public FileObject[] listFileObjects(MovexSystem movexSystem, String dateLimit, IProgressMonitor monitor) {
    return movexSystem.listLanguagesFiles(dateLimit, monitor);
  }

  @Override
  protected String getFolderName() {
    return FOLDER_NAME;
  }

  @Override
  protected IFile createLocalResource(FileObject remoteFileObject, EntityProperties properties, IProgressMonitor monitor) throws MAKException {
    FileInputStream fis = null;

    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Get Language " + remoteFileObject);
      }

      // 2000 units, split into two subtasks of 1000: building the folder structure and copying the
      // content.
      monitor.beginTask("Creating local resource", 2000);

      IFile localFile = createLocalStructure(remoteFileObject, FOLDER_NAME, new SubProgressMonitor(monitor, 1000));

      // Reads the remote file through its filesystem path, so that path must be reachable as a
      // local or mounted file.
      fis = new FileInputStream(remoteFileObject.getPath().toFile());

      localFile.create(new BufferedInputStream(fis, 4096), true, new SubProgressMonitor(monitor, 1000));

      Profiler.copiedFile(remoteFileObject.getPath());

      // The timestamp is stored as the remote file's last-modified milliseconds in decimal text.
      localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
      localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
      localFile.setPersistentProperty(EntityCst.PROPERTY_SERVER_XML_TIMESTAMP, String.valueOf(remoteFileObject.getPath().toFile().lastModified()));

      return localFile;
    } catch (MAKException e) {
      throw new MAKException("Failed to create local Lng resource for " + remoteFileObject, e);
    } catch (CoreException e) {
      throw new MAKException("Failed to create local Lng resource for " + remoteFileObject, e);
    } catch (FileNotFoundException e) {
      throw new MAKException("Failed to create local Lng resource for " + remoteFileObject, e);
    } finally {
      // `fis` is still null if a failure occurs before the stream opens; `closeQuietly` tolerates
      // that.
      IOUtils.closeQuietly(fis);
      monitor.done();
    }
  }

  @Override
  protected IFile createNewLocalResource(FileObject remoteFileObject, FileObject localFileObject, EntityProperties properties, IProgressMonitor monitor) throws MAKException {
    InputStream is = null;
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Create new Language " + localFileObject);
      }

      // 3000 units across three subtasks: folder structure, empty file creation, and writing the
      // template contents.
      monitor.beginTask("Creating new local resource", 3000);

      IFile localFile = createLocalStructure(localFileObject, FOLDER_NAME, new SubProgressMonitor(monitor, 1000));

      // The file is created empty first so it exists, and can carry the action number property,
      // before its real contents are set.
      localFile.create(new ByteArrayInputStream(new byte[0]), true, new SubProgressMonitor(monitor, 1000));

      localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());

      // The temp path is the local file's location with its extension replaced, for example
      // `.../X.xml` becomes `.../X.temp`.
      byte[] contents = getLanguageFileContent(localFile.getLocation().removeFileExtension().addFileExtension("temp"));

      is = new ByteArrayInputStream(contents);
      // Writes with force on and without keeping local history of the empty version.
      localFile.setContents(is, true, false, new SubProgressMonitor(monitor, 1000));

      Profiler.trace("Created local resource " + localFile);

      return localFile;
    } catch (MAKException e) {
      throw new MAKException("Failed to create new local Lng resource for " + remoteFileObject, e);
    } catch (CoreException e) {
      throw new MAKException("Failed to create new local Lng resource for " + remoteFileObject, e);
    } finally {
      IOUtils.closeQuietly(is);
      monitor.done();
    }
  }

  /**
   * Copies `templates/Language.xml` from the plugin to the temp path, reads those bytes back and
   * deletes the temp file, so the result is the template's bytes unchanged.
   */
  private byte[] getLanguageFileContent(IPath tempFile) throws MAKException {
    try {
      String tempString = MAKPreferences.getUser() + ";" + "New lng file generated" + ";" + tempFile;
      IPath path = MAKCorePlugin.getPath("templates").append("Language.xml");
      FileUtils.copyFile(path.toFile(), tempFile.toFile());
      byte[] contents = FileUtils.readFileToByteArray(tempFile.toFile());
      tempFile.toFile().delete();
      return contents;
    } catch (IOException e) {
      throw new MAKException("Failed to get Lng file contents", e);
    }
  }

}
