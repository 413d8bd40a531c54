package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.text.Messages;

/**
 * Checks a DBIModel before it is accepted. The checks stop at the first failure, which leaves its
 * text in m_errorMessage; the prefix and compulsory-column checks only set m_warningMessage and
 * never fail.
 */
public final class DBIModelValidator
{
  private DBIModel  m_dbiModel;
  private TableData m_tableData;
  private String    m_errorMessage;
  private String    m_warningMessage;
  private Index     m_uniqueIndex;
  private boolean   m_newTable;
  
  /**
   * Constructor DBIModelValidator
   * 
   * @param dbiModel 
   */
  public DBIModelValidator(DBIModel dbiModel)
  {
    m_dbiModel      = dbiModel;
    m_tableData     = m_dbiModel.getTableData();
    m_newTable      = dbiModel.isNewTable();
    m_errorMessage  = null;
    m_uniqueIndex   = null;
  }

  /**
   * modelIsValid
   * Checks if the model is valid.
   * 
   * @return boolean
   */
  public boolean modelIsValid()
  {
    // The order matters. checkUniqueIndex must run first because checkValidityOnIndexes reads the
    // m_uniqueIndex it sets. Short-circuiting means only the first failing check writes
    // m_errorMessage.
    if ( checkUniqueIndex() &&
         checkValidityOnIndexes() &&
         checkTableColumnPrefixes() &&
         checkCompulsaryColumns() &&
         checkColumnNameLength()
      ) 
      return true;
      
    return false;
  }
  
  /**
   * getErrorMessage
   * 
   * @return String
   */
  public String getErrorMessage()
  {
    return m_errorMessage;
  }
  
  /**
   * getWarningMessage
   * 
   * @return String
   */
  public String getWarningMessage()
  {
    return m_warningMessage;
  }

  /**
   * checkUniqueIndex
   * This method checks that there is one and only one index which is unique.
   * In case of success the variable m_uniqueIndex is set to the unique index.
   * In case of failure the variable m_errorMessage is set with a suitable message.
   * 
   * @return boolean
   */
  private boolean checkUniqueIndex()
  {
    // For *JD tables an exception is made.
    if ( m_tableData.getName().endsWith("JD") ) return true;
    
    String[]    indexNames        = m_tableData.getIndexNames();
    Index       currentIndex      = null;
    int         noOfUniqueIndexes = 0;
    StringBuffer uniqueIndexes    = new StringBuffer();
    
    for ( int indexNo=0; indexNo<indexNames.length; indexNo++ )
    {
      currentIndex = m_tableData.selectIndex(indexNames[indexNo]);
      
      if ( currentIndex.isUnique() )
      {
        noOfUniqueIndexes++;
        // Holds the last unique index seen. It is only used when exactly one was found, because
        // otherwise the method returns false and the later checks never run.
        m_uniqueIndex = currentIndex;
        uniqueIndexes.append(" ").append(currentIndex.getName());
      }
    }
    
    if ( noOfUniqueIndexes < 1 )
    {
      m_errorMessage = Messages.getString("DBIEditor.error.unique_index_missing");
      return false;
    }
    else if ( noOfUniqueIndexes > 1 )
    {
      // The names are listed each with a leading space, e.g. " IDXA IDXB".
      m_errorMessage = Messages.getString("DBIEditor.error.unique_index_duplicate",uniqueIndexes);
      return false;
    }
    
    return true;
  }

  /**
   * checkValidityOnIndexes
   * Runs the validity checks for each index. Each of those checks sets the variable
   * m_errorMessage when it discovers a violation of the rules for indexes and then
   * returns false.
   * 
   * @return boolean
   */
  private boolean checkValidityOnIndexes()
  {
    // For *JD tables an exception is made.
    if ( m_tableData.getName().endsWith("JD") ) return true;
    
    String[]  indexNames    = m_tableData.getIndexNames();
    Index     currentIndex  = null;

    for ( int indexNo=0; indexNo<indexNames.length; indexNo++ )
    {
      currentIndex = m_tableData.selectIndex(indexNames[indexNo]);
      
      // Check if unique keys are present
      if ( !checkUniqueKeysPresence(currentIndex) ) 
        return false;
      
      if ( !checkJoinConditionSuffix(currentIndex) ) 
        return false;
    }
    
    return true;
  }

  /**
   * checkUniqueKeysPresence
   * 
   * @param currentIndex
   * @return boolean
   */
  private boolean checkUniqueKeysPresence(Index currentIndex)
  {
    // Relies on m_uniqueIndex from checkUniqueIndex. Both methods skip *JD tables, so it is set
    // whenever this runs.
    String[]    uniqueKeyNames  = m_uniqueIndex.getIndexColumns().getColumnNames();
    String      currentKeyName  = null;
    
    // Compare with the unique index only when the index being checked is different
    // from the unique index
    if ( !currentIndex.getName().equals(m_uniqueIndex.getName()) )
    {
      for ( int colNo=0; colNo<uniqueKeyNames.length; colNo++ )
      {
        currentKeyName = uniqueKeyNames[colNo];
              
        // columnExists ignores case, so a key "ab" in the unique index matches "AB" here.
        if ( !currentIndex.getIndexColumns().columnExists(currentKeyName) )
        {
          String[] arguments = new String[2];
          arguments[0] = m_uniqueIndex.getName();
          arguments[1] = currentIndex.getName();
          m_errorMessage = Messages.getString("DBIEditor.error.unique_index_keys_missing",arguments );
  
          return false;
        }
      }
    }
    return true;
  }

  /**
   * checkJoinConditionSuffix
   * 
   * @param currentIndex
   * @return boolean
   */
  private boolean checkJoinConditionSuffix(Index currentIndex)
  {
    if ( currentIndex.getJoinConditions().getNumberOfJoinConditions() > 0 )
    {
      String name         = currentIndex.getName();
      // The second-to-last character of the name, e.g. "CUSTJ1" gives 'J'. This assumes the name
      // has at least two characters; a shorter name makes charAt throw.
      char   suffixChar1  = name.charAt(name.length() - 2);
      
      if ( suffixChar1 != 'J' )
      {
        m_errorMessage  = Messages.getString("DBIEditor.error.incorrect_join_suffix",currentIndex.getName());
        
        return false;
      }
    }
    
    return true;
  }

  /**
   * checkTableColumnPrefixes
   * 
   * @return boolean
   */
  private boolean checkTableColumnPrefixes()
  {
    // For *JD tables an exception is made.
    if ( m_tableData.getName().endsWith("JD") ) return true;
    
    TableColumns  tableColumns      = m_tableData.getTableColumns();
    String         currentName       = null;
    String         firstPrefix       = null;

    for ( int colNo=0; colNo<tableColumns.getNumberOfColumns(); colNo++ )
    {
      currentName = tableColumns.selectColumn(colNo).getName();
      
      // The first two characters of the first column set the prefix every other column must share,
      // e.g. "ABNAME" gives "AB".
      if ( colNo == 0 )
      {
        // At least two characters are needed for substring(0,2), so an empty or one-character
        // first name is an error.
        if ( currentName.length() <= 1 ) 
        {
          m_errorMessage = Messages.getString("DBIEditor.error.erroneous_column_name", currentName);
          return false;
        }  
        firstPrefix = currentName.substring(0,2); 
      }
      else if ( !currentName.startsWith(firstPrefix) ) 
      {
        // A mismatch is only a warning. Scanning stops at the first one and validation continues.
        m_warningMessage = Messages.getString("DBIEditor.error.erroneous_prefixes"); 
        return true;
      }
    }
    return true;
  }

  /**
   * checkCompulsaryColumns
   * 
   * @return true
   */
  private boolean checkCompulsaryColumns()
  {
    TableColumns  tableColumns    = m_tableData.getTableColumns();
    
    // Compulsory columns are only required for new tables; existing tables always pass.
    if ( !m_newTable ) return true;
    
    boolean       rgdtFound       = false;
    boolean       rgtmFound       = false;
    boolean       lmdtFound       = false;
    boolean       chnoFound       = false;
    boolean       chidFound       = false;

    for ( int colNo=0; colNo<tableColumns.getNumberOfColumns(); colNo++ )
    {
      // Matching is by case-sensitive name ending, e.g. "ABRGDT" counts as RGDT. Because of the
      // else-if, one column counts toward at least one suffix only.
      if ( columnFound("RGDT",tableColumns,colNo)) rgdtFound = true;
      else if ( columnFound("RGTM",tableColumns,colNo)) rgtmFound = true;
      else if ( columnFound("LMDT",tableColumns,colNo)) lmdtFound = true;
      else if ( columnFound("CHNO",tableColumns,colNo)) chnoFound = true;
      else if ( columnFound("CHID",tableColumns,colNo)) chidFound = true;
    }

    if ( !compulsaryColumnsOK(rgdtFound,rgtmFound,lmdtFound,chnoFound,chidFound) ) 
    {
      // A missing column only produces a warning; this method always returns true.
      m_warningMessage = Messages.getString("DBIEditor.error.incorrect_compulsary_columns");
    }
    
    return true;
  }
  
  /**
   * checkColumnNameLength
   * 
   * @return boolean
   */
  private boolean checkColumnNameLength()
  {
    TableColumns  tableColumns      = m_tableData.getTableColumns();
    String        currentName       = null;

    for ( int colNo=0; colNo<tableColumns.getNumberOfColumns(); colNo++ )
    {
      currentName = tableColumns.selectColumn(colNo).getName();
      
      // Every column name needs at least three characters, e.g. "AB" fails. Unlike the other
      // checks, *JD tables are not exempt.
      if ( currentName.length() <= 2 ) 
      {
        m_errorMessage = Messages.getString("DBIEditor.error.erroneous_column_name_length", currentName);
        return false;
      }  
    }
    
    return true;
  }

  /**
   * columnFound
   * 
   * @param suffix
   * @param tableColumns
   * @param colNo
   * @return boolean
   */
  private boolean columnFound(String suffix, TableColumns tableColumns, int colNo)
  {
    if ( tableColumns.selectColumn(colNo).getName().endsWith(suffix) ) 
      return true;
    
    return false;
  }

  /**
   * compulsaryColumnsOK
   * 
   * @param rgdtFound
   * @param rgtmFound
   * @param lmdtFound
   * @param chnoFound
   * @param chidFound
   * @return boolean
   */
  private boolean compulsaryColumnsOK(boolean rgdtFound,
                                       boolean rgtmFound,
                                       boolean lmdtFound,
                                       boolean chnoFound,
                                       boolean chidFound)
  {
    if ( rgdtFound && 
         rgtmFound && 
         lmdtFound &&
         chnoFound &&
         chidFound ) return true;
    
    return false;
  }
  
}
