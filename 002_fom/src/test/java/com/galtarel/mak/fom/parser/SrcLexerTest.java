/*
 * Drives SrcLexer over the OUTTST01 sample source and checks the maps and token trees it returns.
 * It also checks that a record format with an unclosed string literal makes parse report failure.
 */
package com.galtarel.mak.fom.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.fom.parser.tokens.DataBaseToken;
import com.galtarel.mak.fom.parser.tokens.DecToken;
import com.galtarel.mak.fom.parser.tokens.Token;
import com.galtarel.mak.fom.parser.tokens.TokenDef;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Parses the source of an OUT object into its class, declarations, databases, media and record formats.
 */
public class SrcLexerTest
{
    @Test
    public void parsesOutSource()
    {
        // The sample is a test resource loaded from the same package as this class.
        SrcLexer lexer = new SrcLexer(getClass().getResourceAsStream("OUTTST01.java"));
        assertTrue(lexer.parse());
        assertEquals("OUTTST01", lexer.getClassName());
        assertEquals("12.4", lexer.getVersion());
        assertEquals(Arrays.asList("PRINT", "XML"), lexer.getMediaTypes());
        // Only the two fields XXTEXT and XXQTY count as declarations. MITMAS, which is assigned in
        // the constructor from getDatabase, shows up among the databases instead.
        assertEquals(2, lexer.getDeclarations().size());
        // The length of 30 comes from the MvxString(30) argument in the sample.
        assertEquals(30, ((DecToken) lexer.getDeclarations().get("XXTEXT")).getLength());
        assertEquals(TokenDef.DOUBLE_DEC, ((Token) lexer.getDeclarations().get("XXQTY")).getType());
        assertEquals("MITMAS", ((DataBaseToken) lexer.getDatabases().get("MITMAS")).getDbName());

        Token header = (Token) lexer.getFormats().get("TST0101");
        assertEquals("TST01PF", header.getChildType(TokenDef.STREAM).getValue());
        assertTrue(header.hasChildType(TokenDef.NEW_EVENT));
        // The two field calls of TST0101, ITNO and TEXT. The first carries the reference file and
        // field, and the indicator string N60.
        List<Token> fields = header.getChildTypes(TokenDef.FIELD);
        assertEquals(2, fields.size());
        assertEquals("MITMAS", fields.get(0).getChildType(TokenDef.REFERENCE_FILE).getValue());
        assertEquals("MMITNO", fields.get(0).getChildType(TokenDef.REFERENCE_FIELD).getValue());
        assertEquals("N60", fields.get(0).getChildType(TokenDef.INDICATOR_STRING).getValue());

        Token line = (Token) lexer.getFormats().get("TST0102");
        // The line type is the third argument of list("L1", "LINE", "Detail").
        assertEquals("Detail", line.getChildType(TokenDef.SCHEMA_INFO).getChildType(TokenDef.LINE_TYPE).getValue());
        Token quantity = line.getChildType(TokenDef.FIELD);
        assertEquals("XXQTY", quantity.getChildType(TokenDef.REFERENCE).getValue());
        // The decimals come from the second argument of length(15, 6), even though that field call
        // sits inside an if block.
        assertEquals("6", quantity.getChildType(TokenDef.DECIMALS).getValue());
        assertTrue(line.hasChildType(TokenDef.NEW_LINE));
    }

    @Test
    public void rejectsStringNotClosedInRecordFormat()
    {
        // The string opened in stream( has no closing quote before the end of the line.
        SrcLexer lexer = new SrcLexer(new StringReader(
            "public class OUTTST02 {\n public void TST0201() {\n  stream(\"TST02PF);\n }\n}\n"));
        assertFalse(lexer.parse());
    }
}
