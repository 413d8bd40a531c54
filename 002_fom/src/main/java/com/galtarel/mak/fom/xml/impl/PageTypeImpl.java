/*
 * Holds one page's data, a Name attribute string and a list of PageRecordFormat child objects, and
 * converts it to and from XML. Marshalling runs through XMLSerializer callbacks:
 * serializeAttributes writes Name, and serializeBody writes one PageRecordFormat element per list
 * entry, with each child giving its namespace URIs, then its attributes, then its body. The inner
 * Unmarshaller rebuilds the object from SAX-style events with an integer state machine, and it
 * creates PageRecordFormatTypeImpl children when a Page attribute appears. createRawValidator
 * builds a validation grammar and caches it in a static field shared by all instances.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.PageType;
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
import com.sun.xml.bind.util.ListImpl;
import com.sun.xml.bind.validator.SchemaDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageTypeImpl implements PageType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Collapsed text of the Name attribute; it stays null until a Name attribute is read or
     * setName is called.
     */
    protected String _Name;
    /**
     * Live list returned by getPageRecordFormat; callers and the unmarshaller add
     * PageRecordFormatTypeImpl entries straight into it, and serializeBody casts each entry to
     * JAXBObject.
     */
    protected ListImpl _PageRecordFormat;
    public static final Class version;
    /**
     * Grammar cached by createRawValidator on first use and shared by every instance; it is filled
     * lazily without synchronization.
     */
    private static Grammar schemaFragment;

    /**
     * Starts with an empty, non-null list, so serialization and getPageRecordFormat work before
     * any child is added.
     */
    public PageTypeImpl() {
        _PageRecordFormat = new ListImpl(new ArrayList());
    }

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return PageType.class;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    /**
     * Returns the backing list itself, so changes made by the caller change what serializeBody
     * writes.
     */
    public List getPageRecordFormat() {
        return _PageRecordFormat;
    }

    /**
     * Each call makes a new state-machine handler that starts in state 0 and writes into this
     * instance.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new Unmarshaller(context);
    }

    /**
     * Writes the children in list order. With two entries, idx 0 writes item 0 and reaches 1, idx
     * 1 writes item 1 and reaches 2, which equals len and stops. With an empty list, nothing is
     * written.
     */
    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        int idx = 0;
        int len = _PageRecordFormat.size();
        do
        {
            if(idx == len)
                break;
            context.startElement("", "PageRecordFormat");
            // The URI and attribute passes use copies of idx, so only the body call's idx++ moves
            // on to the next item. All three passes therefore see the same child.
            int idx_0 = idx;
            context.childAsURIs((JAXBObject)_PageRecordFormat.get(idx_0++), "PageRecordFormat");
            // Namespace declarations must be closed before any attributes are written, and
            // attributes must be closed before body content, so these calls keep that order.
            context.endNamespaceDecls();
            int idx_1 = idx;
            context.childAsAttributes((JAXBObject)_PageRecordFormat.get(idx_1++), "PageRecordFormat");
            context.endAttributes();
            context.childAsBody((JAXBObject)_PageRecordFormat.get(idx++), "PageRecordFormat");
            context.endElement();
        } while(true);
    }

    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        int idx = 0;
        int len = _PageRecordFormat.size();
        // Name is written even when it is null; any error from the text conversion goes to Util
        // instead of stopping serialization.
        context.startAttribute("", "Name");
        try
        {
            context.text(_Name, "Name");
        }
        catch(Exception e)
        {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        do
        {
            if(idx == len)
                break;
            idx++;
        } while(true);
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
        int len = _PageRecordFormat.size();
        int idx = 0;
        do
        {
            if(idx == len)
                break;
            idx++;
        } while(true);
    }

    public Class getPrimaryInterface() {
        return PageType.class;
    }

    /**
     * Parses the grammar only on the first call and then reuses it. Each call still returns a new
     * declaration wrapped around the shared grammar.
     */
    public DocumentDeclaration createRawValidator() {
        if(schemaFragment == null)
            schemaFragment = SchemaDeserializer.deserialize("");
        return new REDocumentDeclaration(schemaFragment);
    }

    static 
    {
        // Static initializer that ties the public version field to JAXBVersion.
        version = JAXBVersion.class;
    }

    // State machine: 0-2 read the Name attribute, 3-6 read the PageRecordFormat children.
    public class Unmarshaller extends AbstractUnmarshallingEventHandlerImpl
    {

        public Unmarshaller(UnmarshallingContext context) {
            super(context, "-------");
        }

        /**
         * Lets a caller resume unmarshalling part-way, at a chosen state, instead of at state 0.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * Identifies the object this handler fills in, which is the enclosing PageTypeImpl.
         */
        public Object owner() {
            return PageTypeImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes attrs)
            throws SAXException
        {
            while(true)
            {
                switch(state)
                {
                case 0:
                {
                    // If Name arrived with the pushed attributes instead of as its own attribute
                    // events, it is taken from there, the machine jumps to state 3, and the same
                    // element event is handled again.
                    int attIdx = context.getAttribute("", "Name");
                    if(attIdx >= 0)
                    {
                        String attValue = context.eatAttribute(attIdx);
                        eatText1(attValue);
                        state = 3;
                        continue;
                    }
                    break;
                }
                // Child elements are matched on local name and empty namespace; a match saves the
                // element's attributes for state 4.
                case 3:
                    if("PageRecordFormat" == ___local && "" == ___uri)
                    {
                        context.pushAttributes(attrs, false);
                        state = 4;
                        return;
                    }
                    // Any other element leads to state 6, and the loop re-runs the switch, so the
                    // event is judged as coming after the last child.
                    state = 6;
                    continue;
                case 4:
                {
                    // A PageRecordFormat child needs its Page attribute. Consuming it lets the
                    // child be created, and the pending event is then forwarded to whichever
                    // handler the context now reports as current.
                    int attIdx = context.getAttribute("", "Page");
                    if(attIdx >= 0)
                    {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().enterElement(___uri, ___local, ___qname, attrs);
                        return;
                    }
                    break;
                }
                case 6:
                    if("PageRecordFormat" == ___local && "" == ___uri)
                    {
                        context.pushAttributes(attrs, false);
                        state = 4;
                        return;
                    }
                    // Neither Name nor a child matches here, so control and the event go back to
                    // the parent handler.
                    revertToParentFromEnterElement(___uri, ___local, ___qname, attrs);
                    return;
                default:
                    break;
                }
                // Reached by the break paths, which cover states with no case and expected
                // attributes that are missing. The base class decides how to handle the unexpected
                // event.
                super.enterElement(___uri, ___local, ___qname, attrs);
                return;
            }
        }

        /**
         * Stores Name with whitespace collapsed, for example "  Main   page " becomes "Main page".
         * Conversion failures are reported through handleParseConversionException.
         */
        private void eatText1(String value)
            throws SAXException
        {
            try
            {
                PageTypeImpl.this._Name = WhiteSpaceProcessor.collapse(value);
            }
            catch(Exception e)
            {
                handleParseConversionException(e);
            }
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while(true)
            {
                switch(state)
                {
                case 0:
                {
                    int attIdx = context.getAttribute("", "Name");
                    if(attIdx >= 0)
                    {
                        String attValue = context.eatAttribute(attIdx);
                        eatText1(attValue);
                        state = 3;
                        continue;
                    }
                    break;
                }
                // With no child element open, leaving the element moves to state 6 and retries,
                // where control returns to the parent.
                case 3:
                    state = 6;
                    continue;
                case 4:
                {
                    int attIdx = context.getAttribute("", "Page");
                    if(attIdx >= 0)
                    {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
                        return;
                    }
                    break;
                }
                // State 5 is the return state given to each spawned child, so this closes one
                // PageRecordFormat element. It restores the attributes pushed in state 3 or 6 and
                // then waits in state 6 for another child.
                case 5:
                    if("PageRecordFormat" == ___local && "" == ___uri)
                    {
                        context.popAttributes();
                        state = 6;
                        return;
                    }
                    break;
                case 6:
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
         * The usual Name path is state 0, enterAttribute to state 1, handleText to state 2, and
         * leaveAttribute to state 3.
         */
        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while(true)
            {
                switch(state)
                {
                case 0:
                    if("Name" == ___local && "" == ___uri)
                    {
                        state = 1;
                        return;
                    }
                    break;
                case 3:
                    state = 6;
                    continue;
                case 4:
                    if("Page" == ___local && "" == ___uri)
                    {
                        // Creates the child handler, which will return to state 5 once finished,
                        // and adds the new child object to the list immediately, before its
                        // content is read.
                        PageTypeImpl.this._PageRecordFormat.add((PageRecordFormatTypeImpl)spawnChildFromEnterAttribute(PageRecordFormatTypeImpl.class, 5, ___uri, ___local, ___qname));
                        return;
                    }
                    break;
                case 6:
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return;
                default:
                    break;
                }
                super.enterAttribute(___uri, ___local, ___qname);
                return;
            }
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            while(true)
            {
                switch(state)
                {
                case 0:
                {
                    int attIdx = context.getAttribute("", "Name");
                    if(attIdx >= 0)
                    {
                        String attValue = context.eatAttribute(attIdx);
                        eatText1(attValue);
                        state = 3;
                        continue;
                    }
                    break;
                }
                // Closing the Name attribute finishes the attribute phase, so the next events are
                // checked as possible children in state 3.
                case 2:
                    if("Name" == ___local && "" == ___uri)
                    {
                        state = 3;
                        return;
                    }
                    break;
                case 3:
                    state = 6;
                    continue;
                case 4:
                {
                    int attIdx = context.getAttribute("", "Page");
                    if(attIdx >= 0)
                    {
                        context.consumeAttribute(attIdx);
                        context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
                        return;
                    }
                    break;
                }
                case 6:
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
         * Runtime errors raised while handling the text are caught and passed to
         * handleUnexpectedTextException with the offending value.
         */
        public void handleText(String value)
            throws SAXException
        {
            try
            {
                while(true)
                {
                    switch(state)
                    {
                    // Unlike the other events, text in state 0 with no Name attribute to use is
                    // dropped silently instead of being sent to the base class.
                    case 0:
                    {
                        int attIdx = context.getAttribute("", "Name");
                        if(attIdx >= 0)
                        {
                            String attValue = context.eatAttribute(attIdx);
                            eatText1(attValue);
                            state = 3;
                            continue;
                        }
                        return;
                    }
                    // Text received inside the Name attribute becomes the name value.
                    case 1:
                        eatText1(value);
                        state = 2;
                        return;
                    case 3:
                        state = 6;
                        continue;
                    case 4:
                    {
                        int attIdx = context.getAttribute("", "Page");
                        if(attIdx >= 0)
                        {
                            context.consumeAttribute(attIdx);
                            // When the Page attribute is present, the text goes on to the child
                            // handler that consuming it has made current.
                            context.getCurrentHandler().text(value);
                            return;
                        }
                        return;
                    }
                    case 6:
                        revertToParentFromText(value);
                        return;
                    default:
                        return;
                    }
                }
            }
            catch(RuntimeException e)
            {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
