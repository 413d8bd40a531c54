/*
 * Holds one record-format string and an ordered list of field objects, and moves them between XML
 * and memory. Writing goes through serializeAttributes, which emits the RecordFormat attribute,
 * and serializeBody, which emits one Field element per list entry. Reading goes through the inner
 * Unmarshaller, a state machine fed start, end, attribute and text events. It stores RecordFormat
 * first and then appends one FieldTypeImpl per Field element to the same list that getField
 * exposes. The inner handler writes straight into the enclosing instance's fields, so values
 * parsed there are what the getters and serializers later see.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.FieldsType;

public class FieldsTypeImpl implements FieldsType, com.sun.xml.bind.JAXBObject, com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject, com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable, com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject {

    /**
     * Set by setRecordFormat or by the unmarshaller's eatText1. It is emitted as the RecordFormat
     * attribute on every serialization, whether or not it has been set.
     */
    protected java.lang.String _RecordFormat;
    /**
     * Ordered list of Field children. Each entry is cast to JAXBObject during serialization, so
     * entries must be JAXB objects. The unmarshaller only ever adds FieldTypeImpl instances.
     */
    protected com.sun.xml.bind.util.ListImpl _Field  = new com.sun.xml.bind.util.ListImpl(new java.util.ArrayList());
    /**
     * Public link to the JAXBVersion class; nothing in this class reads it.
     */
    public final static java.lang.Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);

    /**
     * Cached parsed schema grammar, built on the first createRawValidator call and then shared by
     * every instance.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    /**
     * Returns the same interface class as getPrimaryInterface, in static form.
     */
    private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
        return (FieldsType.class);
    }

    public java.lang.String getRecordFormat() {
        return _RecordFormat;
    }

    public void setRecordFormat(java.lang.String value) {
        _RecordFormat = value;
    }

    /**
     * Returns the backing list itself, not a copy. Adding or removing through it changes what
     * serializeBody writes.
     */
    public java.util.List getField() {
        return _Field;    // return a ListImpl
    }

    /**
     * Each call builds a new handler starting in state 0, bound to this instance, so parsed values
     * land in this object.
     */
    public com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler createUnmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
        return new FieldsTypeImpl.Unmarshaller(context);
    }

    /**
     * Writes one Field element per list entry, in list order; an empty list writes nothing. Each
     * element is written in the fixed order namespace URIs, attributes, then body, because the
     * serializer needs each phase closed before the next.
     */
    public void serializeBody(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int idx = 0;
        int len = _Field.size();
        while (idx != len) {
            context.startElement("", "Field");
            // idx_0 and idx_1 are throwaway copies, so the URI and attribute passes read the same
            // entry without moving idx. Only the body call's idx++ advances to the next entry.
            int idx_0 = idx;
            context.childAsURIs(((com.sun.xml.bind.JAXBObject) _Field.get(idx_0++)), "Field");
            context.endNamespaceDecls();
            int idx_1 = idx;
            context.childAsAttributes(((com.sun.xml.bind.JAXBObject) _Field.get(idx_1++)), "Field");
            context.endAttributes();
            // This post-increment is the only step that moves idx toward len. For a list of 2 the
            // loop runs exactly twice.
            context.childAsBody(((com.sun.xml.bind.JAXBObject) _Field.get(idx++)), "Field");
            context.endElement();
        }
    }

    /**
     * Only RecordFormat is an attribute of this element. The counting loop after it produces no
     * output.
     */
    public void serializeAttributes(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int idx = 0;
        int len = _Field.size();
        // Conversion failures while printing the value are not rethrown here. They go to
        // Util.handlePrintConversionException with this object as the source.
        context.startAttribute("", "RecordFormat");
        try {
            context.text(_RecordFormat, "RecordFormat");
        } catch (java.lang.Exception e) {
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        while (idx != len) {
            idx++;
        }
    }

    /**
     * Declares no namespaces of its own; the loop only counts through the list and writes nothing.
     */
    public void serializeURIs(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        int len = _Field.size();
        int idx = 0;
        while (idx != len) {
            idx++;
        }
    }

    public java.lang.Class getPrimaryInterface() {
        return (FieldsType.class);
    }

    /**
     * The grammar is deserialized once and kept in the static field. Each call still wraps it in a
     * fresh REDocumentDeclaration, so validators are not shared between callers.
     */
    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * Inner class, so every handler writes into the FieldsTypeImpl that created it. The state
     * field runs like this: 0 waiting for RecordFormat; 1 inside that attribute; 2 after its text;
     * 3 ready for the first Field; 4 inside a Field start tag; 5 after the child has taken the
     * Field contents; 6 after a Field end tag, where another Field may start or control returns to
     * the parent.
     */
    public class Unmarshaller extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
            super(context, "-------");
        }

        /**
         * Delegates to the public constructor first, so base setup runs before the start state is
         * overridden.
         */
        protected Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Gives the enclosing object as the result of this handler, not the handler itself.
         */
        public java.lang.Object owner() {
            return FieldsTypeImpl.this;
        }

        @Override
        public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes __atts)
            throws org.xml.sax.SAXException
        {
            // ___authState records that the switch left through state 6. The code after the switch
            // can then either accept another Field or hand the event back to the parent.
            int ___authState = 0;
            java.lang.String $__uri = ___uri;
            java.lang.String $__local = ___local;
            java.lang.String $__qname = ___qname;
            _testStartElement:
            do {
                while (true) {
                    switch (state) {
                        // If the RecordFormat attribute is still pending on the context when the
                        // element starts, it is taken here. The state jumps straight to 3 and the
                        // loop re-runs with the same event.
                        case  0 :
                            {
                                int idx = context.getAttribute("", "RecordFormat");
                                if (idx >= 0) {
                                    java.lang.String value = context.eatAttribute(idx);
                                    eatText1(value);
                                    state = 3;
                                    continue;
                                }
                            }
                            break _testStartElement;
                        case  3 :
                            // The first Field element: its attributes are pushed so that state 4
                            // can look up ReferenceField, ReferenceFile and EditCode on them.
                            if ((("Field" == $__local)&&("" == $__uri))) {
                                context.pushAttributes(__atts, false);
                                state = 4;
                                return ;
                            }
                            break _testStartElement;
                        case  4 :
                            {
                                // Inside a Field start tag, one of these three attributes must be
                                // present. Consuming it leads to the child handler for that Field,
                                // and the same start event is then replayed to whichever handler
                                // is now current. The three checks run in order, so the first one
                                // found wins.
                                int idx = context.getAttribute("", "ReferenceField");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().enterElement($__uri, $__local, $__qname, __atts);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "ReferenceFile");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().enterElement($__uri, $__local, $__qname, __atts);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "EditCode");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().enterElement($__uri, $__local, $__qname, __atts);
                                    return ;
                                }
                            }
                            // None of the three attributes was found, so the event falls through
                            // to the base handler.
                            break _testStartElement;
                        case  6 :
                            ___authState = 6;
                            break ;
                        default:
                            break _testStartElement;
                    }
                    // Reached from state 6: a further Field element starts the cycle at state 4
                    // again. Any other element makes the handler give control back to its parent.
                    if ((("Field" == $__local)&&("" == $__uri))) {
                        context.pushAttributes(__atts, false);
                        state = 4;
                        return ;
                    }
                    if (___authState == 6) {
                        revertToParentFromEnterElement($__uri, $__local, $__qname, __atts);
                        return ;
                    }
                    break _testStartElement;
                }
            }
             while (false);
            // Events that match no state go to the base class, which handles unexpected input.
            super.enterElement($__uri, $__local, $__qname, __atts);
        }

        /**
         * Stores the RecordFormat text after whitespace collapsing, for example "  fixed   width "
         * becomes "fixed width". Conversion exceptions are reported through
         * handleParseConversionException instead of being thrown.
         */
        private void eatText1(java.lang.String value)
            throws org.xml.sax.SAXException
        {
            try {
                FieldsTypeImpl.this._RecordFormat = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * State 5 means the child has finished a Field's contents. The matching Field end tag then
         * pops the attributes pushed at its start and moves to state 6.
         */
        public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
            java.lang.String $__uri = ___uri;
            java.lang.String $__local = ___local;
            java.lang.String $__qname = ___qname;
            _testEndElement:
            do {
                while (true) {
                    switch (state) {
                        // As in enterElement, a still-pending RecordFormat attribute is taken
                        // before this event is judged, and the loop repeats in state 3.
                        case  0 :
                            {
                                int idx = context.getAttribute("", "RecordFormat");
                                if (idx >= 0) {
                                    java.lang.String value = context.eatAttribute(idx);
                                    eatText1(value);
                                    state = 3;
                                    continue;
                                }
                            }
                            break _testEndElement;
                        // End events arriving while a Field attribute is still unread are
                        // forwarded the same way as start events, so the child handler sees them
                        // after being created.
                        case  4 :
                            {
                                int idx = context.getAttribute("", "ReferenceField");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveElement($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "ReferenceFile");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveElement($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "EditCode");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveElement($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            break _testEndElement;
                        // Ending the enclosing element after at least one Field returns control to
                        // the parent handler.
                        case  6 :
                            revertToParentFromLeaveElement($__uri, $__local, $__qname);
                            return ;
                        case  5 :
                            break ;
                        default:
                            break _testEndElement;
                    }
                    // Only a Field end tag in the empty namespace is accepted here. The
                    // popAttributes call balances the pushAttributes in state 3 or 6.
                    if ((("Field" == $__local)&&("" == $__uri))) {
                        context.popAttributes();
                        state = 6;
                        return ;
                    }
                    break _testEndElement;
                }
            }
             while (false);
            super.leaveElement($__uri, $__local, $__qname);
        }

        /**
         * Explicit attribute events: state 0 accepts RecordFormat, and state 4 turns one of the
         * three field attributes into a new child.
         */
        public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
            int ___authState = 0;
            java.lang.String $__uri = ___uri;
            java.lang.String $__local = ___local;
            java.lang.String $__qname = ___qname;
            _testStartAttribute:
            do {
                switch (state) {
                    case  0 :
                        // Moves to state 1, where handleText expects the attribute's value.
                        if ((("RecordFormat" == $__local)&&("" == $__uri))) {
                            state = 1;
                            return ;
                        }
                        break _testStartAttribute;
                    case  4 :
                        ___authState = 4;
                        break ;
                    case  6 :
                        ___authState = 6;
                        break ;
                    default:
                        break _testStartAttribute;
                }
                // In state 6, any attribute belongs to the parent element, so control is handed
                // back.
                if (___authState == 6) {
                    revertToParentFromEnterAttribute($__uri, $__local, $__qname);
                    return ;
                }
                if (state == 4) {
                    if ((("ReferenceField" == $__local)&&("" == $__uri))) {
                        // Creates a FieldTypeImpl to parse this Field and appends it at the end of
                        // the list, keeping document order. State 5 is given to it, which is the
                        // state that leaveElement later accepts for the Field end tag. The two
                        // checks that follow do the same for the other two attribute names.
                        FieldsTypeImpl.this._Field.add(((FieldTypeImpl) spawnChildFromEnterAttribute((FieldTypeImpl.class), 5, $__uri, $__local, $__qname)));
                        return ;
                    }
                    if ((("ReferenceFile" == $__local)&&("" == $__uri))) {
                        FieldsTypeImpl.this._Field.add(((FieldTypeImpl) spawnChildFromEnterAttribute((FieldTypeImpl.class), 5, $__uri, $__local, $__qname)));
                        return ;
                    }
                    if ((("EditCode" == $__local)&&("" == $__uri))) {
                        FieldsTypeImpl.this._Field.add(((FieldTypeImpl) spawnChildFromEnterAttribute((FieldTypeImpl.class), 5, $__uri, $__local, $__qname)));
                        return ;
                    }
                }
            }
             while (false);
            // Attributes not accepted above, including unknown names in state 4, go to the base
            // class.
            super.enterAttribute($__uri, $__local, $__qname);
        }

        /**
         * State 2 means the RecordFormat value has been read. Its closing event moves to state 3,
         * ready for Field elements.
         */
        public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException
        {
            java.lang.String $__uri = ___uri;
            java.lang.String $__local = ___local;
            java.lang.String $__qname = ___qname;
            _testExitAttribute:
            do {
                while (true) {
                    switch (state) {
                        case  0 :
                            {
                                int idx = context.getAttribute("", "RecordFormat");
                                if (idx >= 0) {
                                    java.lang.String value = context.eatAttribute(idx);
                                    eatText1(value);
                                    state = 3;
                                    continue;
                                }
                            }
                            break _testExitAttribute;
                        case  4 :
                            {
                                int idx = context.getAttribute("", "ReferenceField");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveAttribute($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "ReferenceFile");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveAttribute($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "EditCode");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().leaveAttribute($__uri, $__local, $__qname);
                                    return ;
                                }
                            }
                            break _testExitAttribute;
                        // Closing an attribute in state 6 belongs to the parent, so control
                        // returns there.
                        case  6 :
                            revertToParentFromLeaveAttribute($__uri, $__local, $__qname);
                            return ;
                        case  2 :
                            break ;
                        default:
                            break _testExitAttribute;
                    }
                    if ((("RecordFormat" == $__local)&&("" == $__uri))) {
                        state = 3;
                        return ;
                    }
                    break _testExitAttribute;
                }
            }
             while (false);
            super.leaveAttribute($__uri, $__local, $__qname);
        }

        /**
         * Text is only expected as the RecordFormat value in state 1. In state 4 it is forwarded
         * to the child when a field attribute is pending, and in state 6 it goes back to the
         * parent.
         */
        public void handleText(java.lang.String value)
            throws org.xml.sax.SAXException
        {
            try {
                int ___authState = 0;
                _testOnText:
                do {
                    while (true) {
                        switch (state) {
                            case  0 :
                                {
                                    int idx = context.getAttribute("", "RecordFormat");
                                    if (idx >= 0) {
                                        java.lang.String attValue = context.eatAttribute(idx);
                                        eatText1(attValue);
                                        state = 3;
                                        continue;
                                    }
                                }
                                break _testOnText;
                            case  6 :
                                ___authState = 6;
                                break ;
                            case  4 :
                                break ;
                            // The attribute value is stored, and state 2 then waits for
                            // leaveAttribute of RecordFormat.
                            case  1 :
                                eatText1(value);
                                state = 2;
                                return ;
                            default:
                                break _testOnText;
                        }
                        if (___authState == 6) {
                            revertToParentFromText(value);
                            return ;
                        }
                        // Same order of checks as in enterElement, so text in a Field start tag is
                        // sent on to whichever child handler is current.
                        if (state == 4) {
                            {
                                int idx = context.getAttribute("", "ReferenceField");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().text(value);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "ReferenceFile");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().text(value);
                                    return ;
                                }
                            }
                            {
                                int idx = context.getAttribute("", "EditCode");
                                if (idx>= 0) {
                                    context.consumeAttribute(idx);
                                    context.getCurrentHandler().text(value);
                                    return ;
                                }
                            }
                        }
                        break _testOnText;
                    }
                }
                while (false);
            } catch (java.lang.RuntimeException e) {
                // Runtime failures while handling text are reported together with the offending
                // text instead of escaping the handler.
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
