/*
 * Binds a ProgramHeadings element to Java objects and back, holding a RecordFormat attribute
 * string and a list of ProgramHeadingTypeImpl children. Writing runs through serializeAttributes,
 * which emits RecordFormat, and serializeBody, which emits one ProgramHeading element per list
 * item. Reading runs through the inner Unmarshaller, a state machine whose SAX-style callbacks
 * move an int state from the RecordFormat attribute through repeated ProgramHeading elements, then
 * hand control back to the parent handler. Both directions share the _ProgramHeading list and
 * _RecordFormat field of the enclosing instance.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.ProgramHeadingsType;
import com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.Util;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.msv.grammar.Grammar;
import com.sun.msv.verifier.DocumentDeclaration;
import com.sun.msv.verifier.regexp.REDocumentDeclaration;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.WhiteSpaceProcessor;
import com.sun.xml.bind.util.ListImpl;
import com.sun.xml.bind.validator.SchemaDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProgramHeadingsTypeImpl implements ProgramHeadingsType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject {

    /**
     * Backing list for getProgramHeading; the unmarshaller appends one child per ProgramHeading
     * element and serializeBody writes the items in list order.
     */
    protected ListImpl _ProgramHeading = new ListImpl(new ArrayList());
    /**
     * Stored after whitespace collapsing when read, and written back as the RecordFormat
     * attribute.
     */
    protected String _RecordFormat;
    public final static Class version = (JAXBVersion.class);

    /**
     * Shared by all instances; it is filled on the first createRawValidator call and reused on
     * later calls.
     */
    private static Grammar schemaFragment;

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return ProgramHeadingsType.class;
    }

    /**
     * Returns the field itself, so items a caller adds or removes are exactly what serializeBody
     * later writes.
     */
    public List getProgramHeading() {
        return _ProgramHeading;
    }

    public String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(String value) {
        _RecordFormat = value;
    }

    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new ProgramHeadingsTypeImpl.Unmarshaller(context);
    }

    public void serializeBody(XMLSerializer context)
            throws SAXException {
        // Each item is written in three passes over the same element: namespace URIs, then
        // attributes, then body. idx_0 and idx_1 are throwaway copies, so only the body pass
        // advances idx; with two items, the first round reads get(0) three times and leaves idx at
        // 1, and the second reads get(1) and stops at 2. Items must be JAXBObject instances or the
        // casts throw.
        int idx = 0;
        final int len = _ProgramHeading.size();
        while (idx != len) {
            context.startElement("", "ProgramHeading");
            int idx_0 = idx;
            context.childAsURIs(((JAXBObject) _ProgramHeading.get(idx_0++)), "ProgramHeading");
            context.endNamespaceDecls();
            int idx_1 = idx;
            context.childAsAttributes(((JAXBObject) _ProgramHeading.get(idx_1++)), "ProgramHeading");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _ProgramHeading.get(idx++)), "ProgramHeading");
            context.endElement();
        }
    }

    public void serializeAttributes(XMLSerializer context)
            throws SAXException {
        int idx = 0;
        final int len = _ProgramHeading.size();
        // RecordFormat is emitted on every call; a conversion failure from text goes to
        // Util.handlePrintConversionException instead of propagating from here.
        context.startAttribute("", "RecordFormat");
        try {
            context.text(((String) _RecordFormat), "RecordFormat");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        while (idx != len) {
            idx += 1;
        }
    }

    public void serializeURIs(XMLSerializer context)
            throws SAXException {
        int idx = 0;
        final int len = _ProgramHeading.size();
        while (idx != len) {
            idx += 1;
        }
    }

    public Class getPrimaryInterface() {
        return (ProgramHeadingsType.class);
    }

    public DocumentDeclaration createRawValidator() {
        // Lazy initialisation of the static grammar; each call still returns a new
        // REDocumentDeclaration built over that shared grammar.
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    // State machine reading the RecordFormat attribute followed by ProgramHeading child elements.
    public class Unmarshaller extends AbstractUnmarshallingEventHandlerImpl {

        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------");
        }

        /**
         * Lets a caller start the machine at startState instead of the state the base constructor
         * leaves.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Handlers write straight into the enclosing instance's fields, so the owner is the object
         * being built.
         */
        public Object owner() {
            return ProgramHeadingsTypeImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
                throws SAXException {
            int attIdx;
            L:
            while (true) {
                // States: 0 waits for RecordFormat, 1 and 2 are inside that attribute, 3 expects
                // the first ProgramHeading, 4 expects its Name attribute, 5 is inside a heading,
                // and 6 accepts another heading or hands control back to the parent.
                switch (state) {
                    case  0:
                        // If RecordFormat is already buffered in the context, it is consumed here
                        // without separate attribute events, and the loop reruns the same element
                        // event in state 3.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue L;
                        }
                        break;
                    case  3:
                        // Names are compared with ==, so a match needs the very String instances
                        // of these literals, as with interned names.
                        if (("ProgramHeading" == ___local)&&("" == ___uri)) {
                            // The element's attributes are pushed so that state 4 can find Name
                            // through context.getAttribute.
                            context.pushAttributes(__atts, false);
                            state = 4;
                            return;
                        }
                        // Any other element means no headings follow; state 6 then passes the
                        // event back to the parent.
                        state = 6;
                        continue L;
                    case  4:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            // Name is handed to context.consumeAttribute, and the same event is
                            // then forwarded to the context's current handler instead of being
                            // handled here.
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return;
                        }
                        break;
                    case  6:
                        if (("ProgramHeading" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(__atts, false);
                            state = 4;
                            return;
                        }
                        // An element other than ProgramHeading ends this object, so the event is
                        // returned to the parent handler.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return;
                }
                break;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        private void eatText1(final String value)
                throws SAXException {
            try {
                // Collapses whitespace by the XML rule, so "  A   B " becomes "A B"; failures go
                // to handleParseConversionException.
                _RecordFormat = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
                throws SAXException {
            int attIdx;
            L:
            while (true) {
                switch (state) {
                    case  0:
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue L;
                        }
                        break;
                    case  3:
                        // Closing an element with no heading read is allowed; state 6 returns the
                        // event to the parent.
                        state = 6;
                        continue L;
                    case  4:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  5:
                        // Closing ProgramHeading tag: the attributes pushed on entry are popped to
                        // keep the stack balanced, and state 6 allows another heading.
                        if (("ProgramHeading" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 6;
                            return;
                        }
                        break;
                    case  6:
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        public void enterAttribute(String ___uri, String ___local, String ___qname)
                throws SAXException {
            while (true) {
                switch (state) {
                    case  0:
                        // Attribute-event path for RecordFormat: state 1 takes its text, state 2
                        // waits for its end, then state 3 follows.
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return;
                        }
                        break;
                    case  3:
                        state = 6;
                        continue;
                    case  4:
                        if (("Name" == ___local)&&("" == ___uri)) {
                            // Spawns a ProgramHeadingTypeImpl handler, passing 5 as the state to
                            // continue in, and adds the new child to the list at once, before its
                            // content is read.
                            _ProgramHeading.add(((ProgramHeadingTypeImpl) spawnChildFromEnterAttribute((ProgramHeadingTypeImpl.class), 5, ___uri, ___local, ___qname)));
                            return;
                        }
                        break;
                    case  6:
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
                throws SAXException {
            int attIdx;
            L:
            while (true) {
                switch (state) {
                    case  0:
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue L;
                        }
                        break;
                    case  2:
                        // Ends the RecordFormat attribute whose text was taken in state 1.
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return;
                        }
                        break;
                    case  3:
                        state = 6;
                        continue L;
                    case  4:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  6:
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        public void handleText(final String value)
                throws SAXException {
            // Runtime failures while routing text are reported through
            // handleUnexpectedTextException instead of escaping the callback.
            try {
                L:
                while (true) {
                    int attIdx;
                    switch (state) {
                        case  0:
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                final String vv = context.eatAttribute(attIdx);
                                eatText1(vv);
                                state = 3;
                                continue L;
                            }
                            // With no RecordFormat buffered, text arriving in state 0 is ignored.
                            return;
                        case  1:
                            // Text inside the RecordFormat attribute becomes its collapsed value.
                            eatText1(value);
                            state = 2;
                            return;
                        case  3:
                            state = 6;
                            continue L;
                        case  4:
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                // In state 4 text is forwarded to the current handler only while a
                                // Name attribute is pending; otherwise it is dropped.
                                context.getCurrentHandler().text(value);
                                return;
                            }
                            return;
                        case  6:
                            revertToParentFromText(value);
                            return;
                    }
                    break;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
