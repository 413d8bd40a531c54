/*
 * Maps an XML element's five attributes (System, RecordFormat, Customer, Version and Name) onto
 * Java properties, and both writes them out and reads them back in. Writing goes through
 * serializeAttributes, which emits the attributes in a fixed order; serializeBody and
 * serializeURIs emit nothing. Reading goes through the inner Unmarshaller, an event-driven state
 * machine that assigns straight into the outer instance's fields. Its states 0, 3, 6, 9 and 12
 * wait for each attribute in turn, the states between them track being inside an attribute and
 * after its text, and state 15 hands control back to the parent handler. Version goes through the
 * xsd integer conversions, and the other attributes are whitespace-collapsed on input unless
 * System or Customer passes the plain string datatype check.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.FieldHeadingType;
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

import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds the parsed attribute values and takes part in serialization, unmarshalling and validation
 * through the runtime interfaces it implements.
 */
public class FieldHeadingTypeImpl implements FieldHeadingType,JAXBObject,UnmarshallableObject,XMLSerializable,ValidatableObject {

    /**
     * BigInteger, so Version keeps any integer value the document holds, with no overflow.
     */
    protected BigInteger _Version;
    protected String _RecordFormat;
    protected String _Customer;
    protected String _Name;
    protected String _System;
    public final static Class version = (JAXBVersion.class);

    /**
     * Returns the same interface class as getPrimaryInterface.
     */
    private final static Class PRIMARY_INTERFACE_CLASS() {
        return FieldHeadingType.class;
    }

    public BigInteger getVersion() {
        return this._Version;
    }

    public void setVersion(BigInteger value) {
        this._Version = value;
    }

    public String getRecordFormat() {
        return this._RecordFormat;
    }

    public void setRecordFormat(String value) {
        this._RecordFormat = value;
    }

    public String getCustomer() {
        return this._Customer;
    }

    public void setCustomer(String value) {
        this._Customer = value;
    }

    public String getName() {
        return this._Name;
    }

    public void setName(String value) {
        this._Name = value;
    }

    public String getSystem() {
        return this._System;
    }

    public void setSystem(String value) {
        this._System = value;
    }

    /**
     * Each call builds a fresh handler bound to this instance, so the parsed values land in this
     * object's fields and not in a copy.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl.Unmarshaller(context);
    }

    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
    }

    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        // Attributes are written as System, RecordFormat, Customer, Version, Name, which is the
        // same order the Unmarshaller's states expect when reading.
        context.startAttribute("", "System");
        // A null _System fails both instanceof tests, so it ends in the "type mismatch error"
        // SAXException instead of an empty attribute; the same holds for _Customer below.
        if ((_System) instanceof String) {
            try {
                context.text(((String) _System), "System");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if ((_System) instanceof String) {
                try {
                    context.text(((String) _System), "System");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                throw new SAXException("type mismatch error");
            }
        }
        context.endAttribute();
        context.startAttribute("", "RecordFormat");
        // RecordFormat gets no type test, and any failure from context.text goes to
        // Util.handlePrintConversionException rather than straight to the caller.
        try {
            context.text(this._RecordFormat, "RecordFormat");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Customer");
        if ((_Customer) instanceof String) {
            try {
                context.text(((String) _Customer), "Customer");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
        } else {
            if ((_Customer) instanceof String) {
                try {
                    context.text(((String) _Customer), "Customer");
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
            // printInteger turns the BigInteger into its decimal lexical form; for example, 42 is
            // written as "42".
            context.text(DatatypeConverter.printInteger(this._Version), "Version");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Name");
        try {
            context.text(this._Name, "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    public Class getPrimaryInterface() {
        return FieldHeadingType.class;
    }

    /**
     * Builds the schema grammar on the first call only and caches it in the static field, so every
     * later call wraps the same Grammar in a new REDocumentDeclaration.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    /**
     * Static and filled lazily by createRawValidator, so all instances share one grammar.
     */
    private static Grammar schemaFragment;
    /**
     * ___dt0 and ___dt2 are string datatypes and ___dt1 and ___dt3 are token datatypes; handleText
     * tries them in that pairing to decide whether System and Customer text is stored as given or
     * collapsed.
     */
    private final static Datatype ___dt0 = com.sun.msv.datatype.xsd.StringType.theInstance;
    private final static Datatype ___dt1 = com.sun.msv.datatype.xsd.TokenType.theInstance;
    private final static Datatype ___dt2 = com.sun.msv.datatype.xsd.StringType.theInstance;
    private final static Datatype ___dt3 = com.sun.msv.datatype.xsd.TokenType.theInstance;

    /**
     * Inner handler that receives SAX-style events for one element and writes each value straight
     * into the enclosing FieldHeadingTypeImpl.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {

        public Unmarshaller(UnmarshallingContext context) {
            // The one-argument form leaves state as the base class sets it, while the protected
            // two-argument form below can resume at any given state.
            super(context, "----------------");
        }

        protected Unmarshaller(UnmarshallingContext context, int state) {
            this(context);
            this.state = state;
        }

        /**
         * Exposes the enclosing instance as the object this handler fills.
         */
        public Object owner() {
            return (com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl.this);
        }

        /**
         * Runs when a child element starts while the attributes may still be unread. Each waiting
         * state looks for its attribute among the context's pending attributes. Example: at state
         * 3 with RecordFormat present, eatText3 stores the collapsed value, state becomes 6 and
         * the loop continues, so Customer is checked in the same call.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            // System and Customer are not parsed here; the attribute is consumed
                            // through the context and the same event is then re-sent to whichever
                            // handler is current, so their values reach the datatype choice in
                            // handleText.
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        // The attribute is absent, so the loop exits and the event falls through
                        // to the base class's enterElement.
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  6 :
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
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  15 :
                        // State 15 means all five attributes have been read, so control and this
                        // event pass back to the parent handler.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return ;
                }
                break;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        /**
         * Collapses whitespace and then parses the text as an integer; for example, " 12 " becomes
         * "12" and then 12. Text such as "abc" makes parseInteger throw, and that goes to
         * handleParseConversionException.
         */
        private void eatText1(String v)
            throws SAXException
        {
            try {
                FieldHeadingTypeImpl.this._Version = DatatypeConverter.parseInteger(WhiteSpaceProcessor.collapse(v));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Collapse trims the ends and shrinks inner runs of whitespace to one space, so "  a   b "
         * is stored as "a b".
         */
        private void eatText2(String v)
            throws SAXException
        {
            try {
                FieldHeadingTypeImpl.this._Name = WhiteSpaceProcessor.collapse(v);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText3(String v)
            throws SAXException
        {
            try {
                FieldHeadingTypeImpl.this._RecordFormat = WhiteSpaceProcessor.collapse(v);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Follows the same attribute-draining steps as enterElement, but for an end tag, so an
         * element with no children still has its remaining attributes read before reaching state
         * 15.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  6 :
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
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  15 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return ;
                }
                break;
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        /**
         * Moves from a waiting state to its inside-attribute state (0→1, 3→4, 6→7, 9→10, 12→13)
         * only when the local name matches and the namespace is empty. The identity comparison
         * with == relies on the names arriving as interned strings.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  0 :
                    if (("System" == ___local)&&("" == ___uri)) {
                        state = 1;
                        return ;
                    }
                    break;
                case  3 :
                    if (("RecordFormat" == ___local)&&("" == ___uri)) {
                        state = 4;
                        return ;
                    }
                    break;
                case  6 :
                    if (("Customer" == ___local)&&("" == ___uri)) {
                        state = 7;
                        return ;
                    }
                    break;
                case  9 :
                    if (("Version" == ___local)&&("" == ___uri)) {
                        state = 10;
                        return ;
                    }
                    break;
                case  12 :
                    if (("Name" == ___local)&&("" == ___uri)) {
                        state = 13;
                        return ;
                    }
                    break;
                case  15 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
            }
            // Any attribute that does not match the current state goes to the base class handler.
            super.enterAttribute(___uri, ___local, ___qname);
        }

        /**
         * The after-text states 2, 5, 8, 11 and 14 close the matching attribute and move on to the
         * next waiting state. Tracing System: enterAttribute takes state 0 to 1, handleText takes
         * 1 to 2, and leaveAttribute takes 2 to 3.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "System");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  2 :
                        if (("System" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  5 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case  8 :
                        if (("Customer" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Version");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 12;
                            continue;
                        }
                        break;
                    case  11 :
                        if (("Version" == ___local)&&("" == ___uri)) {
                            state = 12;
                            return ;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  14 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 15;
                            return ;
                        }
                        break;
                    case  15 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return ;
                }
                break;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        /**
         * Text in a waiting state can only come from attributes still pending, and unlike the
         * element handlers this method returns quietly when the attribute is absent. Text in an
         * inside-attribute state (1, 4, 7, 10 or 13) is the attribute's value.
         */
        public void handleText(String value)
            throws SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "System");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            // When no System attribute is pending, the text is dropped without an
                            // error and state stays 0.
                            return ;
                        case  1 :
                            // System text is tried against ___dt0 first and stored unchanged. Only
                            // if that check rejects it is ___dt1 tried, and then the value is
                            // collapsed. If neither accepts it, nothing is stored and state stays
                            // 1.
                            if (___dt0 .isValid(value, context)) {
                                eatText4(value);
                                state = 2;
                                return ;
                            }
                            if (___dt1 .isValid(value, context)) {
                                eatText5(value);
                                state = 2;
                                return ;
                            }
                            return ;
                        case  3 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 6;
                                continue;
                            }
                            return ;
                        case  4 :
                            // RecordFormat text is stored with no datatype check, and the state
                            // moves to 5 to wait for leaveAttribute.
                            eatText3(value);
                            state = 5;
                            return ;
                        case  6 :
                            attIdx = context.getAttribute("", "Customer");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            return ;
                        case  7 :
                            // Customer follows the same two-step choice as System, using ___dt2
                            // and then ___dt3.
                            if (___dt2 .isValid(value, context)) {
                                eatText6(value);
                                state = 8;
                                return ;
                            }
                            if (___dt3 .isValid(value, context)) {
                                eatText7(value);
                                state = 8;
                                return ;
                            }
                            return ;
                        case  9 :
                            attIdx = context.getAttribute("", "Version");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 12;
                                continue;
                            }
                            return ;
                        case  10 :
                            // Version text is parsed as an integer by eatText1, which also handles
                            // conversion errors.
                            eatText1(value);
                            state = 11;
                            return ;
                        case  12 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 15;
                                continue;
                            }
                            return ;
                        case  13 :
                            eatText2(value);
                            state = 14;
                            return ;
                        case  15 :
                            // After handing the text to the parent, control falls through to the
                            // default return.
                            revertToParentFromText(value);
                        default :
                            return ;
                    }
                }
            } catch (RuntimeException e) {
                // A RuntimeException thrown anywhere in the state machine is reported together
                // with the text that caused it.
                handleUnexpectedTextException(value, e);
            }
        }

        private void eatText4(String v)
            throws SAXException
        {
            try {
                // The value is kept exactly as received, with no whitespace processing, because
                // the string datatype accepted it.
                FieldHeadingTypeImpl.this._System = v;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText5(String v)
            throws SAXException
        {
            try {
                // Reached only when the string check failed and the token check passed, so the
                // stored System value is the collapsed form.
                FieldHeadingTypeImpl.this._System = WhiteSpaceProcessor.collapse(v);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText6(String v)
            throws SAXException
        {
            try {
                // The Customer value is stored as received, matching eatText4's handling of
                // System.
                FieldHeadingTypeImpl.this._Customer = v;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText7(String v)
            throws SAXException
        {
            try {
                // The collapsed form is stored only when the token datatype check was the one that
                // accepted the Customer text.
                FieldHeadingTypeImpl.this._Customer = WhiteSpaceProcessor.collapse(v);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

    }

}
