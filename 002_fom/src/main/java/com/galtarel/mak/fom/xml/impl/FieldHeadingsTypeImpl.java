/*
 * Binds a FieldHeadings XML element to a Java object that holds a RecordFormat string attribute
 * and an ordered list of FieldHeading child objects. Serialization writes RecordFormat as an
 * attribute, then one FieldHeading element per list entry, and each child supplies its own URIs,
 * attributes and body. Unmarshalling goes through the inner Unmarshaller, a state machine driven
 * by enter/leave/text events. It first reads RecordFormat, then accepts FieldHeading elements one
 * after another, spawning a child for each, and hands control back to the parent handler when
 * something else arrives. Both paths share the _FieldHeading list and the _RecordFormat field of
 * the enclosing instance.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.FieldHeadingsType;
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

/**
 * Implements the bound interface plus the runtime contracts for unmarshalling, serialization and
 * validation. An instance is filled either through its accessors or by the Unmarshaller that
 * createUnmarshaller returns.
 */
public class FieldHeadingsTypeImpl implements FieldHeadingsType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject {

    /**
     * Holds FieldHeadingTypeImpl children in document order. The unmarshaller appends to it, and
     * serializeBody casts each entry to JAXBObject, so any entry a caller adds must be a
     * JAXBObject as well.
     */
    protected ListImpl _FieldHeading = new ListImpl(new ArrayList());
    /**
     * Stored whitespace-collapsed when unmarshalled, but stored exactly as given through
     * setRecordFormat.
     */
    protected String _RecordFormat;
    public final static java.lang.Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);
    private static Grammar schemaFragment;

    private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
        return FieldHeadingsType.class;
    }

    /**
     * Returns the field itself rather than a copy, so adding or removing entries here changes what
     * serializeBody writes.
     */
    public List getFieldHeading() {
        return _FieldHeading;
    }

    public java.lang.String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(java.lang.String value) {
        _RecordFormat = value;
    }

    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new FieldHeadingsTypeImpl.Unmarshaller(context);
    }

    /**
     * Emits one FieldHeading element per list entry in list order; for example, a list of 2 yields
     * two sibling elements, and an empty list writes nothing.
     */
    public void serializeBody(XMLSerializer context)
            throws SAXException {
        int idx = 0;
        int len = _FieldHeading.size();
        while (idx != len) {
            context.startElement("", "FieldHeading");
            // All three child calls must see the same entry. For that reason idx_0 and idx_1 are
            // throwaway copies, and only the childAsBody call advances idx; advancing it in more
            // than one place would skip entries or run past len.
            int idx_0 = idx;
            context.childAsURIs(((JAXBObject) _FieldHeading.get(idx_0++)), "FieldHeading");
            context.endNamespaceDecls();
            int idx_1 = idx;
            context.childAsAttributes(((JAXBObject) _FieldHeading.get(idx_1++)), "FieldHeading");
            context.endAttributes();
            // Each element is driven in a fixed sequence: startElement, URIs, endNamespaceDecls,
            // attributes, endAttributes, body, endElement.
            context.childAsBody(((JAXBObject) _FieldHeading.get(idx++)), "FieldHeading");
            context.endElement();
        }
    }

    /**
     * RecordFormat is written as an attribute on every call, with no check of its value first.
     */
    public void serializeAttributes(XMLSerializer context)
            throws SAXException {
        int idx = 0;
        int len = _FieldHeading.size();
        context.startAttribute("", "RecordFormat");
        try {
            context.text(_RecordFormat, "RecordFormat");
        } catch (Exception e) {
            // A failure converting the value to text is passed to the runtime utility together
            // with this object and the serializer, instead of propagating out of
            // serializeAttributes directly.
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        while (idx != len) {
            ++idx;
        }
    }

    public void serializeURIs(XMLSerializer context)
            throws SAXException {
        int len = _FieldHeading.size();
        int idx = 0;
        while (idx != len) {
            ++idx;
        }
    }

    /** get Class by which the primary interface of this implementation is defined*/
    public Class getPrimaryInterface() {
        return FieldHeadingsType.class;
    }

    /** Returns DocumentDeclaration that can be used to perform validation of this content.*/
    public DocumentDeclaration createRawValidator() {
        // The grammar is built on the first call and cached in a static field. Every instance
        // reuses it, and later calls only wrap it in a new REDocumentDeclaration.
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    /**
     * A non-static inner class, so each Unmarshaller writes straight into the fields of the
     * FieldHeadingsTypeImpl that created it. The states are: 0 awaits RecordFormat, 1 and 2 are
     * inside that attribute, 3 has it, 4 is inside a FieldHeading start tag awaiting System, 5
     * follows a spawned child, and 6 may loop or return to the parent. Events that no case matches
     * fall through to the base-class handler.
     */
    public class Unmarshaller extends AbstractUnmarshallingEventHandlerImpl {

        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------");
        }

        /**
         * Replaces the state set by the one-argument constructor with startState, so the machine
         * can begin partway through its sequence.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        public Object owner() {
            return FieldHeadingsTypeImpl.this;
        }

        /**
         * The switch runs inside while(true), so a state can change and then continue to
         * re-examine the same event. For example, state 0 eats RecordFormat, moves to 3, and the
         * loop then checks whether this element is a FieldHeading.
         */
        public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, Attributes attrs)
                throws SAXException {
            int idx;
            int idx0;
            String _defaultValue;
            while (true) {
                switch (state) {
                    default:
                        break;
                    // If RecordFormat is still unread in the context's attribute set, it is
                    // consumed here directly. This bypasses the
                    // enterAttribute/handleText/leaveAttribute path.
                    case (0):
                        idx0 = context.getAttribute("", "RecordFormat");
                        if (idx0 >= 0) {
                            _defaultValue = context.eatAttribute(idx0);
                            eatText1(_defaultValue);
                            state = 3;
                            continue;
                        } else {
                            break;
                        }
                    case 3:
                        // This is an identity comparison with literals, so it matches only when
                        // the name and namespace strings passed in are interned.
                        if (("FieldHeading" == ___local) && ("" == ___uri)) {
                            context.pushAttributes(attrs, false);
                            state = 4;
                            return;
                        } else {
                            state = 6;
                            continue;
                        }
                    // A FieldHeading start tag has been pushed. Consuming its System attribute
                    // lets the child be created, and the event is then forwarded to the handler
                    // the context reports as current.
                    case 4:
                        idx = context.getAttribute("", "System");
                        if (idx >= 0) {
                            context.consumeAttribute(idx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, attrs);
                            return;
                        } else {
                            break;
                        }
                    // Returns to state 4 for every further FieldHeading, so any number of siblings
                    // is accepted. The first element that is not a FieldHeading ends this object
                    // and is handed to the parent.
                    case 6:
                        if (("FieldHeading" == ___local) && ("" == ___uri)) {
                            context.pushAttributes(attrs, false);
                            state = 4;
                            return;
                        } else {
                            revertToParentFromEnterElement(___uri, ___local, ___qname, attrs);
                            return;
                        }
                }
                super.enterElement(___uri, ___local, ___qname, attrs);
                return;
            }
        }

        /**
         * Shared by both routes through which RecordFormat arrives. Conversion failures are
         * reported through the base handler instead of propagating.
         */
        private void eatText1(java.lang.String value)
                throws SAXException {
            try {
                // Collapsing trims leading and trailing whitespace and reduces inner runs to one
                // space, so "  A   B " is stored as "A B".
                _RecordFormat = ((java.lang.String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
                throws SAXException {
            int idx;
            int idx0;
            String _defaultValue;
            while (true) {
                switch (state) {
                    default:
                        break;
                    case (0):
                        idx0 = context.getAttribute("", "RecordFormat");
                        if (idx0 >= 0) {
                            _defaultValue = context.eatAttribute(idx0);
                            eatText1(_defaultValue);
                            state = 3;
                            continue;
                        } else {
                            break;
                        }
                    // State 3 moves to 6 without consuming anything. An end tag right after
                    // RecordFormat, with no FieldHeading children, therefore reaches the parent
                    // through state 6.
                    case 3:
                        state = 6;
                        continue;
                    case 4:
                        idx = context.getAttribute("", "System");
                        if (idx >= 0) {
                            context.consumeAttribute(idx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        } else {
                            break;
                        }
                    // Reached after a spawned child. The matching FieldHeading end tag restores
                    // the attribute set pushed in enterElement, and state 6 then permits another
                    // sibling.
                    case 5:
                        if (("FieldHeading" == ___local) && ("" == ___uri)) {
                            context.popAttributes();
                            state = 6;
                            return;
                        } else {
                            break;
                        }
                    case 6:
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * Only two attributes are recognised: RecordFormat in state 0, and System while a
         * FieldHeading start tag is open.
         */
        public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
                throws SAXException {
            while (true) {
                switch (state) {
                    default:
                        break;
                    case (0):
                        if (("RecordFormat" == ___local) && ("" == ___uri)) {
                            state = 1;
                            return;
                        } else {
                            break;
                        }
                    case 3:
                        state = 6;
                        continue;
                    case 4:
                        if (("System" == ___local) && ("" == ___uri)) {
                            // Spawns a FieldHeadingTypeImpl child for this attribute event,
                            // passing 5 as the state to continue from after the child. The child
                            // is added to the list immediately, so list order matches document
                            // order.
                            _FieldHeading.add(((com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl) spawnChildFromEnterAttribute((com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl.class), 5, ___uri, ___local, ___qname)));
                            return;
                        } else {
                            break;
                        }
                    case 6:
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
                throws SAXException {
            int idx;
            int idx0;
            String _defaultValue;
            while (true) {
                switch (state) {
                    default:
                        break;
                    case (0):
                        idx0 = context.getAttribute("", "RecordFormat");
                        if (idx0 >= 0) {
                            _defaultValue = context.eatAttribute(idx0);
                            eatText1(_defaultValue);
                            state = 3;
                            continue;
                        } else {
                            break;
                        }
                    // Closing the RecordFormat attribute after its text was read in state 1
                    // completes the header and moves to state 3.
                    case 2:
                        if (("RecordFormat" == ___local) && ("" == ___uri)) {
                            state = 3;
                            return;
                        } else {
                            break;
                        }
                    case 3:
                        state = 6;
                        continue;
                    case 4:
                        idx = context.getAttribute("", "System");
                        if (idx >= 0) {
                            context.consumeAttribute(idx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        } else {
                            break;
                        }
                    case 6:
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * Only state 1 stores text directly. States 0 and 4 first settle pending attributes, state
         * 6 hands the text to the parent, and text in any state without a case is ignored.
         */
        public void handleText(java.lang.String value)
                throws SAXException {
            try {
                int idx;
                while (true) {
                    switch (state) {
                        default:
                            return;
                        case (0):
                            idx = context.getAttribute("", "RecordFormat");
                            if (idx >= 0) {
                                String _defaultValue = context.eatAttribute(idx);
                                eatText1(_defaultValue);
                                state = 3;
                                continue;
                            } else {
                                return;
                            }
                        // Text inside the RecordFormat attribute becomes its value, and state 2
                        // then waits for the attribute to close.
                        case 1:
                            eatText1(value);
                            state = 2;
                            return;
                        case 3:
                            state = 6;
                            continue;
                        case 6:
                            revertToParentFromText(value);
                            return;
                        case 4:
                            idx = context.getAttribute("", "System");
                            if (idx >= 0) {
                                context.consumeAttribute(idx);
                                context.getCurrentHandler().text(value);
                                return;
                            } else {
                                return;
                            }
                    }
                }
            } catch (RuntimeException e) {
                // Runtime exceptions raised while processing text, including those from forwarded
                // child handlers, are reported with the offending text through the base handler.
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
