/*
 * Loads a JAXB object tree from an XML file in the workspace and writes it back. In between, the
 * editor uses it to add, copy, delete and look up record formats, fields, pages and page record
 * formats. Children refer to their parents by name (a field stores its record format's name, a
 * page record format stores its page's name), so parent lookups search the lists by name. A map
 * from field name to fields is built lazily and dropped when fields are added, copied or deleted,
 * or when record formats are copied or deleted. Add and delete actions are queued as log entries
 * and written to the logger when marshal saves the file.
 */
package com.galtarel.mak.ui.editors.outinterface.model;

import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.FieldHeadingType;
import com.galtarel.mak.fom.xml.FieldHeadingsType;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.FieldsType;
import com.galtarel.mak.fom.xml.IndicatorType;
import com.galtarel.mak.fom.xml.IndicatorsType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.ProgramHeadingType;
import com.galtarel.mak.fom.xml.ProgramHeadingsType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.fom.xml.impl.FieldHeadingTypeImpl;
import com.galtarel.mak.fom.xml.impl.FieldHeadingsTypeImpl;
import com.galtarel.mak.fom.xml.impl.FieldTypeImpl;
import com.galtarel.mak.fom.xml.impl.FieldsTypeImpl;
import com.galtarel.mak.fom.xml.impl.IndicatorTypeImpl;
import com.galtarel.mak.fom.xml.impl.IndicatorsTypeImpl;
import com.galtarel.mak.fom.xml.impl.PageRecordFormatTypeImpl;
import com.galtarel.mak.fom.xml.impl.PageTypeImpl;
import com.galtarel.mak.fom.xml.impl.ProgramHeadingTypeImpl;
import com.galtarel.mak.fom.xml.impl.ProgramHeadingsTypeImpl;
import com.galtarel.mak.fom.xml.impl.RecordFormatTypeImpl;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class OutModelManager
{
    private static final Logger LOG             = Logger.getLogger( OutModelManager.class );
    /**
     * Root of the unmarshalled tree. It stays null if the file failed to parse, and the methods
     * that walk the tree dereference it.
     */
    private Base                m_base;
    /**
     * Created in the constructor for the com.galtarel.mak.fom.xml package and reused by marshal to
     * create the marshaller.
     */
    private JAXBContext         m_context;
    private String              m_path;
    private OutModelValidator   m_validator;
    /**
     * Each entry is a two-element String array of action and detail, added by keepLog and printed
     * by writeLog. Nothing in this class clears it, so each save logs every entry queued since the
     * manager was built.
     */
    private List                m_logEntries    = new ArrayList();
    /**
     * Cache from field name to the list of FieldType objects with that name across all record
     * formats. Null means it must be rebuilt before use.
     */
    private Map                 m_availableFields;
    private IFile               m_file;

    /**
     * Constructor for OutModelManager.
     * @param file
     * Opens the XML file.
     */
    public OutModelManager( IFile file )
    {
        try
        {
            m_file = file;
            m_path = file.getLocation().toOSString();
            m_validator = new OutModelValidator( this );
            m_context = JAXBContext.newInstance( "com.galtarel.mak.fom.xml", OutModelManager.class.getClassLoader() );
            Unmarshaller unmarshaller = m_context.createUnmarshaller();
            m_base = (Base) unmarshaller.unmarshal( new File( m_path ) );
        }
        catch ( JAXBException e )
        {
            // Only JAXBException is caught, and it is just logged, so the manager is still built
            // with m_base left null.
            LOG.error( "Unable to open XML. It does not comply with the schema constraints.", e );
        }
    }

    /**
     * Sends the in-memory base to the XML file.
     * @return true if success
     * @throws JAXBException upon errors
     */
    public final boolean marshal() throws JAXBException, MAKException
    {
        // The tree is marshalled into memory first, so the workspace file is replaced by a single
        // setContents call.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = null;
        try
        {
            Marshaller marshaller = m_context.createMarshaller();
            marshaller.setProperty( Marshaller.JAXB_ENCODING, "UTF-8" );
            marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
            marshaller.marshal( this.getBase(), bos );
            bos.close();
            is = new ByteArrayInputStream( bos.toByteArray() );
            // Passing force true writes even when the workspace is out of sync with the file
            // system, and keepHistory false keeps no local history. refreshLocal then resyncs just
            // this one file.
            m_file.setContents( is, true, false, null );
            m_file.refreshLocal( IResource.DEPTH_ZERO, null );
            // Log entries are written only after the file has been saved.
            writeLog();
            return true;
        }
        catch ( CoreException e )
        {
            String msg = "Could not write to file " + m_path + " resource may be out of sync.";
            LOG.error( "Could not write to file " + m_path + " resource may be out of sync.", e );
            throw new MAKException( msg, e );
        }
        catch ( IOException e )
        {
            IOUtils.closeQuietly( bos );
            IOUtils.closeQuietly( is );
        }
        return false;
    }

    /**
     * @return OutModelValidator instance
     */
    public final OutModelValidator getModelValidator()
    {
        return m_validator;
    }

    /**
     * Getter for field m_base.
     * @return m_base
     */
    public final Base getBase()
    {
        return m_base;
    }

    /**
     * Adds a new field to the record format.
     * @param parent the record format
     * @return the newly added field
     */
    public final FieldType addField( RecordFormatType parent )
    {
        return addField( parent, null );
    }

    /**
     * Adds a new field to the record format.
     * @param parent the record format
     * @param name the name
     * @return the newly added field
     */
    public final FieldType addField( RecordFormatType parent, String name )
    {
        FieldType newField = new FieldTypeImpl();
        String fieldName = name;
        // A null name gives the placeholder "New_field". The edit code and the indicator strings
        // start empty rather than null.
        if ( fieldName == null )
        {
            fieldName = "New_field";
        }
        newField.setName( fieldName );
        // The field records its parent only by name. deleteField and getSiblings use that name
        // with getRecordByName to find the parent again.
        newField.setRecordFormat( parent.getName() );
        newField.setEditCode( "" );
        newField.setInvisibilityIndicators( "" );
        newField.setVisibilityIndicators( "" );
        parent.getFields().getField().add( newField );
        // Drops the field cache so the new field shows up in getAvailableFields and isDeleted.
        m_availableFields = null;
        keepLog( "Add field", "Field added to " + parent.getName() );
        return newField;
    }

    /**
     * deleteField.
     * @param field Remove the field Type
     */
    public final void deleteField( FieldType field )
    {
        // The parent is found by the field's stored record format name. If that name matches no
        // record format, getRecordByName returns null and the next line throws.
        RecordFormatType parent = getRecordByName( field.getRecordFormat() );
        parent.getFields().getField().remove( field );
        m_availableFields = null;
        keepLog( "Delete field", field.getName() + " deleted from " + parent.getName() );
    }

    /**
     * Creates a record format type.
     * @param parent the parent
     * @return the record format type
     */
    public final RecordFormatType addRecordFormat(RecordFormatsType parent)
    {
        RecordFormatType recordFormatType = new RecordFormatTypeImpl();
        // Names derive from the OutData name, e.g. "INV" gives record "INV01" and stream "INVPF".
        // Nothing checks for an existing record of that name.
        recordFormatType.setName( m_base.getOutDatas().getOutData().getName() + "01" );
        recordFormatType.setStreamName( m_base.getOutDatas().getOutData().getName() + "PF" );
        recordFormatType.setRecordFormattype( "Header" );
        parent.getRecordFormat().add(recordFormatType);
        // Called after the name is set, because each child container copies the record's name.
        fixRecordFormat(recordFormatType);
        keepLog("Add record format", recordFormatType.getName());
        return recordFormatType;
    }
    
    /**
     * Sets empty types of the record.
     * @param recordFormatType the record format type
     */
    public final void fixRecordFormat(RecordFormatType recordFormatType) {
        // Replaces any existing child containers with new empty ones, each stamped with the
        // record's current name. Calling it on a populated record therefore discards its fields,
        // headings and indicators.
        FieldsType ft = new FieldsTypeImpl();
        ft.setRecordFormat( recordFormatType.getName() );
        recordFormatType.setFields( ft );
        FieldHeadingsType fh = new FieldHeadingsTypeImpl();
        fh.setRecordFormat( recordFormatType.getName() );
        recordFormatType.setFieldHeadings( fh );
        ProgramHeadingsType ph = new ProgramHeadingsTypeImpl();
        ph.setRecordFormat( recordFormatType.getName() );
        recordFormatType.setProgramHeadings( ph );
        IndicatorsType ind = new IndicatorsTypeImpl();
        ind.setRecordFormat( recordFormatType.getName() );
        recordFormatType.setIndicators( ind );        
    }

    /**
     * deleteRecordFormat.
     * @param recordFormat
     * Also removes any page record formats referencing the record.
     */
    public final void deleteRecordFormat( RecordFormatType recordFormat )
    {
        String recordName = recordFormat.getName();
        m_base.getOutDatas().getOutData().getRecordFormats().getRecordFormat().remove( recordFormat );
        // Matches are collected first and removed in a second loop, because removing from a page's
        // list while iterating it would raise ConcurrentModificationException.
        List deadPageRecordFormats = new ArrayList();
        Iterator pagesIt = m_base.getOutDatas().getOutData().getPages().getPage().iterator();
        while ( pagesIt.hasNext() )
        {
            PageType page = (PageType) pagesIt.next();
            Iterator pageRfmtIt = page.getPageRecordFormat().iterator();
            while ( pageRfmtIt.hasNext() )
            {
                PageRecordFormatType pageRecordFormat = (PageRecordFormatType) pageRfmtIt.next();
                // Matching is by name, so every page record format that carries the deleted
                // record's name is removed from every page.
                if ( pageRecordFormat.getName().equals( recordFormat.getName() ) )
                {
                    deadPageRecordFormats.add( pageRecordFormat );
                }
            }
        }
        Iterator iter = deadPageRecordFormats.iterator();
        while ( iter.hasNext() )
        {
            PageRecordFormatType prf = (PageRecordFormatType) iter.next();
            // Each match is removed from the page found by its own stored page name. If no page
            // has that name, the entry stays.
            PageType page = getPageByName( prf.getPage() );
            if ( page != null )
            {
                page.getPageRecordFormat().remove( prf );
            }
        }
        m_availableFields = null;
        keepLog( "Delete record format", recordName );
    }

    public final void delete( Object node )
    {
        // Dispatches on the node's type. Any other type, including null, is ignored.
        if ( node instanceof FieldType )
        {
            deleteField( (FieldType) node );
        }
        else if ( node instanceof RecordFormatType )
        {
            deleteRecordFormat( (RecordFormatType) node );
        }
        else if ( node instanceof PageType )
        {
            deletePage( (PageType) node );
        }
        else if ( node instanceof PageRecordFormatType )
        {
            deletePageRecordFormat( (PageRecordFormatType) node );
        }
    }

    /**
     * Adds a new page to the schema root element.
     * @return the newly added page
     */
    public final PageType addPage()
    {
        PageType page = new PageTypeImpl();
        // Every new page gets the same placeholder name. getPageByName returns the first page with
        // a given name, so duplicate names resolve to the earliest page.
        page.setName( "New_Page" );
        m_base.getOutDatas().getOutData().getPages().getPage().add( page );
        keepLog( "Add page", page.getName() );
        return page;
    }

    /**
     * Removes a page from the schema root element.
     * @param page the page to delete
     */
    public final void deletePage( PageType page )
    {
        // The page's record formats go with it, since they live in its own list.
        m_base.getOutDatas().getOutData().getPages().getPage().remove( page );
        keepLog( "Delete page", page.getName() );
    }

    /**
     * deletePageRecordFormat.
     * @param pageRecordFormat Remove the Page Record Format Type
     */
    public final void deletePageRecordFormat( PageRecordFormatType pageRecordFormat )
    {
        // Throws if the stored page name matches no page, because getPageByName then returns null.
        getPageByName( pageRecordFormat.getPage() ).getPageRecordFormat().remove( pageRecordFormat );
        keepLog( "Delete PageRecordFormat", pageRecordFormat.getName() + " deleted from " + pageRecordFormat.getPage() );
    }

    /**
     * addPageRecordFormat2Page.
     * @param page The parent PageType
     * @return the newly added page record format
     */
    public final PageRecordFormatType addPageRecordFormat2Page( PageType page )
    {
        PageRecordFormatType pageRecordFormat = new PageRecordFormatTypeImpl();
        // A placeholder name that points at no record format until it is renamed.
        pageRecordFormat.setName( "Select Record Format" );
        pageRecordFormat.setPage( page.getName() );
        pageRecordFormat.setLineName( "" );
        pageRecordFormat.setLineType( "" );
        pageRecordFormat.setListName( "" );
        page.getPageRecordFormat().add( pageRecordFormat );
        keepLog( "Added PageRecordFormat", pageRecordFormat.getName() + " added to " + page.getName() );
        return pageRecordFormat;
    }

    /**
     * Creates a one-to-one mapping between record format and page record format.
     * 
     * @param recordFormat
     * @param page the parent page
     */
    public final void createPageRecordFormatForRecordFormat( RecordFormatType recordFormat, PageType page )
    {
        PageRecordFormatType pageRecordFormat = new PageRecordFormatTypeImpl();
        // The entry carries the record's name, which is how deleteRecordFormat later finds and
        // removes it.
        pageRecordFormat.setName( recordFormat.getName() );
        pageRecordFormat.setPage( page.getName() );
        pageRecordFormat.setStreamName( recordFormat.getStreamName() );
        pageRecordFormat.setLineName( "" );
        pageRecordFormat.setLineType( "" );
        pageRecordFormat.setListName( "" );
        page.getPageRecordFormat().add( pageRecordFormat );
        keepLog( "Added PageRecordFormat", pageRecordFormat.getName() + " added to " + page.getName() );
    }

    /**
     * Copies the supplied field and adds the copy to the given record format.
     * @param original the field to copy
     * @param newParent the record format to add the copy to
     * @param newName the name to use for the field (if null taken from the original)
     * @return the copied FieldTypeImpl
     */
    public final FieldType copyField( FieldType original, RecordFormatType newParent, String newName )
    {
        // Builds the copy one attribute at a time. Unlike addField, it adds no log entry.
        FieldType copy = new FieldTypeImpl();
        copy.setDatatype( original.getDatatype() );
        copy.setDecimals( original.getDecimals() );
        copy.setDescription( original.getDescription() );
        copy.setEditCode( original.getEditCode() );
        copy.setExample( original.getExample() );
        copy.setGeneralWord( original.getGeneralWord() );
        copy.setInvisibilityIndicators( original.getInvisibilityIndicators() );
        copy.setLength( original.getLength() );
        copy.setOverriddenName( original.getOverriddenName() );
        copy.setReferenceCustomer( original.getReferenceCustomer() );
        copy.setReferenceField( original.getReferenceField() );
        copy.setReferenceFile( original.getReferenceFile() );
        copy.setReferenceSystem( original.getReferenceSystem() );
        copy.setReferenceVersion( original.getReferenceVersion() );
        copy.setVisibilityIndicators( original.getVisibilityIndicators() );
        // A null newName keeps the original's name.
        if ( newName != null )
        {
            copy.setName( newName );
        }
        else
        {
            copy.setName( original.getName() );
        }
        // The copy points to its new parent by name and is appended to that parent's field list.
        copy.setRecordFormat( newParent.getName() );
        newParent.getFields().getField().add( copy );
        m_availableFields = null;
        return copy;
    }

    private void copyFields( RecordFormatType original, RecordFormatType copy )
    {
        FieldsType newFieldsType = new FieldsTypeImpl();
        // The new container must be attached before the loop, because copyField appends to
        // copy.getFields().
        copy.setFields( newFieldsType );
        newFieldsType.setRecordFormat( copy.getName() );
        Iterator origFields = original.getFields().getField().iterator();
        while ( origFields.hasNext() )
        {
            FieldType fieldOrig = (FieldType) origFields.next();
            copyField( fieldOrig, copy, null );
        }
    }

    /**
     * The copy takes namePrefix as its full name, with nothing appended, e.g. "PAYROL" names it
     * exactly "PAYROL". It adds no log entry, and page record formats pointing at the original are
     * not copied.
     */
    public final RecordFormatType copyRecordFormat( RecordFormatType original, String namePrefix )
    {
        RecordFormatType copy = new RecordFormatTypeImpl();
        // The name is set first, because every copy helper stamps copy.getName() onto the child
        // containers and entries it builds.
        copy.setName( namePrefix );
        copy.setDescription( original.getDescription() );
        copy.setRecordFormattype( original.getRecordFormattype() );
        copy.setStreamName( original.getStreamName() );
        // The copy joins the base record format list before its children are filled in.
        getBase().getOutDatas().getOutData().getRecordFormats().getRecordFormat().add( copy );
        copyFields( original, copy );
        copyFieldHeadings( original, copy );
        copyProgramHeadings( original, copy );
        copyIndicators( original, copy );
        m_availableFields = null;
        return copy;
    }

    private void copyProgramHeadings( RecordFormatType original, RecordFormatType copy )
    {
        // Builds a fresh container holding one new entry per original heading, each restamped with
        // the copy's name, then replaces the copy's container with it.
        ProgramHeadingsType phtCopy = new ProgramHeadingsTypeImpl();
        phtCopy.setRecordFormat( copy.getName() );
        ProgramHeadingType porig;
        ProgramHeadingType pcopy;
        Iterator it = original.getProgramHeadings().getProgramHeading().iterator();
        while ( it.hasNext() )
        {
            porig = (ProgramHeadingType) it.next();
            pcopy = new ProgramHeadingTypeImpl();
            pcopy.setCustomer( porig.getCustomer() );
            pcopy.setName( porig.getName() );
            pcopy.setRecordFormat( copy.getName() );
            pcopy.setSystem( porig.getSystem() );
            pcopy.setVersion( porig.getVersion() );
            phtCopy.getProgramHeading().add( pcopy );
        }
        copy.setProgramHeadings( phtCopy );
    }

    private void copyFieldHeadings( RecordFormatType original, RecordFormatType copy )
    {
        // Works the same way as copyProgramHeadings, but for field headings.
        FieldHeadingsType fhtCopy = new FieldHeadingsTypeImpl();
        fhtCopy.setRecordFormat( copy.getName() );
        FieldHeadingType forig;
        FieldHeadingType fcopy;
        Iterator it = original.getFieldHeadings().getFieldHeading().iterator();
        while ( it.hasNext() )
        {
            forig = (FieldHeadingType) it.next();
            fcopy = new FieldHeadingTypeImpl();
            fcopy.setCustomer( forig.getCustomer() );
            fcopy.setName( forig.getName() );
            fcopy.setRecordFormat( copy.getName() );
            fcopy.setSystem( forig.getSystem() );
            fcopy.setVersion( forig.getVersion() );
            fhtCopy.getFieldHeading().add( fcopy );
        }
        copy.setFieldHeadings( fhtCopy );
    }

    private void copyIndicators( RecordFormatType original, RecordFormatType copy )
    {
        // Copies only the description and name of each indicator, restamped with the copy's name.
        IndicatorsType iCopy = new IndicatorsTypeImpl();
        iCopy.setRecordFormat( copy.getName() );
        IndicatorType iorig;
        IndicatorType icopy;
        Iterator it = original.getIndicators().getIndicator().iterator();
        while ( it.hasNext() )
        {
            iorig = (IndicatorType) it.next();
            icopy = new IndicatorTypeImpl();
            icopy.setDescription( iorig.getDescription() );
            icopy.setName( iorig.getName() );
            icopy.setRecordFormat( copy.getName() );
            iCopy.getIndicator().add( icopy );
        }
        copy.setIndicators( iCopy );
    }

    /**
     * @param pageName
     * @return page
     */
    protected final PageType getPageByName( String pageName )
    {
        // Linear search that returns the first page whose name equals pageName, or null if none
        // does. A null pageName never matches.
        Iterator pages = m_base.getOutDatas().getOutData().getPages().getPage().iterator();
        PageType p;
        while ( pages.hasNext() )
        {
            p = (PageType) pages.next();
            if ( p.getName().equals( pageName ) )
            {
                return p;
            }
        }
        return null;
    }

    /**
     * @param recordName
     * @return record found
     */
    public final RecordFormatType getRecordByName( String recordName )
    {
        // Linear search that returns the first record format with the given name, or null if none
        // has it.
        Iterator records = m_base.getOutDatas().getOutData().getRecordFormats().getRecordFormat().iterator();
        RecordFormatType r;
        while ( records.hasNext() )
        {
            r = (RecordFormatType) records.next();
            if ( r.getName().equals( recordName ) )
            {
                return r;
            }
        }
        return null;
    }
    
    /**
     * getAvailableFields.
     * @return Available Fields
     */
    public final String[] getAvailableFields()
    {
        String[] fieldsArray;
        int i;
        Iterator names;
        List list;
        // Always rebuilds the cache from scratch, even when it already exists. Callers that only
        // need the map should use getAvailableFieldsMap.
        m_availableFields = new TreeMap();
        FieldType field;
        Iterator recordFormats = getBase().getOutDatas().getOutData().getRecordFormats()
                .getRecordFormat().listIterator();
        RecordFormatType rft;
        Iterator fields;
        while ( recordFormats.hasNext() )
        {
            rft = (RecordFormatType) recordFormats.next();
            fields = rft.getFields().getField().iterator();
            while ( fields.hasNext() )
            {
                field = (FieldType) fields.next();
                // Fields that share a name across records are grouped, e.g. AMT in REC01 and in
                // REC02 gives the key "AMT" mapped to both fields, and one array entry.
                list = (List) m_availableFields.get( field.getName() );
                if ( list == null )
                {
                    list = new ArrayList();
                }
                list.add( field );
                m_availableFields.put( field.getName(), list );
            }
        }
        // TreeMap returns its keys in sorted order, so the array is sorted and holds one entry per
        // distinct field name.
        fieldsArray = new String[m_availableFields.size()];
        names = m_availableFields.keySet().iterator();
        i = 0;
        while ( names.hasNext() )
        {
            fieldsArray[i++] = (String) names.next();
        }
        return fieldsArray;
    }

    /**
     * isDeleted.
     * @param obj Deleted Field or Record Format
     * @return true if object not in XML or else false.
     */
    public final boolean isDeleted( Object obj )
    {
        boolean deleted = false;
        List fields;
        if ( obj instanceof RecordFormatType )
        {
            // A record format counts as deleted once the base record format list no longer
            // contains it.
            deleted = !getBase().getOutDatas().getOutData().getRecordFormats()
                    .getRecordFormat().contains( obj );
        }
        else if ( obj instanceof FieldType )
        {
            // A field counts as deleted when the list cached under its name does not contain it. A
            // name missing from the map also means deleted.
            fields = (List) getAvailableFieldsMap().get( ( (FieldType) obj ).getName() );
            if ( fields != null )
            {
                deleted = !fields.contains( obj );
            }
            else
            {
                deleted = true;
            }
        }
        else
        {
            // Other types are logged and reported as not deleted.
            LOG.error( obj.getClass() + " Not supported!" );
        }
        return deleted;
    }

    /**
     * getAvailableFieldsMap.
     * @return Map of the Available Fields
     */
    public final Map getAvailableFieldsMap()
    {
        if ( m_availableFields == null )
        {
            getAvailableFields();
        }
        return m_availableFields;
    }

    /**
     * Get the names of components of that type.
     * @return array that contains the names of components of the same type
     */
    public final String[] getAvailableRecordFormats()
    {
        List recordFormats = getBase().getOutDatas().getOutData().getRecordFormats().getRecordFormat();
        String[] recordsArray = new String[recordFormats.size()];
        Iterator fmts = recordFormats.iterator();
        int i = 0;
        while (fmts.hasNext())
        {
            recordsArray[i++] = ( (RecordFormatType) fmts.next() ).getName();
        }
        // Sorts the returned array only. The model's list keeps its own order.
        Arrays.sort(recordsArray);
        return recordsArray;
    }

    /**
     * Gets the list of fields with the given name across all record formats.
     * 
     * @param name the field name
     * @return fields that have that name
     */
    public final List getFields(String name)
    {
        if ( m_availableFields == null )
        {
            getAvailableFields();
        }
        // Returns null when no field has that name.
        return (List) m_availableFields.get( name );
    }

    /**
     * instanceofField.
     * @param copyBuffer Buffer list 
     * @return true if Field Type else false
     */
    public static boolean instanceofField( List copyBuffer )
    {
        if ( copyBuffer != null )
        {
            // The loop returns on its first pass, so the result depends on element 0 alone: true
            // if it is a FieldType. A null or empty list gives false.
            for ( int i = 0 ; i < copyBuffer.size() ; i++ )
            {
                if ( !( copyBuffer.get( i ) instanceof FieldType ) )
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public static String getName( Object node )
    {
        // Returns null for any type not listed below.
        String name = null;
        if ( node instanceof FieldType )
        {
            name = ( (FieldType) node ).getName();
        }
        else if ( node instanceof RecordFormatType )
        {
            name = ( (RecordFormatType) node ).getName();
        }
        else if ( node instanceof PageType )
        {
            name = ( (PageType) node ).getName();
        }
        else if ( node instanceof PageRecordFormatType )
        {
            name = ( (PageRecordFormatType) node ).getName();
        }
        return name;
    }

    /**
     * getSiblings.
     * @param node
     * @return list containing the node and its siblings
     */
    public final List getSiblings( Object node )
    {
        RecordFormatType record;
        if ( node instanceof FieldType )
        {
            // Returns the model's live list, so changing it changes the tree. A field whose record
            // name matches nothing makes getRecordByName return null, and the next line throws.
            String recordFmtName = ( (FieldType) node ).getRecordFormat();
            record = getRecordByName( recordFmtName );
            return record.getFields().getField();
        }

        if ( node instanceof RecordFormatType )
        {
            return getBase().getOutDatas().getOutData().getRecordFormats().getRecordFormat();
        }

        if ( node instanceof PageType )
        {
            return getBase().getOutDatas().getOutData().getPages().getPage();
        }

        if ( node instanceof PageRecordFormatType )
        {
            // Looks up the page by its stored name. A name that matches no page makes the next
            // line throw.
            String pageName = ( (PageRecordFormatType) node ).getPage();
            PageType page = getPageByName( pageName );
            return page.getPageRecordFormat();
        }

        return null;
    }

    /**
     * getChildren.
     * @param node
     * @return list of the node's children
     */
    public final List getChildren( Object node )
    {
        // Record formats, pages and the record formats container are the only parents. Any other
        // node gives null.
        if ( node instanceof RecordFormatType )
        {
            return ( (RecordFormatType) node ).getFields().getField();
        }
        if ( node instanceof PageType )
        {
            return ( (PageType) node ).getPageRecordFormat();
        }
        if ( node instanceof RecordFormatsType )
        {
            return ( (RecordFormatsType) node ).getRecordFormat();
        }

        return null;
    }

    /**
     * instanceofRecord.
     * @param copyBuffer Buffer list
     * @return true if it is Record Format Type else false.
     */
    public static boolean instanceofRecord( List copyBuffer  )
    {
        if ( copyBuffer != null )
        {
            // Like instanceofField, the result depends only on element 0: true if it is a
            // RecordFormatType. A null or empty list gives false.
            for ( int i = 0 ; i < copyBuffer.size() ; i++ )
            {
                if ( !( copyBuffer.get( i ) instanceof RecordFormatType ) )
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keep a log of add/change actions.
     * @param action the action
     * @param detail some detail
     */
    protected final void keepLog( String action, String detail )
    {
        // Only queues the entry. Nothing is written until marshal calls writeLog.
        m_logEntries.add( new String[]{ action, detail } );
    }

    /**
     * Reads through the m_logEntries list and writes entries.
     */
    private void writeLog()
    {
        // Checking the level once skips building every message when info logging is off. Each line
        // is prefixed with the OutData name, e.g. "INV:Add page New_Page".
        if ( LOG.isInfoEnabled() )
        {
            Iterator entries = m_logEntries.iterator();
            if ( entries.hasNext() )
            {
                while ( entries.hasNext() )
                {
                    String[] args = (String[]) entries.next();
                    LOG.info( m_base.getOutDatas().getOutData().getName() + ":" + args[0] + " " + args[1] );
                }
            }
        }
    }
}
