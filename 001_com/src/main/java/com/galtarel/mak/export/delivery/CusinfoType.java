package com.galtarel.mak.export.delivery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The customer information of a delivery, element <code>&lt;cusinfo&gt;</code>
 * with the text elements <code>name</code>, <code>resp</code>,
 * <code>deldate</code>, <code>splvl</code>, <code>spname</code> and
 * <code>mvxver</code> (each left out when not set).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cusinfoType", propOrder = { "name", "resp", "deldate", "splvl", "spname", "mvxver" })
public class CusinfoType
{
	// JAXB reads these fields directly. A null field writes no element, and propOrder fixes the
	// element order no matter in which order the setters are called.
	private String name;
	private String resp;
	private String deldate;
	private String splvl;
	private String spname;
	private String mvxver;

	public void setName(String value)
	{
		name = value;
	}

	public void setResp(String value)
	{
		resp = value;
	}

	public void setDeldate(String value)
	{
		deldate = value;
	}

	public void setSplvl(String value)
	{
		splvl = value;
	}

	public void setSpname(String value)
	{
		spname = value;
	}

	public void setMvxver(String value)
	{
		mvxver = value;
	}
}
