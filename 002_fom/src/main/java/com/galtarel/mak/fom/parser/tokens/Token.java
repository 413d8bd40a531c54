/*
 * Node of a parse tree: each token has a type code from TokenDef, an optional value, a zero-based
 * source line and an ordered list of child tokens. Instances are built through create, which picks
 * the subclass for the type, and subclasses refine addChild or setValue.
 */
package com.galtarel.mak.fom.parser.tokens;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Token {
    private String value;
    private int type;
    
    List children = new ArrayList();
    /**
     * Zero-based, and -1 when the line is unknown.
     */
    private int line = -1;

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public int getType() {
        return type;
    }
    public int getLine() {
        return line;
    }
    public void addChild (Token token) throws IllegalChildException {
        // Error tokens are refused as children, so a scanner error surfaces as an exception while
        // the tree is being built.
        if (token.getType() == TokenDef.error) {
           throw new IllegalChildException("Tryed to add "+token+" in "+this);
        }
        children.add(token);
    }
    public List getChildren() {
        return children;
    }
    public Token getChildAt(int i) {
        return (Token)children.get(i);
    }
    /**
     * Returns only the first child of that type in insertion order, or null.
     */
    public Token getChildType (int type) {
        Iterator i = children.iterator();
        Token c;
        while (i.hasNext()) {
            c = (Token) i.next();
            if (c.getType() == type) return c;
        }
        return null;
    }

    public List getChildTypes (int type) {
        Iterator i = children.iterator();
        List l = new ArrayList();
        Token c;
        while (i.hasNext()) {
            c = (Token) i.next();
            if (c.getType() == type) l.add(c);
        }
        return l;
    }
    public boolean hasChildType (int type) {
        if (getChildType(type) != null){return true;};
        return false;
    }

    public static Token create (int type, int line) {
        return create(type, null, line);
    }
    public static Token create (int type, String value, int line) {
        Token token = null;
        try {
            // The class comes from TokenDef.getClass, so the type decides the subclass, which must
            // have an accessible no-argument constructor.
            Class c = TokenDef.getClass(type);
            Object o =  c.newInstance();
            token = (Token) o;
            // The value is set before the type, so a subclass setValue runs before the type and
            // line are assigned.
            token.setValue(value);
            token.type = type;
            token.line = line;
            return token;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public String toString () {
        return TokenDef.getName(type)+
            (value != null ? (" value: "+value):"")
            +(line > -1?(" line:"+(line+1)):"");
    }
    public void trace (PrintWriter out) {
        trace("", out);
    }
    private void trace (String indent, PrintWriter out) {
        out.println(indent+toString());
        Iterator i = children.iterator();
        // Each level of depth adds two more spaces of indent.
        indent += "  ";
        while (i.hasNext()) {
            ((Token)i.next()).trace(indent, out);

        }
    }
}
