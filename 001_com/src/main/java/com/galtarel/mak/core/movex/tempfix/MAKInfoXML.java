package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.MAKCst;
import com.galtarel.mak.core.util.XMLProvider;
import com.galtarel.mak.core.util.ntp.NTPUtil;
import com.galtarel.mak.util.MAKException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Only produces UTF-8 for now.
 * 
 */
public final class MAKInfoXML {
    /**
     * LOGGER.
     */
    protected static final Logger LOGGER = Logger.getLogger(MAKInfoXML.class);

    /**
     * The root element.
     */
    private static final String ROOT_ELEMENT = "mak";

    /**
     * Xml providers.
     */
    private List<XMLProvider> m_xmlProviders = new ArrayList<XMLProvider>();

    /**
     * Creates new MAK info XML object.
     * @throws MAKException Thrown if unable to resolve time stamp
     */
    public MAKInfoXML() throws MAKException {

        // The timestamp element is registered here, so it is always the first child of the root
        // element, ahead of any provider added later.
        AttributesImpl attrs = new AttributesImpl();

        // The timestamp is fetched before the last used server is read, so the server attribute is
        // read after the query it belongs to.
        String timestamp = NTPUtil.getUTCTimestamp();

        attrs.addAttribute("", "", "server", "", NTPUtil
                .getLastUsedServer());

        addElement("timestamp", timestamp, attrs);

    }

    /**
     * Adds element to the MAK info XML.
     * @param provider The provider.
     */
    public void add(final XMLProvider provider) {

        m_xmlProviders.add(provider);
    }

    /**
     * Serialize as xml.
     * @param out The output stream
     */
    public void serializeAsXML(final OutputStream out) {

        // A SAXException is logged and not rethrown. The caller gets no signal, and the stream may
        // hold a partial document.
        try {

            XMLSerializer serializer = getXMLSerializer(out);

            serializer.startDocument();

            AttributesImpl attrs = new AttributesImpl();

            attrs.addAttribute("", "", "version", "", MAKCst.MAK_VERSION);

            serializer.startElement("", "", ROOT_ELEMENT, attrs);

            // Providers are written in the order they were added, including elements queued by
            // addElement.
            Iterator<XMLProvider> dp = m_xmlProviders.iterator();

            while (dp.hasNext()) {

                XMLProvider dependencies = dp.next();

                dependencies.serializeAsXML(serializer);
            }

            serializer.endElement(ROOT_ELEMENT);
            serializer.endDocument();

        } catch (SAXException e) {

            LOGGER.error("Failed to serialize MAK info object as XML", e);

        }

    }

    /**
     * Getter for xML serializer.
     * @param out The out
     * @return {@link XMLSerializer}.
     */
    @SuppressWarnings("deprecation")
    private XMLSerializer getXMLSerializer(final OutputStream out) {

        // Output is always UTF-8 with indenting switched on.
        OutputFormat outputFormat = new OutputFormat("xml", "UTF-8", true);

        XMLSerializer serializer = new XMLSerializer(out, outputFormat);

        // Use namespaces

        serializer.setNamespaces(true);

        return serializer;
    }

    /**
     * Add element to MAK info xml.
     * @param name The name
     * @param text The text
     */
    public void addElement(final String name, final String text) {

        // Null attributes are passed through unchanged to the three-argument form.
        addElement(name, text, null);

    }

    /**
     * Add element to MAK info xml.
     * @param name The name
     * @param text The text
     * @param attrs The attrs
     */
    public void addElement(final String name, final String text, final Attributes attrs) {

        // Name, text and attributes are captured now but written only when serializeAsXML runs.
        // The text must not be null, because toCharArray is called on it at that point.
        m_xmlProviders.add(new XMLProvider() {
            @Override
            public void serializeAsXML(XMLSerializer serializer) {

                try {

                    // A failure here is logged for this element only, and the remaining providers
                    // are still written.
                    serializer.startElement("", "", name, attrs);
                    serializer.characters(text.toCharArray(), 0, text.length());
                    serializer.endElement(name);

                } catch (SAXException e) {

                    LOGGER.error(new StringBuilder("Failed to add ").append(name).append("=").append(text).append(
                            " to XML").toString(), e);

                }

            }
        });

    }

}
