/*
 * Maps the RecordFormat children of a record formats element to RecordFormatTypeImpl objects and
 * back. Reading goes through the inner Unmarshaller, which is driven by UnmarshallingContext
 * events. A RecordFormat start tag has its attributes pushed, its RecordFormattype attribute
 * spawns the child that is added to the list, and the end tag pops the attributes. Writing goes
 * through serializeBody, which writes one RecordFormat element per list entry. Both directions
 * share the one list field, so a read followed by a write keeps the children in document order.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.util.ListImpl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Adds to the bound interface the runtime contracts through which the generated runtime
 * unmarshals, serializes and validates this object.
 */
public class RecordFormatsTypeImpl implements RecordFormatsType,JAXBObject,UnmarshallableObject,XMLSerializable,ValidatableObject
{


    /**
     * Holds the RecordFormat children in document order. serializeBody casts every entry to
     * JAXBObject, so only bound objects may be added here.
     */
    protected ListImpl _RecordFormat = new ListImpl(new java.util.ArrayList());
    public final static Class version = com.galtarel.mak.fom.xml.impl.JAXBVersion.class;

    /**
     * Static and therefore shared by all instances. It stays null until the first
     * createRawValidator call fills it.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return RecordFormatsType.class;
    }

    /**
     * Hands out the backing list itself, so a caller's changes to it are what a later marshal
     * writes.
     */
    public java.util.List getRecordFormat() {
        return _RecordFormat;
    }

    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        // Returns a new handler per call, bound to this instance so that spawned children go into
        // this object's list.
        return new RecordFormatsTypeImpl.Unmarshaller(context);
    }

    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        // With three entries the loop writes three RecordFormat elements, for idx0 0, 1 and 2.
        // With none it writes nothing, and the element stays empty.
        int idx0 = 0;
        int len0 = (_RecordFormat.size());
        while (idx0!= len0) {
            context.startElement("", "RecordFormat");
            // idx_0 and idx_1 are throwaway copies, so the namespace and attribute passes read the
            // same entry as the body pass. Only the body pass advances idx0.
            int idx_0 = idx0;
            context.childAsURIs(((JAXBObject) _RecordFormat.get(idx_0++)), "RecordFormat");
            // The serializer takes each child in three phases: namespace URIs, then attributes,
            // then body. Each phase must be closed before the next one begins.
            context.endNamespaceDecls();
            int idx_1 = idx0;
            context.childAsAttributes(((JAXBObject) _RecordFormat.get(idx_1++)), "RecordFormat");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _RecordFormat.get(idx0++)), "RecordFormat");
            context.endElement();
        }
    }

    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        int idx0 = 0;
        int len0 = (_RecordFormat.size());
        while (idx0!= len0) {
            idx0 += 1;
        }
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
        int idx0 = 0;
        int len0 = (_RecordFormat.size());
        while (idx0!= len0) {
            idx0 += 1;
        }
    }

    public Class getPrimaryInterface() {
        return RecordFormatsType.class;
    }

    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        // The grammar is parsed on first use and cached in the static field. Every call returns a
        // new REDocumentDeclaration over that cached grammar.
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    // States: 0 = start, 1 = inside a RecordFormat element awaiting its RecordFormattype attribute,
    // 2 = RecordFormat child parsed, 3 = after a RecordFormat element
    public class Unmarshaller
        extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----");
        }

        /**
         * Resumes a handler in a chosen state: the public constructor runs first, then state is
         * overwritten.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        public Object owner() {
            // The object being filled is the enclosing RecordFormatsTypeImpl instance.
            return RecordFormatsTypeImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            // Cases that break instead of returning end up in the base class's enterElement after
            // the switch.
            switch (state) {
                // After a RecordFormat, another RecordFormat start tag begins the next child. Any
                // other element lies outside this type and goes back to the parent handler.
                case  3 :
                    // These are identity comparisons with literals, so the runtime must pass
                    // interned names for them to match.
                    if (("RecordFormat" == ___local)&&("" == ___uri)) {
                        context.pushAttributes(__atts, false);
                        state = 1;
                        return ;
                    }
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
                case  0 :
                    // Moving the start state to 3 before the test makes the first RecordFormat
                    // take the same path as later ones. It also lets a record formats element
                    // without children hand its first event to the parent.
                    state = 3;
                    if (("RecordFormat" == ___local)&&("" == ___uri)) {
                        context.pushAttributes(__atts, false);
                        state = 1;
                        return ;
                    }
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
                case  1 :
                    // The element is inside RecordFormat and RecordFormattype has not been
                    // consumed yet. If the attribute is there, it is consumed first, and the
                    // element event goes to the context's current handler, not to this one.
                    attIdx = context.getAttribute("", "RecordFormattype");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.enterElement(___uri, ___local, ___qname, __atts);
                        return ;
                    }
                    break;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            switch (state) {
                case  3 :
                    // Once a RecordFormat is closed, an end tag belongs to the enclosing element,
                    // so control goes back to the parent.
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    attIdx = context.getAttribute("", "RecordFormattype");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.leaveElement(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
                case  2 :
                    // The matching end tag pops the attributes pushed at the start tag, which
                    // keeps the context's attribute stack balanced. It then returns to state 3 for
                    // another RecordFormat. Any other end tag reaches the base class.
                    if (("RecordFormat" == ___local)&&("" == ___uri)) {
                        context.popAttributes();
                        state = 3;
                        return ;
                    }
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  3 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    // The RecordFormattype attribute is where each child starts.
                    // spawnChildFromEnterAttribute gets RecordFormatTypeImpl and 2, the
                    // child-parsed state, and the new child is appended to the list right away.
                    if (("RecordFormattype" == ___local)&&("" == ___uri)) {
                        _RecordFormat.add(((RecordFormatTypeImpl) spawnChildFromEnterAttribute((RecordFormatTypeImpl.class), 2, ___uri, ___local, ___qname)));
                        return ;
                    }
                    break;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            switch (state) {
                case  3 :
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    // The same consume-and-forward step as for elements, here applied to a leaving
                    // attribute.
                    attIdx = context.getAttribute("", "RecordFormattype");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.leaveAttribute(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        public void handleText(String value)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            // A RuntimeException thrown while the text is handled is caught and given to
            // handleUnexpectedTextException.
            try {
                switch (state) {
                    case  3 :
                        revertToParentFromText(value);
                        return ;
                    case  0 :
                        state = 3;
                        revertToParentFromText(value);
                        return ;
                    case  1 :
                        // Text arrived before RecordFormattype was consumed. The attribute is
                        // consumed and the text goes on through text() of the current handler.
                        attIdx = context.getAttribute("", "RecordFormattype");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            child = context.getCurrentHandler();
                            child.text(value);
                            return ;
                        }
                        break;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
