/*
 * Token that also remembers a database name taken from its DATABASE_NAME child.
 */
package com.galtarel.mak.fom.parser.tokens;

public class DataBaseToken extends Token {
	private String dbName = null;
	
	public String toString () {
		return super.toString() +" dbName:"+dbName;
	}
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
    public void addChild (Token token) throws IllegalChildException {
        if (token.getType() == TokenDef.DATABASE_NAME ){
            // Strips the first and last characters, e.g. "[AB]" gives AB; the child is still
            // stored below.
            setDbName(token.getValue().substring(1, token.getValue().length()-1));
        }
        super.addChild(token);
    }
	
	
}//DataBaseToken
