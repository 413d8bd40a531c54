package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The Class AbstractMovexUISite12XX. A UI site with separate source and deploy
 * viewdef paths.
 */
public abstract class AbstractMovexUISite12XX implements MAKProperties {
  /** The LOGGER used by this class */
  private static final Logger LOGGER =
      Logger.getLogger(AbstractMovexUISite12XX.class);
  // state repository name
  /** The field SITE_NAME */
  private static final String SITE_NAME = "site_name";
  /** The property SITE_IS_MASTER */
  private static final String SITE_IS_MASTER = "site_is_source";
  /** The property SITE_VIEWDEF_SOURCE_PATH */
  private static final String SITE_VIEWDEF_SOURCE_PATH =
      "site_viewdef_source_path";
  /** The property SITE_VIEWDEF_DEPLOY_PATH */
  private static final String SITE_VIEWDEF_DEPLOY_PATH =
      "site_viewdef_deploy_path";
  /** The property SITE_LANGUAGE_PATH */
  private static final String SITE_LANGUAGE_PATH = "site_language_path";
  /** The property SITE_FIELD_HELP_PATH */
  private static final String SITE_FIELD_HELP_PATH = "site_field_help_path";

  /**
   * The UI site name m_name
   */
  protected String m_name;
  /**
   * The source viewdef directory path. Could point to the target viewdef
   * directory if the source and the target is on the same machine.
   *
   * m_viewDefSourcePath
   */
  protected IPath m_viewDefSourcePath;

  /**
   * The target viewdef directory path.
   *
   * m_viewDefDeployPath
   */
  protected IPath m_viewDefDeployPath;
  /**
   * The language files directory m_languagePath
   */
  protected IPath m_languagePath;
  /**
   * The field help (maintained) base path m_fieldHelpPath
   */
  protected IPath m_fieldHelpPath;
  /**
   * Is this site the master UI site - i.e. where the viewdefs and resources are
   * developed.
   *
   * m_isMaster
   */
  protected boolean m_isMaster;
  /**
   * Set when the data has been changed through the setters. m_isDirty
   */
  protected boolean m_isDirty;
  /**
   * Index to this object in the data store m_storageIndex
   */
  protected int m_storageIndex;

  /**
   * Instantiates a new movex ui site.
   */
  public AbstractMovexUISite12XX() {
    // Every path, including the separate deploy path, starts as an empty Path, so the getters
    // never return null before load or initialize.
    super();
    m_name = "";
    m_isMaster = false;
    m_viewDefSourcePath = new Path("");
    m_viewDefDeployPath = new Path("");
    m_languagePath = new Path("");
    m_fieldHelpPath = new Path("");
  }

  /**
   * Instantiates a new movex ui site.
   *
   * @param a_uiSite
   *          a site to use as a template
   */
  public AbstractMovexUISite12XX(MovexUISite a_uiSite) {
    // Only the name, the master flag and the four paths are taken from the template; the storage
    // index stays 0.
    initialize(a_uiSite);
  }

  /**
   * Initialize this UI managed resource.
   *
   * @param a_uiSite
   *          a site to use as a template
   */
  public final void initialize(MovexUISite a_uiSite) {
    m_name = a_uiSite.getName();
    m_isMaster = a_uiSite.isMaster();
    m_viewDefSourcePath = a_uiSite.getViewDefSourcePath();
    m_viewDefDeployPath = a_uiSite.getViewDefDeployPath();
    m_languagePath = a_uiSite.getLanguagePath();
    m_fieldHelpPath = a_uiSite.getFieldHelpPath();
  }

  /**
   * Gets the m_name.
   *
   * @return the m_name
   */
  public final String getName() {
    return m_name;
  }

  /**
   * Sets the m_name.
   *
   * @param a_name
   *          the new m_name
   */
  public final void setName(String a_name) {
    this.m_name = a_name;
    m_isDirty = true;
  }

  /**
   * Gets the path m_viewDefSourcePath which is known to be the path for
   * storing viewdefs in the development system. *
   *
   * @return the source viewdef path
   */
  public final IPath getViewDefSourcePath() {
    return m_viewDefSourcePath;
  }

  /**
   * Sets the path m_viewDefSourcePath which is known to be the path for
   * storing viewdefs in the development system. *
   *
   * @param a_path
   *          the new source viewdef path
   */
  public final void setViewDefSourcePath(String a_path) {
    // A null or blank string is ignored: the previous path is kept and the dirty flag is not set.
    if (a_path == null || a_path.trim().length() < 1) {
      return;
    }
    m_viewDefSourcePath = new Path(a_path);
    m_isDirty = true;
  }

  /**
   * Gets the deploy viewdef source path
   *
   * @return the target viewdef path
   */
  public final IPath getViewDefDeployPath() {
    // The deploy path is held in its own field here, so setting one viewdef path never changes the
    // other.
    return m_viewDefDeployPath;
  }

  /**
   * Sets the deploy viewdef path m_viewDefDeployPath
   *
   * @param a_path the new deploy viewdef path
   */
  public final void setViewDefDeployPath(String a_path) {
    // Same rule as the source setter: null or blank input leaves the deploy path and the dirty
    // flag unchanged.
    if (a_path == null || a_path.trim().length() < 1) {
      return;
    }
    m_viewDefDeployPath = new Path(a_path);
    m_isDirty = true;
  }

  /**
   * Gets the language files directory m_languagePath
   *
   * @return the language path m_languagePath
   */
  public final IPath getLanguagePath() {
    return m_languagePath;
  }

  /**
   * Sets the language files directory m_languagePath
   *
   * @param a_text
   *          the new language path m_languagePath
   */
  public final void setLanguagePath(String a_text) {
    // Every language path set here is also registered in the shared LanguagePaths collection,
    // which skips empty paths.
    m_languagePath = new Path(a_text);
    LanguagePaths.add(m_languagePath);
    m_isDirty = true;
  }

  /**
   * Sets the field help base path m_fieldHelpPath
   *
   * @param a_text
   *          the a_text to set m_fieldHelpPath
   */
  public final void setFieldHelpPath(String a_text) {
    // No blank check is made, so an empty string gives an empty path.
    m_fieldHelpPath = new Path(a_text);
    m_isDirty = true;
  }

  /**
   * Gets the field help base path m_fieldHelpPath *
   *
   * @return the field help base path m_fieldHelpPath
   */
  public final IPath getFieldHelpPath() {
    return m_fieldHelpPath;
  }

  /**
   * Checks if this site is marked as master m_isMaster
   *
   * @return true if the site is marked as master, false otherwise
   */
  public final boolean isMaster() {
    return m_isMaster;
  }

  /**
   * Mark this site as a master m_isMaster
   *
   * @param a_flag
   *          true if it is a master, false otherwise
   */
  public final void setAsMaster(boolean a_flag) {
    // The flag is set before the hook runs, so setAsMaster or setAsDeploy already sees the new
    // value. This setter does not set the dirty flag.
    this.m_isMaster = a_flag;
    if (a_flag) {
      setAsMaster();
    } else {
      setAsDeploy();
    }
  }

  /**
   * Called when this site is marked as master; implemented by subclasses.
   */
  protected abstract void setAsMaster();
  /**
   * Called when this site is marked as deploy site; implemented by subclasses.
   */
  protected abstract void setAsDeploy();

  /**
   * Gets the value of the THIS element. I.e. returns the UI site name.
   *
   * @return the UI site name
   *
   * @see java.lang.Object#toString()
   */
  public final String toString() {
    return m_name;
  }

  // String specifics
  @Override
  public final boolean equals(Object a_o) {
    // Equality depends on the name alone, compared with the other object's toString, so a String
    // holding the same name also compares equal. A null name throws NullPointerException.
    if (a_o == null || !toString().equals(a_o.toString())) {
      return false;
    }
    return true;
  }

  // String specifics
  @Override
  public final int hashCode() {
    // Matches equals by hashing the name; a null name throws here too.
    return toString().hashCode();
  }

  /**
   * (non-Javadoc)
   *
   * @see com.galtarel.mak.core.properties.MAKProperties#load(com.galtarel.mak.core.properties.storage.PropertyStore)
   */
  public final void load(PropertyStore a_storage) {
    // Keys are the property name plus the storage index, e.g. index 3 reads "site_name3", so
    // setStorageIndex must be called before load or store.
    m_name = a_storage.get(SITE_NAME + m_storageIndex, "");
    // Only "true", in any letter case, gives true; a missing value or any other value gives false.
    m_isMaster =
        (new Boolean(a_storage.get(SITE_IS_MASTER + m_storageIndex, "false")))
            .booleanValue();
    // An IPath is passed, so the abstract subclass overloads run, not the String setters; source
    // is handed over before deploy.
    setViewDefSourcePath(a_storage
        .getNonNullPath(SITE_VIEWDEF_SOURCE_PATH + m_storageIndex));
    setViewDefDeployPath(a_storage
        .getNonNullPath(SITE_VIEWDEF_DEPLOY_PATH + m_storageIndex));
    // The String setter registers the path in LanguagePaths and sets the dirty flag; load does not
    // clear it afterwards.
    setLanguagePath(a_storage.get(SITE_LANGUAGE_PATH + m_storageIndex, ""));
    // Assigned directly, bypassing setFieldHelpPath.
    m_fieldHelpPath = a_storage
        .getNonNullPath(SITE_FIELD_HELP_PATH + m_storageIndex);
  }

  /**
   * Called on load with the stored source viewdef path; implemented by
   * subclasses.
   *
   * @param a_path the new source viewdef path
   */
  protected abstract void setViewDefSourcePath(IPath a_path);
  /**
   * Called on load with the stored deploy viewdef path; implemented by
   * subclasses.
   *
   * @param a_path the new deploy viewdef path
   */
  protected abstract void setViewDefDeployPath(IPath a_path);

  /**
   * (non-Javadoc)
   *
   * @see com.galtarel.mak.core.properties.MAKProperties#store(com.galtarel.mak.core.properties.storage.PropertyStore)
   */
  public final synchronized void store(PropertyStore a_storage) {
    // Both the source and the deploy viewdef keys are written, since the two paths are separate
    // fields.
    try {
      a_storage.set(SITE_NAME + m_storageIndex, m_name);
      a_storage.set(SITE_IS_MASTER + m_storageIndex,
          Boolean.toString(m_isMaster));
      a_storage.setPath(SITE_VIEWDEF_SOURCE_PATH + m_storageIndex,
          m_viewDefSourcePath);
      a_storage.setPath(SITE_VIEWDEF_DEPLOY_PATH + m_storageIndex,
          m_viewDefDeployPath);
      a_storage.setPath(SITE_LANGUAGE_PATH + m_storageIndex, m_languagePath);
      a_storage.setPath(SITE_FIELD_HELP_PATH + m_storageIndex, m_fieldHelpPath);
      // Persists after all values are set. On MAKException the error is logged and not rethrown,
      // and the dirty flag is not changed either way.
      a_storage.store();
    } catch (MAKException e) {
      LOGGER.error("Failed to store UI site settings", e);
    }
  }

  /**
   * Specify the index to this object in the data store.
   *
   * @param a_storageIndex
   *          the new storage index
   */
  public final void setStorageIndex(int a_storageIndex) {
    this.m_storageIndex = a_storageIndex;
  }

  /**
   * Gets the folders from the specified path.
   *
   * @param a_dirPath
   *          Directory path to use
   * @param a_includedFolders
   *          Folders to return; if null or empty all folders in the directory
   *          are returned
   *
   * @return the folders in the specified directory
   */
  protected final String[] getFolders(IPath a_dirPath,
      String[] a_includedFolders) {
    // A null or empty selection means every subdirectory; otherwise the given names are returned
    // unchecked.
    if (a_includedFolders == null || a_includedFolders.length < 1) {
      return getAllFolders(a_dirPath);
    }
    return a_includedFolders;
  }

  /**
   * List all the folders in the specified base directory.
   *
   * @param a_dirPath
   *          the base directory to use
   *
   * @return string [ ] collection of directories
   */
  protected final String[] getAllFolders(IPath a_dirPath) {
    if (a_dirPath == null) {
      return new String[0];
    }
    // The filter keeps subdirectories only.
    String[] compNames = a_dirPath.toFile().list(new FilenameFilter() {
      public boolean accept(File a_dir, String a_name) {
        return new File(a_dir, a_name).isDirectory();
      }
    });
    // File.list returns null when the path is not a readable directory; an empty array is returned
    // instead.
    return compNames == null ? new String[0] : compNames;
  }

  /**
   * List all field help resources for the specified language.
   *
   * @param a_language
   *          the language code to use - e.g. "ENG" or "ITA"
   * @param a_componentNames
   *          List with the components to get field help resources for - if null
   *          then all components are searched
   * @param a_menuOption
   *          The menu option to get field help resources for
   * @param a_menuOptionStartWith
   *          A partial menu option to use, i.e. the start of the file names
   *          to list
   *
   * @return list of field help object relevant for the managed resource and the
   *         specified OS400 language
   */
  protected final List<FieldHelpObject> listFieldHelpFromComponents(
      String a_language, String[] a_componentNames, String a_menuOption,
      String a_menuOptionStartWith) {
    List<FieldHelpObject> currentList = new ArrayList<FieldHelpObject>();
    IPath tmpPath = getFieldHelpPath(a_language);
    // Parent of the base path. Its segment count is stripped to form the relative path: base
    // "/a/b/c" gives "/a/b" (2 segments), so "/a/b/c/ENG/X.xml" becomes "c/ENG/X.xml", with any
    // drive letter dropped.
    IPath basePath = m_fieldHelpPath.removeLastSegments(1);
    // Without a prefix, only the exact "<menu option>.xml" file is looked up; with a prefix, every
    // matching file is listed.
    if (a_menuOptionStartWith == null) {
      IPath tmpFil = tmpPath.append(a_menuOption).addFileExtension("xml");
      if (tmpFil.toFile().exists()) {
        // A file directly under the language directory is recorded under the component name "MVX".
        currentList
            .add(new FieldHelpObject("MVX", tmpFil, a_language, tmpFil
                .removeFirstSegments(basePath.segmentCount()).setDevice(null)));
      }
      // Component names come from the base path; each file is looked up under the language
      // directory with the name appended.
      String[] compNames = getFolders(m_fieldHelpPath, a_componentNames);
      for (int i = 0; i < compNames.length; i++) {
        tmpFil = tmpPath.append(compNames[i]).append(a_menuOption)
            .addFileExtension("xml");
        if (tmpFil.toFile().exists()) {
          currentList
              .add(new FieldHelpObject(compNames[i], tmpFil, a_language,
                  tmpFil.removeFirstSegments(basePath.segmentCount())
                      .setDevice(null)));
        }
      }
    } else {
      String menuOptionStartWith = a_menuOptionStartWith;
      currentList.addAll(getFieldHelps(a_language, tmpPath, basePath, "MVX",
          menuOptionStartWith));
      String[] compNames = getFolders(m_fieldHelpPath, a_componentNames);
      for (int i = 0; i < compNames.length; i++) {
        // In the prefix branch each component directory comes from getFieldHelpDeployPath, while
        // the exact-name branch above appends the component name to the language directory.
        IPath dirPath = getFieldHelpDeployPath(a_language, compNames[i]);
        currentList.addAll(getFieldHelps(a_language, dirPath, basePath,
            compNames[i], menuOptionStartWith));
      }
    }
    return currentList;
  }

  /**
   * Returns all field help objects matching the menu option start string.
   *
   * @param a_language
   *          Language to use
   * @param a_dirPath
   *          Directory path to use
   * @param a_basePath
   *          Base path to use when creating the {@link FieldHelpObject} and
   *          removing segments
   * @param a_componentName
   *          The component name to use
   * @param a_menuOptionStartWith
   *          A partial menu option to use, i.e. the start of the file names
   *          to list
   *
   * @return the field helps
   */
  private List<FieldHelpObject> getFieldHelps(final String a_language,
      IPath a_dirPath, IPath a_basePath, String a_componentName,
      final String a_menuOptionStartWith) {
    List<FieldHelpObject> currentList = new ArrayList<FieldHelpObject>();
    File[] tmpFiles = a_dirPath.toFile().listFiles(new FilenameFilter() {
      public boolean accept(File a_dir, String a_name) {
        // Prefix matching ignores letter case, but the "xml" ending check is case-sensitive and
        // has no dot; an empty prefix matches every name ending in "xml".
        if (a_name.toLowerCase().startsWith(a_menuOptionStartWith.toLowerCase())
            && a_name.endsWith("xml")) {
          return true;
        } else {
          return false;
        }
      }
    });
    // listFiles returns null for a missing or unreadable directory, which gives an empty list.
    for (int j = 0; tmpFiles != null && j < tmpFiles.length; j++) {
      currentList
          .add(new FieldHelpObject(a_componentName,
              a_dirPath.append(tmpFiles[j].getName()), a_language,
              a_dirPath.append(tmpFiles[j].getName())
                  .removeFirstSegments(a_basePath.segmentCount())
                  .setDevice(null)));
    }
    return currentList;
  }

  /**
   * Gets the field help path for the specified language and
   * field help base resource path: <left>F:\\SVN\\Development\\MAKTest\\Client\\ProgramDefinitions\\Dictionaries\\@S@<right>.
   *
   * @param a_languageResolvedPath
   *          the language resolved path, i.e. specify ENG and not $LANG$
   *
   * @return the field help path
   */
  protected abstract IPath getFieldHelpPath(String a_languageResolvedPath);
  /**
   * Gets the field help deploy path for the specified language, component and
   * field help base resource path: <left>F:\Development\MVX12.8PrdData\ProgramDefinitions\Dictionaries\$LANG$\@C@\@S@<right>.
   *
   * @param a_languageResolvedPath
   *          the language resolved path, i.e. specify ENG and not $LANG$
   * @param a_component
   *          the component to use, i.e. MVX
   *
   * @return the field help path
   */
  public abstract IPath getFieldHelpDeployPath(String a_languageResolvedPath, String a_component);

  /**
   * Gets the real field help path for the specified component and action log
   * entry path.
   *
   * @param a_component
   *          the component to use
   * @param a_actionLogEntryPath
   *          the action log entry path (an action log entry path consists of
   *          this: ENG/EXTSUB) for the field help xml
   *
   * @return the real field help path as {@link IPath} object
   */
  public final IPath getRealFieldHelpPath(String a_component,
      IPath a_actionLogEntryPath) {
    // Exactly two segments are required, language then file name: "ENG/EXTSUB" gives the deploy
    // path for ENG and the component, with "EXTSUB" appended.
    if (a_actionLogEntryPath.segmentCount() == 2) {
      IPath realFieldHelpPath =
          getFieldHelpDeployPath(a_actionLogEntryPath.segment(0), a_component)
              .append(a_actionLogEntryPath.segment(1));
      return realFieldHelpPath;
    } else {
      // Any other segment count is logged and yields an empty path, which isValidPath rejects.
      LOGGER.error("'" + a_actionLogEntryPath
          + "' does not match a valid field help entry path");
      return new Path("");
    }
  }

  /**
   * Checks if is valid path.
   *
   * @param a_path
   *          the path
   *
   * @return true, if is valid path
   */
  protected final boolean isValidPath(IPath a_path) {
    if (a_path == null || a_path.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Gets the view def horisontal fix entry path as a {@link IPath} object.
   *
   * @param a_viewDefension
   *          The viewdef name - e.g. MPS996HD
   * @param a_system
   *          The system to use
   * @param a_type
   *          The component to use
   *
   * @return the view def h fix path
   * @throws MAKException
   *           if there is a problem reading/retriving Fix entries
   */
  public final IPath getViewDefHFixPath(String a_viewDefension,
      MovexSystem a_system, String a_type) throws MAKException {
    // The fix name string is passed straight to the subclass.
    return getViewDefFixPath(a_viewDefension, a_system, a_type, "HFix");
  }

  /**
   * Gets the view def vertical fix entry path as a {@link IPath} object.
   *
   * @param a_viewDefension
   *          The viewdef name - e.g. MPS996HD
   * @param a_system
   *          The system to use
   * @param a_type
   *          The component to use
   *
   * @return the view def v fix path
   * @throws MAKException
   *           if there is a problem reading/retriving Fix entries
   */
  public final IPath getViewDefVFixPath(String a_viewDefension,
      MovexSystem a_system, String a_type) throws MAKException {
    return getViewDefFixPath(a_viewDefension, a_system, a_type, "VFix");
  }

  /**
   *
   * Gets the view def fix entry path as a {@link IPath} object.
   *
   * @param a_viewDefension
   *          The viewdef name - e.g. MPS996HD
   * @param a_system
   *          The system to use
   * @param a_type
   *          The component to use
   * @param a_fixName
   *          The fix name to use, either HFix or VFix
   *
   * @return the view def fix path
   * @throws MAKException
   *           if there is a problem reading/retriving Fix entries
   */
  protected abstract IPath getViewDefFixPath(String a_viewDefension, MovexSystem a_system, String a_type, String a_fixName) throws MAKException;
}
