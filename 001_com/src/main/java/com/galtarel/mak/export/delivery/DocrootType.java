package com.galtarel.mak.export.delivery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of the delivery document: <code>&lt;docroot&gt;</code> holding one
 * <code>&lt;cusinfo&gt;</code> followed by the <code>&lt;block&gt;</code>s in
 * the order they were added.
 */
@XmlRootElement(name = "docroot")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "docrootType", propOrder = { "cusinfo", "block" })
public class DocrootType
{
	// A null cusinfo writes no element. When it is set, propOrder puts it before every block.
	@XmlElement(name = "cusinfo")
	private CusinfoType cusinfo;

	// The list is created empty here so that blocks can be added through getBlock without a
	// setter.
	@XmlElement(name = "block")
	private List<BlockType> block = new ArrayList<BlockType>();

	public void setCusinfo(CusinfoType value)
	{
		cusinfo = value;
	}

	/**
	 * @return the live list of blocks of this document.
	 */
	public List<BlockType> getBlock()
	{
		return block;
	}
}
