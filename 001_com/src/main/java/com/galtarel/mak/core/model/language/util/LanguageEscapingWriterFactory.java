package com.galtarel.mak.core.model.language.util;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.codehaus.stax2.io.EscapingWriterFactory;

/**
 * The class is the implementation of the EscapingWriterFactory class used to add extra XML entity
 * support in XML.  The extra XML entity mapping can be provided through the implementation of the
 * internal EscapeWriter class.
 */
public class LanguageEscapingWriterFactory implements EscapingWriterFactory {

    /**
     * Creates a new LanguageEscapingWriterFactory object.
     */
    public LanguageEscapingWriterFactory() {
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public final Writer createEscapingWriterFor(OutputStream out, String enc) throws UnsupportedEncodingException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final Writer createEscapingWriterFor(Writer w, String enc) throws UnsupportedEncodingException {
        // Text written through StAX2 is passed through LanguageEscapeWriter, which adds the extra
        // entity handling.
        return new LanguageEscapeWriter(w);
    }
    
}
