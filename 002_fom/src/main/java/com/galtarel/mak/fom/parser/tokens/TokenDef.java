/*
 * Numbers the token types and provides two lookups: a name for messages, and the Token subclass
 * that Token.create instantiates for each code. The codes run from 1 to 35, with error last. Both
 * switch statements use the literal numbers rather than the constants, so any change to a constant
 * must be matched in them.
 */
package com.galtarel.mak.fom.parser.tokens;

public class TokenDef {
	public static final int CLASS  = 1;
	public static final int STRING  = 2;
	public static final int ALPHA_NUM  = 3;
	public static final int NUMBER  = 4;
	public static final int DOUBLE  = 5;
	public static final int REFERENCE  = 6;
	public static final int MVXSTRING_DEC  = 7;
	public static final int INT_DEC  = 8;
	public static final int DOUBLE_DEC  = 9;
	public static final int LONG_DEC  = 10;
	public static final int CHAR_DEC  = 11;
	public static final int DATABASE_REF  = 12;
	public static final int DATABASE_NAME  = 13;
	public static final int DATABASE_INIT  = 14;
	public static final int REFERENCE_FILE  = 15;
	public static final int REFERENCE_FIELD  = 16;
	public static final int LENGTH  = 17;
	public static final int DECIMALS  = 18;
	public static final int EDIT_CODE  = 19;
	public static final int INDICATOR_STRING  = 20;
	public static final int SCHEMA_INFO  = 21;
	public static final int LIST_NAME  = 22;
	public static final int LINE_NAME  = 23;
	public static final int LINE_TYPE  = 24;
	public static final int FORMAT  = 25;
	public static final int NEW_LINE  = 26;
	public static final int NEW_EVENT  = 27;
	public static final int INDICATOR  = 28;
	public static final int STREAM  = 29;
	public static final int FIELD  = 30;
	public static final int SEMI  = 31;
        public static final int VERSION  = 32;
        public static final int MEDIA  = 33;
        public static final int MEDIA_TYPE  = 34;
	public static final int error  = 35;
	/**
	 * Used by Token.toString; a code outside 1 to 35 falls through to its decimal text, e.g. 40
	 * gives "40".
	 */
	public static final String getName(int i) {
		switch(i) {
		case 1:		return "CLASS";
		case 2:		return "STRING";
		case 3:		return "ALPHA_NUM";
		case 4:		return "NUMBER";
		case 5:		return "DOUBLE";
		case 6:		return "REFERENCE";
		case 7:		return "MVXSTRING_DEC";
		case 8:		return "INT_DEC";
		case 9:		return "DOUBLE_DEC";
		case 10:		return "LONG_DEC";
		case 11:		return "CHAR_DEC";
		case 12:		return "DATABASE_REF";
		case 13:		return "DATABASE_NAME";
		case 14:		return "DATABASE_INIT";
		case 15:		return "REFERENCE_FILE";
		case 16:		return "REFERENCE_FIELD";
		case 17:		return "LENGTH";
		case 18:		return "DECIMALS";
		case 19:		return "EDIT_CODE";
		case 20:		return "INDICATOR_STRING";
		case 21:		return "SCHEMA_INFO";
		case 22:		return "LIST_NAME";
		case 23:		return "LINE_NAME";
		case 24:		return "LINE_TYPE";
		case 25:		return "FORMAT";
		case 26:		return "NEW_LINE";
		case 27:		return "NEW_EVENT";
		case 28:		return "INDICATOR";
		case 29:		return "STREAM";
		case 30:		return "FIELD";
		case 31:		return "SEMI";
		case 32:		return "VERSION";
		case 33:		return "MEDIA";
		case 34:		return "MEDIA_TYPE";
		case 35:		return "error";
		}
		return i+"";
	}

	/**
	 * Codes 7 to 11, the five declaration kinds, map to DecToken; 12 (DATABASE_REF) maps to
	 * DataBaseToken, 20 to IndStrToken and 25 to FormatToken.
	 */
	public static final Class getClass(int i) {
		switch(i) {
		case 7:		return DecToken.class;
		case 8:		return DecToken.class;
		case 9:		return DecToken.class;
		case 10:		return DecToken.class;
		case 11:		return DecToken.class;
		case 12:		return DataBaseToken.class;
                case 20:		return IndStrToken.class;
                case 25:		return FormatToken.class;
		}
		// Every other code, DATABASE_INIT and error included, builds a plain Token.
		return Token.class;
	}
}
