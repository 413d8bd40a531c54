package com.galtarel.mak.core.export;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.export.delivery.ActblockType;
import com.galtarel.mak.export.delivery.BlockType;
import com.galtarel.mak.export.delivery.CusinfoType;
import com.galtarel.mak.export.delivery.DocrootType;
import com.galtarel.mak.export.delivery.ObjectFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

/**
 * This class takes care of creating the delivery pdf file. The pdf is created
 * through generating the delivery xml. This xml is then transformed into FO by
 * using the xsl under name delivery-fo.xsl on the xml. The FO is transformed
 * to pdf using the Apache FOP library.
 * <p>
 */
public class DeliveryInfo
{
	// Constants
	public static final String						DELIVERY_STYLESHEET	= "delivery-fo.xsl";

	private static final Logger						LOGGER				= Logger.getLogger(DeliveryInfo.class);

	private String									m_customer;
	private String									m_responsible;
	private String									m_spLevel;
	private String									m_deliveryDate;
	private String									m_deliverySpecificInfo;
	private String									m_spName;
	private String									m_mvxVersion;
	private List									m_entries;

	private boolean									m_containsProgram;
	private boolean									m_containsDisplay;
	private boolean									m_containsOutput;
	private boolean									m_containsDatastructure;
	private boolean									m_containsDb;
	private boolean									m_containsViewdef;
	private boolean									m_containsLang;
	private boolean									m_containsFieldHelp;

	private Map										m_actions;

	/**
	 * Construct the delivery info data.
	 * @param customer The customer name.
	 * @param responsible The person that is responsible for the delivery.
	 * @param date The scheduled delivery date.
	 * @param spLevel The SP-level.
	 * @param info All information that is deliver specific.
	 */
	public DeliveryInfo(String customer, String responsible, String date, String spLevel, String info)
	{
		m_customer = customer;
		m_responsible = responsible;
		m_deliveryDate = date;
		m_spLevel = spLevel;
		m_deliverySpecificInfo = info;
		// A TreeMap keeps the Net Change section in sorted action log id order. Ids are later cast
		// to String, so a non-String id throws ClassCastException there.
		m_actions = new TreeMap();
	}

	/**
	 * Add an entity to this delivery.
	 * @param entity The entity to add.
	 */
	public final void addEntity(ActionLogEntity entity)
	{
		// Entities are grouped per action log id, and the first entity for an id creates its list.
		// Adding the same entity twice keeps both, but duplicate paths collapse later in the
		// sorted set.
		List entities = (List)m_actions.get(entity.getActionLog().getId());
		if (entities == null)
		{
			entities = new ArrayList();
			m_actions.put(entity.getActionLog().getId(), entities);
		}
		entities.add(entity);
	}

	/**
	 * Create the delivery xml based on the set information.
	 * @return The actual xml object.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private DocrootType createDeliveryXML() throws JAXBException
	{
		com.galtarel.mak.export.delivery.ObjectFactory of = new com.galtarel.mak.export.delivery.ObjectFactory();
		DocrootType docroot = of.createDocroot();

		CusinfoType cusinfo = of.createCusinfo();
		docroot.setCusinfo(cusinfo);
		cusinfo.setDeldate(m_deliveryDate);
		cusinfo.setName(m_customer);
		cusinfo.setResp(m_responsible);
		cusinfo.setSplvl(m_spLevel);
    cusinfo.setSpname(m_spName);
		cusinfo.setMvxver(m_mvxVersion);

		// The order of these calls is the order of the sections in the document and the PDF.
		docroot.getBlock().add(getGeneralInfoBlock(of));
		docroot.getBlock().add(getDeliverySpecificInfoBlock(of));
		docroot.getBlock().add(getContentBlock(of));
		docroot.getBlock().add(getNeChangeBlock(of));
		docroot.getBlock().add(getStructureBlock(of));
		return docroot;
	}

	/**
	 * Get the pdf. The file is temporary and should be removed after usage.
	 * @return The generated file.
	 */
	public final File getPDF()
	{
		ByteArrayOutputStream xmlStream = null;
		try
		{
			// File.createTempFile needs a prefix of at least three characters. The "PDF" suffix
			// guarantees that even when m_spName is empty or null (giving "nullPDF").
			String pdfName = m_spName + "PDF";
			DocrootType root = createDeliveryXML();
			xmlStream = marshalXML(root);
			// With a null suffix the temp file gets ".tmp". Callers must check for null, which is
			// returned after any logged failure.
			File pdfFile = File.createTempFile(pdfName, null);
      convertXML2PDF(xmlStream, MAKCorePlugin.getPath(DELIVERY_STYLESHEET).toFile(), pdfFile);
			return pdfFile;
		}
		catch (JAXBException je)
		{
			LOGGER.error("Failed creating delivery data xml for delivery PDF.");
		}
		catch (IOException ie)
		{
			LOGGER.error("Failed creating delivery PDF. " + ie.getMessage());
		}
		catch (TransformerException te)
		{
			LOGGER.error("Failed creating delivery PDF. XSL transformation failed. " + te.getMessage());
		}
		finally
		{
			// closeQuietly accepts null, which covers a failure before marshalling produced a
			// stream.
			IOUtils.closeQuietly(xmlStream);
		}
		return null;
	}

  /**
   * Get the pdf as byte array.
   * @return Byte array with pdf.
   */
  public final ByteArrayOutputStream getPDFAsStream()
  {
    ByteArrayOutputStream xmlStream = null;
    try
    {
      DocrootType root = createDeliveryXML();
      xmlStream = marshalXML(root);
      // Everything stays in memory, so unlike getPDF no IOException can reach this method.
      return convertXML2PDF(xmlStream, MAKCorePlugin.getPath(DELIVERY_STYLESHEET).toFile());
    }
    catch (JAXBException je)
    {
      LOGGER.error("Failed creating delivery data xml for delivery PDF.");
    }
    catch (TransformerException te)
    {
      LOGGER.error("Failed creating delivery PDF. XSL transformation failed. " + te.getMessage());
    }
    finally
    {
      IOUtils.closeQuietly(xmlStream);
    }
    return null;
  }

	/**
	 * Get the general information block.
	 * @param of The object factory for creating the block.
	 * @return The new BlockType with the generated information.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private BlockType getGeneralInfoBlock(com.galtarel.mak.export.delivery.ObjectFactory of) throws JAXBException
	{
		BlockType b = of.createBlock();
		b.setHeader("General Information");
		b
				.getText()
				.add(
						"This delivery contains a customer modification for "
								+ m_customer
								+ " and is intended for use together with M3 "
								+ m_mvxVersion
								+ ". This delivery includes the sources "
								+ "according to the Implex-agreement where the customer owns the source code. "
								+ "These are customer modifications and should be "
								+ "installed in your CUS-environment (or applicable name). Please check if any tempfixes for CUS should be "
								+ "removed if the object is in this delivery!");
		b.getTextbr().add("The sections below lists the following parts:");
		b.getTextbr().add("* Delivery contents");
		b.getTextbr().add("* Net change - a list of changes objects for this delivery");
		b.getTextbr().add("* Complete file structure for this delivery");
		return b;
	}

	/**
	 * Get the block with delivery specific information.
	 * @param of The object factory for creating the block.
	 * @return The new BlockType with the generated information.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private BlockType getDeliverySpecificInfoBlock(com.galtarel.mak.export.delivery.ObjectFactory of)
			throws JAXBException
	{
		BlockType b = of.createBlock();
		b.setHeader("Delivery specific information");
		b.getTextbr().add(m_deliverySpecificInfo);
		return b;
	}

	/**
	 * Get a proper string format for a check field.
	 * @param bool True if the check is to be marked.
	 * @return The string to print with the marked data that should be printed.
	 */
	private String getCheckString(boolean bool)
	{
		if (bool)
		{
			return "[x] ";
		}

		return "[ ]  ";
	}

	/**
	 * Get the information about the delivery content of different types.
	 * @param of The object factory for creating the block.
	 * @return The new BlockType with the generated information.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private BlockType getContentBlock(com.galtarel.mak.export.delivery.ObjectFactory of) throws JAXBException
	{
		// Each check line is built from the matching m_contains flag, which defaults to false
		// (unchecked) unless its setter was called.
		BlockType b = of.createBlockType();
		b.setHeader("Delivery Content");
		b.getText().add("The lines below describes the content of this delivery:");
		b.getTextbr().add(
				getCheckString(m_containsProgram)
						+ "New program classes to install (mvx.app.pgm.customer), sources included");
		b.getTextbr()
				.add(
						getCheckString(m_containsDisplay)
								+ "New display objects to install (mvx.dsp.obj), sources included");
		b.getTextbr().add(
				getCheckString(m_containsOutput) + "New output objects to install (mvx.out.obj), sources included");
		b
				.getTextbr()
				.add(
						getCheckString(m_containsDatastructure)
								+ "New datastructure/util objects to install (mvx.app.plist, mvx.app.ds, mvx.app.util), sources included");
		b
				.getTextbr()
				.add(
						getCheckString(m_containsDb)
								+ "New database objects to install (mvx.db.def, mvx.db.dta), sources included - run createDB/upgradeDB");
		b.getTextbr().add(getCheckString(m_containsFieldHelp) + "New fieldhelps to install");
		b.getTextbr().add(getCheckString(m_containsViewdef) + "New viewdefinitions to install");
		b.getTextbr().add(getCheckString(m_containsLang) + "New languagefiles to install");
		return b;
	}

	/**
	 * Get the files involved in the delivery.
	 * @param of The object factory for creating the block.
	 * @return The new BlockType with the generated information.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private BlockType getNeChangeBlock(com.galtarel.mak.export.delivery.ObjectFactory of) throws JAXBException
	{
		BlockType b = of.createBlock();
		b.setHeader("Net Change");
		b.getText().add("This is the net change list of objects in this delivery");

		// Each action becomes one actblock, in the TreeMap key order.
		Iterator it = m_actions.keySet().iterator();
		while (it.hasNext())
		{
			String actionNr = (String)it.next();
			ActblockType action = of.createActblockType();
			b.getActblock().add(action);
			action.setActhead("Action: " + actionNr);

			Set sortedPaths = addNetChangeEntities((List)m_actions.get(actionNr));

			Iterator iter = sortedPaths.iterator();
			while (iter.hasNext())
			{
				action.getActmbr().add(iter.next());
			}
		}

		return b;
	}

	/**
	 * Collect the sorted net change paths of the given entities. Database zip
	 * entries are listed as their data and definition objects.
	 * @param entities The entities to collect paths from.
	 * @return The sorted paths.
	 */
	private Set addNetChangeEntities(List entities)
	{
		// The TreeSet sorts the paths and drops duplicates, including ones produced by different
		// entities of the same action.
		Set sortedPaths = new TreeSet();
		Iterator iter = entities.iterator();
		while (iter.hasNext())
		{
			ActionLogEntity entity = (ActionLogEntity)iter.next();
			ActionLogEntry[] aEntries = entity.listEntries();
			for (int i = 0; i < aEntries.length; i++)
			{
				String path = aEntries[i].getTargetPath();
				// The separator is added only for a non-empty target path, so files at the root
				// get no leading slash.
				if (path.length() > 0)
					path += '/'; // Always use unix path division

				String entryText = path + aEntries[i].getFileName();
				// A match at index 0 is ignored because of "> 0". Example: "src\mvx/app/A.java"
				// has the match at 3 and becomes "mvx/app/A.java".
				int start = entryText.indexOf("\\mvx");
				if (start > 0)
				{
					entryText = entryText.substring(start + 1);
				}
				else
				{
					start = entryText.indexOf("\\VFix");
					if (start > 0)
						entryText = entryText.substring(start + 1);

					// A zip whose target path does not start with "_db" is listed as a data and a
					// definition object, not as the zip itself. The split covers the whole entry
					// text, so it needs at least one "_", otherwise tokens[1] throws. Example:
					// "db_MITMAS_1.zip" gives "mvx.db.dta.MITMAS" and "mvx.db.def.dMITMAS".
					if ((entryText.indexOf(".zip") > 0) && (!aEntries[i].getTargetPath().startsWith("_db")))
					{
						String tokens[] = entryText.split("_");
						String dta = "mvx.db.dta." + tokens[1];
						String def = "mvx.db.def.d" + tokens[1];

						sortedPaths.add(dta);
						// The definition object replaces the zip name, so the zip path is never
						// added.
						entryText = def;
					}
				}
				sortedPaths.add(entryText);
			}
		}
		return sortedPaths;
	}

	/**
	 * Get the file structure of the zip file.
	 * @param of The object factory for creating the block.
	 * @return The new BlockType with the generated information.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private BlockType getStructureBlock(com.galtarel.mak.export.delivery.ObjectFactory of) throws JAXBException
	{
		BlockType b = of.createBlockType();
		b.setHeader("Complete file structure");
		b.getText().add("Below is the complete tree of this Service Pack:");

    DefaultMutableTreeNode zipRoot = new DefaultMutableTreeNode();
    zipRoot.setUserObject(m_spName);

    // getEntries is null until appendEntry has been called once, so at least one entry must have
    // been appended before building the PDF.
    Iterator it = getEntries().iterator();
    while (it.hasNext())
    {
      String entryPath = (String)it.next();
      // Any path containing "Delivery" anywhere is left out of the tree.
      if (entryPath.indexOf("Delivery") == -1)
      {
        // IPath.toString uses '/' separators, so splitting on "/" yields the path segments.
        String[] elements = entryPath.split("/");
        // A LinkedList is needed because addToTree consumes segments with removeFirst, which the
        // fixed-size Arrays.asList view does not allow.
        List l = new LinkedList(Arrays.asList(elements));
        addToTree(l, zipRoot);
      }
    }
    addToContentBlock(b, zipRoot, "");
    return b;
	}

	/**
	 * Add all tree structure to the block.
	 * @param b The block to add the elements to.
	 * @param node The current node.
	 * @param depth The current depth of the tree structure.
	 */
	private void addToContentBlock(BlockType b, DefaultMutableTreeNode node, String depth)
	{
		// Only the root is printed as "<name>". Nodes with children get "+---" with a "|   "
		// continuation, or "\---" with plain spaces if they are the last child. Leaves get four
		// spaces and no connector.
		String newDepth = depth;
		if (node.getParent() == null)
		{
			b.getCode().add("<" + node.getUserObject() + ">");
		}
		else
		{
			StringBuffer start = new StringBuffer();
			start.append(newDepth);
			if (node.getChildCount() > 0)
			{
				if (node.getParent().getIndex(node) == node.getParent().getChildCount() - 1)
				{
					start.append("\\");
					newDepth += "    ";
				}
				else
				{
					start.append("+");
					newDepth += "|   ";
				}
				start.append("---");
			}
			else
				start.append("    ");
			start.append(node.getUserObject());
			b.getCode().add(start.toString());
		}
		for (int i = 0; i < node.getChildCount(); i++)
			addToContentBlock(b, (DefaultMutableTreeNode)node.getChildAt(i), newDepth);
	}

	/**
	 * Add elements from a list to the tree.
	 * @param elements The elements to add.
	 * @param parent The parent to add the elements to.
	 */
	private void addToTree(List elements, DefaultMutableTreeNode parent)
	{
		// Walks down matching segments and creates a node for the first unmatched one, then
		// recurses until the list is empty. The list must be non-empty on entry, or removeFirst
		// throws NoSuchElementException. Children keep insertion order, so the tree follows the
		// entry order.
		DefaultMutableTreeNode match = null;
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(i);
			if ((!elements.isEmpty()) && (node.getUserObject().toString().equals(((LinkedList)elements).getFirst())))
			{
				match = node;
				((LinkedList)elements).removeFirst();
				break;
			}
		}

		if (match == null)
		{
			match = new DefaultMutableTreeNode();
			match.setUserObject(((LinkedList)elements).removeFirst());
			parent.add(match);
		}

		if (!elements.isEmpty())
			addToTree(elements, match);
	}

	/**
	 * Performing the actual xml creation.
	 * @param obj The generated object for delivery information.
	 * @return The stream containing the xml.
	 * @throws JAXBException If anything goes wrong during creation.
	 */
	private ByteArrayOutputStream marshalXML(Object obj) throws JAXBException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// The context is created on every call, using this class's loader to resolve the generated
		// classes in that package.
		JAXBContext context = JAXBContext.newInstance("com.galtarel.mak.export.delivery", DeliveryInfo.class.getClassLoader());

		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		Boolean format = new Boolean(true);
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);

		marshaller.marshal(obj, os);
		return os;
	}

	/**
	 * This function generates the PDF using the Apache FOP library. The xsl
	 * is used on the given xml in order to generate FO. Finally the FO is
	 * used in the creation of the PDF using the Apache FOP library.
	 * @param xml Stream containing the generated xml.
	 * @param xslt The path to the xsl used in the creation.
	 * @param pdf The file to write the generated pdf to.
	 * @throws IOException Thrown when an IO problem occurs.
	 * @throws TransformerException Thrown when the XSL transformation fails.
	 */
	public final void convertXML2PDF(ByteArrayOutputStream xml, File xslt, File pdf) throws IOException,
			TransformerException
	{
		Driver driver = new Driver();
		// MessageHandler.setScreenLogger is a static call, so the logger is shared by every FOP
		// run in the process.
		org.apache.avalon.framework.logger.Logger logger = new ConsoleLogger(ConsoleLogger.LEVEL_INFO);
		driver.setLogger(logger);
		MessageHandler.setScreenLogger(logger);
		driver.setRenderer(Driver.RENDER_PDF);

		// The stream is opened before the try, so if opening fails there is nothing to close.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(pdf));
		InputStream is = null;
		try
		{
			driver.setOutputStream(out);

			// Setup XSLT
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(xslt));

			// Setup input for XSLT transformation
			is = new ByteArrayInputStream(xml.toByteArray());
			Source src = new StreamSource(is);

			// Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(driver.getContentHandler());

			// Start XSLT transformation and FOP processing
			transformer.transform(src, res);
		}
		finally
		{
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(is);
		}
	}

  /**
   * This function generates the PDF using the Apache FOP library. The xsl
   * is used on the given xml in order to generate FO. Finally the FO is
   * used in the creation of the PDF using the Apache FOP library.
   * @param xml Stream containing the generated xml.
   * @param xslt The path to the xsl used in the creation.
   * @return Stream containing the generated pdf.
   * @throws TransformerException Thrown when the XSL transformation fails.
   */
  public final ByteArrayOutputStream convertXML2PDF(ByteArrayOutputStream xml, File xslt) throws TransformerException
  {
    Driver driver = new Driver();
    org.apache.avalon.framework.logger.Logger logger = new ConsoleLogger(ConsoleLogger.LEVEL_INFO);
    driver.setLogger(logger);
    MessageHandler.setScreenLogger(logger);
    driver.setRenderer(Driver.RENDER_PDF);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStream buffered = new BufferedOutputStream(out);
    InputStream is = null;
    try
    {
      driver.setOutputStream(buffered);

      // Setup XSLT
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer(new StreamSource(xslt));

      // Setup input for XSLT transformation
      is = new ByteArrayInputStream(xml.toByteArray());
      Source src = new StreamSource(is);

      // Resulting SAX events (the generated FO) must be piped through to FOP
      Result res = new SAXResult(driver.getContentHandler());

      // Start XSLT transformation and FOP processing
      transformer.transform(src, res);
    }
    finally
    {
      // The buffered stream must be closed first to flush into out. Closing a
      // ByteArrayOutputStream has no effect, so out can still be read afterwards.
      IOUtils.closeQuietly(buffered);
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(is);
    }
    return out;
  }

	/**
	 * Set if data structures exists in the delivery.
	 * @param containsDatastructure True, if the delivery contains datastructures.
	 */
	public final void setContainsDatastructure(boolean containsDatastructure)
	{
		this.m_containsDatastructure = containsDatastructure;
	}

	/**
	 * Set if the delivery contains output objects.
	 * @param containsOutput True, if the delivery contains output objects.
	 */
	public final void setContainsOutput(boolean containsOutput)
	{
		this.m_containsOutput = containsOutput;
	}

	/**
	 * Set if the delivery contains display objects.
	 * @param containsDisplay True, if the delivery contains display objects.
	 */
	public final void setContainsDisplay(boolean containsDisplay)
	{
		this.m_containsDisplay = containsDisplay;
	}

	/**
	 * Set if the delivery contains program classes.
	 * @param containsProgram True, if the delivery contains program classes.
	 */
	public final void setContainsProgram(boolean containsProgram)
	{
		this.m_containsProgram = containsProgram;
	}

	/**
	 * Set if the delivery contains file definition.
	 * @param containsDb The containsDb to set.
	 */
	public final void setContainsDb(boolean containsDb)
	{
		this.m_containsDb = containsDb;
	}

	/**
	 * Set if the delivery contains view definitions.
	 * @param containsViewdef The containsViewdef to set.
	 */
	public final void setContainsViewdef(boolean containsViewdef)
	{
		this.m_containsViewdef = containsViewdef;
	}

	/**
	 * Set if the delivery contains language file entries.
	 * @param containsLang The containsLang to set.
	 */
	public final void setContainsLang(boolean containsLang)
	{
		this.m_containsLang = containsLang;
	}

	/**
	 * Set if the delivery contains field helps.
	 * @param containsFieldHelp The field help to set.
	 */
	public final void setContainsFieldHelp(boolean containsFieldHelp)
	{
		this.m_containsFieldHelp = containsFieldHelp;
	}

	/**
	 * @return Returns the entries.
	 */
	public final List getEntries()
	{
		return m_entries;
	}

	/**
	 * Append a path to the entries list.
	 * @param entryPath The path to append.
	 */
	public final void appendEntry(IPath entryPath)
	{
		// The list is created lazily, and getEntries returns null until this point.
		if (m_entries == null)
		{
			m_entries = new ArrayList();
		}

		m_entries.add(entryPath.toString());
	}

	/**
	 * Set the name of which this delivery is a part of.
	 * @param spName The name to set.
	 */
	public final void setSpName(String spName)
	{
		m_spName = spName;
	}

	/**
	 * Set the version of mvx witch the customer modification depend on.
	 * @param mvxVersion The version to set.
	 */
	public final void setMvxVersion(String mvxVersion)
	{
		m_mvxVersion = mvxVersion;
	}
}
