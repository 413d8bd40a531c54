/*
 * Command-line tool that reads a properties file naming an output directory, a class path and a
 * source path, builds a DataDictionary from them and writes one .dic file. With one argument it
 * writes tables.dic, which maps each table name to its description. With a second argument it
 * writes <table>.dic, which holds that table's columns. Existing results are requested first, and
 * the dictionary is asked to generate them with a standalone progress monitor only when none come
 * back. Any MAKUtilException ends the run with its message on stderr and exit code 1.
 */
package com.galtarel.mak.util.generators;

import com.galtarel.mak.util.MAKStandaloneProgressMonitor;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class DictionaryGenerator {
  /**
   * Keys read from the properties file; each of the three must be present and non-blank.
   */
  public static final String CLASS_PATH = "class_path";
  public static final String SOURCE_PATH = "source_path";
  public static final String OUTPUT_PATH = "output_path";

  private static final Logger LOGGER = Logger.getLogger(DictionaryGenerator.class);
  private static final String FILE_EXTENSION = ".dic";
  
  private File m_outputPath;
  private DataDictionary m_dictionary;

  /**
   * Creates the output directory and any missing parents; the mkdirs result is ignored, so a
   * directory that cannot be created is not reported here.
   */
  private DictionaryGenerator(File outputPath, DataDictionary dictionary) {
    m_outputPath = outputPath;
    m_dictionary = dictionary;
    
    m_outputPath.mkdirs();
  }
  
  /**
   * Splits on the platform path separator (':' on Unix, ';' on Windows), so "a.jar:lib" gives two
   * File objects; no entry is checked for existence.
   */
  private static File[] pathStringToFileArray(String path) {
    List list = new ArrayList();
    String[] paths = path.split(File.pathSeparator);
    for (int i = 0; i < paths.length; i++) {
      File file = new File(paths[i]);
      list.add(file);
    }
    
    return (File[]) list.toArray(new File[list.size()]);
  }
  
  /**
   * Exactly one or two arguments are accepted: the properties file and an optional table name.
   */
  private static boolean isInvalidArguments(String[] arguments) {
    if (arguments == null || arguments.length <= 0 || arguments.length > 2) {
      return true;
    }
    return false;
  }

  /**
   * closeQuietly in the finally block closes the stream whether loading succeeds or fails, and
   * both exception kinds are wrapped with the file's absolute path.
   */
  private static Properties loadParametersFromFile(File file) throws MAKUtilException {
    InputStream is = null;
    try {
      Properties parameters = new Properties();

      is = new BufferedInputStream(new FileInputStream(file));
      parameters.load(is);

      return parameters;
    } catch (FileNotFoundException e) {
      throw new MAKUtilException("Failed to load parameters from " + file.getAbsolutePath(), e);
    } catch (IOException e) {
      throw new MAKUtilException("Failed to load parameters from " + file.getAbsolutePath(), e);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * A whitespace-only value counts as missing, but the value that is returned is not trimmed.
   */
  private static String getValue(Properties parameters, String parameter) throws MAKUtilException {
    String value = parameters.getProperty(parameter);
    if (value == null || value.trim().length() < 1) {
      throw new MAKUtilException("Failed to get value from parameter " + parameter + ". Parameter is missing");
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(parameter + " = " + value);
    }

    return value;
  }

  public static void main(String[] args) {
    String msg = "";

    // System.exit(1) stops the JVM here, so args[0] below is never read when the argument count is
    // wrong.
    if (isInvalidArguments(args)) {
      msg += "Wrong number of parameters" + "\r\n";
      msg += "Usage:" + "\r\n";
      msg += "<properties file> (table name)";

      System.err.println(msg);
      System.exit(1);
    }

    LOGGER.debug("Parameter file:" + args[0]);
    File file = new File(args[0]);

    try {
      Properties parameters = loadParametersFromFile(file);

      // Values are read in this order, so a missing output_path is reported before a missing class
      // or source path.
      File outputPath = new File(getValue(parameters, OUTPUT_PATH));
      File[] classPaths = pathStringToFileArray(getValue(parameters, CLASS_PATH));
      File[] sourcePaths = pathStringToFileArray(getValue(parameters, SOURCE_PATH));
      
      DataDictionary dictionary = new DataDictionary(outputPath, classPaths, sourcePaths);
      
      DictionaryGenerator generator = new DictionaryGenerator(outputPath, dictionary);
      // The second argument, when present, selects the single-table dictionary instead of the
      // table list.
      if (args.length == 2) {
        generator.generateTableDetailsDictionary(args[1]);
      } else {
        generator.generateTablesDictionary();
      }

    } catch (MAKUtilException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }

  }

  /**
   * Generation runs only when getTableDetails returns null.
   */
  private void generateTableDetailsDictionary(String tableName) throws MAKUtilException {
    TableDetails table = m_dictionary.getTableDetails(tableName);
    if (table == null) {
      MAKStandaloneProgressMonitor monitor = new MAKStandaloneProgressMonitor("Data Dictionary Generator");
      table = m_dictionary.generateTableDetails(tableName, monitor);
      monitor.done();
    }
    
    createDicFile(table);
  }

  private void createDicFile(TableDetails table) throws MAKUtilException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Creating dic file for table " + table.getName());
    }

    // The header joins the user name, a fixed note and the table name with ';'.
    MvxLanguage dictionary = MvxLanguageManager.newInstance(System.getProperty("user.name") + ";"
        + "Generated from java file;" + table.getName());
    TableDetails.Column[] columns = table.getColumns();
    for (int i = 0; i < columns.length; i++) {
      // Each column becomes one entry with seven ';'-separated fields, the last being its
      // position. For example, the first column with heading "Qty", type "N", length "5", total
      // digits "5", fraction digits "0" and edit code "3" gives "Qty;N;5;5;0;3;0".
      dictionary.put(columns[i].getName(), columns[i].getFieldHeading() + ";" + columns[i].getType() + ";"
          + columns[i].getMaxLength() + ";" + columns[i].getTotalDigits() + ";" + columns[i].getFractionDigits()
          + ";" + columns[i].getEditCode() + ";" + i);
    }

    try {
      // The file is named after the table, so table ABC is saved as ABC.dic in the output
      // directory.
      File file = new File(m_outputPath, table.getName() + FILE_EXTENSION);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Saving " + file.getAbsolutePath());
      }
      
      MvxLanguageManager.saveAs(dictionary, file);
    } catch (MvxLanguageException e) {
      throw new MAKUtilException("Failed to save generated dictionary file", e);
    }
  }

  private void generateTablesDictionary() throws MAKUtilException {
    TableDescription[] descriptions = m_dictionary.getTableDescriptions();
    // An empty array is treated as meaning no descriptions exist yet.
    if (descriptions.length < 1) {
      descriptions = m_dictionary.generateTablesDictionary(new MAKStandaloneProgressMonitor("Data Dictionary Generator"));
    }

    createDicFile(descriptions);
  }

  private void createDicFile(TableDescription[] descriptions) throws MAKUtilException {
    LOGGER.debug("Creating dic file for table descriptions");

    // The header records the user and every class path entry as an absolute path joined by commas;
    // entries /a and /b give "user;Generated from classpath;/a,/b".
    String version = System.getProperty("user.name") + ";" + "Generated from classpath;";
    
    File[] classPath = m_dictionary.getClassPaths();
    for (int i=0; i < classPath.length; i++) {
      // A comma goes before every entry except the first.
      if ( i > 0  ) {
        version += ",";
      }
      
      version += classPath[i].getAbsolutePath();
    }

    MvxLanguage dictionary = MvxLanguageManager.newInstance(version);
    for (int i = 0; i < descriptions.length; i++) {
      dictionary.put(descriptions[i].getName(), descriptions[i].getDescription());
    }

    try {
      // The file name is fixed as tables.dic whatever the table set is.
      File file = new File(m_outputPath, "tables" + FILE_EXTENSION);
      LOGGER.debug("Saving " + file.getAbsolutePath());
      
      MvxLanguageManager.saveAs(dictionary, file);
      
      LOGGER.debug("File saved");
    } catch (MvxLanguageException e) {
      final String msg = "Failed to save generated dictionary file";
      // In this path, unlike the table-details path, the failure is also logged before it is
      // rethrown.
      LOGGER.error(msg, e);
      throw new MAKUtilException(msg, e);
    }
  }

}
