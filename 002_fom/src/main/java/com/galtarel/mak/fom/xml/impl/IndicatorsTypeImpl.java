/*
 * Binds an element holding a RecordFormat attribute and a sequence of Indicator child elements to
 * Java. The attribute is kept as a whitespace-collapsed string, and each Indicator becomes an
 * IndicatorTypeImpl in a live list. The serializer calls three passes separately (URIs, attributes
 * and body), and only the attribute and body passes write anything. The inner Unmarshaller is a
 * state machine driven by SAX-style events. It reads the attribute first, then loops over
 * Indicator elements, hands each one to a spawned child handler, and returns control to the parent
 * when anything else arrives.
 */
package com.galtarel.mak.fom.xml.impl;

import java.util.ArrayList;

public class IndicatorsTypeImpl implements com.galtarel.mak.fom.xml.IndicatorsType, com.sun.xml.bind.JAXBObject, com.galtarel.mak.fom.xml.impl.runtime.UnmarshallableObject, com.galtarel.mak.fom.xml.impl.runtime.XMLSerializable,
        com.galtarel.mak.fom.xml.impl.runtime.ValidatableObject {

  /**
   * Live list returned by getIndicator; serializeBody casts every entry to JAXBObject, so an entry
   * of another type fails there with ClassCastException.
   */
  protected com.sun.xml.bind.util.ListImpl _Indicator = new com.sun.xml.bind.util.ListImpl(new ArrayList());
  /**
   * Null until set or unmarshalled; serializeAttributes still writes the attribute when it is null
   * and passes any conversion failure to Util.
   */
  protected java.lang.String _RecordFormat;

  public final static java.lang.Class version = com.galtarel.mak.fom.xml.impl.JAXBVersion.class;

  /**
   * Shared by all instances and filled lazily by createRawValidator.
   */
  private static com.sun.msv.grammar.Grammar schemaFragment;

  private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
    return com.galtarel.mak.fom.xml.IndicatorsType.class;
  }

  /**
   * Returns the backing list itself, so entries a caller adds are what serializeBody later writes.
   */
  public java.util.List getIndicator() {
    return _Indicator;
  }

  public java.lang.String getRecordFormat() {
    return _RecordFormat;
  }

  public void setRecordFormat(java.lang.String value) {
    _RecordFormat = value;
  }

  public com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingEventHandler createUnmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
    return new Unmarshaller(context);
  }

  /**
   * Writes one Indicator element per list entry, in list order; an empty list writes nothing.
   */
  public void serializeBody(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context) throws org.xml.sax.SAXException {
    {
      int idx = 0;
      final int len = ((java.util.List) _Indicator).size();
      while (idx != len) {
        context.startElement("", "Indicator");

        // URIs and attributes are written for the same element whose body follows
        context.childAsURIs(((com.sun.xml.bind.JAXBObject) ((java.util.List) _Indicator).get(idx)), "Indicator");
        context.endNamespaceDecls();

        context.childAsAttributes(((com.sun.xml.bind.JAXBObject) ((java.util.List) _Indicator).get(idx)), "Indicator");
        context.endAttributes();

        // idx advances only here, after the URI and attribute passes have used the same entry.
        context.childAsBody(((com.sun.xml.bind.JAXBObject) ((java.util.List) _Indicator).get(idx++)), "Indicator");
        context.endElement();
      }
    }

  }

  /**
   * Always emits RecordFormat, whatever its value; the cast cannot fail because the field is
   * declared String.
   */
  public void serializeAttributes(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context) throws org.xml.sax.SAXException {
    {
      int idx = 0;
      final int len = ((java.util.List) _Indicator).size();
      context.startAttribute("", "RecordFormat");
      try {
        context.text(((java.lang.String) this._RecordFormat), "RecordFormat");
      } catch (java.lang.Exception e) {
        com.galtarel.mak.fom.xml.impl.runtime.Util.handlePrintConversionException(this, e, context);
      }
      context.endAttribute();
      while (idx != len) {
        idx++;
      }
    }
  }

  public void serializeURIs(com.galtarel.mak.fom.xml.impl.runtime.XMLSerializer context) throws org.xml.sax.SAXException {
    {
      int idx = 0;
      final int len = ((java.util.List) _Indicator).size();
      while (idx != len) {
        idx++;
      }
    }

  }

  public java.lang.Class getPrimaryInterface() {
    return com.galtarel.mak.fom.xml.IndicatorsType.class;
  }

  /**
   * Deserializes the schema fragment on the first call only and caches it in the static field;
   * every call wraps it in a fresh REDocumentDeclaration.
   */
  public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
    if (schemaFragment == null) {
      schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
    }
    return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
  }

  /**
   * States: 0 expects RecordFormat, 1 and 2 are inside that attribute's text, 3 and 6 sit between
   * Indicator elements, 4 is just inside an Indicator, and 5 waits for its end tag after the child
   * handler returns.
   */
  public class Unmarshaller extends com.galtarel.mak.fom.xml.impl.runtime.AbstractUnmarshallingEventHandlerImpl {

    public Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context) {
      super(context, "-------");
    }

    /**
     * Lets a handler resume at a given state instead of 0.
     */
    protected Unmarshaller(com.galtarel.mak.fom.xml.impl.runtime.UnmarshallingContext context, int startState) {
      this(context);
      state = startState;
    }

    public java.lang.Object owner() {
      return IndicatorsTypeImpl.this;
    }

    public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes __atts) throws org.xml.sax.SAXException {
      int idx;
      // The loop lets a state change re-examine the same event through continue; every path then
      // ends in return.
      while (true) {
        switch (state) {
          case 0:
            // When the attribute came with the start tag rather than as separate events, it is
            // read from the context here so state 0 can still move on.
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              java.lang.String vbw = context.eatAttribute(idx);
              eatText1(vbw);
              state = 3;
              continue;
            }
            break;
          case 3:
            // Names are compared by reference, so a match needs the same String instance as the
            // literal, as interned names provide.
            if ((("Indicator" == ___local) && ("" == ___uri))) {
              context.pushAttributes(__atts, false);
              state = 4;
              return;
            }
            // Any other element is retried in state 6, which hands it back to the parent.
            state = 6;
            continue;
          case 4:
            // Inside an Indicator, the pending attribute is consumed first, then the event goes to
            // whichever handler is current afterwards.
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              context.consumeAttribute(idx);
              context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
              return;
            }
            break;
          case 6:
            if ((("Indicator" == ___local) && ("" == ___uri))) {
              context.pushAttributes(__atts, false);
              state = 4;
              return;
            }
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
     * Collapses whitespace as XML Schema does, e.g. "  a   b " becomes "a b"; failures go to
     * handleParseConversionException.
     */
    private void eatText1(final java.lang.String value) throws org.xml.sax.SAXException {
      try {
        _RecordFormat = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
      } catch (java.lang.Exception e) {
        handleParseConversionException(e);
      }
    }

    public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname) throws org.xml.sax.SAXException {
      int idx;
      while (true) {
        switch (state) {
          case 0:
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              java.lang.String vbw = context.eatAttribute(idx);
              eatText1(vbw);
              state = 3;
              continue;
            }
            break;
          // With no Indicator elements, the end tag passes through state 6 back to the parent.
          case 3:
            state = 6;
            continue;
          case 4:
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              context.consumeAttribute(idx);
              context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
              return;
            }
            break;
          // State 5 is the return state given when the Indicator child was spawned; its end tag
          // pops the attributes pushed on entry.
          case 5:
            if ((("Indicator" == ___local) && ("" == ___uri))) {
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

    public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname) throws org.xml.sax.SAXException {
      while (true) {
        switch (state) {
          case 0:
            // An attribute event for RecordFormat moves to state 1 so that its text reaches
            // eatText1 in handleText.
            if ((("RecordFormat" == ___local) && ("" == ___uri))) {
              state = 1;
              return;
            }
            break;
          case 3:
            state = 6;
            continue;
          case 4:
            if ((("RecordFormat" == ___local) && ("" == ___uri))) {
              // The child handler takes over from here and returns to this one in state 5; each
              // child is appended in document order.
              _Indicator.add(((IndicatorTypeImpl) spawnChildFromEnterAttribute((IndicatorTypeImpl.class), 5, ___uri, ___local, ___qname)));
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

    public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname) throws org.xml.sax.SAXException {
      int idx;
      while (true) {
        switch (state) {
          case 0:
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              java.lang.String vbw = context.eatAttribute(idx);
              eatText1(vbw);
              state = 3;
              continue;
            }
            break;
          // Closing the RecordFormat attribute completes it, so Indicator elements may follow.
          case 2:
            if ((("RecordFormat" == ___local) && ("" == ___uri))) {
              state = 3;
              return;
            }
            break;
          case 3:
            state = 6;
            continue;
          case 4:
            idx = context.getAttribute("", "RecordFormat");
            if ((idx >= 0)) {
              context.consumeAttribute(idx);
              context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
              return;
            }
            break;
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
     * Text in states 0 or 4 without the attribute available is dropped silently; runtime failures
     * go to handleUnexpectedTextException.
     */
    public void handleText(final java.lang.String value) throws org.xml.sax.SAXException {
      try {
        int idx;
        while (true) {
          switch (state) {
            case 0:
              idx = context.getAttribute("", "RecordFormat");
              if ((idx >= 0)) {
                java.lang.String vbw = context.eatAttribute(idx);
                eatText1(vbw);
                state = 3;
                continue;
              }
              return;
            // In state 1 the text is the value of the RecordFormat attribute.
            case 1:
              eatText1(value);
              state = 2;
              return;
            case 3:
              state = 6;
              continue;
            case 4:
              idx = context.getAttribute("", "RecordFormat");
              if ((idx >= 0)) {
                context.consumeAttribute(idx);
                context.getCurrentHandler().text(value);
                return;
              }
              return;
            case 6:
              revertToParentFromText(value);
              return;
            default:
              return;
          }
        }
      } catch (java.lang.RuntimeException e) {
        handleUnexpectedTextException(value, e);
      }
    }

  }
}
