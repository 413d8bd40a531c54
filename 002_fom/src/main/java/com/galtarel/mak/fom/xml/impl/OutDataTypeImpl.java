/*
 * Maps one XML element to a Java object and back: four string attributes (TestLevel, Name,
 * Release, Description) and three wrapped child objects (RecordFormats, Pages and an optional
 * History). Output goes through an XMLSerializer, with serializeAttributes writing the attributes
 * and serializeBody writing the wrapper elements in a fixed order. Input is rebuilt by the nested
 * Unmarshaller, a state machine driven by SAX-style events that reads the attributes first, then
 * each wrapper, hands wrapper contents to child handlers, and returns control to its parent when
 * done. createRawValidator builds a schema grammar once, keeps it in a static field and wraps it
 * for validation.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.OutDataType;
import com.sun.xml.bind.JAXBObject;

/**
 * Data type for OUT
 */
public class OutDataTypeImpl implements com.galtarel.mak.fom.xml.OutDataType, JAXBObject, com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject, com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable, com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject
{

    /**
     * Optional child: serializeBody writes the History element only when this is non-null, and the
     * unmarshaller leaves it null when no History element follows Pages.
     */
    protected com.galtarel.mak.fom.xml.HistoryType _History;
    /**
     * Optional attribute, omitted from output when null; when read from XML its whitespace is
     * collapsed.
     */
    protected java.lang.String _TestLevel;
    /**
     * Optional attribute, omitted from output when null; stored exactly as read, with no
     * whitespace processing.
     */
    protected java.lang.String _Description;
    /**
     * Written unconditionally as the second wrapper element, and the unmarshaller only accepts a
     * History element or its end state after a Pages element has been read.
     */
    protected com.galtarel.mak.fom.xml.PagesType _Pages;
    /**
     * Optional attribute, omitted from output when null; stored exactly as read.
     */
    protected java.lang.String _Release;
    /**
     * The one attribute serializeAttributes writes without a null check, and the one the
     * unmarshaller requires before moving on to Release; whitespace is collapsed when read.
     */
    protected java.lang.String _Name;
    /**
     * Written unconditionally as the first wrapper element of the body.
     */
    protected com.galtarel.mak.fom.xml.RecordFormatsType _RecordFormats;
    /**
     * Version of the JAXB compiler
     */
    public final static java.lang.Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);
    
    /**
     * Shared by every instance; createRawValidator fills it on first use and reuses it afterwards.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;
    /**
     * Returns the same interface class as getPrimaryInterface.
     */
    private final static Class PRIMARY_INTERFACE_CLASS() {
        return OutDataType.class;
    }

    public com.galtarel.mak.fom.xml.HistoryType getHistory() {
        return _History;
    }

    /**
     * Setting null removes the History element from serialized output, since serializeBody checks
     * for it.
     */
    public void setHistory(com.galtarel.mak.fom.xml.HistoryType value) {
        _History = value;
    }

    public java.lang.String getTestLevel() {
        return _TestLevel;
    }

    /**
     * Stored as given; whitespace collapsing happens only on the unmarshalling path, not here.
     */
    public void setTestLevel(java.lang.String value) {
        _TestLevel = value;
    }

    public java.lang.String getDescription() {
        return _Description;
    }

    public void setDescription(java.lang.String value) {
        _Description = value;
    }

    public com.galtarel.mak.fom.xml.PagesType getPages() {
        return _Pages;
    }

    public void setPages(com.galtarel.mak.fom.xml.PagesType value) {
        _Pages = value;
    }

    public java.lang.String getRelease() {
        return _Release;
    }

    public void setRelease(java.lang.String value) {
        _Release = value;
    }

    public java.lang.String getName() {
        return _Name;
    }

    public void setName(java.lang.String value) {
        _Name = value;
    }

    public com.galtarel.mak.fom.xml.RecordFormatsType getRecordFormats() {
        return _RecordFormats;
    }

    public void setRecordFormats(com.galtarel.mak.fom.xml.RecordFormatsType value) {
        _RecordFormats = value;
    }

    /**
     * Each call creates a fresh handler tied to this instance, so parsed values land directly in
     * this object's fields.
     */
    public com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler createUnmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
        return new com.galtarel.mak.fom.xml.impl.OutDataTypeImpl.Unmarshaller(context);
    }

    /**
     * Writes RecordFormats, then Pages, then History if present, each inside an unqualified
     * wrapper element. For every wrapper the child is asked in turn for its namespace URIs, its
     * attributes and its body, with endNamespaceDecls and endAttributes between them; the
     * serializer needs this order, because declarations must be closed before attributes and
     * attributes before content.
     */
    public void serializeBody(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        context.startElement("", "RecordFormats");
        // The cast to JAXBObject lets the serializer call back into the child for the same three
        // phases that this class implements.
        context.childAsURIs(((com.sun.xml.bind.JAXBObject) _RecordFormats), "RecordFormats");
        context.endNamespaceDecls();
        context.childAsAttributes(((com.sun.xml.bind.JAXBObject) _RecordFormats), "RecordFormats");
        context.endAttributes();
        context.childAsBody(((com.sun.xml.bind.JAXBObject) _RecordFormats), "RecordFormats");
        context.endElement();
        context.startElement("", "Pages");
        context.childAsURIs(((com.sun.xml.bind.JAXBObject) _Pages), "Pages");
        context.endNamespaceDecls();
        context.childAsAttributes(((com.sun.xml.bind.JAXBObject) _Pages), "Pages");
        context.endAttributes();
        context.childAsBody(((com.sun.xml.bind.JAXBObject) _Pages), "Pages");
        context.endElement();
        // History is the only wrapper element that can be left out.
        if (_History!= null) {
            context.startElement("", "History");
            context.childAsURIs(((com.sun.xml.bind.JAXBObject) _History), "History");
            context.endNamespaceDecls();
            context.childAsAttributes(((com.sun.xml.bind.JAXBObject) _History), "History");
            context.endAttributes();
            context.childAsBody(((com.sun.xml.bind.JAXBObject) _History), "History");
            context.endElement();
        }
    }

    /**
     * Attributes are written in the same order the unmarshaller reads them: TestLevel, Name,
     * Release, Description. A conversion error while printing a value goes to
     * Util.handlePrintConversionException together with this object and the serializer, instead of
     * escaping from the try block.
     */
    public void serializeAttributes(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
        if (_TestLevel!= null) {
            context.startAttribute("", "TestLevel");
            try {
                context.text(((java.lang.String) _TestLevel), "TestLevel");
            } catch (java.lang.Exception e) {
                com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        // Name has no null guard, unlike the three optional attributes around it.
        context.startAttribute("", "Name");
        try {
            context.text(((java.lang.String) _Name), "Name");
        } catch (java.lang.Exception e) {
            com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        if (_Release!= null) {
            context.startAttribute("", "Release");
            try {
                context.text(((java.lang.String) _Release), "Release");
            } catch (java.lang.Exception e) {
                com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_Description!= null) {
            context.startAttribute("", "Description");
            try {
                context.text(((java.lang.String) _Description), "Description");
            } catch (java.lang.Exception e) {
                com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
    }

    /**
     * Nothing to declare: every element and attribute this class writes uses the empty namespace
     * URI.
     */
    public void serializeURIs(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context)
        throws org.xml.sax.SAXException
    {
    }

    /**
     * Names the public interface this implementation stands for.
     */
    public java.lang.Class getPrimaryInterface() {
        return (com.galtarel.mak.fom.xml.OutDataType.class);
    }

    /**
     * Builds the grammar only on the first call, then returns a new REDocumentDeclaration over the
     * shared grammar on each call, so validators do not share per-call state but do share the
     * parsed schema.
     */
    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * Non-static inner class, so it writes straight into the enclosing object's fields. States: 0,
     * 3, 6 and 9 look for TestLevel, Name, Release and Description; 1/2, 4/5, 7/8 and 10/11 are
     * the value and end steps of each attribute; 12 waits for RecordFormats, 13 is inside it, 14
     * waits for its end tag; 15, 16 and 17 do the same for Pages; 18 waits for an optional
     * History, 19 is inside it, 20 waits for its end tag; 21 is finished.
     */
    public class Unmarshaller
        extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
            super(context, "----------------------");
        }

        /**
         * Delegates to the public constructor first, then overrides the starting state, so a
         * handler can resume partway through the sequence.
         */
        protected Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Gives the enclosing OutDataTypeImpl as the object this handler fills in.
         */
        public java.lang.Object owner() {
            return OutDataTypeImpl.this;
        }

        /**
         * Inside the loop, continue re-dispatches the same event in the new state, so skipping an
         * absent optional attribute falls straight through to the next check; break leaves the
         * switch and passes the event to super.enterElement. For example, with only Name present,
         * state 0 finds no TestLevel and moves to 3, eats Name and moves to 6, finds no Release
         * (9) and no Description (12), and then a RecordFormats start tag moves it to 13.
         */
        public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes attrs)
            throws org.xml.sax.SAXException {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        // Attributes are not given as events here; they are looked up in the
                        // context and consumed with eatAttribute, so each is taken at most once.
                        attIdx = context.getAttribute("", "TestLevel");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        // Name is required: without it the state stays 3 and the element goes to
                        // the base class instead of advancing.
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Release");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                            continue;
                        }
                        state = 9;
                        continue;
                    case  9 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  12 :
                        // The == test compares references, so a match needs the incoming local
                        // name and URI to be the same String instances as these literals, as
                        // interned strings are.
                        if (("RecordFormats" == ___local)&&("" == ___uri)) {
                            // Saves the wrapper's attributes for the duration of its content;
                            // leaveElement pops them when the matching end tag arrives in state
                            // 14.
                            context.pushAttributes(attrs, false);
                            state = 13;
                            return ;
                        }
                        break;
                    case  13 :
                        if (("RecordFormat" == ___local)&&("" == ___uri)) {
                            // The first RecordFormat element starts a RecordFormatsTypeImpl child
                            // handler that receives this event; 14 is the state this handler
                            // resumes in, where leaveElement waits for the RecordFormats end tag.
                            _RecordFormats = ((com.galtarel.mak.fom.xml.impl.RecordFormatsTypeImpl) spawnChildFromEnterElement((com.galtarel.mak.fom.xml.impl.RecordFormatsTypeImpl.class), 14, ___uri, ___local, ___qname, attrs));
                            return ;
                        }
                        break;
                    case  15 :
                        if (("Pages" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(attrs, false);
                            state = 16;
                            return ;
                        }
                        break;
                    case  16 :
                        if (("Page" == ___local)&&("" == ___uri)) {
                            // Same pattern for Pages: the first Page element goes to a
                            // PagesTypeImpl child, and this handler resumes in state 17 to wait
                            // for the Pages end tag.
                            _Pages = ((com.galtarel.mak.fom.xml.impl.PagesTypeImpl) spawnChildFromEnterElement((com.galtarel.mak.fom.xml.impl.PagesTypeImpl.class), 17, ___uri, ___local, ___qname, attrs));
                            return ;
                        }
                        break;
                    case  18 :
                        if (("History" == ___local)&&("" == ___uri)) {
                            context.pushAttributes(attrs, false);
                            state = 19;
                            return ;
                        }
                        // Any element other than History means History is absent, so the event is
                        // re-dispatched in state 21 and given back to the parent.
                        state = 21;
                        continue;
                    case  19 :
                        if (("ModificationArea" == ___local)&&("" == ___uri)) {
                            _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromEnterElement((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, ___uri, ___local, ___qname, attrs));
                            return ;
                        }
                        // Any other element inside History is also handed to a HistoryTypeImpl
                        // child, so both branches spawn the same child and resume at state 20.
                        _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromEnterElement((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, ___uri, ___local, ___qname, attrs));
                        return ;
                    case  21 :
                        // All content has been read; the parent handler takes over with the same
                        // event.
                        revertToParentFromEnterElement(___uri, ___local, ___qname, attrs);
                        return ;
                }
                super.enterElement(___uri, ___local, ___qname, attrs);
                return ;
            }
        }

        /**
         * Collapses whitespace before storing, following XML Schema collapse: "  a   b " becomes
         * "a b". Any exception is passed to handleParseConversionException.
         */
        private void eatText1(java.lang.String value)
            throws org.xml.sax.SAXException {
            try {
                _TestLevel = ((java.lang.String) com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores the value unchanged, so " 2 " stays " 2 "; the String cast has no effect.
         */
        private void eatText2(java.lang.String value)
            throws org.xml.sax.SAXException {
            try {
                _Release = ((java.lang.String) value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Collapses whitespace in the same way as TestLevel, so a padded Name is stored trimmed,
         * with single spaces between words.
         */
        private void eatText3(java.lang.String value)
            throws org.xml.sax.SAXException {
            try {
                _Name = ((java.lang.String) com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * Stores Description unchanged, keeping any leading, trailing or repeated spaces.
         */
        private void eatText4(java.lang.String value)
            throws org.xml.sax.SAXException {
            try {
                _Description = ((java.lang.String) value);
            } catch (java.lang.Exception e) {
                handleParseConversionException(e);
            }
        }

        /**
         * States 0 to 9 repeat the attribute draining from enterElement, so attributes are still
         * recorded when the first event seen is an end tag. For example, when the enclosing
         * element closes straight after Pages, state 18 moves to 21 and the end event goes back to
         * the parent, leaving _History null.
         */
        public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "TestLevel");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Release");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                            continue;
                        }
                        state = 9;
                        continue;
                    case  9 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  14 :
                        if (("RecordFormats" == ___local)&&("" == ___uri)) {
                            // Matches the pushAttributes done when the RecordFormats start tag
                            // arrived; then Pages is expected next.
                            context.popAttributes();
                            state = 15;
                            return ;
                        }
                        break;
                    case  17 :
                        if (("Pages" == ___local)&&("" == ___uri)) {
                            context.popAttributes();
                            state = 18;
                            return ;
                        }
                        break;
                    case  18 :
                        state = 21;
                        continue;
                    case  19 :
                        // A History wrapper that closes with no children still creates a
                        // HistoryTypeImpl, so an empty History element gives a non-null _History.
                        _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromLeaveElement((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, ___uri, ___local, ___qname));
                        return ;
                    case  20 :
                        if (("History" == ___local)&&("" == ___uri)) {
                            // Matches the pushAttributes done when the History start tag arrived;
                            // state 21 then returns the next event to the parent.
                            context.popAttributes();
                            state = 21;
                            return ;
                        }
                        break;
                    case  21 :
                        revertToParentFromLeaveElement(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveElement(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * An attribute event whose name matches the current state moves to that attribute's value
         * step (1, 4, 7 or 10). A non-matching name skips forward past the optional ones, and in
         * state 3 it goes to the base class because Name is required.
         */
        public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException {
            while (true) {
                switch (state) {
                    case  0 :
                        if (("TestLevel" == ___local)&&("" == ___uri)) {
                            state = 1;
                            return ;
                        }
                        state = 3;
                        continue;
                    case  3 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 4;
                            return ;
                        }
                        break;
                    case  6 :
                        if (("Release" == ___local)&&("" == ___uri)) {
                            state = 7;
                            return ;
                        }
                        state = 9;
                        continue;
                    case  9 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 10;
                            return ;
                        }
                        state = 12;
                        continue;
                    case  18 :
                        state = 21;
                        continue;
                    case  19 :
                        // Attribute events inside History go to a new HistoryTypeImpl child that
                        // resumes at state 20.
                        _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromEnterAttribute((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, ___uri, ___local, ___qname));
                        return ;
                    case  21 :
                        revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                        return ;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * States 2, 5, 8 and 11 close the attribute whose value was just read and move on to the
         * next attribute check; the other cases mirror enterElement.
         */
        public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
            throws org.xml.sax.SAXException {
            int attIdx;
            while (true) {
                switch (state) {
                    case  0 :
                        attIdx = context.getAttribute("", "TestLevel");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 3;
                            continue;
                        }
                        state = 3;
                        continue;
                    case  2 :
                        if (("TestLevel" == ___local)&&("" == ___uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                    case  3 :
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 6;
                            continue;
                        }
                        break;
                    case  5 :
                        if (("Name" == ___local)&&("" == ___uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case  6 :
                        attIdx = context.getAttribute("", "Release");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                            continue;
                        }
                        state = 9;
                        continue;
                    case  8 :
                        if (("Release" == ___local)&&("" == ___uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case  9 :
                        attIdx = context.getAttribute("", "Description");
                        if (attIdx >= 0) {
                            java.lang.String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 12;
                            continue;
                        }
                        state = 12;
                        continue;
                    case  11 :
                        if (("Description" == ___local)&&("" == ___uri)) {
                            state = 12;
                            return ;
                        }
                        break;
                    case  18 :
                        state = 21;
                        continue;
                    case  19 :
                        _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromLeaveAttribute((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, ___uri, ___local, ___qname));
                        return ;
                    case  21 :
                        revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                        return ;
                }
                super.leaveAttribute(___uri, ___local, ___qname);
                return ;
            }
        }

        /**
         * In states 1, 4, 7 and 10 the text is the value of the attribute just opened: it is
         * stored through the matching eatText method, and the state moves to that attribute's end
         * step.
         */
        public void handleText(java.lang.String value)
            throws org.xml.sax.SAXException {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        case  0 :
                            attIdx = context.getAttribute("", "TestLevel");
                            if (attIdx >= 0) {
                                java.lang.String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 3;
                                continue;
                            }
                            state = 3;
                            continue;
                        case  1 :
                            eatText1(value);
                            state = 2;
                            return ;
                        case  3 :
                            attIdx = context.getAttribute("", "Name");
                            if (attIdx >= 0) {
                                java.lang.String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 6;
                                continue;
                            }
                            // Text that arrives while no Name attribute is available is dropped
                            // here, without changing state.
                            return ;
                        case  4 :
                            eatText3(value);
                            state = 5;
                            return ;
                        case  6 :
                            attIdx = context.getAttribute("", "Release");
                            if (attIdx >= 0) {
                                java.lang.String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 9;
                                continue;
                            }
                            state = 9;
                            continue;
                        case  7 :
                            eatText2(value);
                            state = 8;
                            return ;
                        case  9 :
                            attIdx = context.getAttribute("", "Description");
                            if (attIdx >= 0) {
                                java.lang.String v = context.eatAttribute(attIdx);
                                eatText4(v);
                                state = 12;
                                continue;
                            }
                            state = 12;
                            continue;
                        case  10 :
                            eatText4(value);
                            state = 11;
                            return ;
                        case  18 :
                            state = 21;
                            continue;
                        case  19 :
                            // Text directly inside History is handed to a new HistoryTypeImpl
                            // child, the same way as elements and attributes.
                            _History = ((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl) spawnChildFromText((com.galtarel.mak.fom.xml.impl.HistoryTypeImpl.class), 20, value));
                            return ;
                        case  21 :
                            revertToParentFromText(value);
                            return ;
                        // Text in any other state, such as whitespace between wrapper elements in
                        // states 12 or 15, is ignored.
                        default :
                            return ;
                    }
                }
            } catch (java.lang.RuntimeException e) {
                // Only RuntimeExceptions are caught and passed on with the offending text;
                // SAXExceptions from eatText or child handlers go up to the caller.
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
