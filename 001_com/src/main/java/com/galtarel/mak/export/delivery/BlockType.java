package com.galtarel.mak.export.delivery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A section of the delivery document, element <code>&lt;block&gt;</code>: a
 * <code>header</code>, then the paragraphs (<code>text</code>), the lines
 * (<code>textbr</code>), the preformatted lines (<code>code</code>) and the
 * action blocks (<code>actblock</code>), each kind in the order added.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blockType", propOrder = { "header", "text", "textbr", "code", "actblock" })
public class BlockType
{
	private String header;
	// All lists start empty and are filled through their getters. JAXB writes all text, then all
	// textbr, code and actblock, whatever order they were added in.
	private List<String> text = new ArrayList<String>();
	private List<String> textbr = new ArrayList<String>();
	private List<String> code = new ArrayList<String>();
	private List<ActblockType> actblock = new ArrayList<ActblockType>();

	public void setHeader(String value)
	{
		header = value;
	}

	public List<String> getText()
	{
		return text;
	}

	public List<String> getTextbr()
	{
		return textbr;
	}

	public List<String> getCode()
	{
		return code;
	}

	public List<ActblockType> getActblock()
	{
		return actblock;
	}
}
