package com.galtarel.mak.fom.parser;

import com.galtarel.mak.fom.parser.tokens.IllegalChildException;
import com.galtarel.mak.fom.parser.tokens.Token;
import com.galtarel.mak.fom.parser.tokens.TokenDef;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * Lexer of the Java source of an OUT object (<code>mvx/out/obj/OUT&lt;name&gt;.java</code>), the source an Out
 * interface XML is built from. {@link #next()} returns a token for each part of the source the XML needs and skips
 * the rest of the Java code (comments, imports, modifiers, other statements):
 * <pre>
 * public class OUTTST01 extends ...                   CLASS OUTTST01
 * {
 *     static final String VERSION = "12.4";           VERSION 12.4
 *     static final String[] MEDIA = {"PRINT", "XML"}; MEDIA_TYPE, a STRING child per medium
 *     MvxString XXTEXT = new MvxString(30);           MVXSTRING_DEC XXTEXT with a NUMBER child 30
 *     int XXCNT;  long ..;  double ..;  char ..;      INT_DEC, LONG_DEC, DOUBLE_DEC, CHAR_DEC
 *     public OUTTST01() {                             the constructor: DATABASE_INIT with, per assignment
 *         MITMAS = getDatabase("MITMAS");             of a string, DATABASE_REF MITMAS (DATABASE_NAME "MITMAS")
 *     }
 *     public void TST0101() {                         a void method is a record format: FORMAT TST0101 with
 *         stream("TST01PF");                          STREAM TST01PF
 *         list("LIST1", "LINE1", "Detail");           LIST_NAME, LINE_NAME, LINE_TYPE
 *         newEvent();  newLine();                     NEW_EVENT, NEW_LINE
 *         indicator("60");                            INDICATOR 60
 *         field("ITNO")                               FIELD ITNO with
 *             .reference(MITMAS, "MMITNO")            REFERENCE_FILE MITMAS, REFERENCE_FIELD MMITNO
 *             .value(XXTEXT)                          REFERENCE XXTEXT
 *             .length(15, 0)                          LENGTH 15, DECIMALS 0
 *             .editCode("Z")                          EDIT_CODE Z
 *             .indicators("60N61");                   INDICATOR_STRING 60N61
 *     }
 * }
 * </pre>
 * The constructor, a record format and the media list are read in their own lexical state: on their opening brace
 * the subclass marks the brace ({@link #markBrace(int, Token)}) and collects what the body holds as children of
 * the token ({@link #addChildToRetToken(Token)}); when the brace closes ({@link #testMark()}) the whole token is
 * returned. What cannot be read is an <code>error</code> token: returned at class level, and refused with an
 * {@link IllegalChildException} inside a body.
 */
public abstract class OUTSrcLexer {

    /** Lexical state: class level. */
    public static final int YYINITIAL = 0;
    /** Lexical state: body of a record format method. */
    public static final int FORMAT = 1;
    /** Lexical state: body of the constructor. */
    public static final int DATABASE = 2;
    /** Lexical state: initializer of the media list. */
    public static final int MEDIA = 3;

    private static final Logger LOG = Logger.getLogger(OUTSrcLexer.class);

    private static final int IDENT = 0;
    private static final int NUMBER = 1;
    private static final int DECIMAL = 2;
    private static final int STRING = 3;
    private static final int CHAR = 4;
    private static final int SYMBOL = 5;
    private static final int BAD = 6;
    private static final int EOF = 7;
    /**
     * Below -1, the value Reader.read returns at the end, so "nothing read ahead" and "end
     * reached" stay apart.
     */
    private static final int NO_CHAR = -2;

    /** Depth of the open braces. */
    protected int brace_count = 0;

    private final Reader reader;
    private int state = YYINITIAL;
    /**
     * Counts the newlines taken so far, so lexemes of the first line carry 0.
     */
    private int line = 0;
    private int pendingChar = NO_CHAR;
    /**
     * Room for a single lexeme: a second pushBack before the next scan replaces the first.
     */
    private Lexeme pushedBack = null;
    /**
     * Set by the first 'class' at depth 0; member() takes a word equal to it and followed by '('
     * as the constructor.
     */
    private String className = null;
    /**
     * Once set, next() returns null without reading further.
     */
    private boolean atEnd = false;

    /** A word, literal or symbol of the Java source. */
    private static final class Lexeme {
        final int kind;
        final String text;
        final int line;

        Lexeme(int kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }

        boolean is(String symbol) {
            return kind == SYMBOL && text.equals(symbol);
        }
    }

    public OUTSrcLexer(Reader reader) {
        this.reader = reader;
    }

    /**
     * InputStreamReader without a charset decodes with the platform default charset.
     */
    public OUTSrcLexer(InputStream instream) {
        this(new InputStreamReader(instream));
    }

    /** Switches to the given lexical state, marks the current brace depth and starts collecting into the token. */
    protected abstract void markBrace(int state, Token retToken);

    /** Returns the collected token when the brace marked last has closed and no outer mark is open. */
    protected abstract Token testMark();

    /** Adds a child to the token being collected. */
    protected abstract void addChildToRetToken(Token c) throws IllegalChildException;

    protected int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected void println(String s) {
        LOG.debug(s);
    }

    /**
     * Returns the next token of the class level, or null at the end of the source.
     * @throws IllegalChildException when a body holds something that cannot be read
     */
    public Token next() throws IOException, IllegalChildException {
        while (!atEnd) {
            Lexeme l = scan();
            if (l.kind == EOF) {
                atEnd = true;
                // Example: a source ending two braces deep gives "2 brace(s) not closed at the end
                // of the source".
                if (brace_count != 0) {
                    return inBody(error(brace_count + " brace(s) not closed at the end of the source", l.line));
                }
                return null;
            }
            if (l.kind == BAD) {
                return inBody(error(l.text, l.line));
            }
            // Every brace is counted, also those of bodies nobody collects, so member() can tell
            // class level (depth 1) from code inside methods.
            if (l.is("{")) {
                brace_count++;
                continue;
            }
            if (l.is("}")) {
                if (--brace_count < 0) {
                    // A stray '}' ends the lexing: the error is returned once and every later call
                    // returns null.
                    atEnd = true;
                    return error("'}' without '{'", l.line);
                }
                // Called after the decrement, so the mark is tested against the depth outside the
                // closed brace.
                Token t = testMark();
                if (t != null) {
                    return t;
                }
                continue;
            }
            if (l.kind != IDENT) {
                // Non-identifiers are skipped, except the strings of the media list: {"PRINT",
                // "XML"} adds STRING PRINT and STRING XML.
                if (state == MEDIA && l.kind == STRING) {
                    addChildToRetToken(Token.create(TokenDef.STRING, unquote(l), l.line));
                }
                continue;
            }
            switch (state) {
            case YYINITIAL:
                Token t = member(l);
                if (t != null) {
                    return t;
                }
                break;
            case FORMAT:
                formatCall(l);
                break;
            case DATABASE:
                databaseAssignment(l);
                break;
            default:
                break;
            }
        }
        return null;
    }

    /** Adds an error inside a body (which refuses it), or returns it at class level. */
    private Token inBody(Token error) throws IllegalChildException {
        if (state != YYINITIAL) {
            addChildToRetToken(error);
        }
        return error;
    }

    private Token member(Lexeme l) throws IOException, IllegalChildException {
        // Keywords are lexed as identifiers, so 'class' is matched by its text; only the first one
        // followed by a name yields CLASS.
        if (brace_count == 0) {
            Lexeme name;
            if (className == null && l.text.equals("class") && (name = accept(IDENT)) != null) {
                className = name.text;
                return Token.create(TokenDef.CLASS, name.text, name.line);
            }
            return null;
        }
        // Only members directly in the class body count; the code of uncollected method bodies is
        // passed over here.
        if (brace_count != 1) {
            return null;
        }
        if (l.text.equals("VERSION") && accept("=")) {
            Lexeme v = accept(STRING);
            if (v == null) {
                return error("VERSION is not a string", l.line);
            }
            return Token.create(TokenDef.VERSION, unquote(v), l.line);
        }
        if (l.text.equals("MEDIA") && accept("=")) {
            // Nothing is returned now: the MEDIA_TYPE token comes back from testMark() when the
            // initializer's brace closes.
            openBody(MEDIA, Token.create(TokenDef.MEDIA_TYPE, l.line));
            return null;
        }
        // Any void method at class level is a record format, whatever its parameters; a
        // declaration ending in ';' without a body yields nothing.
        if (l.text.equals("void")) {
            Lexeme name = accept(IDENT);
            if (name != null && accept("(")) {
                openBody(FORMAT, Token.create(TokenDef.FORMAT, name.text, name.line));
            }
            return null;
        }
        // className is null before the class header and equals(null) is false, so no constructor
        // is taken before it.
        if (l.text.equals(className) && accept("(")) {
            openBody(DATABASE, Token.create(TokenDef.DATABASE_INIT, l.line));
            return null;
        }
        int type = declarationType(l.text);
        Lexeme name = type < 0 ? null : accept(IDENT);
        // A typed name followed by '(' is a method, e.g. int count(int n): skipping the parameters
        // keeps 'int n' from becoming an INT_DEC. A word that is no type, such as a modifier or a
        // method name, lands here too; parameters are skipped only when '(' comes next.
        if (name == null || peek().is("(")) {
            // a method or a call: its parameters are no declarations
            skipParameters();
            return null;
        }
        Token dec = Token.create(type, name.text, name.line);
        Lexeme length;
        // The length child needs exactly '= new MvxString(<digits>'; any other initializer leaves
        // the declaration without it.
        if (type == TokenDef.MVXSTRING_DEC && accept("=") && acceptWord("new") && acceptWord("MvxString")
            && accept("(") && (length = accept(NUMBER)) != null) {
            dec.addChild(Token.create(TokenDef.NUMBER, length.text, length.line));
        }
        return dec;
    }

    private static int declarationType(String word) {
        if (word.equals("MvxString")) {
            return TokenDef.MVXSTRING_DEC;
        }
        if (word.equals("int")) {
            return TokenDef.INT_DEC;
        }
        if (word.equals("double")) {
            return TokenDef.DOUBLE_DEC;
        }
        if (word.equals("long")) {
            return TokenDef.LONG_DEC;
        }
        if (word.equals("char")) {
            return TokenDef.CHAR_DEC;
        }
        return -1;
    }

    /** Skips to the opening brace of a body and starts collecting it into the token (no body: nothing). */
    private void openBody(int bodyState, Token token) throws IOException {
        Lexeme l;
        // Stops at ';' or '}' when there is no body and pushes that lexeme back, so next() still
        // counts a '}'.
        while ((l = scan()).kind != EOF && l.kind != BAD && !l.is(";") && !l.is("}")) {
            if (l.is("{")) {
                println(TokenDef.getName(token.getType()) + (token.getValue() != null ? " " + token.getValue() : ""));
                // markBrace runs before the increment, so the depth it records is the one the
                // matching '}' brings back.
                markBrace(bodyState, token);
                brace_count++;
                return;
            }
        }
        pushBack(l);
    }

    private void skipParameters() throws IOException {
        if (!accept("(")) {
            return;
        }
        Lexeme l;
        // Counts nested parentheses: f(g(1), 2) ends at the second ')'. Braces end the skip
        // unconsumed so next() keeps the depth right.
        int depth = 1;
        while ((l = scan()).kind != EOF && l.kind != BAD && !l.is("{") && !l.is("}")) {
            depth += l.is("(") ? 1 : l.is(")") ? -1 : 0;
            if (depth == 0) {
                return;
            }
        }
        pushBack(l);
    }

    private void formatCall(Lexeme call) throws IOException, IllegalChildException {
        // An identifier not followed by '(' is no call and is ignored.
        if (!accept("(")) {
            return;
        }
        String name = call.text;
        if (name.equals("stream")) {
            addChildToRetToken(stringArgument(TokenDef.STREAM, call));
        } else if (name.equals("list")) {
            addChildToRetToken(stringArgument(TokenDef.LIST_NAME, call));
            // A missing argument becomes an error child in its place.
            addChildToRetToken(accept(",") ? stringArgument(TokenDef.LINE_NAME, call) : missing(call));
            addChildToRetToken(accept(",") ? stringArgument(TokenDef.LINE_TYPE, call) : missing(call));
        } else if (name.equals("newEvent")) {
            addChildToRetToken(Token.create(TokenDef.NEW_EVENT, call.line));
        } else if (name.equals("newLine")) {
            addChildToRetToken(Token.create(TokenDef.NEW_LINE, call.line));
        } else if (name.equals("indicator")) {
            addChildToRetToken(stringArgument(TokenDef.INDICATOR, call));
        } else if (name.equals("field")) {
            Token field = stringArgument(TokenDef.FIELD, call);
            addChildToRetToken(field);
            fieldOptions(field, call);
        }
        // the arguments of other calls are skipped with the rest of the statement
    }

    private void fieldOptions(Token field, Lexeme call) throws IOException, IllegalChildException {
        // field("ITNO") must close before the options; otherwise an error child is added to the
        // field.
        if (!accept(")")) {
            field.addChild(missing(call));
        }
        // Reads each chained '.option(...)' until the next lexeme is no '.', such as the closing
        // ';'.
        while (accept(".")) {
            Lexeme option = accept(IDENT);
            if (option == null || !accept("(")) {
                // A malformed option ends the chain; next() skips the rest of the statement.
                field.addChild(error("field option expected", call.line));
                return;
            }
            String name = option.text;
            if (name.equals("reference")) {
                field.addChild(identifierArgument(TokenDef.REFERENCE_FILE, option));
                field.addChild(accept(",") ? stringArgument(TokenDef.REFERENCE_FIELD, option) : missing(option));
            } else if (name.equals("value")) {
                field.addChild(identifierArgument(TokenDef.REFERENCE, option));
            } else if (name.equals("length")) {
                field.addChild(numberArgument(TokenDef.LENGTH, option));
                // Decimals are optional: length(15) yields only LENGTH 15.
                if (accept(",")) {
                    field.addChild(numberArgument(TokenDef.DECIMALS, option));
                }
            } else if (name.equals("editCode")) {
                field.addChild(stringArgument(TokenDef.EDIT_CODE, option));
            } else if (name.equals("indicators")) {
                Lexeme s = accept(STRING);
                // the indicator string token drops the closing quote itself
                field.addChild(s == null ? missing(option) : Token.create(TokenDef.INDICATOR_STRING, s.text.substring(1), s.line));
            } else {
                field.addChild(error("unknown field option " + name, option.line));
            }
            if (!accept(")")) {
                field.addChild(missing(option));
            }
        }
    }

    private void databaseAssignment(Lexeme variable) throws IOException, IllegalChildException {
        // Only 'name = ...' statements count; the first string before ';' or a brace names the
        // database.
        if (!accept("=")) {
            return;
        }
        Lexeme l;
        while ((l = scan()).kind != STRING) {
            if (l.kind == EOF || l.kind == BAD || l.is(";") || l.is("{") || l.is("}")) {
                pushBack(l);
                return;
            }
        }
        Token ref = Token.create(TokenDef.DATABASE_REF, variable.text, variable.line);
        // The name keeps its quotes, unlike the string arguments: getDatabase("MITMAS") gives
        // DATABASE_NAME "MITMAS".
        ref.addChild(Token.create(TokenDef.DATABASE_NAME, l.text, l.line));
        addChildToRetToken(ref);
    }

    private Token stringArgument(int type, Lexeme call) throws IOException {
        Lexeme s = accept(STRING);
        return s == null ? missing(call) : Token.create(type, unquote(s), s.line);
    }

    private Token identifierArgument(int type, Lexeme call) throws IOException {
        Lexeme s = accept(IDENT);
        return s == null ? missing(call) : Token.create(type, s.text, s.line);
    }

    private Token numberArgument(int type, Lexeme call) throws IOException {
        Lexeme s = accept(NUMBER);
        return s == null ? missing(call) : Token.create(type, s.text, s.line);
    }

    private Token missing(Lexeme call) throws IOException {
        // Peeks only, so the unexpected lexeme stays to be read next. Example message: unexpected
        // ) in list(...).
        Lexeme found = peek();
        String what = found.kind == BAD ? found.text : "unexpected " + (found.kind == EOF ? "end of source" : found.text);
        return error(what + " in " + call.text + "(...)", found.line);
    }

    private static Token error(String message, int line) {
        return Token.create(TokenDef.error, message, line);
    }

    /**
     * Drops the first and last character only; escapes stay as written. "12.4" gives 12.4.
     */
    private static String unquote(Lexeme s) {
        return s.text.substring(1, s.text.length() - 1);
    }

    private Lexeme accept(int kind) throws IOException {
        // On a mismatch the lexeme is pushed back, so a failed accept consumes nothing.
        Lexeme l = scan();
        if (l.kind == kind) {
            return l;
        }
        pushBack(l);
        return null;
    }

    private boolean accept(String symbol) throws IOException {
        Lexeme l = scan();
        if (l.is(symbol)) {
            return true;
        }
        pushBack(l);
        return false;
    }

    private boolean acceptWord(String word) throws IOException {
        Lexeme l = scan();
        if (l.kind == IDENT && l.text.equals(word)) {
            return true;
        }
        pushBack(l);
        return false;
    }

    private Lexeme peek() throws IOException {
        Lexeme l = scan();
        pushBack(l);
        return l;
    }

    private void pushBack(Lexeme l) {
        pushedBack = l;
    }

    // ---- characters to lexemes ----

    private int peekChar() throws IOException {
        if (pendingChar == NO_CHAR) {
            // -1 is held too, so after the end every peek returns -1 without reading again.
            pendingChar = reader.read();
        }
        return pendingChar;
    }

    private int takeChar() throws IOException {
        int c = peekChar();
        pendingChar = NO_CHAR;
        // Only '\n' counts: "\r\n" is one line and a lone '\r' none.
        if (c == '\n') {
            line++;
        }
        return c;
    }

    private Lexeme scan() throws IOException {
        if (pushedBack != null) {
            Lexeme l = pushedBack;
            pushedBack = null;
            return l;
        }
        while (true) {
            // Taken on each pass, after any whitespace, so a lexeme carries the line it starts on.
            int at = line;
            int c = peekChar();
            if (c == -1) {
                return new Lexeme(EOF, "", at);
            }
            if (Character.isWhitespace((char) c)) {
                takeChar();
                continue;
            }
            if (c == '"' || c == '\'') {
                return quoted(takeChar(), at);
            }
            StringBuffer text = new StringBuffer();
            if (Character.isJavaIdentifierStart((char) c)) {
                while (peekChar() != -1 && Character.isJavaIdentifierPart((char) peekChar())) {
                    text.append((char) takeChar());
                }
                return new Lexeme(IDENT, text.toString(), at);
            }
            // Letters and dots join a number, and only all-digit text is NUMBER: 30 is NUMBER,
            // while 12.4, 30L and 0x1F are DECIMAL.
            if (Character.isDigit((char) c)) {
                boolean digits = true;
                while (peekChar() != -1 && (Character.isLetterOrDigit((char) peekChar()) || peekChar() == '.')) {
                    digits &= Character.isDigit((char) peekChar());
                    text.append((char) takeChar());
                }
                return new Lexeme(digits ? NUMBER : DECIMAL, text.toString(), at);
            }
            takeChar();
            if (c == '/' && peekChar() == '/') {
                while (peekChar() != -1 && peekChar() != '\n') {
                    takeChar();
                }
                continue;
            }
            if (c == '/' && peekChar() == '*') {
                takeChar();
                int previous = 0;
                while ((c = takeChar()) != -1 && !(previous == '*' && c == '/')) {
                    previous = c;
                }
                if (c == -1) {
                    return new Lexeme(BAD, "comment not closed", at);
                }
                continue;
            }
            // One character per symbol: '==' and '&&' come as two lexemes.
            if ("{}()[];,.=+-*/%<>!&|^?:~@".indexOf(c) >= 0) {
                return new Lexeme(SYMBOL, String.valueOf((char) c), at);
            }
            return new Lexeme(BAD, "illegal character '" + (char) c + "'", at);
        }
    }

    private Lexeme quoted(int quote, int at) throws IOException {
        // The text keeps both quotes; unquote() strips them.
        StringBuffer text = new StringBuffer().append((char) quote);
        while (true) {
            int c = peekChar();
            // Literals may not span lines; a '\r' ends them as well.
            if (c == -1 || c == '\n' || c == '\r') {
                return new Lexeme(BAD, (quote == '"' ? "string" : "character") + " literal not closed", at);
            }
            text.append((char) takeChar());
            // A backslash takes the next character along, so \" does not close the string; before
            // a line end it takes nothing and the literal is reported unclosed.
            if (c == '\\' && peekChar() != -1 && peekChar() != '\n') {
                text.append((char) takeChar());
            } else if (c == quote) {
                // Character literals are lexed as CHAR, but next() skips them.
                return new Lexeme(quote == '"' ? STRING : CHAR, text.toString(), at);
            }
        }
    }
}
