/*
 * Marks a SAX ContentHandler type; it adds no members of its own.
 */
package com.galtarel.mak.core.m3.foundation.http;

import org.xml.sax.ContentHandler;

public interface XMLResultHandler extends ContentHandler {
}
