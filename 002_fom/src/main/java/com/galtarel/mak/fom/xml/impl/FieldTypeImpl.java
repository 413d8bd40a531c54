/*
 * Holds the seventeen attribute values of an XML element in fields, writes them back out as
 * attributes, and reads them in again through an event-driven state machine. Callers use the
 * getters and setters. serializeAttributes emits the attributes in a fixed order, and the inner
 * Unmarshaller expects that same order, storing each parsed value straight into the enclosing
 * instance's fields. EditCode, Name, Length, RecordFormat and Datatype are mandatory on both
 * sides: they are written unconditionally, and the state machine has no path that skips them.
 * createRawValidator wraps a grammar that is built once and then shared through a static field.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.FieldType;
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
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.unmarshaller.DatatypeDeserializer;

import java.math.BigInteger;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implements FieldType purely by field storage. The other interfaces give the binding runtime a
 * way to obtain an unmarshaller (createUnmarshaller), to serialize the object (serializeBody,
 * serializeAttributes, serializeURIs) and to get a validator (createRawValidator).
 */
public class FieldTypeImpl
    implements FieldType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Each underscore field holds the value of the attribute with the same name. Null means the
     * value was never set or never parsed, and for optional attributes serializeAttributes then
     * leaves the attribute out. Name, RecordFormat and Datatype are whitespace-collapsed when
     * parsed. EditCode, Description, Example and both indicator fields keep the text exactly as
     * read.
     */
    protected String _EditCode;
    /**
     * The BigInteger fields (_ReferenceVersion, _Decimals, _Length) are parsed from collapsed
     * text, so no fixed-width limit applies: a value of 99999999999999999999 is stored intact
     * where a long would overflow.
     */
    protected BigInteger _ReferenceVersion;
    /**
     * _ReferenceCustomer, _ReferenceFile, _OverriddenName, _ReferenceSystem, _ReferenceField and
     * _GeneralWord may hold either the raw text or its collapsed form. Which one depends on which
     * datatype check in handleText accepted the value.
     */
    protected String _ReferenceCustomer;
    protected BigInteger _Decimals;
    protected String _Example;
    protected String _ReferenceFile;
    protected String _Description;
    protected String _OverriddenName;
    protected String _Datatype;
    protected BigInteger _Length;
    protected String _GeneralWord;
    protected String _RecordFormat;
    protected String _ReferenceSystem;
    protected String _ReferenceField;
    /**
     * A null here reads back as "false" through the getter. serializeAttributes tests the field
     * itself, though, so an unset value produces no attribute at all instead of the default.
     */
    protected String _InvisibilityIndicators;
    protected String _Name;
    /**
     * Same pattern with the opposite default: null reads as "true" through the getter, yet nothing
     * is written while the field stays null.
     */
    protected String _VisibilityIndicators;
    public final static java.lang.Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);
    /**
     * Twelve datatype checkers arranged in six pairs, one pair for each attribute that accepts
     * either a string or a token form. Even numbers hold StringType and odd numbers hold
     * TokenType. handleText uses 0/1 for OverriddenName, 2/3 for ReferenceField, 4/5 for
     * ReferenceSystem, 6/7 for ReferenceCustomer, 8/9 for ReferenceFile and 10/11 for GeneralWord.
     */
    private static final Datatype ___dt0;
    private static final Datatype ___dt1;
    private static final Datatype ___dt2;
    private static final Datatype ___dt3;
    private static final Datatype ___dt4;
    private static final Datatype ___dt5;
    private static final Datatype ___dt6;
    private static final Datatype ___dt7;
    private static final Datatype ___dt8;
    private static final Datatype ___dt9;
    private static final Datatype ___dt10;
    private static final Datatype ___dt11;
    /**
     * Built on the first createRawValidator call and kept for the life of the class. Every
     * instance and every later validator shares it.
     */
    private static Grammar schemaFragment;

    static {
        // Assigned once at class load. Each slot points at the library's static checker instance,
        // so the pairs differ only in which of the two types they refer to.
        ___dt0 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt1 = com.sun.msv.datatype.xsd.TokenType.theInstance;
        ___dt2 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt3 = com.sun.msv.datatype.xsd.TokenType.theInstance;
        ___dt4 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt5 = com.sun.msv.datatype.xsd.TokenType.theInstance;
        ___dt6 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt7 = com.sun.msv.datatype.xsd.TokenType.theInstance;
        ___dt8 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt9 = com.sun.msv.datatype.xsd.TokenType.theInstance;
        ___dt10 = com.sun.msv.datatype.xsd.StringType.theInstance;
        ___dt11 = com.sun.msv.datatype.xsd.TokenType.theInstance;
    }

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return FieldType.class;
    }

    /**
     * These accessors neither validate nor copy their values. The only getters that substitute a
     * default are the two indicator getters further down.
     */
    public String getEditCode() {
        return _EditCode;
    }

    /**
     * No checks are made here. EditCode is emitted unconditionally by serializeAttributes, so it
     * should be set before the object is serialized.
     */
    public void setEditCode(String value) {
        _EditCode = value;
    }

    public BigInteger getReferenceVersion() {
        return _ReferenceVersion;
    }

    /**
     * Neither sign nor range is checked: a negative value is stored and later printed as it is by
     * DatatypeConverter.printInteger.
     */
    public void setReferenceVersion(BigInteger value) {
        _ReferenceVersion = value;
    }

    public String getReferenceCustomer() {
        return _ReferenceCustomer;
    }

    public void setReferenceCustomer(String value) {
        _ReferenceCustomer = value;
    }

    public BigInteger getDecimals() {
        return _Decimals;
    }

    /**
     * Optional on output: a null Decimals simply leaves the attribute out of serializeAttributes.
     */
    public void setDecimals(BigInteger value) {
        _Decimals = value;
    }

    public String getExample() {
        return _Example;
    }

    public void setExample(String value) {
        _Example = value;
    }

    public String getReferenceFile() {
        return _ReferenceFile;
    }

    public void setReferenceFile(String value) {
        _ReferenceFile = value;
    }

    public String getDescription() {
        return _Description;
    }

    public void setDescription(String value) {
        _Description = value;
    }

    public String getOverriddenName() {
        return _OverriddenName;
    }

    public void setOverriddenName(String value) {
        _OverriddenName = value;
    }

    public String getDatatype() {
        return _Datatype;
    }

    public void setDatatype(String value) {
        _Datatype = value;
    }

    public BigInteger getLength() {
        return _Length;
    }

    /**
     * Unlike Decimals and ReferenceVersion, Length is written unconditionally by
     * serializeAttributes, so it is one of the five values that must be set before serializing.
     */
    public void setLength(BigInteger value) {
        _Length = value;
    }

    public String getGeneralWord() {
        return _GeneralWord;
    }

    public void setGeneralWord(String value) {
        _GeneralWord = value;
    }

    public String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(String value) {
        _RecordFormat = value;
    }

    public String getReferenceSystem() {
        return _ReferenceSystem;
    }

    public void setReferenceSystem(String value) {
        _ReferenceSystem = value;
    }

    public String getReferenceField() {
        return _ReferenceField;
    }

    public void setReferenceField(String value) {
        _ReferenceField = value;
    }

    public String getInvisibilityIndicators() {
        // Falls back to "false" when the attribute was absent or never set. Any stored value is
        // returned unchanged, even text other than true or false, or text with surrounding spaces.
        if (_InvisibilityIndicators == null) {
            return "false";
        }
        return _InvisibilityIndicators;
    }

    public void setInvisibilityIndicators(String value) {
        _InvisibilityIndicators = value;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    public String getVisibilityIndicators() {
        // Falls back to "true" when the field is null. Otherwise the stored text is returned
        // exactly as it was parsed or set.
        if (_VisibilityIndicators == null) {
            return "true";
        }
        return _VisibilityIndicators;
    }

    public void setVisibilityIndicators(String value) {
        _VisibilityIndicators = value;
    }

    /**
     * Each call builds a new inner Unmarshaller tied to this instance, so every value it parses is
     * written into this object's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new FieldTypeImpl.Unmarshaller(context);
    }

    /**
     * Every value travels as an attribute, so there is no element content to write.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Writes the attributes in the exact order the Unmarshaller's state chain expects them, from
     * ReferenceField through to Datatype. Optional attributes are skipped when their field is
     * null. A conversion exception is passed to Util.handlePrintConversionException, and if that
     * returns normally, endAttribute still runs, so each startAttribute stays paired with its end.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        // ReferenceField is written exactly as stored. Whether it was kept raw or collapsed on
        // input makes no difference here.
        if (_ReferenceField!= null) {
            context.startAttribute("", "ReferenceField");
            if ((_ReferenceField instanceof String)) {
                try {
                    context.text(((String) _ReferenceField), "ReferenceField");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_ReferenceField instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _ReferenceField), "ReferenceField");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        // ReferenceFile follows in the same way and is omitted when null.
        if (_ReferenceFile!= null) {
            context.startAttribute("", "ReferenceFile");
            if ((_ReferenceFile instanceof String)) {
                try {
                    context.text(((String) _ReferenceFile), "ReferenceFile");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_ReferenceFile instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _ReferenceFile), "ReferenceFile");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        // Written even when _EditCode is null. The Unmarshaller likewise has no way to skip
        // EditCode, so a round trip needs it present.
        context.startAttribute("", "EditCode");
        try {
            context.text(((String) _EditCode), "EditCode");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // The field, not the getter, decides here: a null value omits the attribute rather than
        // writing the "false" default.
        if (_InvisibilityIndicators!= null) {
            context.startAttribute("", "InvisibilityIndicators");
            try {
                context.text(((String) _InvisibilityIndicators), "InvisibilityIndicators");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        // Name is written as stored. Whitespace is collapsed only when parsing, so a value given
        // to setName with runs of spaces goes out with those spaces.
        context.startAttribute("", "Name");
        try {
            context.text(((String) _Name), "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // OverriddenName, Description and ReferenceCustomer come next, each written only when
        // non-null.
        if (_OverriddenName!= null) {
            context.startAttribute("", "OverriddenName");
            if ((_OverriddenName instanceof String)) {
                try {
                    context.text(((String) _OverriddenName), "OverriddenName");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_OverriddenName instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _OverriddenName), "OverriddenName");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(((String) _Description), "Description");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_ReferenceCustomer!= null) {
            context.startAttribute("", "ReferenceCustomer");
            if ((_ReferenceCustomer instanceof String)) {
                try {
                    context.text(((String) _ReferenceCustomer), "ReferenceCustomer");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_ReferenceCustomer instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _ReferenceCustomer), "ReferenceCustomer");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        // printInteger renders the BigInteger in decimal, so 12 becomes "12". Like EditCode, this
        // attribute is emitted unconditionally.
        context.startAttribute("", "Length");
        try {
            context.text(javax.xml.bind.DatatypeConverter.printInteger(_Length), "Length");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // Same rule as the invisibility flag: a null field means no attribute is written, not the
        // "true" default.
        if (_VisibilityIndicators!= null) {
            context.startAttribute("", "VisibilityIndicators");
            try {
                context.text(((String) _VisibilityIndicators), "VisibilityIndicators");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        // Decimals and ReferenceVersion use the same integer conversion as Length, but only when
        // they are non-null.
        if (_Decimals!= null) {
            context.startAttribute("", "Decimals");
            try {
                context.text(javax.xml.bind.DatatypeConverter.printInteger(_Decimals), "Decimals");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_GeneralWord!= null) {
            context.startAttribute("", "GeneralWord");
            if ((_GeneralWord instanceof String)) {
                try {
                    context.text(((String) _GeneralWord), "GeneralWord");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_GeneralWord instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _GeneralWord), "GeneralWord");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        if (_Example!= null) {
            context.startAttribute("", "Example");
            try {
                context.text(((String) _Example), "Example");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        // A ReferenceVersion of, say, 3 is written as the text "3".
        if (_ReferenceVersion!= null) {
            context.startAttribute("", "ReferenceVersion");
            try {
                context.text(javax.xml.bind.DatatypeConverter.printInteger(_ReferenceVersion), "ReferenceVersion");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_ReferenceSystem!= null) {
            context.startAttribute("", "ReferenceSystem");
            if ((_ReferenceSystem instanceof String)) {
                try {
                    context.text(((String) _ReferenceSystem), "ReferenceSystem");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            } else {
                if (!(_ReferenceSystem instanceof String)) {
                    throw new SAXException("type mismatch error");
                }
                try {
                    context.text(((String) _ReferenceSystem), "ReferenceSystem");
                } catch (Exception e) {
                    Util.handlePrintConversionException(this, e, context);
                }
            }
            context.endAttribute();
        }
        // RecordFormat and Datatype close the sequence, and both are written unconditionally. They
        // match states 45 and 48, where the Unmarshaller requires them.
        context.startAttribute("", "RecordFormat");
        try {
            context.text(((String) _RecordFormat), "RecordFormat");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Datatype");
        try {
            context.text(((String) _Datatype), "Datatype");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
    }

    /**
     * All attributes are started with an empty namespace URI, so there are no namespace
     * declarations to write.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Returns the same interface as PRIMARY_INTERFACE_CLASS: FieldType.
     */
    public Class getPrimaryInterface() {
        return (com.galtarel.mak.fom.xml.FieldType.class);
    }

    /**
     * The grammar is deserialized once and cached in schemaFragment. Each call wraps that shared
     * grammar in a new REDocumentDeclaration.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize(
"");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * Event-driven reader for the element's attributes. The inherited int state walks a chain from
     * 0 to 51, with three states per attribute in serialization order: the base state (0, 3, …,
     * 48) looks for the attribute, base+1 waits for its text, and base+2 waits for its end.
     * Reaching 51 means all seventeen slots have been passed, and the next event is handed on to
     * the parent.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        /**
         * The context passed here is kept by the base class as the context field that every
         * handler below uses for attribute lookup and dispatch.
         */
        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----------------------------------------------------");
        }

        /**
         * Lets a handler start partway along the chain; for example, a startState of 12 begins by
         * looking for Name. The other constructor runs first, so this assignment replaces whatever
         * state it left.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * The enclosing FieldTypeImpl, which is the object whose fields the eatText methods fill.
         */
        public Object owner() {
            return (com.galtarel.mak.fom.xml.impl.FieldTypeImpl.this);
        }

        /**
         * On an element start, any attributes still pending are read from the context's attribute
         * set, and absent optional ones are skipped, until state 51 is reached. Trace with only
         * the five required attributes: 0→3→6 (EditCode)→9→12 (Name)→15→18→21→24
         * (Length)→27→30→33→36→39→42→45 (RecordFormat)→48 (Datatype)→51, then revert.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        // getAttribute returns a negative index when the attribute is absent. For
                        // this optional attribute that just moves on to state 3.
                        attIdx = context.getAttribute("", "ReferenceField");
                        if (attIdx >= 0) {
                            // Unlike the plain attributes, ReferenceField is not read with
                            // eatAttribute. It is consumed through the context, and this event is
                            // re-sent to whichever handler is now current, so its text is taken in
                            // handleText state 1, where the string and token forms are chosen.
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        // ReferenceFile uses the same consume-and-redispatch path, and its text is
                        // handled in state 4.
                        attIdx = context.getAttribute("", "ReferenceFile");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 6;
                        continue;
                    case  6 :
                        // EditCode is required. When it is absent, the switch breaks and the event
                        // goes to super.enterElement instead of advancing.
                        attIdx = context.getAttribute("", "EditCode");
                        if (attIdx >= 0) {
                            // eatAttribute yields the attribute's text, and eatText4 stores it
                            // unchanged.
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        // Optional: the next state is 12 whether or not the attribute is present.
                        // The only difference is whether _InvisibilityIndicators gets a value.
                        attIdx = context.getAttribute("", "InvisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  12 :
                        // Name is required like EditCode. eatText6 collapses its whitespace before
                        // storing, so "  A   B " is stored as "A B".
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText6(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  15 :
                        attIdx = context.getAttribute("", "OverriddenName");
                        // OverriddenName and ReferenceCustomer below use the
                        // consume-and-redispatch path, with their text handled in states 16 and
                        // 22.
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 18;
                        continue;
                    case  18 :
                        // Description is optional and is stored verbatim by eatText2.
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 21;
                            continue;
                        }
                        state = 21;
                        continue;
                    case  21 :
                        attIdx = context.getAttribute("", "ReferenceCustomer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 24;
                        continue;
                    case  24 :
                        // Length is required. eatText11 collapses and then parses the text, so "
                        // 42 " becomes BigInteger 42. Non-integer text goes to
                        // handleParseConversionException.
                        attIdx = context.getAttribute("", "Length");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText11(v);
                            state = 27;
                            continue;
                        }
                        break;
                    case  27 :
                        // VisibilityIndicators is optional and stored raw. When it is absent the
                        // field stays null, and the getter then reports "true".
                        attIdx = context.getAttribute("", "VisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText8(v);
                            state = 30;
                            continue;
                        }
                        state = 30;
                        continue;
                    case  30 :
                        // Decimals is optional and takes the same collapse-then-parse path as
                        // Length.
                        attIdx = context.getAttribute("", "Decimals");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText7(v);
                            state = 33;
                            continue;
                        }
                        state = 33;
                        continue;
                    case  33 :
                        // GeneralWord uses the consume-and-redispatch path, with its text handled
                        // in state 34.
                        attIdx = context.getAttribute("", "GeneralWord");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 36;
                        continue;
                    case  36 :
                        // Example is optional and kept verbatim. ReferenceVersion, in the next
                        // state, is optional and parsed as an integer.
                        attIdx = context.getAttribute("", "Example");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 39;
                            continue;
                        }
                        state = 39;
                        continue;
                    case  39 :
                        attIdx = context.getAttribute("", "ReferenceVersion");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 42;
                            continue;
                        }
                        state = 42;
                        continue;
                    case  42 :
                        // ReferenceSystem is the last of the string-or-token attributes, with its
                        // text handled in state 43.
                        attIdx = context.getAttribute("", "ReferenceSystem");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        state = 45;
                        continue;
                    case  45 :
                        // RecordFormat is required and whitespace-collapsed.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText9(v);
                            state = 48;
                            continue;
                        }
                        break;
                    case  48 :
                        // Datatype is the last required attribute. Reading it is the only way to
                        // reach state 51.
                        attIdx = context.getAttribute("", "Datatype");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText10(v);
                            state = 51;
                            continue;
                        }
                        break;
                    case  51 :
                        // All slots are done. The same event arguments go to
                        // revertToParentFromEnterElement so that the event is processed beyond
                        // this handler.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return ;
                }
                // Reached only through break: either a required attribute is missing, or the state
                // is one the switch has no case for, such as an in-attribute state. The base class
                // decides the outcome.
                super.enterElement(___uri, ___local, ___qname, __atts);
                return ;
            }
        }


        /**
         * ReferenceVersion text is collapsed and then parsed as an integer, so "\n 7 " becomes 7.
         * Any exception from parsing is passed to handleParseConversionException.
         */
        private void eatText1(String value)
            throws SAXException
        {
            try {
                _ReferenceVersion = javax.xml.bind.DatatypeConverter.parseInteger(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Description is kept exactly as given, including leading and trailing whitespace.
         */
        private void eatText2(String value)
            throws SAXException
        {
            try {
                _Description = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Example is also stored without any whitespace processing.
         */
        private void eatText3(String value)
            throws SAXException
        {
            try {
                _Example = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * EditCode is not collapsed either, so a value written back out is the same text that was
         * read.
         */
        private void eatText4(String value)
            throws SAXException
        {
            try {
                _EditCode = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stored raw: "true " with a trailing space stays that way, and getInvisibilityIndicators
         * returns it unchanged.
         */
        private void eatText5(String value)
            throws SAXException
        {
            try {
                _InvisibilityIndicators = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Among the attributes with a single datatype, only Name, RecordFormat and Datatype are
         * collapsed. All the others keep their text as given.
         */
        private void eatText6(String value)
            throws SAXException
        {
            try {
                _Name = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Decimals uses the same path as eatText1 and eatText11. A value such as "2.5" is not an
         * integer, so it ends in handleParseConversionException and the field keeps its previous
         * value.
         */
        private void eatText7(String value)
            throws SAXException
        {
            try {
                _Decimals = javax.xml.bind.DatatypeConverter.parseInteger(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * VisibilityIndicators is stored raw, the same way as the invisibility flag.
         */
        private void eatText8(String value)
            throws SAXException
        {
            try {
                _VisibilityIndicators = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * RecordFormat: the collapse trims the ends and shrinks internal runs of whitespace to one
         * space.
         */
        private void eatText9(String value)
            throws SAXException
        {
            try {
                _RecordFormat = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Datatype is collapsed the same way. Storing it is what moves the callers to state 51.
         */
        private void eatText10(String value)
            throws SAXException
        {
            try {
                _Datatype = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Length is collapsed and then parsed, with no bound on size or sign.
         */
        private void eatText11(String value)
            throws SAXException
        {
            try {
                _Length = javax.xml.bind.DatatypeConverter.parseInteger(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Walks the same chain as enterElement, but for an element end. Pending attributes are
         * read from the context before the end event is released. Even with only the five required
         * attributes present, every optional state is passed through on the way to 51, where
         * revertToParentFromLeaveElement receives the end event.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        // An optional attribute that is present is handed off through the context,
                        // and the end event is re-sent to the current handler. An absent one moves
                        // on to state 3.
                        attIdx = context.getAttribute("", "ReferenceField");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        attIdx = context.getAttribute("", "ReferenceFile");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 6;
                        continue;
                    case  6 :
                        // A missing EditCode breaks to super.leaveElement here as well, just as in
                        // enterElement.
                        attIdx = context.getAttribute("", "EditCode");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "InvisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  12 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText6(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  15 :
                        attIdx = context.getAttribute("", "OverriddenName");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 18;
                        continue;
                    case  18 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 21;
                            continue;
                        }
                        state = 21;
                        continue;
                    case  21 :
                        attIdx = context.getAttribute("", "ReferenceCustomer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 24;
                        continue;
                    case  24 :
                        // The Length requirement holds for element ends too: without it the chain
                        // stops at 24.
                        attIdx = context.getAttribute("", "Length");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText11(v);
                            state = 27;
                            continue;
                        }
                        break;
                    case  27 :
                        attIdx = context.getAttribute("", "VisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText8(v);
                            state = 30;
                            continue;
                        }
                        state = 30;
                        continue;
                    case  30 :
                        attIdx = context.getAttribute("", "Decimals");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText7(v);
                            state = 33;
                            continue;
                        }
                        state = 33;
                        continue;
                    case  33 :
                        attIdx = context.getAttribute("", "GeneralWord");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 36;
                        continue;
                    case  36 :
                        attIdx = context.getAttribute("", "Example");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 39;
                            continue;
                        }
                        state = 39;
                        continue;
                    case  39 :
                        attIdx = context.getAttribute("", "ReferenceVersion");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 42;
                            continue;
                        }
                        state = 42;
                        continue;
                    case  42 :
                        attIdx = context.getAttribute("", "ReferenceSystem");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 45;
                        continue;
                    case  45 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText9(v);
                            state = 48;
                            continue;
                        }
                        break;
                    case  48 :
                        attIdx = context.getAttribute("", "Datatype");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText10(v);
                            state = 51;
                            continue;
                        }
                        break;
                    // Only a completed chain releases the end event to the parent.
                    case  51 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * Responds to attribute-start events rather than reading from the context's attribute
         * list. In each base state it checks whether the arriving attribute is the one that slot
         * expects; on a match it moves to base+1 to wait for the text. A non-matching name skips
         * optional slots and keeps checking, but at a required slot it breaks to the base class.
         * Example: in state 9, an arriving Name fails the InvisibilityIndicators test, moves to
         * 12, matches Name and leaves the state at 13.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while (true) {
                switch (state) {
                    case  0 :
                        // A match moves to 1, the state in which handleText chooses between the
                        // string and token forms for ReferenceField.
                        if (("ReferenceField" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return ;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        if (("ReferenceFile" == ___local)&&("" == ___uri)) {
                            state = 4;
                            return ;
                        }
                        state = 6;
                        continue;
                    case  6 :
                        // EditCode must be the attribute that arrives at this point. Any other
                        // name breaks to super.enterAttribute.
                        if (("EditCode" == ___local)&&("" == ___uri)) {
                            state = 7;
                            return ;
                        }
                        break;
                    case  9 :
                        if (("InvisibilityIndicators" == ___local)&&("" == ___uri)) {
                            state = 10;
                            return ;
                        }
                        state = 12;
                        continue;
                    case  12 :
                        // Name is required the same way. State 13 then takes its text.
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 13;
                            return ;
                        }
                        break;
                    case  15 :
                        if (("OverriddenName" == ___local)&&("" == ___uri)) {
                            state = 16;
                            return ;
                        }
                        state = 18;
                        continue;
                    case  18 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 19;
                            return ;
                        }
                        state = 21;
                        continue;
                    case  21 :
                        if (("ReferenceCustomer" == ___local)&&("" == ___uri)) {
                            state = 22;
                            return ;
                        }
                        state = 24;
                        continue;
                    case  24 :
                        // Length is required, and state 25 will parse its text as an integer.
                        if (("Length" == ___local)&&("" == ___uri)) {
                            state = 25;
                            return ;
                        }
                        break;
                    case  27 :
                        if (("VisibilityIndicators" == ___local)&&("" == ___uri)) {
                            state = 28;
                            return ;
                        }
                        state = 30;
                        continue;
                    case  30 :
                        if (("Decimals" == ___local)&&("" == ___uri)) {
                            state = 31;
                            return ;
                        }
                        state = 33;
                        continue;
                    case  33 :
                        if (("GeneralWord" == ___local)&&("" == ___uri)) {
                            state = 34;
                            return ;
                        }
                        state = 36;
                        continue;
                    case  36 :
                        if (("Example" == ___local)&&("" == ___uri)) {
                            state = 37;
                            return ;
                        }
                        state = 39;
                        continue;
                    case  39 :
                        if (("ReferenceVersion" == ___local)&&("" == ___uri)) {
                            state = 40;
                            return ;
                        }
                        state = 42;
                        continue;
                    case  42 :
                        if (("ReferenceSystem" == ___local)&&("" == ___uri)) {
                            state = 43;
                            return ;
                        }
                        state = 45;
                        continue;
                    case  45 :
                        // RecordFormat and Datatype, below, are the last two required slots. A
                        // different name at either one goes to the base class.
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 46;
                            return ;
                        }
                        break;
                    case  48 :
                        if (("Datatype" == ___local)&&("" == ___uri)) {
                            state = 49;
                            return ;
                        }
                        break;
                    // Once past Datatype, any further attribute start is passed back to the parent
                    // handler.
                    case  51 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return ;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * Handles two kinds of state. Base states (0, 3, …, 48) read pending attributes from the
         * context, as enterElement does. Closing states (2, 5, …, 50) follow an attribute whose
         * text has been handled: a leaveAttribute with the matching name moves to the next base
         * state and returns, so 14 with Name moves to 15. A different name breaks to the base
         * class.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "ReferenceField");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 3;
                        continue;
                    case  2 :
                        // Ends ReferenceField. State 3 then starts looking for ReferenceFile.
                        if (("ReferenceField" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "ReferenceFile");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 6;
                        continue;
                    case  5 :
                        if (("ReferenceFile" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "EditCode");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 9;
                            continue;
                        }
                        break;
                    case  8 :
                        // Ends EditCode. From 9 the next event checks for the optional
                        // invisibility flag.
                        if (("EditCode" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "InvisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  11 :
                        if (("InvisibilityIndicators" == ___local)&&("" == ___uri)) {
                            state = 12;
                            return ;
                        }
                        break;
                    case  12 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText6(v);
                            state = 15;
                            continue;
                        }
                        break;
                    case  14 :
                        // Ends Name and moves on to the optional OverriddenName slot at 15.
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 15;
                            return ;
                        }
                        break;
                    case  15 :
                        attIdx = context.getAttribute("", "OverriddenName");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 18;
                        continue;
                    case  17 :
                        if (("OverriddenName" == ___local)&&("" == ___uri)) {
                            state = 18;
                            return ;
                        }
                        break;
                    case  18 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 21;
                            continue;
                        }
                        state = 21;
                        continue;
                    case  20 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 21;
                            return ;
                        }
                        break;
                    case  21 :
                        attIdx = context.getAttribute("", "ReferenceCustomer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 24;
                        continue;
                    case  23 :
                        if (("ReferenceCustomer" == ___local)&&("" == ___uri)) {
                            state = 24;
                            return ;
                        }
                        break;
                    case  24 :
                        attIdx = context.getAttribute("", "Length");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText11(v);
                            state = 27;
                            continue;
                        }
                        break;
                    case  26 :
                        // Ends Length and moves on to the optional attributes from 27 onward.
                        if (("Length" == ___local)&&("" == ___uri)) {
                            state = 27;
                            return ;
                        }
                        break;
                    case  27 :
                        attIdx = context.getAttribute("", "VisibilityIndicators");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText8(v);
                            state = 30;
                            continue;
                        }
                        state = 30;
                        continue;
                    case  29 :
                        if (("VisibilityIndicators" == ___local)&&("" == ___uri)) {
                            state = 30;
                            return ;
                        }
                        break;
                    case  30 :
                        attIdx = context.getAttribute("", "Decimals");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText7(v);
                            state = 33;
                            continue;
                        }
                        state = 33;
                        continue;
                    case  32 :
                        if (("Decimals" == ___local)&&("" == ___uri)) {
                            state = 33;
                            return ;
                        }
                        break;
                    case  33 :
                        attIdx = context.getAttribute("", "GeneralWord");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 36;
                        continue;
                    case  35 :
                        if (("GeneralWord" == ___local)&&("" == ___uri)) {
                            state = 36;
                            return ;
                        }
                        break;
                    case  36 :
                        attIdx = context.getAttribute("", "Example");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 39;
                            continue;
                        }
                        state = 39;
                        continue;
                    case  38 :
                        if (("Example" == ___local)&&("" == ___uri)) {
                            state = 39;
                            return ;
                        }
                        break;
                    case  39 :
                        attIdx = context.getAttribute("", "ReferenceVersion");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 42;
                            continue;
                        }
                        state = 42;
                        continue;
                    case  41 :
                        if (("ReferenceVersion" == ___local)&&("" == ___uri)) {
                            state = 42;
                            return ;
                        }
                        break;
                    case  42 :
                        attIdx = context.getAttribute("", "ReferenceSystem");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        state = 45;
                        continue;
                    case  44 :
                        if (("ReferenceSystem" == ___local)&&("" == ___uri)) {
                            state = 45;
                            return ;
                        }
                        break;
                    case  45 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText9(v);
                            state = 48;
                            continue;
                        }
                        break;
                    case  47 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            state = 48;
                            return ;
                        }
                        break;
                    case  48 :
                        attIdx = context.getAttribute("", "Datatype");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText10(v);
                            state = 51;
                            continue;
                        }
                        break;
                    case  50 :
                        // Ends Datatype. State 51 means the next event of any kind reverts to the
                        // parent.
                        if (("Datatype" == ___local)&&("" == ___uri)) {
                            state = 51;
                            return ;
                        }
                        break;
                    case  51 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * Text fills whichever attribute the state marks as open. In the plain in-attribute states
         * (7, 10, 13, …, 49), the text goes straight to that attribute's eatText method, and the
         * state moves to base+2 to wait for the attribute's end. Base states read pending
         * attributes from the context as elsewhere. A RuntimeException raised anywhere in the loop
         * is caught and reported together with the text.
         */
        public void handleText(String value)
            throws SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "ReferenceField");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                // For a present ReferenceField, the text is forwarded to whichever
                                // handler is current, not stored here.
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 3;
                            continue;
                        case  1 :
                            // ReferenceField accepts either datatype. The string check runs first,
                            // so the collapsing token branch (eatText15) is used only when the
                            // string check rejects the value. If neither accepts it, the text is
                            // dropped and the state stays at 1.
                            if (___dt2 .isValid(value, context)) {
                                eatText14(value);
                                state = 2;
                                return ;
                            }
                            if (___dt3 .isValid(value, context)) {
                                eatText15(value);
                                state = 2;
                                return ;
                            }
                            return ;
                        case  3 :
                            attIdx = context.getAttribute("", "ReferenceFile");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 6;
                            continue;
                        case  4 :
                            // ReferenceFile follows the same two-step check, using checkers 8 and
                            // 9.
                            if (___dt8 .isValid(value, context)) {
                                eatText20(value);
                                state = 5;
                                return ;
                            }
                            if (___dt9 .isValid(value, context)) {
                                eatText21(value);
                                state = 5;
                                return ;
                            }
                            return ;
                        case  6 :
                            attIdx = context.getAttribute("", "EditCode");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText4(v);
                                state = 9;
                                continue;
                            }
                            // Unlike enterElement, a missing required attribute here returns
                            // without calling the base class, and the state is left at 6.
                            return ;
                        case  7 :
                            // Inside EditCode: the text is stored, and state 8 then waits for
                            // leaveAttribute.
                            eatText4(value);
                            state = 8;
                            return ;
                        case  9 :
                            attIdx = context.getAttribute("", "InvisibilityIndicators");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText5(v);
                                state = 12;
                                continue;
                            }
                            state = 12;
                            continue;
                        case  10 :
                            // Inside InvisibilityIndicators: the text is stored raw, and state 11
                            // waits for the attribute's end.
                            eatText5(value);
                            state = 11;
                            return ;
                        case  12 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText6(v);
                                state = 15;
                                continue;
                            }
                            return ;
                        case  13 :
                            // Inside Name: the text is stored collapsed, and state 14 waits for
                            // the end.
                            eatText6(value);
                            state = 14;
                            return ;
                        case  15 :
                            attIdx = context.getAttribute("", "OverriddenName");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 18;
                            continue;
                        case  16 :
                            // OverriddenName is stored raw through eatText12 when the string check
                            // accepts it, and collapsed through eatText13 otherwise, provided the
                            // token check accepts it.
                            if (___dt0 .isValid(value, context)) {
                                eatText12(value);
                                state = 17;
                                return ;
                            }
                            if (___dt1 .isValid(value, context)) {
                                eatText13(value);
                                state = 17;
                                return ;
                            }
                            return ;
                        case  18 :
                            attIdx = context.getAttribute("", "Description");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 21;
                                continue;
                            }
                            state = 21;
                            continue;
                        case  19 :
                            eatText2(value);
                            state = 20;
                            return ;
                        case  21 :
                            attIdx = context.getAttribute("", "ReferenceCustomer");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 24;
                            continue;
                        case  22 :
                            // ReferenceCustomer uses checkers 6 and 7, in the same order: string
                            // first, then token.
                            if (___dt6 .isValid(value, context)) {
                                eatText18(value);
                                state = 23;
                                return ;
                            }
                            if (___dt7 .isValid(value, context)) {
                                eatText19(value);
                                state = 23;
                                return ;
                            }
                            return ;
                        case  24 :
                            attIdx = context.getAttribute("", "Length");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText11(v);
                                state = 27;
                                continue;
                            }
                            return ;
                        case  25 :
                            // Inside Length: the text is parsed to BigInteger, and state 26 waits
                            // for the end.
                            eatText11(value);
                            state = 26;
                            return ;
                        case  27 :
                            attIdx = context.getAttribute("", "VisibilityIndicators");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText8(v);
                                state = 30;
                                continue;
                            }
                            state = 30;
                            continue;
                        case  28 :
                            eatText8(value);
                            state = 29;
                            return ;
                        case  30 :
                            attIdx = context.getAttribute("", "Decimals");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText7(v);
                                state = 33;
                                continue;
                            }
                            state = 33;
                            continue;
                        case  31 :
                            // Inside Decimals: same integer parse, then state 32.
                            eatText7(value);
                            state = 32;
                            return ;
                        case  33 :
                            attIdx = context.getAttribute("", "GeneralWord");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 36;
                            continue;
                        case  34 :
                            // GeneralWord uses checkers 10 and 11. Text that neither accepts
                            // leaves the state at 34.
                            if (___dt10 .isValid(value, context)) {
                                eatText22(value);
                                state = 35;
                                return ;
                            }
                            if (___dt11 .isValid(value, context)) {
                                eatText23(value);
                                state = 35;
                                return ;
                            }
                            return ;
                        case  36 :
                            attIdx = context.getAttribute("", "Example");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 39;
                                continue;
                            }
                            state = 39;
                            continue;
                        case  37 :
                            eatText3(value);
                            state = 38;
                            return ;
                        case  39 :
                            attIdx = context.getAttribute("", "ReferenceVersion");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 42;
                                continue;
                            }
                            state = 42;
                            continue;
                        case  40 :
                            // Inside ReferenceVersion: integer parse, then state 41.
                            eatText1(value);
                            state = 41;
                            return ;
                        case  42 :
                            attIdx = context.getAttribute("", "ReferenceSystem");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            state = 45;
                            continue;
                        case  43 :
                            // ReferenceSystem uses checkers 4 and 5.
                            if (___dt4 .isValid(value, context)) {
                                eatText16(value);
                                state = 44;
                                return ;
                            }
                            if (___dt5 .isValid(value, context)) {
                                eatText17(value);
                                state = 44;
                                return ;
                            }
                            return ;
                        case  45 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText9(v);
                                state = 48;
                                continue;
                            }
                            return ;
                        case  46 :
                            // Inside RecordFormat: the text is collapsed, then state 47.
                            eatText9(value);
                            state = 47;
                            return ;
                        case  48 :
                            attIdx = context.getAttribute("", "Datatype");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText10(v);
                                state = 51;
                                continue;
                            }
                            return ;
                        case  49 :
                            // Inside Datatype: the text is collapsed, then state 50 waits for the
                            // final leaveAttribute.
                            eatText10(value);
                            state = 50;
                            return ;
                        case  51 :
                            // Text arriving after the chain is complete is passed back to the
                            // parent handler.
                            revertToParentFromText(value);
                            return ;
                    }
                    // States with no case, such as the closing states 2 or 8, ignore the text and
                    // keep their state.
                    return ;
                }
            } catch (RuntimeException e) {
                // Runtime exceptions raised while routing the text, for example from the datatype
                // checks or the context, are reported along with the text that caused them.
                handleUnexpectedTextException(value, e);
            }
        }

        /**
         * The raw form of OverriddenName, chosen when the string datatype accepted the text.
         */
        private void eatText12(String value)
            throws SAXException
        {
            try {
                _OverriddenName = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of OverriddenName, used only when the string check rejected the text
         * and the token check accepted it.
         */
        private void eatText13(String value)
            throws SAXException
        {
            try {
                _OverriddenName = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The raw form of ReferenceField, from the first branch of state 1.
         */
        private void eatText14(String value)
            throws SAXException
        {
            try {
                _ReferenceField = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of ReferenceField, from the token branch of state 1.
         */
        private void eatText15(String value)
            throws SAXException
        {
            try {
                _ReferenceField = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The raw form of ReferenceSystem, from state 43.
         */
        private void eatText16(String value)
            throws SAXException
        {
            try {
                _ReferenceSystem = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of ReferenceSystem, reached only after the string check has rejected
         * the text.
         */
        private void eatText17(String value)
            throws SAXException
        {
            try {
                _ReferenceSystem = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The raw form of ReferenceCustomer, from state 22.
         */
        private void eatText18(String value)
            throws SAXException
        {
            try {
                _ReferenceCustomer = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of ReferenceCustomer, from the token branch.
         */
        private void eatText19(String value)
            throws SAXException
        {
            try {
                _ReferenceCustomer = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The raw form of ReferenceFile, from state 4.
         */
        private void eatText20(String value)
            throws SAXException
        {
            try {
                _ReferenceFile = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of ReferenceFile, from the token branch.
         */
        private void eatText21(String value)
            throws SAXException
        {
            try {
                _ReferenceFile = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The raw form of GeneralWord, from state 34.
         */
        private void eatText22(String value)
            throws SAXException
        {
            try {
                _GeneralWord = value;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * The collapsed form of GeneralWord. Like the other collapsed variants, it runs only if
         * the string check declined the value.
         */
        private void eatText23(String value)
            throws SAXException
        {
            try {
                _GeneralWord = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

    }

}
