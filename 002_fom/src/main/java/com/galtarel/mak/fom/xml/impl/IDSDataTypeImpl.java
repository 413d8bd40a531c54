/*
 * Maps an XML element whose only content is three attributes, Customer, System and Version, to and
 * from an object with two strings and a BigInteger. serializeAttributes writes the three fields
 * out as attributes, always in the order Customer, System, Version. The inner Unmarshaller is a
 * state machine driven by element, attribute and text events; it writes the parsed values straight
 * into the enclosing object's fields. createRawValidator supplies an MSV document declaration
 * built from a schema grammar that is cached in a static field after its first build.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.Util;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.msv.verifier.DocumentDeclaration;

import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Attributes;

/**
 * The three protected fields are the only instance state; the accessors, the serializer and the
 * inner Unmarshaller all read or write them directly.
 */
public class IDSDataTypeImpl implements com.galtarel.mak.fom.xml.IDSDataType, com.sun.xml.bind.JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Null until setVersion is called or a Version attribute is parsed by eatText1.
     */
    protected BigInteger _Version;
    /**
     * Must hold a String when serializeAttributes runs, otherwise that method throws a
     * SAXException.
     */
    protected String _Customer;
    /**
     * Must hold a String when serializeAttributes runs, like _Customer.
     */
    protected String _System;
    public final static java.lang.Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);
    /**
     * handleText tests attribute text against the plain string type first and the token type
     * second, which decides whether the text is stored as given or whitespace-collapsed.
     */
    private static final Datatype systemDatatype;
    private static final Datatype systemCollapsedDatatype;
    private static final Datatype customerDatatype;
    private static final Datatype customerCollapsedDatatype;
    /**
     * Built on the first createRawValidator call and then reused by every instance, because the
     * field is static.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return (com.galtarel.mak.fom.xml.IDSDataType.class);
    }

    public BigInteger getVersion() {
        return _Version;
    }

    public void setVersion(BigInteger value) {
        _Version = value;
    }

    public String getCustomer() {
        return _Customer;
    }

    public void setCustomer(String value) {
        _Customer = value;
    }

    public String getSystem() {
        return _System;
    }

    public void setSystem(String value) {
        _System = value;
    }

    /**
     * Each call returns a fresh handler in its initial state, so one parse cannot see another
     * parse's progress; the handler fills the fields of this instance.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new IDSDataTypeImpl.Unmarshaller(context);
    }

    /**
     * Left empty because every value is written as an attribute, so the element gets no child
     * elements or text.
     */
    public void serializeBody(XMLSerializer context)
            throws org.xml.sax.SAXException
    {
    }

    public void serializeAttributes(XMLSerializer context)
            throws org.xml.sax.SAXException
    {
        // Each attribute is bracketed by startAttribute and endAttribute, and the three are always
        // written in the same order: Customer, System, Version.
        context.startAttribute("", "Customer");
        // A null _Customer fails both instanceof tests and reaches the SAXException below, so
        // Customer must be set before serializing.
        if (_Customer instanceof String) {
            try {
                context.text(_Customer, "Customer");
            } catch (Exception e) {
                // Any exception from writing the text goes to Util.handlePrintConversionException
                // instead of propagating directly.
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if ((_Customer) instanceof String) {
                try {
                    context.text(_Customer, "Customer");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                throw new org.xml.sax.SAXException("type mismatch error");
            }
        }
        context.endAttribute();
        // Same pattern as Customer: a null _System ends in the "type mismatch error" SAXException.
        context.startAttribute("", "System");
        if (_System instanceof String) {
            try {
                context.text(_System, "System");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if ((_System) instanceof String) {
                try {
                    context.text(_System, "System");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                throw new org.xml.sax.SAXException("type mismatch error");
            }
        }
        context.endAttribute();
        // Version has no type check; a BigInteger of 42 is printed as the text "42".
        context.startAttribute("", "Version");
        try {
            context.text(DatatypeConverter.printInteger(_Version), "Version");
        } catch (Exception e) {
            // Any exception from printInteger or from writing the text goes to the shared
            // print-conversion handler.
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
    }

    /**
     * Left empty, so this object declares no namespace URIs of its own.
     */
    public void serializeURIs(XMLSerializer context)
            throws org.xml.sax.SAXException
    {
    }

    public Class getPrimaryInterface() {
        return (com.galtarel.mak.fom.xml.IDSDataType.class);
    }

    /**
     * The grammar is deserialized only while the static field is null; every later call wraps the
     * cached grammar in a new REDocumentDeclaration.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    static {
        // The plain string types accept text as it is; the token types are the fallback checks
        // used when text must be whitespace-collapsed before storing.
        systemDatatype = com.sun.msv.datatype.xsd.StringType.theInstance;
        systemCollapsedDatatype = com.sun.msv.datatype.xsd.TokenType.theInstance;
        customerDatatype = com.sun.msv.datatype.xsd.StringType.theInstance;
        customerCollapsedDatatype = com.sun.msv.datatype.xsd.TokenType.theInstance;
    }

    /**
     * States follow the three attributes in order: 0 waits for Customer, 1 takes its text, 2 waits
     * for its end, and states 3 to 5 and 6 to 8 do the same for System and Version. State 9 means
     * all three are done and hands every further event back to the parent handler.
     */
    public class Unmarshaller
            extends AbstractUnmarshallingEventHandlerImpl
    {

        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----------");
        }

        /**
         * Lets a caller start the handler at a given state instead of the one set by the public
         * constructor.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Exposes the enclosing instance, which is the object that the eatText methods fill.
         */
        public Object owner() {
            return (IDSDataTypeImpl.this);
        }

        /**
         * An element event in states 0, 3 or 6 means the expected attribute was not yet reported
         * through attribute events, so the handler looks it up in the context's pending
         * attributes.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
                throws org.xml.sax.SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Customer");
                        // When the attribute is pending, consuming it may move this handler on, so
                        // the same element event is passed again to whatever handler the context
                        // now reports as current and this call returns.
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx>= 0) {
                            // Version is read in one step: eatAttribute returns its text, eatText1
                            // parses it, and the loop goes round again in state 9 so the event
                            // then goes to the parent.
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        // All three attributes are done, so the element belongs to the parent
                        // handler.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return ;
                }
                // Reached when the expected attribute is not pending or the state has no case
                // here; the base class handles the event and the loop ends.
                super.enterElement(___uri, ___local, ___qname, __atts);
                break;
            }
        }

        /**
         * Whitespace is collapsed before parsing, so " 42 " becomes the BigInteger 42; text that
         * is not an integer is passed to handleParseConversionException and _Version is left
         * unchanged.
         */
        private void eatText1(String value)
                throws org.xml.sax.SAXException
        {
            try {
                _Version = DatatypeConverter.parseInteger(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Mirrors enterElement for the end of an element: the same pending-attribute lookups in
         * states 0, 3 and 6 and the same handover to the parent in state 9.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
                throws org.xml.sax.SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx>= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveElement(___uri, ___local, ___qname);
                break;
            }
        }

        /**
         * Names are compared with ==, so a match needs the event's name strings to be the same
         * interned instances as these literals, and the namespace must be the empty one.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
                throws org.xml.sax.SAXException
        {
            switch (state) {
                case  0 :
                    // Customer opening in state 0 moves to state 1, where handleText reads its
                    // value.
                    if (("Customer" == ___local)&&("" == ___uri)) {
                        state = 1;
                        return ;
                    }
                    break;
                case  3 :
                    if (("System" == ___local)&&("" == ___uri)) {
                        state = 4;
                        return ;
                    }
                    break;
                case  6 :
                    if (("Version" == ___local)&&("" == ___uri)) {
                        state = 7;
                        return ;
                    }
                    break;
                case  9 :
                    // Any attribute seen after Version has been read belongs to the parent.
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
            }
            // An attribute that does not match the current state goes to the base class.
            super.enterAttribute(___uri, ___local, ___qname);
        }

        /**
         * States 2, 5 and 8 close an attribute whose value has been read and advance to the next
         * wait state. States 0, 3 and 6 repeat the pending-attribute lookup used by the element
         * events.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
                throws org.xml.sax.SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  2 :
                        // End of Customer after its value was stored: the next step is to wait for
                        // System.
                        if (("Customer" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx>= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  5 :
                        if (("System" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx>= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  8 :
                        // End of Version ends the attribute sequence; state 9 sends every later
                        // event to the parent.
                        if (("Version" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case  9 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                break;
            }
        }

        /**
         * Text is the value of the attribute opened in state 1, 4 or 7. Any RuntimeException
         * raised while handling it is caught below and reported with the offending text.
         */
        public void handleText(String value)
                throws org.xml.sax.SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "Customer");
                            if (attIdx>= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            break;
                        case  1 :
                            // The value is kept exactly as given when it is valid as a plain
                            // string; otherwise, if it is valid as a token, it is kept
                            // whitespace-collapsed.
                            if (customerDatatype.isValid(value, context)) {
                                eatText4(value);
                                state = 2;
                            } else {
                                if (customerCollapsedDatatype.isValid(value, context)) {
                                    eatText5(value);
                                    state = 2;
                                }
                            }
                            // If the value passes neither check, nothing is stored and the state
                            // stays at 1.
                            break;
                        case  3 :
                            attIdx = context.getAttribute("", "System");
                            if (attIdx>= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            break;
                        case  4 :
                            // Same two-step check as Customer, writing _System and moving to state
                            // 5.
                            if (systemDatatype.isValid(value, context)) {
                                eatText2(value);
                                state = 5;
                            } else {
                                if (systemCollapsedDatatype.isValid(value, context)) {
                                    eatText3(value);
                                    state = 5;
                                }
                            }
                            break;
                        case  6 :
                            attIdx = context.getAttribute("", "Version");
                            if (attIdx>= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 9;
                                continue;
                            }
                            break;
                        case  7 :
                            // Version text is always passed to eatText1; a parse failure is
                            // reported there, and the state still moves to 8.
                            eatText1(value);
                            state = 8;
                            break;
                        case  9 :
                            revertToParentFromText(value);
                            return ;
                    }
                    // Text in a state with no case here, such as 2, 5 or 8, is dropped without
                    // calling the base class.
                    break;
                }
            } catch (RuntimeException e) {
                // Wraps runtime failures from the datatype checks or the eatText methods into the
                // base class's text-error handling.
                handleUnexpectedTextException(value, e);
            }
        }

        /**
         * Stores the System text unchanged; chosen when the text is valid as a plain string.
         */
        private void eatText2(String value)
                throws org.xml.sax.SAXException
        {
            try {
                _System = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores System after WhiteSpaceProcessor.collapse, which trims the text and reduces each
         * inner whitespace run to one space, so "  a   b " becomes "a b".
         */
        private void eatText3(String value)
                throws org.xml.sax.SAXException
        {
            try {
                _System = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores the Customer text unchanged; chosen when the text is valid as a plain string.
         */
        private void eatText4(String value)
                throws org.xml.sax.SAXException
        {
            try {
                _Customer = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores Customer whitespace-collapsed, used only when the plain string check failed but
         * the token check passed.
         */
        private void eatText5(String value)
                throws org.xml.sax.SAXException
        {
            try {
                _Customer = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

    }

}
