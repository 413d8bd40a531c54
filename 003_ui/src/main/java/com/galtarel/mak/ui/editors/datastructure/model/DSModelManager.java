package com.galtarel.mak.ui.editors.datastructure.model;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.m3.mi.FieldType;
import com.galtarel.mak.core.model.datastructure.DSMIField;
import com.galtarel.mak.core.model.datastructure.DSType;
import com.galtarel.mak.core.model.datastructure.MIFieldMetaData;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.TimeAndDateUtil;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Model of the data structure XML file. Keeping track of the contained fields
 * and updating the XML file.
 * 
 */
public final class DSModelManager
{
	private static final Logger LOG = Logger.getLogger( DSModelManager.class );

	private String m_name;

	private String m_version;

	private IFile m_file;

	private Document m_document;

	private List<String[]> m_logEntries = new ArrayList<String[]>();

	private List<DSField> m_fieldList = new ArrayList<DSField>();

	private boolean m_isMI;

	private MIFieldMetaData m_dsMetaData;

	/**
	 * Constructor. Reading the file and build up a list of fields from it.
	 * 
	 * @param dsFile
	 *            The data structure file, to be managed.
	 * @param system
	 * @throws MAKException
	 *             if the file cannot be read or is no well-formed XML
	 */
	public DSModelManager( IFile dsFile, MovexSystem system ) throws MAKException
	{
		m_file = dsFile;
		m_isMI = system.isMIDataStructure( dsFile.getLocation() );
		try
		{
			if( m_isMI )
			{
				loadMIMetaData( dsFile );
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
			factory.setNamespaceAware( false );
			// External entities and DTDs are never resolved
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setEncoding( "UTF-8" );
			is.setByteStream( dsFile.getContents() );
			m_document = builder.parse( is );

		}
		catch( ParserConfigurationException e )
		{
			String msg = "Error while creating document builder for "
				+ dsFile.getName();
			LOG.error( msg, e );
		}
		catch( SAXException e )
		{
			String msg = "Error while parsing " + dsFile.getName();
			LOG.error( msg, e );
		}
		catch( IOException e )
		{
			String msg = "IOException when trying to create Document for: "
				+ dsFile.getName();
			LOG.error( msg, e );
		}
		catch( CoreException e )
		{
			String msg = "CoreException when trying to create Document for: "
				+ dsFile.getName();
			LOG.error( msg, e );
		}
		if( m_document == null )
		{
			throw new MAKException( "Failed to read the data structure " + dsFile.getName() );
		}

		Element tableElement = m_document.getDocumentElement();
		m_name = tableElement.getAttribute( "ClassName" );
		m_version = tableElement.getAttribute( "Version" );
		try
		{
			extractFieldsFromXML( tableElement );
		}
		catch( MAKException me )
		{
			LOG.error( "Error initializing DS model", me );
		}
	}

	private void loadMIMetaData( IFile dsFile )
	{
		try
		{
			m_dsMetaData = new MIFieldMetaData( dsFile );
			m_dsMetaData.load();
		}
		catch( MAKException e )
		{
			String msg = "MAKException when trying to load meta data for: "
				+ dsFile.getName();
			LOG.error( msg, e );
		}
	}

	/**
	 * Add data structure field to existing list of fields.
	 * 
	 * @param newField
	 *            The new field to be added.
	 */
	public void addField( DSField newField )
	{

		if( !m_fieldList.isEmpty() )
		{
			newField.setFrom( m_fieldList.get( m_fieldList.size() - 1 ) );
		}

		m_fieldList.add( newField );
	}

	private boolean isMI()
	{
		return m_isMI;
	}

	/**
	 * Converts a DSField type to a MI field type.
	 * 
	 * @param fieldType
	 * @return FieldType
	 */
	private FieldType convertFromDSFieldType( DSType fieldType )
	{
		switch( fieldType )
		{
			case Decimal:
				return FieldType.N;
			case Date:
				return FieldType.D;
			default:
				return FieldType.A;
		}
	}

	public DSField getField( String fieldName )
	{
		// Getting just the field that is specified by the parameter.

		for( int i = 0; i < m_fieldList.size(); i++ )
		{

			if( m_fieldList.get( i ).getFieldName().equalsIgnoreCase(
				fieldName ) )
			{
				return m_fieldList.get( i );
			}
		}

		return null;
	}

	public void deleteField( DSField field )
	{
		String fieldName = field.getFieldName();

		for( int i = 0; i < m_fieldList.size(); i++ )
		{

			if( m_fieldList.get( i ).getFieldName().equalsIgnoreCase(
				fieldName ) )
			{
				m_fieldList.remove( i );
				break;
			}
		}
	}

	public void moveUpField( DSField field )
	{
		String fieldName = field.getFieldName();

		for( int i = 0; i < m_fieldList.size(); i++ )
		{

			DSField thisField = m_fieldList.get( i );

			if( thisField.getFieldName().equalsIgnoreCase( fieldName ) )
			{

				if( i > 0 )
				{
					DSField prevField = m_fieldList.get( i - 1 );

					m_fieldList.set( i - 1, thisField );

					m_fieldList.set( i, prevField );

					if( i - 2 >= 0 )
					{
						thisField.setFrom( m_fieldList.get( i - 2 ).getTo() + 1 );
					}
					else
					{
						thisField.setFrom( 0 );
					}

					prevField.setFrom( thisField );

					break;
				}
			}
		}
	}

	public void moveDownField( DSField field )
	{
		String fieldName = field.getFieldName();

		int listSize = m_fieldList.size();

		for( int i = 0; i < listSize; i++ )
		{

			DSField thisField = m_fieldList.get( i );

			if( thisField.getFieldName().equalsIgnoreCase( fieldName ) )
			{

				if( i + 1 < listSize )
				{

					DSField nextField = m_fieldList.get( i + 1 );

					m_fieldList.set( i + 1, thisField );

					m_fieldList.set( i, nextField );

					if( i - 1 >= 0 )
					{
						nextField.setFrom( m_fieldList.get( i - 1 ).getTo() + 1 );
					}
					else
					{
						nextField.setFrom( 0 );
					}

					thisField.setFrom( nextField );

					break;
				}
			}
		}
	}

	public void emptyFieldList()
	{

		if( m_fieldList != null )
		{
			m_fieldList.clear();
		}
	}

	public List<DSField> getFields()
	{
		return m_fieldList;
	}

	public String getClassVersion()
	{
		return m_version;
	}

	public String getClassName()
	{
		return m_name;
	}

	protected void keepLog( String key, String value )
	{
		m_logEntries.add( new String[]
		{
			key, value
		} );
	}

	private void extractFieldsFromXML( Element classNameElement )
		throws MAKException
	{
		NodeList nodeList = null;
		Element fieldRootElement = null;
		Element currentFieldElement = null;
		DSField newField = null;
		String fieldName = null;
		DSType fieldType = null;
		String fieldLength = null;
		nodeList = classNameElement.getElementsByTagName( "Fields" );

		if( ( nodeList == null ) || ( nodeList.getLength() == 0 ) )
		{
			return;
		}

		fieldRootElement = (Element) nodeList.item( 0 );
		nodeList = fieldRootElement.getElementsByTagName( "Field" );

		if( nodeList == null )
		{
			return;
		}

		int from = 0;
		int to = -1;

		for( int nodeIndex = 0; nodeIndex < nodeList.getLength(); ++nodeIndex )
		{
			currentFieldElement = (Element) nodeList.item( nodeIndex );
			fieldName = currentFieldElement.getAttribute( "name" );
			if( fieldExists( fieldName ) )
			{
				String msg = "Duplicate field name \"" + fieldName
					+ "\" encountered in data strucure " + m_name + ".";
				throw new MAKException( msg );
			}

			// Default values if the DS fields is NOT in the MI Meta data
			boolean mandatory = false;
			String description = "";
			String text = "";

			if( isMI() )
			{
				// fieldName starts with two letters that is not part of the
				// M3 field name
				DSMIField dsMIField = m_dsMetaData.getField( fieldName.substring( 2 ) );
				fieldType = convertToDSFieldType( dsMIField );
				if( dsMIField != null )
				{
					mandatory = dsMIField.isMandatory();
					description = dsMIField.getDescription();
					text = dsMIField.getText();
				}
			}
			else
			{
				fieldType = convertToDSFieldType( currentFieldElement.getAttribute( "type" ) );
			}
			fieldLength = currentFieldElement.getAttribute( "length" );
			to = ( from + Integer.parseInt( fieldLength ) ) - 1;

			if( currentFieldElement.getAttribute( "decimals" ) != null )
			{
				newField = new DSField(
					fieldName,
					fieldLength,
					fieldType,
					currentFieldElement.getAttribute( "decimals" ),
					from,
					to,
					mandatory );
			}
			else
			{
				newField = new DSField(
					fieldName,
					fieldLength,
					fieldType,
					from,
					to,
					mandatory );
			}
			newField.setDescription( description );
			newField.setText( text );
			addField( newField );
			from = to + 1;
		}
	}

	/**
	 * Converts java data types (as in the data structure) to DSField types.
	 * 
	 * @param javaFieldType
	 * @return DSType
	 */
	private DSType convertToDSFieldType( String javaFieldType )
	{
		if( javaFieldType.matches( "(int|double|long)" ) )
		{
			return DSType.Decimal;
		}
		else
		{
			// MvxString
			// char
			// String
			return DSType.String;
		}
	}

	/**
	 * Converts a MI field type to a DSField type.
	 * 
	 * @param field
	 * @return DSType
	 */
	private DSType convertToDSFieldType( DSMIField field )
	{
		if( field == null )
			return DSType.String;

		switch( field.getFieldType() )
		{
			case D:
				return DSType.Date;
			case N:
				return DSType.Decimal;
			default:
				return DSType.String;
		}
	}

	public void updateXML()
	{
		NodeList nodeList = null;
		Element fieldRootElement = null;
		Element tableElement = m_document.getDocumentElement();

		String dateStamp = TimeAndDateUtil.getDateString( "yyMMdd" );
		String timeStamp = TimeAndDateUtil.getTimeString();

		// Stamping a new version
		tableElement.setAttribute( "Version", "MAK_" + MAKPreferences.getUser()
			+ "_" + dateStamp + "_" + timeStamp );

		nodeList = tableElement.getElementsByTagName( "Fields" );

		if( ( nodeList == null ) || ( nodeList.getLength() == 0 ) )
		{
			return;
		}

		fieldRootElement = (Element) nodeList.item( 0 );
		nodeList = fieldRootElement.getElementsByTagName( "Field" );

		if( nodeList == null )
		{
			return;
		}

		// If the XML already has a field list, removing previous history of
		// fields.
		while( fieldRootElement.getFirstChild() != null )
		{
			fieldRootElement
				.removeChild( fieldRootElement.getFirstChild() );
		}

		// Appending the field list under the Fields root element.
		for( int i = 0; i < m_fieldList.size(); i++ )
		{
			DSField field = m_fieldList.get( i );
			fieldRootElement.appendChild( createNewField( field ) );
		}
	}

	/**
	 * Regenerates the data structure XML and update the file contents.
	 * 
	 * @exception MAKException
	 *                if there is any problem updating Data Structure XML
	 */
	public void save() throws MAKException
	{
		try
		{
			updateXML();
			transformDocumentToXML();
			if( isMI() && LPD.isEnabled() )
			{
				saveModificationsForMI();
			}
		}
		catch( MAKException me )
		{
			throw me;
		}
	}

	/**
	 * Only used when LPD is enabled in MAK
	 * 
	 * @throws MAKException
	 */
	private void saveModificationsForMI() throws MAKException
	{
		try
		{
			List<DSMIField> currentFields = new ArrayList<DSMIField>();
			int miIndex = 16;
			int prefixLength = 2;
			for( DSField field : m_fieldList )
			{
				// DS fields (strings) starts with two letters that is not part
				// of the M3 field name
				DSMIField miField = new DSMIField(
					field.getFieldName().substring( prefixLength ),
					( field.getFrom() + miIndex ),
					( field.getTo() + miIndex ),
					convertFromDSFieldType( field.getFieldType() ),
					field.isMandatory() );
				miField.setDescription( field.getDescription() );
				miField.setText( field.getText() );
				currentFields.add( miField );
			}
			MIFieldMetaData modifications = new MIFieldMetaData( m_file );
			modifications.load();
			modifications.set( currentFields );
			modifications.save();
		}
		catch( MAKException e )
		{
			throw new MAKException(
				"Failed to save MI metadata. Check MAK logfile for more information.",
				e );
		}
		try
		{
			m_file.refreshLocal( IResource.DEPTH_ONE, new NullProgressMonitor() );
		}
		catch( CoreException ce )
		{
			LOG.error(
				"Failed to refresh internal filestructure when save MI metadata",
				ce );
		}
	}

	/**
	 * Creating the new field XML model XML.
	 * 
	 * @param field
	 *            The field to be converted to an XML model.
	 * @return Element The XML model of the field.
	 */
	private Element createNewField( DSField field )
	{
		String type = getTypeForXML( field );
		Element fieldElement = m_document.createElement( "Field" );
		fieldElement.setAttribute( "name", field.getFieldName() );
		fieldElement.setAttribute( "length", field.getFieldLength() );
		fieldElement.setAttribute( "type", type );

		if( type.equalsIgnoreCase( "double" ) )
		{
			fieldElement.setAttribute( "decimals", field.getFieldDecimals() );
		}

		return fieldElement;
	}

	/**
	 * Buisness rules for converting field attributes to Java data types.
	 * 
	 * @param field
	 *            The data structure field to be converted to Java data type.
	 * @return String Java data type for the specified field.
	 */
	private String getTypeForXML( DSField field )
	{
		String type = "";
		int decimals = 0;
		DSType fieldType = field.getFieldType();
		int length = new Integer( field.getFieldLength() ).intValue();

		if( DSType.Decimal.equals( fieldType )
			&& ( field.getFieldDecimals() != null )
			&& ( field.getFieldDecimals().length() > 0 ) )
		{
			decimals = new Integer( field.getFieldDecimals() ).intValue();
		}

		type = convertToJavaFieldType( fieldType, length, decimals );

		return type;
	}

	/**
	 * Helper method to convert MII field types to 'java' data types in the data
	 * dictionary.
	 * 
	 * @param fieldType
	 * @param length
	 * @param decimals
	 * @return String
	 */
	private String convertToJavaFieldType( DSType fieldType, int length,
		int decimals )
	{
		if( isMI() )
		{
			return "MvxString";
		}
		else
		{
			switch( fieldType )
			{
				case String:
					if( length == 1 )
					{
						return "char";
					}
					else
					{
						return "MvxString";
					}
				case Decimal:
					if( decimals > 0 )
					{
						return "double";
					}
					else if( length > 9 )
					{
						return "long";
					}
					else
					{
						return "int";
					}
				default:
					return "MvxString";
			}
		}
	}

	/**
	 * Checks whether the given field exists in the table structure.
	 * 
	 * @param name
	 *            The field name to be checked.
	 * @return boolean The result of the check.
	 */
	public boolean fieldExists( String name )
	{

		if( name == null )
		{
			throw new RuntimeException( "name == null" );
		}

		for( int i = 0; i < m_fieldList.size(); i++ )
		{

			if( m_fieldList.get( i ).getFieldName().equalsIgnoreCase( name ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Saves the modification on the Data Structure XML to the local file.
	 * 
	 * @exception MAKException
	 *                if there is any problem transforming Document to XML File
	 */
	private void transformDocumentToXML() throws MAKException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = null;
		try
		{
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			DOMSource source = new DOMSource( m_document );
			StreamResult sResult = new StreamResult( bos );
			transformer.transform( source, sResult );
			is = new ByteArrayInputStream( bos.toByteArray() );
			m_file.setContents( is, true, false, null );
		}
		catch( TransformerConfigurationException e )
		{
			throw new MAKException( "Error while updating Data Strucuture: "
				+ m_file.getName() + ".", e );
		}
		catch( TransformerException e )
		{
			throw new MAKException( "Error while updating Data Strucuture: "
				+ m_file.getName() + ".", e );
		}
		catch( CoreException e )
		{
			throw new MAKException( "Error while updating Data Strucuture: "
				+ m_file.getName() + ".", e );
		}
		finally
		{
			IOUtils.closeQuietly( bos );
			IOUtils.closeQuietly( is );
		}
	}

	/**
	 * Updates the field positioning in the internal field list
	 */
	public void updateFieldsList()
	{

		for( int i = 0; i < m_fieldList.size(); i++ )
		{

			if( i != 0 )
			{
				// Note that the DSField.setFrom(DSField) method builds on having
				// an ordered list to work.
				( m_fieldList.get( i ) ).setFrom( m_fieldList.get( i - 1 ) );
			}
		}
	}
}
