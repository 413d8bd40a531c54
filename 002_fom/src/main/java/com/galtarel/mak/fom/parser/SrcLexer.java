/*
 * Runs the inherited scanner's next() until it returns null and sorts the tokens it yields. Class
 * and version tokens are kept as they are. Declarations and formats go into maps keyed by token
 * value, database children go into a map by their value, and media-type children go into a list.
 * An error token or any unhandled type is logged and stops parse with false. The protected mark
 * methods form a stack that saves the scanner state when a brace block opens and restores it once
 * brace_count is back to the recorded value, handing back the return token when the outermost mark
 * closes.
 */
package com.galtarel.mak.fom.parser;

import com.galtarel.mak.fom.parser.tokens.IllegalChildException;
import com.galtarel.mak.fom.parser.tokens.Token;
import com.galtarel.mak.fom.parser.tokens.TokenDef;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SrcLexer extends OUTSrcLexer {
    /**
     * These are parallel stacks indexed by markPos, holding the saved scanner state, the brace
     * count at the mark and the token being built. Each holds ten entries, so at most ten marks
     * may be open at once.
     */
    int[] oldState = new int[10];
    int[] braceMatch = new int[10];
    Token[] retToken = new Token[10];
    /**
     * -1 means no mark is open; the ret-token accessors need it to be at least 0.
     */
    int markPos = -1;
    Map decs = new HashMap();
    Map formats = new HashMap();
    Map databases = new HashMap();
    Token className = null;
    Token version = null;
    
    List mediaTypes = new ArrayList();
    
    private static final Logger LOG = Logger.getLogger(SrcLexer.class);
    
    public SrcLexer(Reader reader) {
        super(reader);
    }

    public SrcLexer(InputStream instream) {
        super(instream);
    }

    public boolean parse() {
        Token token;
        try {
            while ((token = next()) != null) {
                switch (token.getType()) {
                case TokenDef.CLASS:
                    className = token;
                    break;
                case TokenDef.VERSION:
                    version = token;
                    break;
                case TokenDef.DATABASE_INIT:
                     Iterator i = token.getChildren().iterator();
                    while (i.hasNext()) {
                        Token d = (Token)i.next();
                        // Each child is keyed by its own value, so a later child with the same
                        // value replaces the earlier one.
                        databases.put(d.getValue(), d);
                    }
                    break;
                case TokenDef.MVXSTRING_DEC:
                case TokenDef.INT_DEC:
                case TokenDef.DOUBLE_DEC:
                case TokenDef.LONG_DEC:
                case TokenDef.CHAR_DEC:
                    // All five declaration kinds share one map keyed by token value, with the same
                    // replace-on-duplicate rule.
                    decs.put(token.getValue(), token);
                    break;
                case TokenDef.MEDIA_TYPE:
                    i = token.getChildren().iterator();
                    while (i.hasNext()) {
                        Token d = (Token)i.next();
                        mediaTypes.add(d.getValue());
                    }
                    break;
                case TokenDef.FORMAT:
                    formats.put(token.getValue(), token);
                    break;
                case TokenDef.STRING:
                case TokenDef.ALPHA_NUM:
                    // Top-level strings and alphanumerics are skipped without error.
                    break;
                case TokenDef.error:
                    LOG.error(token.toString());
                    return false;
                default:
                    StringWriter sw = new StringWriter();
                    // The whole child tree is written into the log entry to show what the
                    // unexpected token contained.
                    token.trace(new PrintWriter(sw));
                    LOG.error("Unexpecterd token: "+token+"\n"+sw.toString());
                    return false;
                }
            }
            return true;
        } catch (IllegalChildException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();        }
        return false;
    }

    protected void addChildToRetToken(Token c) throws IllegalChildException {
        retToken[markPos].addChild(c);
    }
    protected void setRetToken(Token retToken) {
        this.retToken[markPos] = retToken;
    }
    protected Token getRetToken() {
        return retToken[markPos];
    }
    protected void markBrace(int state, Token retToken) {
        // The order of steps matters: the current state is saved before switching, and the brace
        // count is recorded so that testMark can tell when this block closes.
        markPos++;
        oldState[markPos] = this.getState();
        this.setState(state);
        braceMatch[markPos] = brace_count;
        setRetToken(retToken);
    }
    protected Token testMark() {
        // A mark closes only when the brace count is back to the value stored by markBrace; e.g.
        // marked at 2, the braces rise to 3 and fall back to 2.
        if ((markPos >= 0) && (braceMatch[markPos] == brace_count)) {
            setState(oldState[markPos]);
            oldState[markPos] = -1;
            braceMatch[markPos] = -1;
            Token t = getRetToken();
            setRetToken(null);
            markPos--;
            // Inner marks return null here even when their token is set; only the outermost mark's
            // token goes back to the caller.
            if ((t != null) && (markPos < 0)) {
                println(" done");
                return t;
            }
        }
        return null;
    }
    /**
     * This needs an earlier parse that met a CLASS token; otherwise className is still null.
     */
    public String getClassName () {
        return className.getValue();
    }

    /**
     * The maps and the list returned by these getters are the live collections that parse fills.
     */
    public Map getDatabases() {
        return databases;
    }
    
    public Map getDeclarations() {
        return decs;
    }
    
    public Map getFormats() {
        return formats;
    }
    
    public List getMediaTypes() {
        return mediaTypes;
    }

    /**
     * Like getClassName, this depends on parse having seen a VERSION token.
     */
    public String getVersion() {
        return version.getValue();
    }
}
