/*
 * Token that stores any value it is given minus the final character.
 */
package com.galtarel.mak.fom.parser.tokens;

public class IndStrToken extends Token {
	
	
	public void setValue(String value) {
		value = value.substring(0, value.length()-1);
		super.setValue(value);
	}

}
