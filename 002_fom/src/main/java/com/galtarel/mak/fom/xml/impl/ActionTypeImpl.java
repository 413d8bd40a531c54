/*
 * Holds the four values of an action record (Userid, optional Description, Date and Id) and
 * converts them to and from the XML attributes of one element through the JAXB runtime's event
 * callbacks. Writing goes through serializeAttributes, which emits the attributes in a fixed order
 * and writes no body content. Reading is done by the inner Unmarshaller, a state machine that the
 * runtime drives with enterElement, enterAttribute, handleText, leaveAttribute and leaveElement.
 * Each accepted value is converted by one of the eatText methods and stored directly into the
 * enclosing object's fields. The attributes are expected in the order Userid, Description, Date,
 * Id, and once all four are read the handler hands control back to its parent.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.ActionType;
import com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.xml.bind.JAXBObject;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActionTypeImpl
    implements ActionType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    public static final Class version = JAXBVersion.class;
    /**
     * These fields are written directly by the Unmarshaller's eatText methods, bypassing the
     * setters, and read by serializeAttributes.
     */
    protected java.lang.String _Description;
    /**
     * Holds an xsd:date value: it is parsed with DatatypeConverter.parseDate on read and printed
     * with printDate on write.
     */
    protected java.util.Calendar _Date;
    protected java.lang.String _Userid;
    protected java.lang.String _Id;
    /**
     * Shared by every instance; it is built on the first createRawValidator call and reused for
     * all later validators.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return ActionType.class;
    }

    public java.lang.String getDescription() {
        return _Description;
    }

    public void setDescription(java.lang.String value) {
        _Description = value;
    }

    public java.util.Calendar getDate() {
        return _Date;
    }

    /**
     * The Calendar reference is stored as given, so later changes the caller makes to that object
     * show up in serialized output.
     */
    public void setDate(java.util.Calendar value) {
        _Date = value;
    }

    public java.lang.String getUserid() {
        return _Userid;
    }

    public void setUserid(java.lang.String value) {
        _Userid = value;
    }

    public java.lang.String getId() {
        return _Id;
    }

    public void setId(java.lang.String value) {
        _Id = value;
    }

    /**
     * Returns a new handler starting at state 0, so each unmarshal of this element begins by
     * looking for Userid; the handler writes into this object.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new Unmarshaller(context);
    }

    /**
     * Empty because the type carries all its data in attributes; no child elements or text are
     * written.
     */
    public void serializeBody(XMLSerializer context)
        throws org.xml.sax.SAXException
    {
    }

    /**
     * Writes the attributes in the order Userid, Description, Date, Id, which is the same order
     * the Unmarshaller expects. Description is the only one skipped when null; the other three are
     * always started and ended. Each conversion failure is passed to
     * Util.handlePrintConversionException, and endAttribute sits outside the try, so it still runs
     * when that handler returns.
     */
    public void serializeAttributes(XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        context.startAttribute("", "Userid");
        try {
            context.text(_Userid, "Userid");
        } catch (java.lang.Exception e) {
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(_Description, "Description");
            } catch (java.lang.Exception e) {
                com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        context.startAttribute("", "Date");
        try {
            // printDate turns the Calendar into xsd:date text; any exception it throws ends up in
            // the catch below.
            context.text(javax.xml.bind.DatatypeConverter.printDate(_Date), "Date");
        } catch (java.lang.Exception e) {
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // The Id value is written under an empty attribute name, which matches the empty-name
        // lookup in state 9 of the Unmarshaller.
        context.startAttribute("", "");
        try {
            context.text(_Id, "");
        } catch (java.lang.Exception e) {
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
    }

    public void serializeURIs(XMLSerializer context)
        throws org.xml.sax.SAXException
    {
    }

    public Class getPrimaryInterface() {
        return ActionType.class;
    }

    /**
     * Builds the schema fragment once and caches it in the static field, then wraps it in a new
     * REDocumentDeclaration on every call. Each validator therefore gets its own declaration over
     * the shared grammar.
     */
    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize(
                ""
             );
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * States come in groups of three per attribute. States 0, 3, 6 and 9 wait for Userid,
     * Description, Date and Id. The next states (1, 4, 7, 10) mean the attribute has been entered
     * and its text is awaited. The ones after those (2, 5, 8, 11) mean the text was stored and the
     * end of the attribute is awaited. State 12 means all four are done, and events go back to the
     * parent handler. An attribute can also be consumed without its own events while it is still
     * pending in the context, via getAttribute and eatAttribute.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------------");
        }

        /**
         * Starts at a given state instead of 0; the field is set after delegating to the first
         * constructor, so the start state takes effect on top of what that constructor set up.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Returns the enclosing object, which is where every eatText method stores its result.
         */
        public Object owner() {
            return ActionTypeImpl.this;
        }

        /**
         * On a new child element, the handler first drains any pending attributes of this element
         * that it still needs. It then either passes control back to the parent (state 12) or
         * defers to the base class. Example: with Userid and Date pending and no Description, the
         * state goes from 0 to 3 (Userid eaten), 3 to 6 (Description skipped) and 6 to 9 (Date
         * eaten). It moves from 9 to 12 only if the empty-named Id attribute is also pending.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            BEGIN:
            while (true) {
                switch (state) {
                    case  0 :
                        // A negative index means the attribute is not pending, so the loop cannot
                        // advance from this state.
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 3;
                            continue BEGIN;
                        }
                        // A required attribute is missing here, so control falls through to
                        // super.enterElement below.
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue BEGIN;
                        }
                        // Description is optional: with or without it, the machine moves on to
                        // Date in the same pass.
                        state = 6;
                        continue BEGIN;
                    case  6 :
                        attIdx = context.getAttribute("", "Date");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 9;
                            continue BEGIN;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue BEGIN;
                        }
                        break;
                    case  12 :
                        // All attributes are read, so the event is handed to the parent handler
                        // and the loop ends without calling super.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        break BEGIN;
                }
                super.enterElement(___uri, ___local, ___qname, __atts);
                break BEGIN;
            }
        }

        /**
         * Stores Description exactly as given, with no whitespace collapsing, unlike the other
         * three fields.
         */
        private void eatText1(String value)
            throws SAXException
        {
            try {
                ActionTypeImpl.this._Description = value;
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText2(String value)
            throws SAXException
        {
            try {
                // collapse trims the value and folds runs of whitespace into single spaces, so "
                // ab   cd " is stored as "ab cd".
                ActionTypeImpl.this._Userid = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText3(String value)
            throws SAXException
        {
            try {
                // Whitespace is collapsed before parsing. If parseDate throws, the assignment
                // never happens, so _Date keeps its previous value and the error goes to
                // handleParseConversionException.
                ActionTypeImpl.this._Date = javax.xml.bind.DatatypeConverter.parseDate(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText4(String value)
            throws SAXException
        {
            try {
                // Uses the same collapsing as Userid; the value comes from the attribute looked up
                // by the empty name in state 9.
                ActionTypeImpl.this._Id = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Runs the same pending-attribute drain as enterElement when this element closes, so
         * attributes still pending are consumed before the end is handled. Reaching state 12
         * returns control to the parent through revertToParentFromLeaveElement; stopping earlier
         * leaves the event to the base class.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            BEGIN:
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 3;
                            continue BEGIN;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue BEGIN;
                        }
                        state = 6;
                        continue BEGIN;
                    case  6 :
                        attIdx = context.getAttribute("", "Date");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 9;
                            continue BEGIN;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue BEGIN;
                        }
                        break;
                    case  12 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        break BEGIN;
                }
                super.leaveElement(___uri, ___local, ___qname);
                break BEGIN;
            }
        }

        /**
         * Handles attributes delivered as separate events. A matching name in a waiting state only
         * advances to the inside state (1, 4, 7 or 10), and the value arrives later through
         * handleText. Names are compared with ==, so the strings passed in must be the same
         * instances as these literals for a match.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            BEGIN:
            while (true) {
                switch (state) {
                    case  0 :
                        if (("Userid" == ___local)&&("" == ___uri)) {
                            state = 1;
                            break BEGIN;
                        }
                        break;
                    case  3 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 4;
                            break BEGIN;
                        }
                        // Any attribute other than Description in state 3 means Description was
                        // left out, so the loop moves to state 6 and tests the same attribute as
                        // Date.
                        state = 6;
                        continue BEGIN;
                    case  6 :
                        if (("Date" == ___local)&&("" == ___uri)) {
                            state = 7;
                            break BEGIN;
                        }
                        break;
                    case  9 :
                        if (("" == ___local)&&("" == ___uri)) {
                            state = 10;
                            break BEGIN;
                        }
                        break;
                    case  12 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        break BEGIN;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                break BEGIN;
            }
        }

        /**
         * States 2, 5, 8 and 11 close an attribute whose text was stored and advance to the next
         * waiting state. The waiting states 0, 3, 6 and 9 still try to eat pending attributes, as
         * the other handlers do. Example: enterAttribute for Userid moves the state from 0 to 1,
         * handleText from 1 to 2, and leaveAttribute for Userid from 2 to 3.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            BEGIN:
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 3;
                            continue BEGIN;
                        }
                        break;
                    case  2 :
                        if (("Userid" == ___local)&&("" == ___uri)) {
                            state = 3;
                            break BEGIN;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                            continue BEGIN;
                        }
                        state = 6;
                        continue BEGIN;
                    case  5 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 6;
                            break BEGIN;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Date");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 9;
                            continue BEGIN;
                        }
                        break;
                    case  8 :
                        if (("Date" == ___local)&&("" == ___uri)) {
                            state = 9;
                            break BEGIN;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue BEGIN;
                        }
                        break;
                    case  11 :
                        if (("" == ___local)&&("" == ___uri)) {
                            state = 12;
                            break BEGIN;
                        }
                        break;
                    case  12 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        break BEGIN;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                break BEGIN;
            }
        }

        /**
         * In the inside states 1, 4, 7 and 10, the text is the attribute's value and is stored; in
         * the waiting states, pending attributes are drained first. Text that arrives in a waiting
         * state, when the required attribute is not pending, is dropped without calling the base
         * class. Any RuntimeException escaping the loop goes to handleUnexpectedTextException
         * together with the text.
         */
        public void handleText(String value)
            throws SAXException
        {
            int attIdx;
            try {
                BEGIN:
                while (true) {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "Userid");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 3;
                                continue BEGIN;
                            }
                            break BEGIN;
                        case  1 :
                            eatText2(value);
                            state = 2;
                            break BEGIN;
                        case  3 :
                            attIdx = context.getAttribute("", "Description");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 6;
                                continue BEGIN;
                            }
                            state = 6;
                            continue BEGIN;
                        case  4 :
                            eatText1(value);
                            state = 5;
                            break BEGIN;
                        case  6 :
                            attIdx = context.getAttribute("", "Date");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 9;
                                continue BEGIN;
                            }
                            break BEGIN;
                        case  7 :
                            eatText3(value);
                            state = 8;
                            break BEGIN;
                        case  9 :
                            attIdx = context.getAttribute("", "");
                            if (attIdx >= 0) {
                                final String v = context.eatAttribute(attIdx);
                                eatText4(v);
                                state = 12;
                                continue BEGIN;
                            }
                            break BEGIN;
                        case  10 :
                            eatText4(value);
                            state = 11;
                            break BEGIN;
                        case  12 :
                            // Text after all attributes belongs to the parent, so it is passed on
                            // through revertToParentFromText.
                            revertToParentFromText(value);
                            break BEGIN;
                    }
                    break BEGIN;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
