package com.galtarel.mak.core.model.datastructure;

import com.galtarel.mak.core.m3.mi.FieldType;

/**
 * A field of a MI data structure as MAK keeps it in the MI meta data file of
 * the data structure: the M3 field name, its 1-based positions in the MI
 * record, its type, whether it is mandatory, and its description and text.
 */
public final class DSMIField {

	/**
	 * Only the name is fixed; positions, type, flags and texts can all be changed after
	 * construction.
	 */
	private final String m_name;
	/** From position, 1-based */
	private int m_from;
	/** To position, 1-based and inclusive */
	private int m_to;
	private FieldType m_fieldType;
	private boolean m_mandatory;
	private String m_description;
	private String m_text;

	/**
	 * Description and text stay null until their setters are called.
	 */
	public DSMIField(final String name, final int from, final int to, final FieldType fieldType,
			final boolean mandatory) {
		m_name = name;
		m_from = from;
		m_to = to;
		m_fieldType = fieldType;
		m_mandatory = mandatory;
	}

	public String getName() {
		return m_name;
	}

	public int getFrom() {
		return m_from;
	}

	public void setFrom(final int from) {
		m_from = from;
	}

	public int getTo() {
		return m_to;
	}

	public void setTo(final int to) {
		m_to = to;
	}

	public FieldType getFieldType() {
		return m_fieldType;
	}

	public void setFieldType(final FieldType fieldType) {
		m_fieldType = fieldType;
	}

	public boolean isMandatory() {
		return m_mandatory;
	}

	public void setMandatory(final boolean mandatory) {
		m_mandatory = mandatory;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(final String description) {
		m_description = description;
	}

	public String getText() {
		return m_text;
	}

	public void setText(final String text) {
		m_text = text;
	}
}
