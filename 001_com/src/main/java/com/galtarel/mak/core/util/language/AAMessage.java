/*
 * Splits a message string around its last CHAR or DEC keyword, whichever occurs later, into a
 * leading text, a raw type token, a length and optional decimals. The constructor runs parse once;
 * parseType finds the start of the whitespace-delimited token holding the keyword, takes
 * everything before it as text and reads length and decimals from what follows the keyword. For
 * Customer number CHAR 10 the text is Customer number, the raw type CHAR and the length 10.
 */
package com.galtarel.mak.core.util.language;

import com.galtarel.mak.util.MAKException;

public final class AAMessage {

    public static final String CHAR = "CHAR";
    public static final String DEC = "DEC";

    private static final int TYPE_CHAR = 0;
    private static final int TYPE_DEC = 1;

    private String m_aaMessage;
    private String m_text;
    private int m_type;
    private String m_rawTypeString;
    private String m_length;
    private String m_decimals;

    public AAMessage(String aaMessage) throws MAKException {
        m_aaMessage = aaMessage;
        m_text = "";
        m_rawTypeString = "";
        m_length = "";
        m_decimals = "";
        parse();
    }

    /**
     * CHAR and DEC begin with different letters, so their last positions can be equal only when
     * neither occurs, which is the error case.
     */
    private void parse() throws MAKException {
        final int charPos = m_aaMessage.lastIndexOf(CHAR);
        final int decPos = m_aaMessage.lastIndexOf(DEC);
        if (charPos > decPos) {
            m_type = TYPE_CHAR;
            parseType(charPos, CHAR.length());
        } else if (decPos > charPos) {
            m_type = TYPE_DEC;
            parseType(decPos, DEC.length());
        } else {
            throw new MAKException("Unable to parse AA message " + m_aaMessage);
        }
    }

    private void parseType(int typePos, int typeLength) throws MAKException {
        final int typeStartPos = findTypeStartPos(typePos);
        parseText(typeStartPos);
        m_rawTypeString = m_aaMessage.substring(typeStartPos, typePos + typeLength);
        parseLengthAndDecimals(typePos + typeLength);
    }

    /**
     * Splits what follows the keyword on whitespace; an empty rest leaves the length empty, and
     * tokens after the second are ignored.
     */
    private void parseLengthAndDecimals(int startPos) {
        final String remaining = m_aaMessage.substring(startPos).trim();
        String[] tokens = remaining.split("\\s+");
        if (tokens.length > 0 && tokens[0] != null) {
            m_length = tokens[0];
        }
        if (tokens.length > 1 && tokens[1] != null) {
            m_decimals = tokens[1];
        }
    }

    /**
     * Walks left over non-whitespace to the token start, so in Amount XDEC 5 the raw type becomes
     * XDEC. A token starting at index 0 has no text before it and is rejected.
     */
    private int findTypeStartPos(int index) throws MAKException {
        int typeStartPos = index;
        while (typeStartPos > 0) {
            final char before = m_aaMessage.charAt(typeStartPos - 1);
            if (Character.isWhitespace(before)) {
                break;
            }
            typeStartPos--;
        }
        if (typeStartPos <= 0) {
            throw new MAKException("Failed to parse AA message " + m_aaMessage);
        }
        return typeStartPos;
    }

    private void parseText(int typeStartPos) {
        if (typeStartPos > 0) {
            m_text = m_aaMessage.substring(0, typeStartPos).trim();
        }
    }

    public String toString() {
        switch (m_type) {
        case TYPE_CHAR:
            return m_text + " " + m_rawTypeString + " " + m_length;
        case TYPE_DEC:
            return m_text + " " + m_rawTypeString + " " + m_length + " " + m_decimals;
        default:
            return "";
        }
    }

    public String getText() {
        return m_text;
    }

    public String getType() {
        switch (m_type) {
        case TYPE_CHAR:
            return CHAR;
        case TYPE_DEC:
            return DEC;
        default:
            return "";
        }
    }

    public String getLength() {
        return m_length;
    }

    public String getDecimals() {
        return m_decimals;
    }

}
