/*
 * Keeps the Page children of a pages element as a list of bound objects and converts them between
 * XML and Java. Unmarshalling runs through the inner Unmarshaller, a state machine that receives
 * events from an UnmarshallingContext. A Page start tag pushes its attributes, its Name attribute
 * spawns a PageTypeImpl child that is appended to the list, and the Page end tag pops the
 * attributes. Marshalling runs through serializeBody, which writes one Page element per list entry
 * in list order. Both directions use the one list field, so list order is document order.
 */
package com.galtarel.mak.fom.xml.impl;

import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext;
import com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler;
import com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable;
import com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.util.ListImpl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Besides the bound interface, implements the runtime contracts that let the generated runtime
 * unmarshal, serialize and validate instances.
 */
public class PagesTypeImpl implements PagesType,JAXBObject,UnmarshallableObject,XMLSerializable,ValidatableObject
{


    /**
     * Backing list of the Page children, in document order. serializeBody casts every entry to
     * JAXBObject, so entries must be bound objects. It starts empty, and an object with no Page
     * children writes no elements.
     */
    protected ListImpl _Page = new ListImpl(new java.util.ArrayList());
    public final static Class version = com.galtarel.mak.fom.xml.impl.JAXBVersion.class;

    /**
     * Static, so one grammar is shared by every instance; it stays null until the first
     * createRawValidator call.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private static final Class PRIMARY_INTERFACE_CLASS() {
        return PagesType.class;
    }

    /**
     * Returns the live list, not a copy, so entries a caller adds or removes through it change
     * what serializeBody writes next.
     */
    public java.util.List getPage() {
        return _Page;
    }

    /**
     * Each call returns a new handler tied to this instance, so the Page children it parses land
     * in this object's list.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new PagesTypeImpl.Unmarshaller(context);
    }

    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        // Writes one Page element per entry. With two entries the loop runs for idx0 0 and 1 and
        // emits two Page elements; an empty list emits none.
        int idx0 = 0;
        int len0 = (_Page.size());
        while (idx0!= len0) {
            context.startElement("", "Page");
            // idx_0 and idx_1 are copies of idx0, so the namespace pass and the attribute pass
            // read the same entry as the body pass. Only the body pass advances idx0 and moves the
            // loop to the next entry.
            int idx_0 = idx0;
            context.childAsURIs(((JAXBObject) _Page.get(idx_0++)), "Page");
            // Each child is written in three phases: namespace URIs, then attributes, then body.
            // Each phase is closed before the next one starts.
            context.endNamespaceDecls();
            int idx_1 = idx0;
            context.childAsAttributes(((JAXBObject) _Page.get(idx_1++)), "Page");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _Page.get(idx0++)), "Page");
            context.endElement();
        }
    }

    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        int idx0 = 0;
        int len0 = (_Page.size());
        while (idx0!= len0) {
            idx0 += 1;
        }
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
        int idx0 = 0;
        int len0 = (_Page.size());
        while (idx0!= len0) {
            idx0 += 1;
        }
    }

    public Class getPrimaryInterface() {
        return PagesType.class;
    }

    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        // Parses the schema fragment only while the static field is still null. Later calls reuse
        // it and only wrap it in a new REDocumentDeclaration.
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    // States: 0 = start, 1 = inside a Page element awaiting its Name attribute,
    // 2 = Page child parsed, 3 = after a Page element
    public class Unmarshaller
        extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "----");
        }

        /**
         * Lets a handler resume in a chosen state: it runs the public constructor first and then
         * overwrites state.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        public Object owner() {
            // The object being filled is the enclosing PagesTypeImpl, whose list receives the
            // spawned children.
            return PagesTypeImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            // Cases that break instead of returning fall through to the base class's enterElement
            // after the switch.
            switch (state) {
                // After a Page element, another Page start tag opens the next child. Any other
                // element is not part of this type and is handed back to the parent handler.
                case  3 :
                    // Names are compared by identity with literals, so a match needs the local
                    // name and URI to arrive as interned strings.
                    if (("Page" == ___local)&&("" == ___uri)) {
                        // The Page attributes stay on the context's stack until the matching end
                        // tag, where leaveElement pops them. State 1 then waits for Name.
                        context.pushAttributes(__atts, false);
                        state = 1;
                        return ;
                    }
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
                case  0 :
                    // The start state becomes 3 before the test, so the first Page is handled like
                    // any later one. A pages element with no Page children passes its first event
                    // straight back to the parent.
                    state = 3;
                    if (("Page" == ___local)&&("" == ___uri)) {
                        context.pushAttributes(__atts, false);
                        state = 1;
                        return ;
                    }
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
                case  1 :
                    // A nested element arrived while Name is still pending. If the pushed
                    // attributes hold Name, it is consumed first, and the event goes to the
                    // context's current handler instead of being handled here.
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.enterElement(___uri, ___local, ___qname, __atts);
                        return ;
                    }
                    break;
            }
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            switch (state) {
                case  3 :
                    // After the last Page, an end tag belongs to the enclosing element, so control
                    // returns to the parent.
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    // An end tag came before Name was consumed. Name is consumed now and the end
                    // tag is forwarded, as in enterElement.
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.leaveElement(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
                case  2 :
                    // Only the Page end tag closes the child. It pops the attributes pushed at the
                    // start tag, which keeps the stack balanced, and state 3 allows another Page.
                    // Any other end tag reaches the base class.
                    if (("Page" == ___local)&&("" == ___uri)) {
                        context.popAttributes();
                        state = 3;
                        return ;
                    }
            }
            super.leaveElement(___uri, ___local, ___qname);
        }

        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  3 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    // The Name attribute is where each Page child starts.
                    // spawnChildFromEnterAttribute receives PageTypeImpl and 2, the
                    // Page-child-parsed state, and the new child is appended at once, so list
                    // order follows document order.
                    if (("Name" == ___local)&&("" == ___uri)) {
                        _Page.add(((PageTypeImpl) spawnChildFromEnterAttribute((PageTypeImpl.class), 2, ___uri, ___local, ___qname)));
                        return ;
                    }
                    break;
            }
            super.enterAttribute(___uri, ___local, ___qname);
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            switch (state) {
                case  3 :
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
                case  0 :
                    state = 3;
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
                case  1 :
                    // The same consume-and-forward step as for elements, here applied to a leaving
                    // attribute.
                    attIdx = context.getAttribute("", "Name");
                    if (attIdx >= 0) {
                        context.consumeAttribute(attIdx);
                        child = context.getCurrentHandler();
                        child.leaveAttribute(___uri, ___local, ___qname);
                        return ;
                    }
                    break;
            }
            super.leaveAttribute(___uri, ___local, ___qname);
        }

        public void handleText(String value)
            throws SAXException
        {
            int attIdx;
            UnmarshallingEventHandler child;
            // Any RuntimeException raised while the text is handled is passed to
            // handleUnexpectedTextException.
            try {
                switch (state) {
                    case  3 :
                        revertToParentFromText(value);
                        return ;
                    case  0 :
                        state = 3;
                        revertToParentFromText(value);
                        return ;
                    case  1 :
                        // Text came inside Page before Name was consumed. Name is consumed and the
                        // text is passed on through text() of the current handler.
                        attIdx = context.getAttribute("", "Name");
                        if (attIdx >= 0) {
                            context.consumeAttribute(attIdx);
                            child = context.getCurrentHandler();
                            child.text(value);
                            return ;
                        }
                        break;
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

    }

}
