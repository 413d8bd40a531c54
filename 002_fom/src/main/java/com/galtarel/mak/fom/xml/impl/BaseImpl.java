/*
 * Maps the Base element onto BaseTypeImpl, whose fields hold all of its content. Serializing wraps
 * the inherited namespace declarations, attributes and body in a Base start and end tag.
 * Unmarshalling runs a four-state handler: it matches the Base start tag, hands the Type attribute
 * and the OutDatas element to the inherited BaseTypeImpl handler working on this same object, and
 * after the Base end tag passes later events back to its parent handler.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.msv.grammar.Grammar;
import com.sun.msv.verifier.DocumentDeclaration;
import com.sun.msv.verifier.regexp.REDocumentDeclaration;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.RIElement;
import com.sun.xml.bind.validator.SchemaDeserializer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BaseImpl
    extends BaseTypeImpl
    implements Base, RIElement, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    public final static Class version = JAXBVersion.class;
    /**
     * Built on the first createRawValidator call and then reused by every instance, since the
     * field is static.
     */
    private static Grammar schemaFragment;

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return Base.class;
    }

    /**
     * With the local name below, gives the qualified name of the element this object stands for;
     * the unmarshaller and serializeBody match and write the same pair.
     */
    public String ____jaxb_ri____getNamespaceURI() {
        return "http://www.galtarel.com/mak/fom/xml";
    }

    public String ____jaxb_ri____getLocalName() {
        return "Base";
    }

    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new BaseImpl.Unmarshaller(context);
    }

    /**
     * The calls follow the serializer's fixed order of start tag, namespace declarations,
     * attributes, content and end tag; super is used so that BaseTypeImpl's methods, not the empty
     * overrides below, supply each part.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        context.startElement("http://www.galtarel.com/mak/fom/xml", "Base");
        super.serializeURIs(context);
        context.endNamespaceDecls();
        super.serializeAttributes(context);
        context.endAttributes();
        super.serializeBody(context);
        context.endElement();
    }

    /**
     * Empty because the Base element's attributes are already written inside its own start tag by
     * serializeBody, so a parent serializer calling this adds nothing to its own tag.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    public Class getPrimaryInterface() {
        return Base.class;
    }

    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    // States: 0 = start, 1 = inside the Base element (its content is read by the BaseTypeImpl unmarshaller),
    // 2 = content read, 3 = after the Base element
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----");
        }

        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        public Object owner() {
            return BaseImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  0 :
                    // Names are compared with ==, so a match needs the same String instances; the
                    // literals here are interned, so the names passed in must be interned too.
                    if (("Base" == ___local)&&("http://www.galtarel.com/mak/fom/xml" == ___uri)) {
                        // Keeps the tag's attributes in the context so that state 1 can take the
                        // Type attribute from them; they are popped again on the Base end tag.
                        context.pushAttributes(__atts, false);
                        state = 1;
                        return ;
                    }
                    break;
                case  1 :
                    // While the Type attribute of the Base tag is still pending, it is consumed
                    // first and the same start event is then redelivered to whichever handler the
                    // context now holds, so the attribute is read before any child element.
                    attIdx = context.getAttribute("", "Type");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                        return ;
                    }
                    if (("OutDatas" == ___local)&&("" == ___uri)) {
                        // The cast picks BaseTypeImpl's own Unmarshaller class rather than this
                        // one, so the OutDatas element is read by the inherited state machine into
                        // this same object; when that handler finishes, this one resumes in state
                        // 2.
                        spawnHandlerFromEnterElement((((BaseTypeImpl) BaseImpl.this).new Unmarshaller(context)), 2, ___uri, ___local, ___qname, __atts);
                        return ;
                    }
                    break;
                case  3 :
                    // After the Base end tag every event belongs to the enclosing content, so it
                    // is handed back to the parent handler.
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  1 :
                    attIdx = context.getAttribute("", "Type");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
                case  2 :
                    // Only the Base end tag leaves state 2; popping here balances the push made on
                    // the start tag.
                    if (("Base" == ___local)&&("http://www.galtarel.com/mak/fom/xml" == ___uri)) {
                        context.popAttributes();
                        state = 3;
                        return ;
                    }
                    break;
                case  3 :
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
            }
            // Every event that no case accepts goes to the base class.
            super.leaveElement(___uri, ___local, ___qname);
        }

        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  1 :
                    if (("Type" == ___local)&&("" == ___uri)) {
                        // A Type attribute event also starts the inherited handler, which reads it
                        // and resumes this one in state 2.
                        spawnHandlerFromEnterAttribute((((BaseTypeImpl) BaseImpl.this).new Unmarshaller(context)), 2, ___uri, ___local, ___qname);
                        return ;
                    }
                    break;
                case  3 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  1 :
                    attIdx = context.getAttribute("", "Type");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
                case  3 :
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        public void handleText(String value)
            throws SAXException
        {
            int attIdx;
            // Text is passed on only in state 1 with Type still pending, or in state 3; in any
            // other case it is dropped, and a RuntimeException thrown while handling it goes to
            // handleUnexpectedTextException instead of escaping.
            try {
                switch (state) {
                    case  1 :
                        attIdx = context.getAttribute("", "Type");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().text(value);
                            return ;
                        }
                        break;
                    case  3 :
                        revertToParentFromText(value);
                        return ;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
