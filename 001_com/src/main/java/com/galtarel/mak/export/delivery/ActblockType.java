package com.galtarel.mak.export.delivery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The objects of one action in the net change list, element
 * <code>&lt;actblock&gt;</code>: an <code>acthead</code> line followed by one
 * <code>actmbr</code> per object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "actblockType", propOrder = { "acthead", "actmbr" })
public class ActblockType
{
	private String acthead;
	// Starts empty so getActmbr never returns null. JAXB reads the fields directly.
	private List<String> actmbr = new ArrayList<String>();

	public void setActhead(String value)
	{
		acthead = value;
	}

	/**
	 * @return the live list of object names (strings) of this action.
	 */
	@SuppressWarnings("rawtypes")
	public List getActmbr()
	{
		return actmbr;
	}
}
