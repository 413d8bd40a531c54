package com.galtarel.mak.core.m3.foundation.http;

/**
 * Through AbstractHTMLResultHandler, receives the whole response as one string, empty on a read
 * error.
 */
public interface HTMLResultHandler {

	/**
	 * Parse the HTML
	 * 
	 * @param html response string
	 */
	void parseHTML(String html);

}
