/*
 * Maps one XML element whose data all live in attributes (Page, ListName, optional Description,
 * StreamName, LineName, LineType, Name) onto seven String fields, and back. Writing goes through
 * serializeAttributes, which emits the attributes in that fixed order and skips only Description
 * when it is null. Reading is done by the inner Unmarshaller, a state machine driven by SAX-style
 * events from an UnmarshallingContext. It visits the attributes in the same order, stores each
 * value through an eatText helper, and then hands control back to the parent handler. The shared
 * state is the outer object's fields, which the Unmarshaller writes directly.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.PageRecordFormatType;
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

/**
 * Element bean that also plays the runtime roles of unmarshallable, serializable and validatable
 * object, so the same instance is filled by its Unmarshaller and read back by serializeAttributes.
 */
public class PageRecordFormatTypeImpl
    implements PageRecordFormatType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * One field per attribute. The accessors below read and write them as is, with no checks, so
     * any of them may be null until set or unmarshalled.
     */
    protected String _Description;
    protected String _LineName;
    protected String _StreamName;
    protected String _ListName;
    protected String _Name;
    protected String _LineType;
    protected String _Page;
    /**
     * Static reference to the JAXBVersion class in this package. It is public and final, and
     * nothing in this class reads it.
     */
    public final static Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return PageRecordFormatType.class;
    }

    public String getDescription() {
        return _Description;
    }

    public void setDescription(String value) {
        _Description = value;
    }

    public String getLineName() {
        return _LineName;
    }

    public void setLineName(String value) {
        _LineName = value;
    }

    public String getStreamName() {
        return _StreamName;
    }

    public void setStreamName(String value) {
        _StreamName = value;
    }

    public String getListName() {
        return _ListName;
    }

    public void setListName(String value) {
        _ListName = value;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    public String getLineType() {
        return _LineType;
    }

    public void setLineType(String value) {
        _LineType = value;
    }

    public String getPage() {
        return _Page;
    }

    public void setPage(String value) {
        _Page = value;
    }

    /**
     * Each call returns a fresh handler bound to this instance, so the attributes it parses land
     * in this object's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new Unmarshaller(context);
    }

    /**
     * Intentionally empty: the element has no child elements or text content, only attributes.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Attribute order here is Page, ListName, Description, StreamName, LineName, LineType, Name,
     * matching the order the Unmarshaller expects. A conversion failure on one attribute is passed
     * to Util.handlePrintConversionException, and the attribute is still closed with endAttribute.
     */
    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        // Each attribute is written as a startAttribute, text, endAttribute triple with an empty
        // namespace URI. The pairing must stay balanced even when text throws, which is why
        // endAttribute sits outside the try.
        context.startAttribute("", "Page");
        try {
            context.text(_Page, "Page");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "ListName");
        try {
            context.text(_ListName, "ListName");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        // Description is the only optional attribute, so it is the only one guarded by a null
        // check. The other six are written whether or not a value was set.
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(_Description, "Description");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        context.startAttribute("", "StreamName");
        try {
            context.text(_StreamName, "StreamName");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "LineName");
        try {
            context.text(_LineName, "LineName");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        context.startAttribute("", "LineType");
        try {
            context.text(_LineType, "LineType");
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
    }

    /**
     * Empty because every attribute is written with the empty namespace URI, so there are no
     * namespace URIs to declare.
     */
    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
    }

    /**
     * Same value as PRIMARY_INTERFACE_CLASS: the interface this implementation stands for.
     */
    public Class getPrimaryInterface() {
        return PageRecordFormatType.class;
    }

    /**
     * Builds the schema grammar once, on first use, and caches it in the static field. Each call
     * still wraps it in a new REDocumentDeclaration, so callers get a separate validator over a
     * shared grammar.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }

    /**
     * Shared by all instances. It stays null until the first createRawValidator call fills it.
     */
    private static Grammar schemaFragment;

    /**
     * Event handler that reads one element's attributes into the outer object. States 0, 3, 6, 9,
     * 12, 15 and 18 wait for Page, ListName, Description, StreamName, LineName, LineType and Name
     * in turn. The next two numbers after each of these mean "inside that attribute, expecting its
     * text" and "text read, expecting the attribute's end". State 21 means all attributes are
     * done.
     */
    public class Unmarshaller
        extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----------------------");
        }

        /**
         * Runs the normal constructor first, then overrides state, so the handler can resume
         * partway through the attribute sequence; for example, startState 9 begins by looking for
         * StreamName.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * The outer instance is the object whose fields the eatText helpers fill.
         */
        public Object owner() {
            return PageRecordFormatTypeImpl.this;
        }

        /**
         * When an element event arrives while an attribute is still pending, the attributes are
         * pulled from the context instead of waiting for attribute events. Each step consumes one
         * attribute, advances the state, and calls enterElement again with the same event until
         * state 21 passes it to the parent. Example: a child element opening in state 0 with
         * Page="2" and all other required attributes present walks 0, 3, 6, 9, 12, 15, 18, 21,
         * then reverts.
         */
        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  0 :
                    attIdx = context.getAttribute("", "Page");
                    if (attIdx >= 0) {
                        // eatAttribute consumes the attribute at that index from the context, so a
                        // later getAttribute lookup for the same name does not find it again.
                        final String v = context.eatAttribute(attIdx);
                        eatText5(v);
                        state = 3;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        // A required attribute is absent, so the base class decides what to do
                        // with the event.
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                // Description is optional. Whether it is found or not, the state moves to 9 and
                // the same event is replayed to look for StreamName.
                case  6 :
                    attIdx = context.getAttribute("", "Description");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText6(v);
                        state = 9;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        state = 9;
                        enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                case  3 :
                    attIdx = context.getAttribute("", "ListName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText2(v);
                        state = 6;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                case  18 :
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText3(v);
                        state = 21;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                case  12 :
                    attIdx = context.getAttribute("", "LineName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText1(v);
                        state = 15;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                case  15 :
                    attIdx = context.getAttribute("", "LineType");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText7(v);
                        state = 18;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                case  9 :
                    attIdx = context.getAttribute("", "StreamName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText4(v);
                        state = 12;
                        enterElement(___uri, ___local, ___qname, __atts);
                    } else {
                        super.enterElement(___uri, ___local, ___qname, __atts);
                    }
                    return;
                // Every attribute has been handled, so the event belongs to the enclosing
                // element's handler.
                case  21 :
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return;
            }
            // Reached for any state not listed, such as the in-attribute states 1, 2, 4 and 5,
            // where an element event is not expected.
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        /**
         * Stores LineName after XML whitespace collapse: leading and trailing whitespace is
         * dropped and inner runs become one space, so "  a \t b " becomes "a b". Conversion errors
         * go to handleParseConversionException instead of propagating directly.
         */
        private void eatText1(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._LineName = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same collapse-and-store step as eatText1, but for ListName.
         */
        private void eatText2(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._ListName = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same collapse-and-store step, but for Name. Name is the last attribute, so after this
         * step the handler reaches state 21.
         */
        private void eatText3(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._Name = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same collapse-and-store step, but for StreamName.
         */
        private void eatText4(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._StreamName = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same collapse-and-store step, but for Page, the first attribute in the sequence.
         */
        private void eatText5(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._Page = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Unlike the other helpers, this one stores Description exactly as given, with no
         * whitespace collapse, so "  a  b " keeps all its spaces.
         */
        private void eatText6(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._Description = ((String) value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Same collapse-and-store step, but for LineType.
         */
        private void eatText7(final String value)
            throws SAXException
        {
            try {
                PageRecordFormatTypeImpl.this._LineType = ((String) WhiteSpaceProcessor.collapse(value));
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Mirrors enterElement for the element-end event. Pending attributes are drained from the
         * context in order, then the end is handed to the parent once state 21 is reached. The
         * recursion replays the same end event after each state change.
         */
        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  0 :
                    attIdx = context.getAttribute("", "Page");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText5(v);
                        state = 3;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                // Optional Description again: the state advances to 9 whether or not the attribute
                // is present.
                case  6 :
                    attIdx = context.getAttribute("", "Description");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText6(v);
                        state = 9;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        state = 9;
                        leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                case  3 :
                    attIdx = context.getAttribute("", "ListName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText2(v);
                        state = 6;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                case  18 :
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText3(v);
                        state = 21;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                case  12 :
                    attIdx = context.getAttribute("", "LineName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText1(v);
                        state = 15;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                case  15 :
                    attIdx = context.getAttribute("", "LineType");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText7(v);
                        state = 18;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                case  9 :
                    attIdx = context.getAttribute("", "StreamName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText4(v);
                        state = 12;
                        leaveElement(___uri, ___local, ___qname);
                    } else {
                        super.leaveElement(___uri, ___local, ___qname);
                    }
                    return;
                // At state 21 the end event belongs to the parent handler, so control reverts
                // instead of handling it here.
                case  21 :
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return;
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        /**
         * The normal attribute path. In a waiting state a matching local name with an empty URI
         * moves to the "inside attribute" state, for example 0 to 1 for Page. A non-matching name
         * falls through to the base class.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  6 :
                    // The local name and URI are compared with ==, by reference, not with equals.
                    if (("Description" == ___local)&&("" == ___uri)) {
                        state = 7;
                        return ;
                    }
                    // Any other attribute arriving while Description is expected means Description
                    // was omitted. The state skips to 9 and the same attribute is retried against
                    // StreamName.
                    state = 9;
                    enterAttribute(___uri, ___local, ___qname);
                    return;
                case  0 :
                    if (("Page" == ___local)&&("" == ___uri)) {
                        state = 1;
                        return ;
                    }
                    break;
                case  3 :
                    if (("ListName" == ___local)&&("" == ___uri)) {
                        state = 4;
                        return ;
                    }
                    break;
                case  12 :
                    if (("LineName" == ___local)&&("" == ___uri)) {
                        state = 13;
                        return ;
                    }
                    break;
                case  15 :
                    if (("LineType" == ___local)&&("" == ___uri)) {
                        state = 16;
                        return ;
                    }
                    break;
                case  9 :
                    if (("StreamName" == ___local)&&("" == ___uri)) {
                        state = 10;
                        return ;
                    }
                    break;
                case  18 :
                    if (("Name" == ___local)&&("" == ___uri)) {
                        state = 19;
                        return ;
                    }
                    break;
                // With every attribute read, a further attribute belongs to the parent, so control
                // reverts.
                case  21 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        /**
         * Closes the attribute that was just read: states 2, 5, 8, 11, 14, 17 and 20 move on to
         * the next waiting state, for example 2 to 3 after Page. In waiting states it first drains
         * pending attributes from the context, as enterElement does.
         */
        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            switch (state) {
                case  6 :
                    attIdx = context.getAttribute("", "Description");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText6(v);
                        state = 9;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        state = 9;
                        leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                case  0 :
                    attIdx = context.getAttribute("", "Page");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText5(v);
                        state = 3;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                case  3 :
                    attIdx = context.getAttribute("", "ListName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText2(v);
                        state = 6;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                // State 2 means Page's text has been stored. Only the matching end of Page
                // advances the state, and any other name falls through to the base class.
                case  2 :
                    if (("Page" == ___local)&&("" == ___uri)) {
                        state = 3;
                        return ;
                    }
                    break;
                case  18 :
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText3(v);
                        state = 21;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                case  15 :
                    attIdx = context.getAttribute("", "LineType");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText7(v);
                        state = 18;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                // Closing Name completes the sequence, so state 21 is entered and the next event
                // is handed to the parent.
                case  20 :
                    if (("Name" == ___local)&&("" == ___uri)) {
                        state = 21;
                        return ;
                    }
                    break;
                case  12 :
                    attIdx = context.getAttribute("", "LineName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText1(v);
                        state = 15;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                case  11 :
                    if (("StreamName" == ___local)&&("" == ___uri)) {
                        state = 12;
                        return ;
                    }
                    break;
                case  17 :
                    if (("LineType" == ___local)&&("" == ___uri)) {
                        state = 18;
                        return ;
                    }
                    break;
                case  9 :
                    attIdx = context.getAttribute("", "StreamName");
                    if (attIdx >= 0) {
                        final String v = context.eatAttribute(attIdx);
                        eatText4(v);
                        state = 12;
                        leaveAttribute(___uri, ___local, ___qname);
                    } else {
                        super.leaveAttribute(___uri, ___local, ___qname);
                    }
                    return;
                case  14 :
                    if (("LineName" == ___local)&&("" == ___uri)) {
                        state = 15;
                        return ;
                    }
                    break;
                case  5 :
                    if (("ListName" == ___local)&&("" == ___uri)) {
                        state = 6;
                        return ;
                    }
                    break;
                // Closing Description reaches 9 here, the same state that the skip path in
                // enterAttribute and enterElement reaches when Description is absent.
                case  8 :
                    if (("Description" == ___local)&&("" == ___uri)) {
                        state = 9;
                        return ;
                    }
                    break;
                case  21 :
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return;
            }
            // Reached for unexpected combinations, such as a mismatched attribute end.
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        /**
         * Text arriving in an "inside attribute" state is the attribute's value and goes through
         * its eatText helper. In a waiting state, pending attributes are first drained from the
         * context before the text is retried. Any RuntimeException in this process goes to
         * handleUnexpectedTextException.
         */
        public void handleText(final String value)
            throws SAXException
        {
            try {
                int attIdx;
                switch (state) {
                    case  21 :
                        revertToParentFromText(value);
                        return;
                    // If Page is missing, the text is dropped with a plain return. Unlike the
                    // element and attribute events, nothing is passed to the base class.
                    case  0 :
                        attIdx = context.getAttribute("", "Page");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 3;
                            handleText(value);
                        }
                        return;
                    // As in the other handlers, Description is optional, so both branches move to
                    // state 9 and retry the text.
                    case  6 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText6(v);
                            state = 9;
                            handleText(value);
                        } else {
                            state = 9;
                            handleText(value);
                        }
                        return;
                    case  3 :
                        attIdx = context.getAttribute("", "ListName");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 6;
                            handleText(value);
                        }
                        return;
                    case  18 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 21;
                            handleText(value);
                        }
                        return;
                    case  12 :
                        attIdx = context.getAttribute("", "LineName");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 15;
                            handleText(value);
                        }
                        return;
                    case  15 :
                        attIdx = context.getAttribute("", "LineType");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText7(v);
                            state = 18;
                            handleText(value);
                        }
                        return;
                    case  9 :
                        attIdx = context.getAttribute("", "StreamName");
                        if (attIdx >= 0) {
                            final String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            handleText(value);
                        }
                        return;
                    // Each in-attribute state stores the text and moves to the matching "text
                    // read" state. For example, state 13 stores LineName and moves to 14, where
                    // leaveAttribute expects the end of LineName.
                    case  13 :
                        eatText1(value);
                        state = 14;
                        return;
                    case  7 :
                        eatText6(value);
                        state = 8;
                        return;
                    case  16 :
                        eatText7(value);
                        state = 17;
                        return;
                    case  4 :
                        eatText2(value);
                        state = 5;
                        return;
                    // The first attribute: the text " 7 " in state 1 becomes Page "7" after
                    // collapse, and the state moves to 2.
                    case  1 :
                        eatText5(value);
                        state = 2;
                        return;
                    case  10 :
                        eatText4(value);
                        state = 11;
                        return;
                    case  19 :
                        eatText3(value);
                        state = 20;
                        return;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
