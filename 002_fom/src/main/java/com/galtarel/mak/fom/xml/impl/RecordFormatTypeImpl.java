/*
 * Holds one record format, made of four string attributes and four child objects, and converts it
 * to and from XML through a serializer and an event-driven unmarshaller. Writing goes through
 * serializeAttributes for RecordFormattype, Description, StreamName and Name, then through
 * serializeBody for the Fields, FieldHeadings, ProgramHeadings and Indicators elements, which is
 * the same order the inner Unmarshaller expects when reading. The Unmarshaller keeps one integer
 * state that is shared by its element, attribute and text callbacks, and it writes directly into
 * the fields of the enclosing instance. A separate handler reads each child element; it is spawned
 * from a RecordFormat attribute together with the state this machine resumes in.
 * createRawValidator builds a validator over a schema grammar cached in a static field.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.FieldHeadingsType;
import com.galtarel.mak.fom.xml.FieldsType;
import com.galtarel.mak.fom.xml.IndicatorsType;
import com.galtarel.mak.fom.xml.ProgramHeadingsType;
import com.galtarel.mak.fom.xml.RecordFormatType;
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
import com.sun.xml.bind.validator.SchemaDeserializer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The fields are protected and the accessors do no checking, so the unmarshaller's eatText methods
 * and spawn cases write the fields directly and never pass through the setters.
 */
public class RecordFormatTypeImpl implements RecordFormatType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject {

    /**
     * Filled by eatText1 after whitespace collapse; serializeAttributes writes it unconditionally.
     */
    protected String _RecordFormattype;
    /**
     * Optional attribute: it is kept exactly as read, without whitespace collapse, and
     * serializeAttributes skips it when it is null.
     */
    protected String _Description;
    /**
     * Assigned by enterAttribute in state 13 from a spawned FieldsTypeImpl; serializeBody casts it
     * to JAXBObject, so any value set here must also implement JAXBObject or the cast throws
     * ClassCastException.
     */
    protected FieldsType _Fields;
    /**
     * Filled by eatText4, not eatText3, after whitespace collapse.
     */
    protected String _StreamName;
    /**
     * Assigned in enterAttribute state 22 from a spawned IndicatorsTypeImpl; it is the last child
     * both written and read.
     */
    protected IndicatorsType _Indicators;
    /**
     * Assigned in enterAttribute state 19 from a spawned ProgramHeadingsTypeImpl.
     */
    protected ProgramHeadingsType _ProgramHeadings;
    /**
     * Assigned in enterAttribute state 16 from a spawned FieldHeadingsTypeImpl.
     */
    protected FieldHeadingsType _FieldHeadings;
    /**
     * Filled by eatText3 after whitespace collapse.
     */
    protected String _Name;
    public static final java.lang.Class version = com.galtarel.mak.fom.xml.impl.JAXBVersion.class;

    public String getRecordFormattype() {
        return _RecordFormattype;
    }

    /**
     * Stores the value as given; the unmarshalling path collapses whitespace, but a value set here
     * is serialized unchanged.
     */
    public void setRecordFormattype(String value_) {
        _RecordFormattype = value_;
    }

    public String getDescription() {
        return _Description;
    }

    public void setDescription(String value_) {
        _Description = value_;
    }

    public FieldsType getFields() {
        return _Fields;
    }

    /**
     * The signature accepts any FieldsType, but serializeBody needs the object to be a JAXBObject
     * as well.
     */
    public void setFields(FieldsType value_) {
        _Fields = value_;
    }

    public String getStreamName() {
        return _StreamName;
    }

    public void setStreamName(String value_) {
        _StreamName = value_;
    }

    public IndicatorsType getIndicators() {
        return _Indicators;
    }

    public void setIndicators(IndicatorsType value_) {
        _Indicators = value_;
    }

    public ProgramHeadingsType getProgramHeadings() {
        return _ProgramHeadings;
    }

    public void setProgramHeadings(ProgramHeadingsType value_) {
        _ProgramHeadings = value_;
    }

    public FieldHeadingsType getFieldHeadings() {
        return _FieldHeadings;
    }

    public void setFieldHeadings(FieldHeadingsType value_) {
        _FieldHeadings = value_;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value_) {
        _Name = value_;
    }

    /**
     * Returns the same interface class as getPrimaryInterface.
     */
    private static final java.lang.Class PRIMARY_INTERFACE_CLASS() {
        return com.galtarel.mak.fom.xml.RecordFormatType.class;
    }

    /**
     * Each call returns a new handler bound to this instance, so unmarshalling fills this object's
     * own fields rather than creating a new record.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new Unmarshaller(context);
    }

    /**
     * Emits the four child elements in a fixed order, all in the empty namespace. For each one it
     * follows the serializer's phases: start the element, let the child add namespace URIs, close
     * the declarations, let the child add attributes, close the attributes, write the child's
     * content, then end the element.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {

        // Fields comes first, matching state 12 of the Unmarshaller, which accepts only a Fields
        // start element there.
        context.startElement("", "Fields");
        context.childAsURIs(((JAXBObject) _Fields), "Fields");
        context.endNamespaceDecls();
        context.childAsAttributes(((JAXBObject) _Fields), "Fields");
        context.endAttributes();
        context.childAsBody(((JAXBObject) _Fields), "Fields");
        context.endElement();
        // FieldHeadings must follow Fields, as state 15 of the Unmarshaller expects.
        context.startElement("", "FieldHeadings");
        context.childAsURIs(((JAXBObject) _FieldHeadings), "FieldHeadings");
        context.endNamespaceDecls();
        context.childAsAttributes(((JAXBObject) _FieldHeadings), "FieldHeadings");
        context.endAttributes();
        context.childAsBody(((JAXBObject) _FieldHeadings), "FieldHeadings");
        context.endElement();
        // ProgramHeadings is third, matching state 18.
        context.startElement("", "ProgramHeadings");
        context.childAsURIs(((JAXBObject) _ProgramHeadings), "ProgramHeadings");
        context.endNamespaceDecls();
        context.childAsAttributes(((JAXBObject) _ProgramHeadings), "ProgramHeadings");
        context.endAttributes();
        context.childAsBody(((JAXBObject) _ProgramHeadings), "ProgramHeadings");
        context.endElement();
        // Indicators is last, matching state 21; after its end the Unmarshaller reaches state 24
        // and hands control back to the parent.
        context.startElement("", "Indicators");
        context.childAsURIs(((JAXBObject) _Indicators), "Indicators");
        context.endNamespaceDecls();
        context.childAsAttributes(((JAXBObject) _Indicators), "Indicators");
        context.endAttributes();
        context.childAsBody(((JAXBObject) _Indicators), "Indicators");
        context.endElement();
    }

    /**
     * Writes the attributes in the order the Unmarshaller consumes them. Each text call is wrapped
     * so that a conversion exception goes to Util.handlePrintConversionException, and endAttribute
     * still runs afterwards, keeping every startAttribute paired with an end.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {

        context.startAttribute("", "RecordFormattype");
        try {
            context.text(((String) _RecordFormattype), "RecordFormattype");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // Description is the only attribute with a null check, which matches state 3 of the
        // Unmarshaller treating it as optional and moving on to state 6 when it is absent.
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(((String) _Description), "Description");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        context.startAttribute("", "StreamName");
        try {
            context.text(((String) _StreamName), "StreamName");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "Name");
        try {
            context.text(((String) _Name), "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
    }

    /**
     * This type adds no namespace declarations of its own; every element and attribute name it
     * writes uses the empty namespace URI.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    public java.lang.Class getPrimaryInterface() {
        return com.galtarel.mak.fom.xml.RecordFormatType.class;
    }

    /**
     * Shared by all instances; it stays null until the first createRawValidator call and is then
     * reused.
     */
    private static Grammar schemaFragment;

    /**
     * The grammar is deserialized only on the first call; every call, including the first, wraps
     * the cached grammar in a new REDocumentDeclaration, so each caller gets its own declaration
     * object over the same grammar.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    // State machine: reads the RecordFormattype, Description, StreamName and Name attributes,
    // then the Fields, FieldHeadings, ProgramHeadings and Indicators child elements in that order.
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------------------------");
        }

        /**
         * Lets a handler resume at a chosen state; state is assigned after this(context), so the
         * value set by the base constructor is overwritten with startState.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * The enclosing record is the object whose fields the eatText methods and the spawn cases
         * in enterAttribute fill.
         */
        public Object owner() {
            return RecordFormatTypeImpl.this;
        }

        /**
         * Loops so that one event can move through several states. States 0, 3, 6 and 9 first take
         * any pending attributes from the context, and the loop continues until a state accepts
         * the element or falls through to super.enterElement. Example: with RecordFormattype=" A
         * ", StreamName="S" and Name="N" pending and a Fields start arriving, state 0 eats " A "
         * as "A" and moves to 3, finds no Description and moves to 6, takes S into 9 and N into
         * 12, then matches Fields and ends in 13, all in one call.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        // getAttribute gives a negative index when the attribute is absent, and
                        // this state then breaks to super.enterElement instead of skipping ahead,
                        // so RecordFormattype is required.
                        attIdx = context.getAttribute("", "RecordFormattype");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText2(vv);
                            state = 6;
                            continue;
                        }
                        // With no Description, nothing is consumed and the machine goes straight
                        // to StreamName.
                        state = 6;
                        continue;
                    case  6 :
                        attIdx = context.getAttribute("", "StreamName");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText4(vv);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText3(vv);
                            state = 12;
                            continue;
                        }
                        break;
                    case  24 :
                        // All four children have been read, so any further event belongs to the
                        // enclosing element's handler.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        return;
                    case  12 :
                        // Names are compared with ==, so they match only when the context passes
                        // the same String instances as these literals. The Fields element's
                        // attributes are pushed so that state 13 can look for RecordFormat among
                        // them.
                        if (("Fields" == ___local)&&("" == ___uri)) {
                            // received the purge lead-off element.
                            context.pushAttributes(__atts, false);
                            state = 13;
                            return;
                        }
                        break;
                    case  19 :
                        // Inside ProgramHeadings, a RecordFormat attribute is consumed and the
                        // same element event is re-sent to the context's current handler; the
                        // matching case in enterAttribute is where the ProgramHeadingsTypeImpl
                        // child is spawned. Without that attribute the event falls through to
                        // super.enterElement.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return;
                        }
                        break;
                    case  13 :
                        // Same handling as state 19, but inside Fields, where enterAttribute
                        // spawns a FieldsTypeImpl.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return;
                        }
                        break;
                    case  21 :
                        // Indicators is accepted only after ProgramHeadings has closed in state
                        // 20; its attributes are pushed for state 22.
                        if (("Indicators" == ___local)&&("" == ___uri)) {
                            // received the purge lead-off element.
                            context.pushAttributes(__atts, false);
                            state = 22;
                            return;
                        }
                        break;
                    case  18 :
                        // ProgramHeadings is accepted only after FieldHeadings has closed; any
                        // other element here falls to super.enterElement.
                        if (("ProgramHeadings" == ___local)&&("" == ___uri)) {
                            // received the purge lead-off element.
                            context.pushAttributes(__atts, false);
                            state = 19;
                            return;
                        }
                        break;
                    case  22 :
                        // Same handling as state 19, but inside Indicators.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return;
                        }
                        break;
                    case  16 :
                        // Same handling as state 19, but inside FieldHeadings.
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                            return;
                        }
                        break;
                    case  15 :
                        // FieldHeadings is accepted only after the Fields end element has moved
                        // the state to 15.
                        if (("FieldHeadings" == ___local)&&("" == ___uri)) {
                            // received the purge lead-off element.
                            context.pushAttributes(__atts, false);
                            state = 16;
                            return;
                        }
                        break;
                }
                super.enterElement(___uri, ___local, ___qname, __atts);
                return;
            }
        }

        /**
         * Collapses whitespace before storing: tabs and line breaks become spaces, runs of spaces
         * shrink to one, and leading and trailing spaces are removed, so "  ORD   HDR " becomes
         * "ORD HDR". Failures are passed to handleParseConversionException.
         */
        private void eatText1(final String value)
            throws SAXException
        {
            try {
                RecordFormatTypeImpl.this._RecordFormattype = ((String) com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Unlike the other three eatText methods this one stores the value with only a cast, so "
         * a  b " keeps all its spaces.
         */
        private void eatText2(final String value)
            throws SAXException
        {
            try {
                RecordFormatTypeImpl.this._Description = ((String) value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Despite the numbering, this method writes Name; it is called from state 9 and from text
         * in state 10.
         */
        private void eatText3(final String value)
            throws SAXException
        {
            try {
                RecordFormatTypeImpl.this._Name = ((String) com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Writes StreamName; it is called from state 6 and from text in state 7.
         */
        private void eatText4(final String value)
            throws SAXException
        {
            try {
                RecordFormatTypeImpl.this._StreamName = ((String) com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Starts with the same pending-attribute prefix as enterElement, so an end tag still moves
         * any unconsumed attributes into fields. States 14, 17, 20 and 23 match the end of each
         * child element, pop the attributes pushed at its start and move to the next child.
         * Example: after the FieldsTypeImpl child has finished and left the state at 14, the
         * Fields end element pops the attributes and sets 15.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "RecordFormattype");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText2(vv);
                            state = 6;
                            continue;
                        }
                        state = 6;
                        continue;
                    case  6 :
                        attIdx = context.getAttribute("", "StreamName");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText4(vv);
                            state = 9;
                            continue;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText3(vv);
                            state = 12;
                            continue;
                        }
                        break;
                    case  24 :
                        // Nothing is left to read here, so the end event is passed back to the
                        // parent handler.
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return;
                    case  14 :
                        if (("Fields" == ___local)&&("" == ___uri)) {
                            // Balances the pushAttributes done in state 12; skipping it would
                            // leave the Fields attributes on the context for later lookups.
                            context.popAttributes();
                            state = 15;
                            return;
                        }
                        break;
                    case  19 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            // Same forwarding as in enterElement: once RecordFormat is consumed,
                            // the end event goes to whichever handler the context now holds.
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  13 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  22 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  17 :
                        if (("FieldHeadings" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 18;
                            return;
                        }
                        break;
                    case  23 :
                        if (("Indicators" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 24;
                            return;
                        }
                        break;
                    case  16 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  20 :
                        if (("ProgramHeadings" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 21;
                            return;
                        }
                        break;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * Handles attributes that arrive as events instead of being looked up. States 0, 3, 6 and
         * 9 move into the value-reading states 1, 4, 7 and 10. States 13, 16, 19 and 22 spawn the
         * child object on a RecordFormat attribute, passing the state to resume in (14, 17, 20 or
         * 23), and store the result in the matching field.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while (true) {
                switch (state) {
                    case  24 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return;
                    case  3 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 4;
                            return;
                        }
                        // Any attribute other than Description means Description is absent, so the
                        // state becomes 6 and the same attribute is dispatched again.
                        state = 6;
                        continue;
                    case  9 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 10;
                            return;
                        }
                        break;
                    case  19 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            // The spawned object is stored immediately; it is filled while its own
                            // handler runs, and resume state 20 then waits for the ProgramHeadings
                            // end element.
                            _ProgramHeadings = ((ProgramHeadingsTypeImpl) spawnChildFromEnterAttribute((ProgramHeadingsTypeImpl.class), 20, ___uri, ___local, ___qname));
                            return;
                        }
                        break;
                    case  13 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            // Resume state 14 makes leaveElement wait for the Fields end element
                            // once the child handler is done.
                            _Fields = ((FieldsTypeImpl) spawnChildFromEnterAttribute((FieldsTypeImpl.class), 14, ___uri, ___local, ___qname));
                            return;
                        }
                        break;
                    case  22 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            _Indicators = ((IndicatorsTypeImpl) spawnChildFromEnterAttribute((IndicatorsTypeImpl.class), 23, ___uri, ___local, ___qname));
                            return;
                        }
                        break;
                    case  0 :
                        if (("RecordFormattype" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return;
                        }
                        break;
                    case  6 :
                        if (("StreamName" == ___local)&&("" == ___uri)) {
                            state = 7;
                            return;
                        }
                        break;
                    case  16 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            _FieldHeadings = ((FieldHeadingsTypeImpl) spawnChildFromEnterAttribute((FieldHeadingsTypeImpl.class), 17, ___uri, ___local, ___qname));
                            return;
                        }
                        break;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * States 2, 5, 8 and 11 close an attribute value and move to the next attribute's state;
         * the other states repeat the lookup paths of enterElement. Example: in state 9 a Name
         * attribute event moves to 10, text "N" is stored by eatText3 and moves to 11, and the end
         * of the Name attribute here sets 12.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case  5 :
                        // End of the Description value; StreamName is expected next.
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return;
                        }
                        break;
                    case  24 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return;
                    case  3 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText2(vv);
                            state = 6;
                            continue;
                        }
                        state = 6;
                        continue;
                    case  9 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText3(vv);
                            state = 12;
                            continue;
                        }
                        break;
                    case  19 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  13 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  22 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  8 :
                        if (("StreamName" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return;
                        }
                        break;
                    case  2 :
                        // End of the RecordFormattype value; the optional Description is checked
                        // next.
                        if (("RecordFormattype" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return;
                        }
                        break;
                    case  11 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 12;
                            return;
                        }
                        break;
                    case  16 :
                        attIdx = context.getAttribute("", "RecordFormat");
                        if (attIdx >= 0) {
                            context.consumeAttribute((int) attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                            return;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "StreamName");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText4(vv);
                            state = 9;
                            continue;
                        }
                        break;
                    case  0 :
                        attIdx = context.getAttribute("", "RecordFormattype");
                        if (attIdx >= 0) {
                            final String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                            continue;
                        }
                        break;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        /**
         * States 1, 4, 7 and 10 treat the text as an attribute value. States 0, 3, 6 and 9 first
         * take pending attributes, and states 13, 16, 19 and 22 forward the text to the current
         * handler after consuming RecordFormat. A RuntimeException from any of these is reported
         * with the text through handleUnexpectedTextException.
         */
        public void handleText(final String value)
            throws SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        // Text inside the Name attribute; it is stored collapsed and the state
                        // waits in 11 for the attribute's end.
                        case  10 :
                            eatText3(value);
                            state = 11;
                            return;
                        case  24 :
                            revertToParentFromText(value);
                            return;
                        case  7 :
                            // Text inside the StreamName attribute, handled by eatText4.
                            eatText4(value);
                            state = 8;
                            return;
                        case  3 :
                            attIdx = context.getAttribute("", "Description");
                            if (attIdx >= 0) {
                                final String vv = context.eatAttribute(attIdx);
                                eatText2(vv);
                                state = 6;
                                continue;
                            }
                            state = 6;
                            continue;
                        case  9 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                final String vv = context.eatAttribute(attIdx);
                                eatText3(vv);
                                state = 12;
                                continue;
                            }
                            break;
                        case  0 :
                            attIdx = context.getAttribute("", "RecordFormattype");
                            if (attIdx >= 0) {
                                final String vv = context.eatAttribute(attIdx);
                                eatText1(vv);
                                state = 3;
                                continue;
                            }
                            break;
                        case  6 :
                            attIdx = context.getAttribute("", "StreamName");
                            if (attIdx >= 0) {
                                final String vv = context.eatAttribute(attIdx);
                                eatText4(vv);
                                state = 9;
                                continue;
                            }
                            break;
                        case  22 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                context.consumeAttribute((int) attIdx);
                                context.getCurrentHandler().text(value);
                                return;
                            }
                            break;
                        case  16 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                context.consumeAttribute((int) attIdx);
                                context.getCurrentHandler().text(value);
                                return;
                            }
                            break;
                        case  4 :
                            // Text inside the Description attribute, stored verbatim by eatText2.
                            eatText2(value);
                            state = 5;
                            return;
                        case  13 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                context.consumeAttribute((int) attIdx);
                                context.getCurrentHandler().text(value);
                                return;
                            }
                            break;
                        case  19 :
                            attIdx = context.getAttribute("", "RecordFormat");
                            if (attIdx >= 0) {
                                context.consumeAttribute((int) attIdx);
                                context.getCurrentHandler().text(value);
                                return;
                            }
                            break;
                        case  1 :
                            // Text inside the RecordFormattype attribute, stored collapsed by
                            // eatText1.
                            eatText1(value);
                            state = 2;
                            return;
                    }
                    // Reached when the state is not listed in the switch or its lookup failed;
                    // unlike the other callbacks there is no call to super here, so the text is
                    // dropped without an error from this method.
                    break;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
