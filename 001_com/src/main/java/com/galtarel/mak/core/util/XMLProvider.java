package com.galtarel.mak.core.util;

import org.apache.xml.serialize.XMLSerializer;

/**
 * Implemented by objects that write their own XML into a serializer supplied by the caller.
 */
public interface XMLProvider {
    /**
     * A method used for building another xml document using the specified
     * XMLSerializer.
     * 
     * @param aSerializer the specified XMLSerializer
     */
    public void serializeAsXML(XMLSerializer aSerializer);
}
