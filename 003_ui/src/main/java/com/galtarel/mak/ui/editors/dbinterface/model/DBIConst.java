/*
 * Collects the editor's constants: XML tag and attribute names, pairs of parallel arrays that map
 * stored attribute values to display texts read from Labels, operator and property choices, and
 * limits. The convertTo methods translate between the two halves of a pair by shared index. They
 * scan the texts array's length and fall back to entry 0 when nothing matches. Every pair
 * therefore has to stay the same length and in the same order; inserting into one array alone
 * pairs each later value with the wrong text.
 */
package com.galtarel.mak.ui.editors.dbinterface.model;

import com.galtarel.mak.ui.text.Labels;

public final class DBIConst {

	// XML tags
	public static final String INDEX_TAG = "index";//$NON-NLS-1$
	public static final String TABLE_COLUMNS_TAG = "table.columns";//$NON-NLS-1$
	public static final String COLUMN_TAG = "column";//$NON-NLS-1$
	public static final String TYPE_TAG = "type";//$NON-NLS-1$
	public static final String DECIMAL_TYPE_TAG = "decimal";//$NON-NLS-1$
	public static final String STRING_TYPE_TAG = "string";//$NON-NLS-1$
	public static final String TABLE_INDEXES_TAG = "table.indexes";//$NON-NLS-1$
	public static final String JOIN_CONDITIONS_TAG = "joinConditions";//$NON-NLS-1$
	public static final String JOINED_TABLE_TAG = "joinedTable";//$NON-NLS-1$
	public static final String JOIN_CONDITION_TAG = "joinCondition";//$NON-NLS-1$
	public static final String KEYS_TAG = "keys";//$NON-NLS-1$
	public static final String CONDITIONS_TAG = "conditions";//$NON-NLS-1$
	public static final String CONDITION_TAG = "condition";//$NON-NLS-1$
	public static final String JOIN_TABLE_TAG = "joinTable";//$NON-NLS-1$
	
	// XML attributes
	public static final String IS_JOIN_ATTR = "isJoin";//$NON-NLS-1$
	public static final String NAME_ATTR = "name";//$NON-NLS-1$
	public static final String FILE_TYPE_ATTR = "filetype";//$NON-NLS-1$
	public static final String FILE_DESCRIPTION_ATTR = "filedescription";//$NON-NLS-1$
	public static final String TABLE_SPACE_ATTR = "tableSpace";//$NON-NLS-1$
	public static final String TABLE_PCT_FREE_ATTR = "tablePctFree";//$NON-NLS-1$
	public static final String INDEX_PCT_FREE_ATTR = "indexPctFree";//$NON-NLS-1$
	public static final String DEFAULT_SCHEMA_ATTR = "defaultSchema";//$NON-NLS-1$
	public static final String COMMENT_ATTR = "comment";//$NON-NLS-1$
	public static final String MAINTAINEDBYPROGRAM_ATTR = "maintainedByPgm";//$NON-NLS-1$
	public static final String ARCHIVINGFUNC_ATTR = "archivingFunction";//$NON-NLS-1$
	public static final String MASSDELETEFUNC_ATTR = "massDeleteFunction";//$NON-NLS-1$
	public static final String PROGRAMHEADING_ATTR = "programHeading";//$NON-NLS-1$
	public static final String FIELD_HEADING_ATTR = "fieldHeading";//$NON-NLS-1$
	public static final String EDIT_CODE_ATTR = "editCode";//$NON-NLS-1$
	public static final String ARRAY_FIELD_ATTR = "arrayField";//$NON-NLS-1$
	public static final String ARRAY_INDEX_ATTR = "arrayIndex";//$NON-NLS-1$
	public static final String MAX_LENGTH_ATTR = "maxLength";//$NON-NLS-1$
	public static final String TOTAL_DIGITS_ATTR = "totalDigits";//$NON-NLS-1$
	public static final String FRACTION_DIGITS_ATTR = "fractionDigits";//$NON-NLS-1$
	public static final String IS_UNIQUE_ATTR = "isUnique";//$NON-NLS-1$
	public static final String FROM_FIELD_ATTR = "fromField";//$NON-NLS-1$
	public static final String TO_FIELD_ATTR = "toField";//$NON-NLS-1$
	public static final String TABLE_ATTR = "table";//$NON-NLS-1$
	public static final String KEY_INDEX_ATTR = "keyIndex";//$NON-NLS-1$
	public static final String ORDER_ATTR = "order";//$NON-NLS-1$
	public static final String PROPERTY_ATTR = "property";//$NON-NLS-1$
	public static final String OPERATOR_ATTR = "operator";//$NON-NLS-1$
	public static final String VALUE_ATTR = "value";//$NON-NLS-1$
	
	// Attribute values and texts
	public static final String[] ORDER_VALUES = { "asc", "desc" };//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Texts are looked up from Labels when the class loads; ORDER_TEXTS[i] is the display form of
	 * ORDER_VALUES[i].
	 */
	public static final String[] ORDER_TEXTS = { Labels
			.getString("DBIEditor.order.text1"), //$NON-NLS-1$
			Labels.getString("DBIEditor.order.text2") //$NON-NLS-1$
	};
	/**
	 * Reuses the tag constants, so the stored type values are the same strings as the type tags;
	 * order matches TYPE_TEXTS.
	 */
	public static final String[] TYPE_VALUES = {
			DBIConst.STRING_TYPE_TAG,
			DBIConst.DECIMAL_TYPE_TAG
	};
    public static final String[] TYPE_TEXTS = {
    	Labels.getString("DBIEditor.columnType.string"),//$NON-NLS-1$
    	Labels.getString("DBIEditor.columnType.decimal")//$NON-NLS-1$
    };
    /**
     * Eighteen values paired by index with the eighteen texts below; entry 0 is what both
     * edit-code conversions return for an unknown input.
     */
    public static final String[] EDIT_CODE_VALUES = { "", "1", "2", "3", "4", "A", "B", "C", "D", "J", "K", "L", "M", "N", "O", "P", "Q", "Z" };//$NON-NLS-1$
    public static final String[] EDIT_CODE_TEXTS = {	Labels.getString("DBIEditor.editCode.text1"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text2"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text3"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text4"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text5"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text6"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text7"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text8"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text9"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text10"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text11"), //$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text12"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text13"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text14"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text15"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text16"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text17"),	//$NON-NLS-1$
														Labels.getString("DBIEditor.editCode.text18")	//$NON-NLS-1$
														};
    /**
     * Six values paired by index with the six texts below.
     */
    public static final String[] FILE_TYPE_VALUES = { "MF", "PT", "SF", "ST", "TF", "WF" };//$NON-NLS-1$
    public static final String[] FILE_TYPE_TEXTS = { Labels.getString("DBIEditor.fileType.text1"), //$NON-NLS-1$
													Labels.getString("DBIEditor.fileType.text2"), //$NON-NLS-1$
													Labels.getString("DBIEditor.fileType.text3"), //$NON-NLS-1$
													Labels.getString("DBIEditor.fileType.text4"), //$NON-NLS-1$
													Labels.getString("DBIEditor.fileType.text5"), //$NON-NLS-1$
													Labels.getString("DBIEditor.fileType.text6") //$NON-NLS-1$
													};
    /**
     * Four values paired by index with the four texts below.
     */
    public static final String[] TABLE_SPACE_VALUES = { "TMVXL", "TMVXM", "TMVXS", "TMVXT" };//$NON-NLS-1$
    public static final String[] TABLE_SPACE_TEXTS = {  Labels.getString("DBIEditor.tableSpace.text1"), //$NON-NLS-1$
    													Labels.getString("DBIEditor.tableSpace.text2"), //$NON-NLS-1$
    													Labels.getString("DBIEditor.tableSpace.text3"), //$NON-NLS-1$
    													Labels.getString("DBIEditor.tableSpace.text4") //$NON-NLS-1$
    													};
    /**
     * Condition's constructor depends on the last two positions: an operator equal to the last
     * entry is stored as the second-to-last one, so reordering or appending here changes that
     * rewrite.
     */
    public static final String[] OPERATOR_VALUES = { "<", "<=", "=" , ">", ">=", "LIKE", "IS NOT", "<>" };	//$NON-NLS-1$
    /**
     * Condition.getText places a non-empty property before the name, as in "OR QTY = 5".
     */
    public static final String[] PROPERTY_VALUES = { "AND", "OR" };	//$NON-NLS-1$
	
	// Extensions
	public static final String BACKUP_EXTENSION = ".bak";//$NON-NLS-1$
	
	// Constraints
	public static final int MAX_ALLOWED_INDEX_KEYS = 50;
	public static final int FIELD_HEADING_LIMIT = 5;
	
	/**
	 * Private so the class is only used through its static members.
	 */
	private DBIConst() {}
	
	// Conversion methods
	
	public static String convertToOrderValue(final String text) {
		// Example: the text at ORDER_TEXTS[1] gives "desc", and any text not in the array gives
		// "asc". A null text throws NullPointerException, since equals is called on it.
		for (int orderNo = 0; orderNo < ORDER_TEXTS.length; orderNo++)
			if (text.equals(ORDER_TEXTS[orderNo]))
				return ORDER_VALUES[orderNo];
		
		// Falls back to the first value rather than signalling an unknown text.
		return ORDER_VALUES[0];
	}
	
	public static String convertToOrderText(final String value) {
		// Compares against the value array but bounds the loop by the text array's length, which
		// is why the two must be equal in size.
		for (int orderNo = 0; orderNo < ORDER_TEXTS.length; orderNo++)
			if (value.equals(ORDER_VALUES[orderNo]))
				return ORDER_TEXTS[orderNo];
		
		return ORDER_TEXTS[0];
	}
	
	/**
	 * If two label texts are the same, the first index wins, so the later value can never be
	 * produced from its text.
	 */
	public static String convertToTypeValue(final String text) {
		for (int typeNo = 0; typeNo < TYPE_TEXTS.length; typeNo++)
			if (text.equals(TYPE_TEXTS[typeNo]))
				return TYPE_VALUES[typeNo];
		
		return TYPE_VALUES[0];
	}
	
	/**
	 * Example: "decimal" maps to TYPE_TEXTS[1]; an unknown value gives the string type's text.
	 */
	public static String convertToTypeText(final String value) {
		for (int typeNo = 0; typeNo < TYPE_TEXTS.length; typeNo++)
			if (value.equals(TYPE_VALUES[typeNo]))
				return TYPE_TEXTS[typeNo];
		
		return TYPE_TEXTS[0];
	}
	
	/**
	 * Searches all eighteen texts; an unmatched text maps to entry 0 of EDIT_CODE_VALUES.
	 */
	public static String convertToEditCodeValue(final String text) {
		for (int codeNo = 0; codeNo < EDIT_CODE_TEXTS.length; codeNo++)
			if (text.equals(EDIT_CODE_TEXTS[codeNo]))
				return EDIT_CODE_VALUES[codeNo];
		
		return EDIT_CODE_VALUES[0];
	}
	
	/**
	 * A value outside EDIT_CODE_VALUES, or in a different letter case, maps to the first text,
	 * since equals is case-sensitive.
	 */
	public static String convertToEditCodeText(final String value) {
		for (int codeNo = 0; codeNo < EDIT_CODE_TEXTS.length; codeNo++)
			if (value.equals(EDIT_CODE_VALUES[codeNo]))
				return EDIT_CODE_TEXTS[codeNo];
		
		return EDIT_CODE_TEXTS[0];
	}
	
	/**
	 * Example: FILE_TYPE_TEXTS[2] gives "SF"; an unknown text gives "MF".
	 */
	public static String convertToFileTypeValue(final String text) {
		for (int typeNo = 0; typeNo < FILE_TYPE_TEXTS.length; typeNo++)
			if (text.equals(FILE_TYPE_TEXTS[typeNo]))
				return FILE_TYPE_VALUES[typeNo];
		
		return FILE_TYPE_VALUES[0];
	}
	
	/**
	 * Like the other text conversions, a value that is not listed yields the first text.
	 */
	public static String convertToFileTypeText(final String value) {
		for (int typeNo = 0; typeNo < FILE_TYPE_TEXTS.length; typeNo++)
			if (value.equals(FILE_TYPE_VALUES[typeNo]))
				return FILE_TYPE_TEXTS[typeNo];
		
		return FILE_TYPE_TEXTS[0];
	}
	
	/**
	 * Example: TABLE_SPACE_TEXTS[3] gives "TMVXT"; anything else unmatched gives "TMVXL".
	 */
	public static String convertToTableSpaceValue(final String text) {
		for (int tableSpaceNo = 0; tableSpaceNo < TABLE_SPACE_TEXTS.length; tableSpaceNo++)
			if (text.equals(TABLE_SPACE_TEXTS[tableSpaceNo]))
				return TABLE_SPACE_VALUES[tableSpaceNo];
		
		return TABLE_SPACE_VALUES[0];
	}
	
	/**
	 * Unlisted values map to TABLE_SPACE_TEXTS[0], so a table space that is not in the list is
	 * shown as the first one.
	 */
	public static String convertToTableSpaceText(final String value) {
		for (int tableSpaceNo = 0; tableSpaceNo < TABLE_SPACE_TEXTS.length; tableSpaceNo++)
			if (value.equals(TABLE_SPACE_VALUES[tableSpaceNo]))
				return TABLE_SPACE_TEXTS[tableSpaceNo];
		
		return TABLE_SPACE_TEXTS[0];
	}
}
