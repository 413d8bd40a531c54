package com.galtarel.mak.core.movex.ui;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Collects the language file paths of the defined UI sites, keyed by their
 * string form.
 */
public final class LanguagePaths {
  /**
   * The list of language paths
   */
  private static final Map<String, IPath> PATHS =
      new Hashtable<String, IPath>();

  /**
   * Hidden constructor.
   */
  private LanguagePaths() {
    super();
  }

  /**
   * Adds the path.
   *
   * @param a_languagePath
   *          the new language path
   */
  public static void add(IPath a_languagePath) {
    // Null and empty paths are skipped. Entries are keyed by string form, so adding an equal path
    // again keeps one entry holding the latest IPath object.
    if (a_languagePath == null || a_languagePath.isEmpty()) {
      return;
    }
    synchronized (PATHS) {
      PATHS.put(a_languagePath.toString(), a_languagePath);
    }
  }

  /**
   * Returns an iterator over the collected language paths.
   *
   * @return the {@link IPath} iterator
   */
  public static Iterator<IPath> iterator() {
    // Iteration order is undefined, and an add during iteration can make this iterator throw
    // ConcurrentModificationException.
    return PATHS.values().iterator();
  }
}
