/*
 * Maps one XML element that carries all its data in three attributes (RecordFormat, Name and an
 * optional Description) to and from a plain object with a getter and setter for each attribute.
 * Writing goes through serializeAttributes, which emits the attributes in that fixed order; the
 * element body and namespace declarations are empty. Reading goes through the inner Unmarshaller,
 * a state machine over SAX-style events whose state walks from 0 to 9, storing each attribute
 * value into the enclosing object's fields and then handing control back to the parent handler.
 * createRawValidator supplies a schema-based declaration whose grammar is built lazily and shared
 * by all instances.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.IndicatorType;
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
import com.sun.xml.bind.validator.SchemaDeserializer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndicatorTypeImpl
    implements IndicatorType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Optional attribute value: null means the Description attribute is left out on output, and it
     * is stored exactly as read, without whitespace collapsing.
     */
    protected String _Description;
    /**
     * Attribute value that is written on every serialization and has its whitespace collapsed when
     * read; _Name below follows the same rules.
     */
    protected String _RecordFormat;
    protected String _Name;
    public final static Class version = (JAXBVersion.class);
    /**
     * Static, so it is shared by every instance; it is built on the first createRawValidator call
     * and reused afterwards.
     */
    private static Grammar schemaFragment;

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return IndicatorType.class;
    }

    public String getDescription() {
        return _Description;
    }

    public void setDescription(String value) {
        _Description = value;
    }

    public String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(String value) {
        _RecordFormat = value;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    /**
     * Each call returns a fresh handler bound to this object and starting in state 0, so parsed
     * values land in this instance's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new com.galtarel.mak.fom.xml.impl.IndicatorTypeImpl.Unmarshaller(context);
    }

    /**
     * Left empty because the element carries all its data in attributes and has no child content.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * RecordFormat and Name are written unconditionally and in a fixed order, while Description is
     * skipped when null. A failure converting any value to text goes to
     * Util.handlePrintConversionException instead of escaping directly; if that handler returns,
     * endAttribute still runs, so each startAttribute stays paired.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        context.startAttribute("", "RecordFormat");
        try {
            context.text(_RecordFormat, "RecordFormat");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Name");
        try {
            context.text(_Name, "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(_Description, "Description");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
    }

    /**
     * There are no namespace URIs to declare, since every attribute is written with the empty
     * namespace.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    public Class getPrimaryInterface() {
        return IndicatorType.class;
    }

    /**
     * Only the first call deserializes the grammar. Later calls wrap the cached grammar in a new
     * REDocumentDeclaration, so each caller gets its own declaration over the same grammar.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize((""));
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    /**
     * Meaning of the states: 0 expects RecordFormat, 3 expects Name, 6 expects the optional
     * Description, and 9 means done. States 1 and 2, 4 and 5, and 7 and 8 mark being inside the
     * matching attribute, before and after its text. An event that matches no case in a method
     * falls through to the superclass method of the same name.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----------");
        }

        /**
         * Lets a caller resume parsing in a given state, for example 6 when RecordFormat and Name
         * have already been consumed.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Returns the enclosing instance, which is the object whose fields the eatText methods
         * fill.
         */
        public Object owner() {
            return com.galtarel.mak.fom.xml.impl.IndicatorTypeImpl.this;
        }

        /**
         * When an element event arrives, attributes still held by the context are consumed
         * directly from it instead of through enterAttribute events. Trace: with RecordFormat and
         * Name present and no Description, the state goes from 0 to 3 to 6, then moves straight to
         * 9, and state 9 reverts to the parent. If RecordFormat or Name is missing, the loop
         * breaks and the superclass receives the event.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    case 3:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case 6:
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        // Description is optional, so its absence is not an error: the machine
                        // moves on to state 9 instead of breaking out to the superclass.
                        state = 9;
                        continue;
                    // Every attribute has been read, so the event belongs to the parent and is
                    // handed back along with control.
                    case  9 :
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return;
                }
                break;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        /**
         * Stores Description as given. Unlike Name and RecordFormat, no whitespace processing is
         * applied.
         */
        private void eatText1(String value)
            throws SAXException
        {
            try {
                _Description = ((java.lang.String) value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText2(String value)
            throws SAXException
        {
            try {
                _Name = ((java.lang.String)value);
                // Applies XML Schema whitespace collapsing, so a value such as "  ind   one " is
                // stored as "ind one".
                _Name = WhiteSpaceProcessor.collapse(_Name);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText3(String value)
            throws SAXException
        {
            try {
                _RecordFormat = ((java.lang.String)value);
                _RecordFormat = WhiteSpaceProcessor.collapse(_RecordFormat);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Walks the same attribute-consuming path as enterElement. For an empty element with
         * RecordFormat=" fmt " and Name="x", leaving it runs states 0, 3, 6 and 9, stores "fmt"
         * and "x", and reverts to the parent with the leave event.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    case 3:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case 6:
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        state = 9;
                        continue;
                    case  9 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        /**
         * Handles attributes reported one at a time as events. Each check compares strings with
         * ==, so it matches only when the supplied local name and URI are the same instances as
         * these literals, as happens with interned names.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while (true) {
                switch (state) {
                    case 0:
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return;
                        }
                        break;
                    case 3:
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 4;
                            return;
                        }
                        break;
                    case 6:
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 7;
                            return;
                        }
                        // An attribute other than Description at state 6 ends this element's
                        // attributes: the machine moves to 9, and the next loop pass hands the
                        // event to the parent.
                        state = 9;
                        continue;
                    case  9 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        /**
         * Closes an attribute whose text has been read: states 2, 5 and 8 advance to 3, 6 and 9
         * when the names match. States 0, 3 and 6 instead consume attributes still held by the
         * context, as in enterElement.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    case 2:
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return;
                        }
                        break;
                    case 3:
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case 5:
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return;
                        }
                        break;
                    case 6:
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        state = 9;
                        continue;
                    case  8 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return;
                        }
                        break;
                    case  9 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                }
                break;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        /**
         * Text arriving in state 1, 4 or 7 is an attribute value; it is stored in the matching
         * field, and the state advances to 2, 5 or 8. Any RuntimeException raised during the walk
         * is passed to handleUnexpectedTextException together with the text.
         */
        public void handleText(String value)
            throws SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        case 0:
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 3;
                                continue;
                            }
                            // Unlike the element and attribute handlers, text arriving before
                            // RecordFormat is available is dropped here instead of being passed to
                            // the superclass.
                            return;
                        case 1:
                            eatText3(value);
                            state = 2;
                            return;
                        case 3:
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 6;
                                continue;
                            }
                            // Text arriving when Name is not available is likewise dropped, and
                            // the state stays at 3.
                            return;
                        case 4:
                            eatText2(value);
                            state = 5;
                            return;
                        case 6:
                            attIdx = context.getAttribute("", "Description");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 9;
                                continue;
                            }
                            // Text after Name with no Description finishes this element, so the
                            // next pass reverts to the parent with the same text.
                            state = 9;
                            continue;
                        case 7:
                            eatText1(value);
                            state = 8;
                            return;
                        case  9 :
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
