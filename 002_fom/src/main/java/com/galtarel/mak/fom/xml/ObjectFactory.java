/*
 * Registers this package's content interfaces with a JAXB context and creates their implementation
 * objects. A static block fills two shared maps. One maps each interface to the name of its
 * implementation class, and the other maps the root element's qualified name to Base. Both maps go
 * into a GrammarInfoImpl that every ObjectFactory instance passes to its superclass. The create
 * methods build implementation objects directly with new, while newInstance, getProperty and
 * setProperty pass their calls unchanged to DefaultJAXBContextImpl.
 */
package com.galtarel.mak.fom.xml;

import com.galtarel.mak.fom.xml.impl.runtime.DefaultJAXBContextImpl;
import com.galtarel.mak.fom.xml.impl.runtime.GrammarInfo;
import com.galtarel.mak.fom.xml.impl.runtime.GrammarInfoImpl;

import java.util.HashMap;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.namespace.QName;

public class ObjectFactory
    extends DefaultJAXBContextImpl
{

    /**
     * Keyed by content interface Class and valued by the fully qualified implementation class name
     * as a String; it is static, so every instance sees the same entries.
     */
    private static HashMap defaultImplementations = new HashMap();
    /**
     * Keyed by element QName and valued by the interface bound to that element.
     */
    private static HashMap rootTagMap = new HashMap();
    /**
     * Created while both maps are still empty, because static field initializers run in textual
     * order before the static block below adds the entries; it receives the two map references and
     * ObjectFactory.class.
     */
    public final static GrammarInfo grammarInfo = new GrammarInfoImpl(rootTagMap, defaultImplementations, ObjectFactory.class);

    static {
        // Each entry names the same class that the matching create method instantiates, so
        // renaming or adding an implementation means changing both places.
        defaultImplementations.put(BaseType.class, "com.galtarel.mak.fom.xml.impl.BaseTypeImpl");
        defaultImplementations.put(FieldsType.class, "com.galtarel.mak.fom.xml.impl.FieldsTypeImpl");
        defaultImplementations.put(IndicatorsType.class, "com.galtarel.mak.fom.xml.impl.IndicatorsTypeImpl");
        defaultImplementations.put(PageRecordFormatType.class, "com.galtarel.mak.fom.xml.impl.PageRecordFormatTypeImpl");
        defaultImplementations.put(HistoryType.class, "com.galtarel.mak.fom.xml.impl.HistoryTypeImpl");
        defaultImplementations.put(FieldType.class, "com.galtarel.mak.fom.xml.impl.FieldTypeImpl");
        defaultImplementations.put(ModificationAreaType.class, "com.galtarel.mak.fom.xml.impl.ModificationAreaTypeImpl");
        defaultImplementations.put(ActionType.class, "com.galtarel.mak.fom.xml.impl.ActionTypeImpl");
        defaultImplementations.put(ProgramHeadingsType.class, "com.galtarel.mak.fom.xml.impl.ProgramHeadingsTypeImpl");
        defaultImplementations.put(PageType.class, "com.galtarel.mak.fom.xml.impl.PageTypeImpl");
        defaultImplementations.put(PagesType.class, "com.galtarel.mak.fom.xml.impl.PagesTypeImpl");
        defaultImplementations.put(RecordFormatsType.class, "com.galtarel.mak.fom.xml.impl.RecordFormatsTypeImpl");
        defaultImplementations.put(OutDataType.class, "com.galtarel.mak.fom.xml.impl.OutDataTypeImpl");
        defaultImplementations.put(IndicatorType.class, "com.galtarel.mak.fom.xml.impl.IndicatorTypeImpl");
        defaultImplementations.put(ProgramHeadingType.class, "com.galtarel.mak.fom.xml.impl.ProgramHeadingTypeImpl");
        defaultImplementations.put(Base.class, "com.galtarel.mak.fom.xml.impl.BaseImpl");
        defaultImplementations.put(OutDatasType.class, "com.galtarel.mak.fom.xml.impl.OutDatasTypeImpl");
        defaultImplementations.put(RecordFormatType.class, "com.galtarel.mak.fom.xml.impl.RecordFormatTypeImpl");
        defaultImplementations.put(IDSDataType.class, "com.galtarel.mak.fom.xml.impl.IDSDataTypeImpl");
        defaultImplementations.put(FieldHeadingsType.class, "com.galtarel.mak.fom.xml.impl.FieldHeadingsTypeImpl");
        defaultImplementations.put(FieldHeadingType.class, "com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl");
        // The only root entry: an element named Base in this namespace maps to the Base interface,
        // which, unlike BaseType, also extends Element.
        rootTagMap.put(new QName("http://www.galtarel.com/mak/fom/xml", "Base"), com.galtarel.mak.fom.xml.Base.class);
    }
    /**
     * Public reference to the JAXBVersion class of the implementation package; nothing in this
     * class reads it.
     */
    public final static Class version = (com.galtarel.mak.fom.xml.impl.JAXBVersion.class);

    /**
     * Passes the static grammarInfo, so all instances share one grammar and its two maps.
     */
    public ObjectFactory() {
        super(grammarInfo);
    }

    /**
     * Overridden only to delegate; the result and any JAXBException come from
     * DefaultJAXBContextImpl.
     */
    public Object newInstance(Class javaContentInterface)
        throws JAXBException
    {
        return super.newInstance(javaContentInterface);
    }

    /**
     * Delegates to the superclass without checking the name here.
     */
    public Object getProperty(String name)
        throws PropertyException
    {
        return super.getProperty(name);
    }

    /**
     * Delegates to the superclass without checking the name or value here.
     */
    public void setProperty(String name, Object value)
        throws PropertyException
    {
        super.setProperty(name, value);
    }

    /**
     * Each create method calls the implementation constructor directly rather than looking up
     * defaultImplementations, and it returns a new object on every call.
     */
    public BaseType createBaseType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.BaseTypeImpl();
    }

    public FieldsType createFieldsType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.FieldsTypeImpl();
    }

    public IndicatorsType createIndicatorsType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.IndicatorsTypeImpl();
    }

    public PageRecordFormatType createPageRecordFormatType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.PageRecordFormatTypeImpl();
    }

    public HistoryType createHistoryType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.HistoryTypeImpl();
    }

    public FieldType createFieldType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.FieldTypeImpl();
    }

    public ModificationAreaType createModificationAreaType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.ModificationAreaTypeImpl();
    }

    public ActionType createActionType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.ActionTypeImpl();
    }

    public ProgramHeadingsType createProgramHeadingsType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.ProgramHeadingsTypeImpl();
    }

    public PageType createPageType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.PageTypeImpl();
    }

    public PagesType createPagesType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.PagesTypeImpl();
    }

    public RecordFormatsType createRecordFormatsType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.RecordFormatsTypeImpl();
    }

    public OutDataType createOutDataType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.OutDataTypeImpl();
    }

    public IndicatorType createIndicatorType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.IndicatorTypeImpl();
    }

    public ProgramHeadingType createProgramHeadingType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.ProgramHeadingTypeImpl();
    }

    /**
     * Returns BaseImpl, the implementation of the root element interface, whereas createBaseType
     * yields BaseTypeImpl, which has the same properties without Element.
     */
    public Base createBase()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.BaseImpl();
    }

    public OutDatasType createOutDatasType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.OutDatasTypeImpl();
    }

    public RecordFormatType createRecordFormatType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.RecordFormatTypeImpl();
    }

    public IDSDataType createIDSDataType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.IDSDataTypeImpl();
    }

    public FieldHeadingsType createFieldHeadingsType()
        throws JAXBException
    {
        return new com.galtarel.mak.fom.xml.impl.FieldHeadingsTypeImpl();
    }

    public FieldHeadingType createFieldHeadingType()
        throws JAXBException
    {
        // Last of the pairings with the static map; a new content interface needs both an entry in
        // the static block and a method like this one.
        return new com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl();
    }

}
