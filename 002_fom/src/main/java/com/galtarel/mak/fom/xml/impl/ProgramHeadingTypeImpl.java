/*
 * Holds one program heading as five values read from and written to the XML attributes Name,
 * RecordFormat, System, Version and Customer, with Version kept as an arbitrary-size integer and
 * the rest as strings. createUnmarshaller gives a fresh inner Unmarshaller for each parse. The
 * Unmarshaller walks a numbered state machine over SAX-style events and stores each attribute
 * value into the outer object's fields as it passes. serializeAttributes writes the same five
 * attributes back in the same order, and the element has no body or namespace declarations of its
 * own. createRawValidator builds a validator from a schema fragment that is loaded once and shared
 * by all instances.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.ProgramHeadingType;
import com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.Util;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.msv.verifier.DocumentDeclaration;
import com.sun.xml.bind.JAXBObject;

import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Plain property holder plus the hooks the binding runtime calls: unmarshalling through the inner
 * handler, serialization through the serialize methods, and validation through createRawValidator.
 */
public class ProgramHeadingTypeImpl implements ProgramHeadingType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Null until set or parsed; serializeAttributes prints it with DatatypeConverter.printInteger
     * and the Unmarshaller fills it with DatatypeConverter.parseInteger.
     */
    protected BigInteger _Version;
    protected String _RecordFormat;
    /**
     * _Customer and _System must be non-null at serialization time, otherwise serializeAttributes
     * throws a SAXException.
     */
    protected String _Customer;
    protected String _Name;
    protected String _System;
    /**
     * Links this class to the JAXBVersion class of the same package.
     */
    public final static Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);

    /**
     * Shared across instances; filled by the first createRawValidator call and reused by every
     * later one.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment = null;

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return ProgramHeadingType.class;
    }

    public BigInteger getVersion() {
        return _Version;
    }

    /**
     * Setters store the reference as given, without checks, so a null only shows up when the
     * object is serialized.
     */
    public void setVersion(BigInteger value) {
        _Version = value;
    }

    public String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(String value) {
        _RecordFormat = value;
    }

    public String getCustomer() {
        return _Customer;
    }

    public void setCustomer(String value) {
        _Customer = value;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    public String getSystem() {
        return _System;
    }

    public void setSystem(String value) {
        _System = value;
    }

    /**
     * Each call returns a new handler bound to this object, so parsed values land in this
     * instance's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new com.galtarel.mak.fom.xml.impl.ProgramHeadingTypeImpl.Unmarshaller(context);
    }

    /**
     * Empty because the heading carries all its data in attributes and has no child content.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Attribute order here matches the order the Unmarshaller expects: Name, RecordFormat, System,
     * Version, Customer. A conversion failure in any value is reported through
     * Util.handlePrintConversionException; if that returns, the attribute is still closed and the
     * next one is written.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        context.startAttribute("", "Name");
        try {
            context.text(_Name, "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "RecordFormat");
        try {
            context.text(_RecordFormat, "RecordFormat");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "System");
        // A null _System fails the instanceof tests and ends in the type mismatch SAXException, so
        // System must be set before serializing.
        if (_System instanceof String) {
            try {
                context.text(_System, "System");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if (_System instanceof String) {
                try {
                    context.text(_System, "System");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                throw new SAXException("type mismatch error");
            }
        }
        context.endAttribute();
        context.startAttribute("", "Version");
        try {
            // printInteger turns the BigInteger into decimal text, e.g. BigInteger 1024 becomes
            // 1024.
            context.text(DatatypeConverter.printInteger(_Version), "Version");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Customer");
        // Same rule as System: a null _Customer throws the type mismatch SAXException.
        if (_Customer instanceof String) {
            try {
                context.text(_Customer, "Customer");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if (_Customer instanceof String) {
                try {
                    context.text(_Customer, "Customer");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                throw new SAXException("type mismatch error");
            }
        }
        context.endAttribute();
    }

    /**
     * Empty because every attribute is in the empty namespace, so no namespace URIs need
     * declaring.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Reports the public interface type that this implementation stands for.
     */
    public Class getPrimaryInterface() {
        return ProgramHeadingType.class;
    }

    /**
     * Each call returns a new declaration, but the grammar behind it is deserialized only while
     * schemaFragment is still null.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    // State machine reading the Name, RecordFormat, System, Version and Customer attributes in that order.
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----------------");
        }

        /**
         * Lets a caller resume the machine at a given state instead of the one the base
         * constructor leaves.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * The outer instance whose fields this handler fills.
         */
        public Object owner() {
            return ProgramHeadingTypeImpl.this;
        }

        /**
         * Called when a new element starts while attributes are still pending. In states 0, 3 and
         * 9 the expected attribute is pulled straight out of the context, stored, and the loop
         * repeats from the next state, so one event can read several attributes in a row. For
         * example, with Name and RecordFormat present, state 0 stores Name and moves to 3, which
         * stores RecordFormat and moves to 6.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            do {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            // eatText3 stores the collapsed Name, then state 3 waits for
                            // RecordFormat.
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    // State 15 means all five attributes are done, so the event is handed back to
                    // the parent handler.
                    case  15 :
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return;
                    // System is not eaten here. The attribute is consumed and the same event is
                    // passed to the context's current handler, then this method returns.
                    case  6 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        break;
                    // Customer follows the same consume-and-forward path as System.
                    case  12 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue;
                        }
                        break;
                }
                // No expected attribute was found in this state, so the base class decides what
                // the element means.
                super.enterElement(___uri, ___local, ___qname, __atts);
                return ;
            } while (true);
        }

        /**
         * Collapses whitespace before storing: tabs, newlines and runs of spaces become one space
         * and the ends are trimmed, so "  FMT   A " becomes "FMT A". Conversion errors go to
         * handleParseConversionException.
         */
        private void eatText1(final String value)
            throws SAXException
        {
            try {
                _RecordFormat = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Collapses and then parses as an integer, e.g. " 42 " becomes BigInteger 42. Non-numeric
         * text raises an exception that goes to handleParseConversionException and leaves _Version
         * unchanged.
         */
        private void eatText2(final String value)
            throws SAXException
        {
            try {
                _Version = DatatypeConverter.parseInteger(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Name gets the same whitespace collapse as RecordFormat.
         */
        private void eatText3(final String value)
            throws SAXException
        {
            try {
                _Name = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same lookahead as enterElement, applied when the element ends, so attributes not yet
         * read are still picked up before control moves on.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            do {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    case  15 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                    case  6 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue;
                        }
                        break;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return ;
            } while (true);
        }

        /**
         * Opens the attribute expected by the current state and moves to its value state: 0 to 1
         * for Name, 3 to 4, 6 to 7, 9 to 10 and 12 to 13. Names are compared with ==, so a match
         * needs the caller to pass the very same String instances as these literals, such as
         * interned names.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  0 :
                    if (("Name" == ___local)&&("" == ___uri)) {
                        state = 1;
                        return ;
                    }
                    break;
                case  15 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return;
                case  6 :
                    if (("System" == ___local)&&("" == ___uri)) {
                        state = 7;
                        return ;
                    }
                    break;
                case  12 :
                    if (("Customer" == ___local)&&("" == ___uri)) {
                        state = 13;
                        return ;
                    }
                    break;
                case  9 :
                    if (("Version" == ___local)&&("" == ___uri)) {
                        state = 10;
                        return ;
                    }
                    break;
                case  3 :
                    if (("RecordFormat" == ___local)&&("" == ___uri)) {
                        state = 4;
                        return ;
                    }
                    break;
            }
            // Any other attribute, or the right attribute in the wrong state, is passed to the
            // base handler.
            super.enterAttribute(___uri, ___local, ___qname);
        }

        /**
         * Besides the lookahead of enterElement, this closes an attribute after its value was
         * read. States 2, 5, 8 and 11 step to the next attribute's waiting state, and 14 leads to
         * 15, the end of the heading.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            do {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 3;
                            continue;
                        }
                        break;
                    case  15 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                    case  6 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  14 :
                        if (("Customer" == ___local)&&("" == ___uri)) {
                            state = 15;
                            return ;
                        }
                        break;
                    case  11 :
                        if (("Version" == ___local)&&("" == ___uri)) {
                            state = 12;
                            return ;
                        }
                        break;
                    case  8 :
                        if (("System" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case  5 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case  2 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return ;
            } while (true);
        }

        /**
         * Routes text by state. States 1, 4 and 10 store Name, RecordFormat and Version, while
         * states 7 and 13 store System and Customer after a datatype check. Unlike the other event
         * methods, a missing attribute in states 0, 3, 6, 9 or 12 just returns instead of calling
         * the base class. Text in states 2, 5, 8, 11 and 14 is dropped by the default case.
         */
        public void handleText(final String value)
            throws SAXException
        {
            try {
                int attIdx;
                do {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 3;
                                continue;
                            }
                            return ;
                        case  15 :
                            revertToParentFromText(value);
                            return;
                        case  6 :
                            attIdx = context.getAttribute("", "System");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            return ;
                        case  12 :
                            attIdx = context.getAttribute("", "Customer");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            return ;
                        case  9 :
                            attIdx = context.getAttribute("", "Version");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 12;
                                continue;
                            }
                            return ;
                        case  3 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 6;
                                continue;
                            }
                            return ;
                        case  7 :
                            // Tries the string datatype first and stores the text unchanged. Only
                            // if that check fails does the token datatype get a turn, and it
                            // stores the collapsed form. If neither accepts the text, the state
                            // stays at 7.
                            if (systemDatatype.isValid(value, context)) {
                                eatText6(value);
                                state = 8;
                                return ;
                            }
                            if (systemCollapsedDatatype.isValid(value, context)) {
                                eatText7(value);
                                state = 8;
                            }
                            return ;
                        case  13 :
                            // Same two-step check as System, applied to Customer.
                            if (customerDatatype.isValid(value, context)) {
                                eatText4(value);
                                state = 14;
                                return ;
                            }
                            if (customerCollapsedDatatype.isValid(value, context)) {
                                eatText5(value);
                                state = 14;
                            }
                            return ;
                        case  4 :
                            // Each value state stores its text and moves to the matching close
                            // state, where leaveAttribute waits.
                            eatText1(value);
                            state = 5;
                            return ;
                        case  10 :
                            eatText2(value);
                            state = 11;
                            return ;
                        case  1 :
                            eatText3(value);
                            state = 2;
                            return ;
                        default:
                            return;
                    }
                } while (true);
            } catch (RuntimeException e) {
                // Runtime failures while handling text are reported as unexpected text for this
                // value instead of propagating as they are.
                handleUnexpectedTextException(value, e);
            }
        }

        /**
         * Stores System exactly as given, keeping its whitespace.
         */
        private void eatText6(final String value)
            throws SAXException
        {
            try {
                _System = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores System with whitespace collapsed.
         */
        private void eatText7(final String value)
            throws SAXException
        {
            try {
                _System = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores Customer exactly as given.
         */
        private void eatText4(final String value)
            throws SAXException
        {
            try {
                _Customer = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores Customer with whitespace collapsed.
         */
        private void eatText5(final String value)
            throws SAXException
        {
            try {
                _Customer = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

    }

    /**
     * StringType and TokenType instances shared by all handlers. State 7 uses the System pair and
     * state 13 the Customer pair.
     */
    private static final Datatype systemDatatype = com.sun.msv.datatype.xsd.StringType.theInstance;
    private static final Datatype systemCollapsedDatatype = com.sun.msv.datatype.xsd.TokenType.theInstance;
    private static final Datatype customerDatatype = com.sun.msv.datatype.xsd.StringType.theInstance;
    private static final Datatype customerCollapsedDatatype = com.sun.msv.datatype.xsd.TokenType.theInstance;

}
