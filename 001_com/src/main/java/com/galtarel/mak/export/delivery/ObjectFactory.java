package com.galtarel.mak.export.delivery;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the parts of the delivery document, the XML that
 * <code>delivery-fo.xsl</code> turns into the delivery PDF. A JAXB context
 * made for this package (<code>JAXBContext.newInstance("com.galtarel.mak.export.delivery")</code>)
 * finds the document classes through this registry.
 */
@XmlRegistry
public class ObjectFactory
{
	/**
	 * @return a new, empty document root (element <code>docroot</code>).
	 */
	public DocrootType createDocroot()
	{
		// Each call gives a new root, so documents made by one factory share nothing.
		return new DocrootType();
	}

	/**
	 * @return a new, empty customer information part (element <code>cusinfo</code>).
	 */
	public CusinfoType createCusinfo()
	{
		return new CusinfoType();
	}

	/**
	 * @return a new, empty block (element <code>block</code>).
	 */
	public BlockType createBlock()
	{
		return new BlockType();
	}

	/**
	 * @return a new, empty block (element <code>block</code>).
	 */
	public BlockType createBlockType()
	{
		// This is the same as createBlock. The block is not yet part of any document until it is
		// added to a block list.
		return createBlock();
	}

	/**
	 * @return a new, empty action block (element <code>actblock</code>).
	 */
	public ActblockType createActblockType()
	{
		return new ActblockType();
	}
}
