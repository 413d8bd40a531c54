package com.galtarel.mak.ui.editors.datastructure.model;

import com.galtarel.mak.core.model.datastructure.DSType;

/**
 * Movex data structure field representation.
 * 
 */
public final class DSField
{
	public static final String STRING = "string";

	public static final String DECIMAL = "decimal";

	public static final String CHAR = "char";

	public static final String MVXSTRING = "MvxString";

	private String m_name;

	private String m_length;

	private String m_decimals = "";

	private DSType m_type;

	private int m_from;

	private int m_to;

	private boolean m_mandatory;

	private String m_description;

	private String m_text;

	/**
	 * Construct a MII schema field object for a standard Movex data structure.
	 * 
	 * @param name
	 *            - field name.
	 * @param length
	 *            - field length.
	 * @param type
	 *            - field data type.
	 * @param decimals
	 *            - field decimals (use only for decimal type).
	 * @param from
	 *            - start position in a record.
	 * @param to
	 *            - end position in a record.
	 * @param mandatory
	 */
	public DSField( final String name, final String length,
		final DSType type, final String decimals, final int from,
		final int to, final boolean mandatory )
	{
		m_name = name;
		m_type = type;
		m_length = length;
		m_decimals = decimals;
		m_from = from;
		m_to = to;
		m_mandatory = mandatory;
		m_description = "";
		m_text = "";
	}

	/**
	 * Construct a MII schema field object for a M3 data structure. Field
	 * decimals are not used by M3.
	 * 
	 * @param name
	 *            - field name.
	 * @param length
	 *            - field length.
	 * @param type
	 *            - field data type.
	 * @param from
	 *            - start position in a record.
	 * @param to
	 *            - end position in a record.
	 * @param mandatory
	 */
	public DSField( final String name, final String length,
		final DSType type, final int from, final int to,
		final boolean mandatory )
	{
		// An empty decimals string is treated as no decimals when the XML type is chosen.
		this( name, length, type, "", from, to, mandatory );
	}

	/**
	 * Construct a MII schema field object for a M3 data structure. Field
	 * decimals and other lengths are not used by M3.
	 * 
	 * @param name
	 *            - field name.
	 * @param length
	 *            - field length.
	 * @param type
	 *            - field data type.
	 */
	public DSField( final String name, final String length,
		final DSType type )
	{
		// The positions 0 and 0 only hold until setFrom or addField places the field after a
		// sibling.
		this( name, length, type, "", 0, 0, false );
	}

	public String getFieldLength()
	{
		return m_length;
	}

	public int getFrom()
	{
		return m_from;
	}

	public int getTo()
	{
		return m_to;
	}

	public void setFieldLength( final String fieldLength )
	{
		m_length = fieldLength;
		// The end is inclusive and recomputed from the current start, so from 10 with length "5"
		// gives to 14. The length must parse as an integer, otherwise a NumberFormatException is
		// thrown.
		m_to = ( m_from + Integer.parseInt( m_length ) ) - 1;
	}

	public String getFieldDecimals()
	{
		return m_decimals;
	}

	public void setFieldDecimals( final String fieldDecimals )
	{
		m_decimals = fieldDecimals;
	}

	public DSType getFieldType()
	{
		return m_type;
	}

	public void setFieldType( final DSType fieldType )
	{
		m_type = fieldType;
	}

	public String getFieldName()
	{
		return m_name;
	}

	public void setFieldName( final String fieldName )
	{
		m_name = fieldName;
	}

	public void setFrom( final DSField sibling )
	{

		// A field whose length is zero or negative keeps its current position. A length that is
		// not an integer throws a NumberFormatException.
		if( Integer.parseInt( m_length ) > 0 )
		{

			if( sibling != null )
			{
				// The field starts right after the sibling's inclusive end, so a sibling ending at
				// 14 moves this field to 15.
				setFrom( sibling.getTo() + 1 );
			}
			else
			{
				// With no sibling, the field is placed at the start of the record.
				setFrom( 0 );
			}
		}
	}

	public void setFrom( final int from )
	{
		m_from = from;
		// This uses the same inclusive-end rule as setFieldLength, so from and to stay consistent
		// whichever of start or length changes.
		m_to = ( m_from + Integer.parseInt( m_length ) ) - 1;
	}

	/**
	 * @return the mandatory
	 */
	public boolean isMandatory()
	{
		return m_mandatory;
	}

	/**
	 * @param mandatory
	 *            the mandatory to set
	 */
	public void setMandatory( final boolean mandatory )
	{
		this.m_mandatory = mandatory;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription( final String description )
	{
		this.m_description = description;
	}

	/**
	 * @return the text
	 */
	public String getText()
	{
		return m_text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText( final String text )
	{
		this.m_text = text;
	}
}
