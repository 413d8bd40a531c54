/*
 * Maps a BaseType value to and from XML. Four fields hold the Type and IDSDBVersion attributes and
 * the IDSData and OutDatas child objects, and plain accessors read and write them.
 * serializeAttributes and serializeBody write the fields through an XMLSerializer, skipping null
 * attributes and a null IDSData, while createRawValidator supplies a grammar-backed validator. The
 * inner Unmarshaller rebuilds the fields from SAX events. A numbered state walks from the Type
 * attribute to the IDSDBVersion attribute, then the IDSData wrapper element, then the OutDatas
 * element, hands each child object to its own spawned handler, and gives control back to the
 * parent handler in state 12.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.BaseType;
import com.galtarel.mak.fom.xml.IDSDataType;
import com.galtarel.mak.fom.xml.OutDatasType;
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

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BaseTypeImpl implements BaseType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Set from the Type attribute by eatText1; when null, serializeAttributes leaves the attribute
     * out.
     */
    protected String _Type;
    /**
     * Parsed from the second attribute by eatText2, and written back there only when non-null.
     */
    protected BigDecimal _IDSDBVersion;
    /**
     * Filled by the OutDatasTypeImpl handler spawned in state 10; serializeBody writes the
     * OutDatas element without testing this field.
     */
    protected OutDatasType _OutDatas;
    /**
     * Filled by the IDSDataTypeImpl handler spawned when the Customer attribute arrives in state
     * 7; serializeBody writes its wrapper element only when this is non-null.
     */
    protected IDSDataType _IDSData;
    public final static Class version = JAXBVersion.class;

    /**
     * Returns the same interface as getPrimaryInterface.
     */
    private static final Class PRIMARY_INTERFACE_CLASS() {
        return BaseType.class;
    }

    public String getType() {
        return _Type;
    }

    public void setType(String value) {
        _Type = value;
    }

    public BigDecimal getIDSDBVersion() {
        return _IDSDBVersion;
    }

    public void setIDSDBVersion(BigDecimal value) {
        _IDSDBVersion = value;
    }

    public OutDatasType getOutDatas() {
        return _OutDatas;
    }

    public void setOutDatas(OutDatasType value) {
        _OutDatas = value;
    }

    public IDSDataType getIDSData() {
        return _IDSData;
    }

    public void setIDSData(IDSDataType value) {
        _IDSData = value;
    }

    /**
     * Each call returns a new handler starting in state 0; as an inner class it writes straight
     * into this instance's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new BaseTypeImpl.Unmarshaller(context);
    }

    /**
     * Writes the optional IDSData wrapper before OutDatas, the same child order the Unmarshaller
     * walks through (states 6 to 8 before 9 to 11).
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        if (_IDSData!= null) {
            // Each child element goes through the same sequence: start tag, the child's namespace
            // URIs, end of namespace declarations, the child's attributes, end of attributes, the
            // child's body, end tag.
            context.startElement("", "");
            context.childAsURIs(((JAXBObject) _IDSData), "");
            context.endNamespaceDecls();
            context.childAsAttributes(((JAXBObject) _IDSData), "");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _IDSData), "");
            context.endElement();
        }
        context.startElement("", "OutDatas");
        context.childAsURIs(((JAXBObject) _OutDatas), "OutDatas");
        context.endNamespaceDecls();
        context.childAsAttributes(((JAXBObject) _OutDatas), "OutDatas");
        context.endAttributes();
        context.childAsBody(((JAXBObject) _OutDatas), "OutDatas");
        context.endElement();
    }

    /**
     * Writes only the non-null attributes, Type first; a conversion failure goes to
     * Util.handlePrintConversionException instead of escaping from the try block.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        if (_Type!= null) {
            context.startAttribute("", "Type");
            try {
                context.text(((String) _Type), "Type");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_IDSDBVersion!= null) {
            context.startAttribute("", "");
            try {
                // printDecimal is the counterpart of the parseDecimal call in eatText2.
                context.text(DatatypeConverter.printDecimal(((BigDecimal) _IDSDBVersion)), "");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
    }

    /**
     * Declares no namespace URIs of its own.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    public Class getPrimaryInterface() {
        return (BaseType.class);
    }

    /**
     * One grammar shared by all instances; the first createRawValidator call fills it and later
     * calls reuse it.
     */
    private static Grammar schemaFragment = null;

    /**
     * Each call wraps the cached grammar in a new REDocumentDeclaration, so every caller gets its
     * own declaration over the shared grammar.
     */
    public DocumentDeclaration createRawValidator()
    {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    // State machine driven by SAX events; attributes are read first, then the child elements.
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------------");
        }

        /**
         * Lets a handler begin in a given state instead of 0; the public constructor runs first,
         * then state is overwritten.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Returns the enclosing BaseTypeImpl, the object whose fields this handler fills.
         */
        public Object owner() {
            return (BaseTypeImpl.this);
        }

        /**
         * A start tag first drains any pending Type and IDSDBVersion values from the context's
         * attribute list (states 0 and 3). It is then matched against the current state, and a
         * start tag in an unlisted state goes to the base handler.
         */
        @Override
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        // Reading the attribute from the context covers values that never came
                        // through enterAttribute; when it is absent the machine moves on, so the
                        // attribute is optional.
                        attIdx = context.getAttribute("", "Type");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText1($value);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText2($value);
                            state = 6;
                            continue;
                        }
                        state = 6;
                        continue;
                    case 6:
                        // Names are compared with ==, which matches only the identical String
                        // instance, such as an interned name equal to the literal.
                        if (("" == ___local)&&("" == ___uri)) {
                            // The wrapper's attributes are pushed so that state 7 can find the
                            // Customer attribute through the context; leaveElement state 8 pops
                            // them at the matching end tag.
                            context.pushAttributes(__atts, false);
                            state = 7;
                            return;
                        }
                        // No IDSData wrapper here, so state 9 retests the same element as
                        // OutDatas.
                        state = 9;
                        continue;
                    case 7:
                        // Consumes the pending Customer attribute, then passes this same start tag
                        // to whatever handler the context now reports as current.
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return ;
                        }
                        break;
                    case 9:
                        // These attributes stay pushed until leaveElement state 11 pops them at
                        // the OutDatas end tag.
                        if (("OutDatas" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(__atts, false);
                            state = 10;
                            return;
                        }
                        break;
                    case 10:
                        if (("OutData" == ___local)&&("" == ___uri)) {
                            // The first OutData child spawns an OutDatasTypeImpl handler, which is
                            // passed this start tag and gives control back in state 11; the new
                            // object is stored in _OutDatas.
                            _OutDatas = ((OutDatasTypeImpl) spawnChildFromEnterElement((OutDatasTypeImpl.class), 11, ___uri, ___local, ___qname, __atts));
                            return;
                        }
                        break;
                    case 12:
                        // Once OutDatas has closed the object is complete, so any further element
                        // belongs to the parent and is handed back.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return;
                    default:
                        break;
                }
                super.enterElement(___uri, ___local, ___qname, __atts);
                return;
            }
        }

        /**
         * Stores the Type text as it is, with no whitespace processing, unlike eatText2.
         */
        private void eatText1(final String value)
            throws SAXException
        {
            try {
                _Type = ((String) value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Whitespace is collapsed before parsing, so " 2.0 " reads as 2.0; a malformed value such
         * as "x" goes to handleParseConversionException.
         */
        private void eatText2(final String value)
            throws SAXException
        {
            try {
                _IDSDBVersion = DatatypeConverter.parseDecimal(WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * An end tag in state 6 means no IDSData wrapper was opened, so the machine moves to 9;
         * the end tags that advance it are the wrapper's in state 8 and OutDatas' in state 11.
         */
        @Override
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "Type");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText1($value);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText2($value);
                            state = 6;
                            continue;
                        }
                        state = 6;
                        continue;
                    case 6:
                        state = 9;
                        continue;
                    case 7:
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case 8:
                        // Closes the IDSData wrapper after its child handler has given control
                        // back in state 8, popping the attributes pushed in state 6.
                        if (("" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 9;
                            return;
                        }
                        break;
                    case 11:
                        if (("OutDatas" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 12;
                            return;
                        }
                        break;
                    case 12:
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                    default:
                        break;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * Attribute events move the machine into the text-reading states 1 and 4; an attribute
         * other than the expected one is passed over, because both are optional.
         */
        @Override
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while (true) {
                switch (state) {
                    case 0:
                        // Type found: state 1 waits for its text in handleText, then state 2 waits
                        // for its end in leaveAttribute.
                        if (("Type" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return;
                        }
                        state = 3;
                        continue;
                    case 3:
                        if (("" == ___local)&&("" == ___uri)) {
                            state = 4;
                            return;
                        }
                        state = 6;
                        continue;
                    case 6:
                        state = 9;
                        continue;
                    case 7:
                        if (("Customer" == ___local)&&("" == ___uri)) {
                            // The Customer attribute spawns an IDSDataTypeImpl handler, stored in
                            // _IDSData, which gives control back in state 8.
                            _IDSData = ((IDSDataTypeImpl) spawnChildFromEnterAttribute((IDSDataTypeImpl.class), 8, ___uri, ___local, ___qname));
                            return;
                        }
                        break;
                    case 12:
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return;
                    default:
                        break;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * States 2 and 5 close the Type and IDSDBVersion attributes opened through enterAttribute,
         * moving on to 3 and 6.
         */
        @Override
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "Type");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText1($value);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case 2:
                        if (("Type" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return;
                        }
                        break;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String $value = context.eatAttribute(attIdx);
                            eatText2($value);
                            state = 6;
                            continue;
                        }
                        state = 6;
                        continue;
                    case 5:
                        if (("" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return;
                        }
                        break;
                    case 6:
                        state = 9;
                        continue;
                    case 7:
                        attIdx = context.getAttribute("", "Customer");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return ;
                        }
                        break;
                    case 12:
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                    default:
                        break;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * Text is used only as an attribute value in states 1 and 4, or forwarded once Customer is
         * consumed in state 7. In other unlisted states the method returns without reaching the
         * base handler. A RuntimeException is reported through handleUnexpectedTextException.
         */
        @Override
        public void handleText(final String value)
            throws SAXException
        {
            int attIdx;
            try {
                while (true) {
                    switch (state) {
                        case 0:
                            attIdx = context.getAttribute("", "Type");
                            if (attIdx >= 0) {
                                final String $value = context.eatAttribute(attIdx);
                                eatText1($value);
                                state = 3;
                                continue;
                            }
                            state = 3;
                            continue;
                        case 1:
                            // Text inside the Type attribute, e.g. Type="A1" gives _Type "A1";
                            // state 2 then waits for the attribute's end.
                            eatText1(value);
                            state = 2;
                            return;
                        case 3:
                            attIdx = context.getAttribute("", "");
                            if (attIdx >= 0) {
                                final String $value = context.eatAttribute(attIdx);
                                eatText2($value);
                                state = 6;
                                continue;
                            }
                            state = 6;
                            continue;
                        case 4:
                            // Text of the IDSDBVersion attribute goes through the same parse as
                            // the context path in state 3.
                            eatText2(value);
                            state = 5;
                            return;
                        case 6:
                            state = 9;
                            continue;
                        case 7:
                            attIdx = context.getAttribute("", "Customer");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                                return ;
                            }
                            return;
                        case 12:
                            // After OutDatas closes, text also belongs to the parent handler.
                            revertToParentFromText(value);
                            return;
                        default:
                            return;
                    }
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
                return;
            }
        }
    }

}
