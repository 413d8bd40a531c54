/*
 * Declaration token whose length comes from a NUMBER child; it is -1 until one is added.
 */
package com.galtarel.mak.fom.parser.tokens;

public class DecToken extends Token {
	
	private int length =-1;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
    public void addChild (Token token) throws IllegalChildException {
        // A later NUMBER child overwrites the length, and the child is still stored below.
        if (token.getType() == TokenDef.NUMBER ){
            setLength(Integer.parseInt(token.getValue()));
        }
        super.addChild(token);
    }
    public String toString () {
    	return super.toString()+" length:"+length;
    }
}
