/*
 * Holds a named modification area with an ordered list of Action children and converts it to and
 * from XML. Serialization writes Name as an attribute and each list entry as an Action element in
 * the empty namespace, letting each entry write its own namespace URIs, attributes and body.
 * Unmarshalling runs through the inner Unmarshaller, a state machine driven by SAX-style events:
 * it first reads Name, then accepts zero or more Action elements, each adding an ActionTypeImpl to
 * the same list that getAction returns, and hands any other event back to its parent handler.
 * Validation builds a grammar once per class and wraps it in a new document declaration on each
 * call.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.ModificationAreaType;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.util.ListImpl;

public class ModificationAreaTypeImpl implements ModificationAreaType, JAXBObject, UnmarshallableObject, com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable, ValidatableObject {

    /**
     * Live backing list for the Action children, shared by getAction, serializeBody and the
     * unmarshaller, which appends to it directly.
     */
    protected ListImpl _Action;
    /**
     * Raw Name attribute value; when unmarshalled it holds the whitespace-collapsed form produced
     * by eatText1.
     */
    protected java.lang.String _Name;
    /**
     * Public constant that ties this class to the JAXBVersion class.
     */
    public final static java.lang.Class version = (JAXBVersion.class);
    /**
     * Grammar shared by every instance, deserialized the first time createRawValidator runs and
     * reused after that.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
        return ModificationAreaType.class;
    }

    public ModificationAreaTypeImpl() {
        // Starts with an empty list, so getAction never returns null on a new instance.
        _Action = new ListImpl(new java.util.ArrayList());
    }

    /**
     * Read-only property that's used to access objects contained by this element.
     * 
     */
    public java.util.List getAction() {
        // There is no setter: callers add or remove Action entries through the returned list
        // itself.
        return _Action;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public java.lang.String getName() {
        return _Name;
    }

    /**
     * Sets the value of the name property.
     * 
     */
    public void setName(java.lang.String value) {
        _Name = value;
    }

    public com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler createUnmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
        // Each call returns a new handler bound to this instance, so unmarshalled values go into
        // this object's fields.
        return new ModificationAreaTypeImpl.Unmarshaller(context);
    }

    /**
     * Writes one Action element per list entry, in list order; an empty list writes nothing.
     */
    public void serializeBody(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int idx = 0;
        int len = _Action.size();
        while (idx!= len) {
            // Each child is written in the serializer's fixed order: element start, namespace
            // URIs, end of declarations, attributes, end of attributes, body, element end. Putting
            // attributes after the body, or URIs after endNamespaceDecls, would break that
            // sequence.
            context.startElement("", "Action");
            // Every list entry is cast to JAXBObject, so adding any other kind of object to
            // getAction's list fails here with a ClassCastException.
            context.childAsURIs(((JAXBObject) _Action.get(idx)), "Action");
            context.endNamespaceDecls();
            context.childAsAttributes(((JAXBObject) _Action.get(idx)), "Action");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _Action.get(idx)), "Action");
            context.endElement();
            idx = idx +1;
        }
    }

    /**
     * Writes the Name attribute; Action children put their own attributes on their own elements,
     * not on this one.
     */
    public void serializeAttributes(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int idx = 0;
        int len = _Action.size();
        context.startAttribute("", "Name");
        try {
            context.text(_Name, "Name");
        } catch (java.lang.Exception e) {
            // A failure while converting Name to text goes to the shared print-conversion handler
            // instead of ending the whole serialization.
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        while (idx!= len) {
            idx = idx +1;
        }
    }

    /**
     * Declares no namespace URIs for this element itself; each Action child's URIs are written
     * inside serializeBody through childAsURIs.
     */
    public void serializeURIs(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int idx = 0;
        int len = _Action.size();
        while (idx!= len) {
            idx = idx +1;
        }
    }

    public java.lang.Class getPrimaryInterface() {
        return ModificationAreaType.class;
    }

    /**
     * The static grammar is built only when it is still null; every call then wraps it in a new
     * REDocumentDeclaration, so validators do not share verifier state.
     */
    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize((
""));
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * An inner (non-static) class, so its field writes go straight into the enclosing
     * ModificationAreaTypeImpl. States: 0 waits for Name, 1 and 2 are inside a Name attribute
     * event, 3 follows Name, 4 is inside an Action start tag, 5 follows a finished Action child,
     * and 6 waits for another Action or hands control back.
     */
    public class Unmarshaller
        extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
            super(context, "-------");
        }

        /**
         * Delegates to the one-argument constructor first, so the base class is set up before the
         * start state overrides its initial value.
         */
        protected Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        public java.lang.Object owner() {
            // The object being filled in is the enclosing instance, not this handler.
            return ModificationAreaTypeImpl.this;
        }

        /**
         * Names are compared with ==, which only matches when the uri and local strings passed in
         * are the same instances as the literals, for example interned strings.
         */
        public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes __atts)
            throws org.xml.sax.SAXException
        {
            int attIdx;
// Cases that only move to a new state and break or continue run the switch again, so one event can
// pass through several states before it is consumed.
L0:
            while (true) {
                switch (state) {
                    // After an Action ends, a second Action start tag loops back to state 4;
                    // anything else ends this element's content and goes to the parent handler.
                    case  6 :
                        if (("Action" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(__atts, false);
                            state = 4;
                        } else {
                            state = 6;
                            revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                        }
                        return ;
                    // Inside an Action start tag, a pending Userid attribute is consumed and the
                    // same event is then re-sent to the handler the context now reports as
                    // current, not handled here.
                    case  4 :
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
                        } else {
                            break L0;
                        }
                        return ;
                    // Right after Name, a non-Action element moves to state 6 and re-runs, so it
                    // reaches the parent through the state-6 branch.
                    case  3 :
                        if (("Action" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(__atts, false);
                            state = 4;
                        } else {
                            state = 6;
                            continue L0;
                        }
                        return ;
                    // Name that arrived with the attributes of the start tag is read here; it is
                    // collapsed into _Name, and the loop then re-handles the event in state 3.
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                        } else {
                            break L0;
                        }
                        break;
                    default:
                        break L0;
                }
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        /**
         * Collapses XML whitespace before storing, so " area\t one " becomes "area one";
         * conversion errors go to the base class's parse-conversion handler.
         */
        private void eatText1(java.lang.String value)
            throws org.xml.sax.SAXException
        {
            try {
                _Name = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Ending the element in state 3 means Name was read with no Action children; it moves to
         * state 6, which returns control to the parent.
         */
        public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
            int attIdx;
L0:
            while (true) {
                switch (state) {
                    case  4 :
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                        } else {
                            break L0;
                        }
                        return ;
                    // State 5 is the return state given to each spawned Action child; the matching
                    // end tag pops the attributes pushed at its start and waits for another
                    // Action.
                    case  5 :
                        if (("Action" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 6;
                        } else {
                            break L0;
                        }
                        return ;
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                        } else {
                            break L0;
                        }
                        break;
                    case  6 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return ;
                    case  3 :
                        state = 6;
                        continue L0;
                    default:
                        break L0;
                }
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        /**
         * Handles attribute events that are replayed one at a time rather than read from the
         * pushed attribute set.
         */
        public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
L0:
            while (true) {
                switch (state) {
                    case  6 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return ;
                    case  4 :
                        if (("Userid" == ___local)&&("" == ___uri)) {
                            // A Userid attribute starts a new Action: the child handler is created
                            // with return state 5 and its object is appended to _Action straight
                            // away, before its content is read.
                            _Action.add(((ActionTypeImpl) spawnChildFromEnterAttribute(ActionTypeImpl.class, 5, ___uri, ___local, ___qname)));
                        } else {
                            break L0;
                        }
                        return ;
                    case  3 :
                        state = 6;
                        continue L0;
                    case  0 :
                        // Name arriving as its own attribute event goes through states 1 and 2:
                        // handleText stores the value, and leaveAttribute then moves on to state
                        // 3.
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 1;
                        } else {
                            break L0;
                        }
                        return ;
                    default:
                        break L0;
                }
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
            int attIdx;
L0:
            while (true) {
                switch (state) {
                    case  6 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return ;
                    case  4 :
                        attIdx = context.getAttribute("", "Userid");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                        } else {
                            break L0;
                        }
                        return ;
                    case  3 :
                        state = 6;
                        continue L0;
                    case  0 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String vv = context.eatAttribute(attIdx);
                            eatText1(vv);
                            state = 3;
                        } else {
                            break L0;
                        }
                        break;
                    // Closes the Name attribute event that was opened in state 0 and filled in
                    // state 1.
                    case  2 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 3;
                        } else {
                            break L0;
                        }
                        return ;
                    default:
                        break L0;
                }
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        public void handleText(java.lang.String value)
            throws org.xml.sax.SAXException
        {
            try {
                int attIdx;
L0:
                while (true) {
                    switch (state) {
                        // Text while in state 1 is the Name value; it is stored, and state 2 then
                        // waits for the matching leaveAttribute.
                        case  1 :
                            eatText1(value);
                            state = 2;
                            break L0;
                        case  6 :
                            revertToParentFromText(value);
                            break L0;
                        case  4 :
                            attIdx = context.getAttribute("", "Userid");
                            if (attIdx >= 0) {
                                context.consumeAttribute(attIdx);
                                context.getCurrentHandler().text(value);
                            } else {
                                break L0;
                            }
                            break L0;
                        case  3 :
                            state = 6;
                            continue L0;
                        case  0 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                java.lang.String vv = context.eatAttribute(attIdx);
                                eatText1(vv);
                                state = 3;
                            } else {
                                break L0;
                            }
                            break;
                        default:
                            break L0;
                    }
                }
            } catch (java.lang.RuntimeException e) {
                // Any runtime failure while handling text is passed, together with the text, to
                // the base class's unexpected-text handler instead of being thrown to the caller.
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
