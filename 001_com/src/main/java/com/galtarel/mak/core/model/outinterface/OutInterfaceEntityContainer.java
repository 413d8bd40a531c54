/*
 * Turns remote out-interface source files into local XML entity files inside a component folder of
 * the workspace. On import, buildXML parses the remote file with OUTXmlBuilder into a JAXB Base
 * tree, createLocalStructure resolves the local .xml path and its parent folders, an empty file is
 * created and tagged, and writeXMLToFile marshals the tree into it. createNewLocalResource follows
 * the same path but renames names inside the tree via getModContent before writing. Each step
 * draws its share of progress from a sub-monitor carved from the caller's monitor.
 */
package com.galtarel.mak.core.model.outinterface;

import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.out.OUTXmlBuilder;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.FieldHeadingsType;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.FieldsType;
import com.galtarel.mak.fom.xml.IndicatorsType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.ProgramHeadingsType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class OutInterfaceEntityContainer extends AbstractEntityContainer
{
	/**
	 * Type name used both by getTypeName and as the component type folder in createLocalStructure.
	 */
	public static final String ENTITY_TYPE_NAME = "OutInterface";
	public static final String FOLDER_NAME = "OutInterface";
	private static final Logger LOGGER = Logger.getLogger(OutInterfaceEntityContainer.class);
	/**
	 * Returned by toString as the label for this container.
	 */
	private static final String DISPLAY_NAME = "Out Interfaces";

	public OutInterfaceEntityContainer(Component parent)
	{
		super(parent);
	}

	/**
	 * Passes a null parent to the main constructor.
	 */
	public OutInterfaceEntityContainer()
	{
		this(null);
	}

	/**
	 * Matches when both paths are equal once extensions are stripped, so a remote source and its
	 * local .xml copy match despite different extensions; a failure while resolving the entity
	 * path is logged and counts as no match.
	 */
	protected boolean isEntity(Entity entity, FileObject fileObject)
	{
		try
		{
			IPath file = fileObject.getRelativePath().removeFileExtension();
			IPath entFile = getContainerRelativePath(entity.getFileResource()).removeFileExtension();
			return file.equals(entFile);
		}
		catch (MAKException e)
		{
			LOGGER.error("Error checking entity " + entity, e);
		}
		return false;
	}

	public String toString()
	{
		return DISPLAY_NAME;
	}

	/**
	 * Always returns null here.
	 */
	protected IFile getLocalEntityFile(IPath remoteFileObject)
	{
		return null;
	}

	/**
	 * Local files are filtered by the inherited XML check, which fits the .xml files
	 * createLocalStructure produces.
	 */
	protected boolean accept(IFile file)
	{
		return acceptXml(file);
	}

	@Override
	protected Entity newEntity(IFile localFile) throws MAKException
	{
		return new OutInterfaceEntity(this, localFile);
	}

	public String getTypeName()
	{
		return ENTITY_TYPE_NAME;
	}

	public FileObject[] listFileObjects(MovexSystem movexSystem, String name, IProgressMonitor monitor)
	{
		return movexSystem.listOutInterfaces(name, monitor);
	}

	protected String getFolderName()
	{
		return FOLDER_NAME;
	}

	protected IFile createLocalResource(FileObject remoteFileObject, EntityProperties properties, IProgressMonitor monitor)
			throws MAKException
	{
		InputStream in = null;
		try
		{
			// 4000 units in total, used by four sub-monitors of 1000 each: build, structure,
			// create and write.
			monitor.beginTask("Creating local Out resource", 100 * 40);

			MovexSystem movexSystem = getComponent().getProject().getMovexSystem();

			// The XML is built before any local folder or file exists, so a parse failure leaves
			// nothing behind locally.
			final Base base = buildXML(movexSystem, remoteFileObject, new SubProgressMonitor(monitor, 100 * 10));

			IFile localFile = createLocalStructure(remoteFileObject, new SubProgressMonitor(monitor, 100 * 10));

			in = new ByteArrayInputStream(new byte[] {});
			// The file is created empty first because Eclipse persistent properties can only be
			// set on an existing resource; writeXMLToFile replaces the content afterwards.
			localFile.create(in, true, new SubProgressMonitor(monitor, 100 * 10));
			// Records the remote OS path and the action number on the local file.
			localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
			localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
			writeXMLToFile(localFile, base, new SubProgressMonitor(monitor, 100 * 10));
			return localFile;
		}
		catch (MAKException e)
		{
			throw new MAKException("Failed to create local Out resource for " + remoteFileObject, e);
		}
		catch (CoreException e)
		{
			throw new MAKException("Failed to create local Out resource for " + remoteFileObject, e);
		}
		finally
		{
			// closeQuietly tolerates the null stream left when an earlier step threw.
			IOUtils.closeQuietly(in);
			monitor.done();
		}
	}

	private Base buildXML(MovexSystem movexSystem, FileObject remoteFileObject, IProgressMonitor monitor) throws MAKException
	{
		InputStream in = null;
		try
		{
			// 2000 units: 1000 reported after parsing, 1000 handed to buildXml.
			monitor.beginTask("Building XML", 100 * 20);
			OUTXmlBuilder builder = new OUTXmlBuilder(movexSystem);
			in = new BufferedInputStream(new FileInputStream(remoteFileObject.getPath().toFile()), 4096);

			// parse reports failure by returning false rather than throwing, so it is turned into
			// an exception here.
			if (!builder.parse(in))
			{
				throw new MAKException("Failed to parse file " + remoteFileObject.toString() + ".");
			}
			monitor.worked(100 * 10);
			Profiler.trace("Remote file parsed " + remoteFileObject.getPath());
			Base base = builder.buildXml(new SubProgressMonitor(monitor, 100 * 10));
			if (base == null)
			{
				throw new MAKException("OUTXMLBuilder returned null");
			}
			Profiler.trace("Built the Out XML");

			return base;
		}
		catch (FileNotFoundException e)
		{
			throw new MAKException("Failed to build XML for " + remoteFileObject, e);
		}
		catch (MAKException e)
		{
			// Also rewraps the exceptions thrown above in this method, adding the file name.
			throw new MAKException("Failed to build XML for " + remoteFileObject, e);
		}
		finally
		{
			IOUtils.closeQuietly(in);
			monitor.done();
		}
	}

	private void writeXMLToFile(IFile localFile, Base base, IProgressMonitor monitor) throws MAKException
	{
		InputStream is = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			// 3000 units: 1000 for marshalling, 1000 for setContents and 1000 for the refresh.
			monitor.beginTask("writing XML", 100 * 30);

			// A new context is built on each call from the generated package, using this class's
			// own loader to find its classes.
			JAXBContext context = JAXBContext.newInstance("com.galtarel.mak.fom.xml", getClass().getClassLoader());

			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Marshalled into memory first, so the workspace file is only touched once marshalling
			// has succeeded.
			marshaller.marshal(base, os);
			monitor.worked(100 * 10);
			is = new ByteArrayInputStream(os.toByteArray());
			// force is true and keepHistory false, so local history does not keep the empty
			// version.
			localFile.setContents(is, true, false, new SubProgressMonitor(monitor, 100 * 10));
			Profiler.trace("Created the Out XML file " + localFile);
			// Depth zero refreshes only this file, not its folder.
			localFile.refreshLocal(IResource.DEPTH_ZERO, new SubProgressMonitor(monitor, 100 * 10));
		}

		catch (PropertyException e)
		{
			throw new MAKException("Failed to write XML to  " + localFile, e);
		}
		catch (JAXBException e)
		{
			throw new MAKException("Failed to write XML to  " + localFile, e);
		}
		catch (CoreException e)
		{
			throw new MAKException("Failed to write XML to  " + localFile, e);
		}
		finally
		{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			monitor.done();
		}
	}

	/**
	 * Unlike createLocalResource, the local path comes from localFileObject, no remote-source
	 * property is set and names are rewritten; only CoreException is wrapped here, so MAKException
	 * from the helpers propagates as is.
	 */
	@Override
	protected IFile createNewLocalResource(FileObject remoteFileObject, FileObject localFileObject, EntityProperties properties,
			IProgressMonitor monitor) throws MAKException
	{
		InputStream in = null;
		try
		{
			monitor.beginTask("Creating new local Out resource", 100 * 40);

			MovexSystem movexSystem = getComponent().getProject().getMovexSystem();

			Base base = buildXML(movexSystem, remoteFileObject, new SubProgressMonitor(monitor, 100 * 10));

			IFile localFile = createLocalStructure(localFileObject, new SubProgressMonitor(monitor, 100 * 10));

			in = new ByteArrayInputStream(new byte[] {});
			localFile.create(in, true, new SubProgressMonitor(monitor, 100 * 10));
			localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());

			// Renaming happens after the empty file exists but before its content is written.
			base = getModContent(base, localFileObject.getName());

			writeXMLToFile(localFile, base, new SubProgressMonitor(monitor, 100 * 10));
			return localFile;
		}
		catch (CoreException e)
		{
			throw new MAKException("Failed to create new local Out resource for " + remoteFileObject, e);
		}
		finally
		{
			IOUtils.closeQuietly(in);
			monitor.done();
		}
	}

	/**
	 * Swaps the old out-data name for a name derived from the new class: the first occurrence is
	 * replaced in record format names, stream names and the record format references of fields,
	 * headings, indicators and pages. For example old name "ABC" and class "outxyz" give "XYZ", so
	 * a record "ABCR1" becomes "XYZR1". replaceFirst treats oldName as a regular expression and
	 * newName as a replacement string.
	 */
	@SuppressWarnings("unchecked")
	private Base getModContent(Base base, String newClassName)
	{
		String oldName = base.getOutDatas().getOutData().getName();
		// Uppercasing first means "out", "Out" and "OUT" all match; only the first occurrence is
		// removed, so "OUTOUTA" gives "OUTA".
		String newName = newClassName.toUpperCase().replaceFirst("OUT", "");
		base.getOutDatas().getOutData().setName(newName);

		List<RecordFormatType> recFormatList = base.getOutDatas().getOutData().getRecordFormats().getRecordFormat();
		for (int i = 0; i < recFormatList.size(); i++)
		{
			RecordFormatType recFormType = recFormatList.get(i);
			recFormType.setName(recFormType.getName().replaceFirst(oldName, newName));
			recFormType.setStreamName(recFormType.getStreamName().replaceFirst(oldName, newName));

			FieldsType ft = recFormType.getFields();
			ft.setRecordFormat(recFormType.getFields().getRecordFormat().replaceFirst(oldName, newName));
			List<FieldType> fields = recFormType.getFields().getField();
			for (int m = 0; m < fields.size(); m++)
			{
				FieldType field = fields.get(m);
				field.setRecordFormat(field.getRecordFormat().replaceFirst(oldName, newName));
			}

			// Field headings, program headings and indicators are optional and skipped when null,
			// while fields and pages are read without a check.
			FieldHeadingsType fht = recFormType.getFieldHeadings();
			if (fht != null)
			{
				fht.setRecordFormat(fht.getRecordFormat().replaceFirst(oldName, newName));
			}

			ProgramHeadingsType pht = recFormType.getProgramHeadings();
			if (pht != null)
			{
				pht.setRecordFormat(pht.getRecordFormat().replaceFirst(oldName, newName));
			}

			IndicatorsType it = recFormType.getIndicators();
			if (it != null)
			{
				it.setRecordFormat(it.getRecordFormat().replaceFirst(oldName, newName));
			}
		}
		// Page names and every page record format's name, page link and stream name get the same
		// rename as the record formats above.
		PagesType pagesType = base.getOutDatas().getOutData().getPages();
		List<PageType> pagesList = pagesType.getPage();
		for (int i = 0; i < pagesList.size(); i++)
		{
			PageType page = pagesList.get(i);
			page.setName(page.getName().replaceFirst(oldName, newName));
			List<PageRecordFormatType> pageRecFormatList = page.getPageRecordFormat();
			for (int m = 0; m < pageRecFormatList.size(); m++)
			{
				PageRecordFormatType prft = pageRecFormatList.get(m);
				prft.setName(prft.getName().replaceFirst(oldName, newName));
				prft.setPage(prft.getPage().replaceFirst(oldName, newName));
				prft.setStreamName(prft.getStreamName().replaceFirst(oldName, newName));
			}
		}
		return base;
	}

	/**
	 * Resolves the file under the component's OutInterface folder with the extension replaced by
	 * xml, so "A/B.out" becomes "A/B.xml", and creates missing parent folders; the file itself is
	 * left for the caller to create.
	 */
	protected IFile createLocalStructure(FileObject localFileObject, IProgressMonitor monitor) throws MAKException
	{
		try
		{
			monitor.beginTask("Creating local Out structure", 100 * 20);
			IFolder cmpTypeFolder = getComponentTypeFolder(localFileObject.getComponent(), ENTITY_TYPE_NAME, new SubProgressMonitor(
					monitor, 100 * 10));
			IPath localRelFile = localFileObject.getRelativePath().removeFileExtension().addFileExtension("xml");
			IFile localFile = cmpTypeFolder.getFile(localRelFile);
			mkdirs(localFile.getParent(), new SubProgressMonitor(monitor, 100 * 10));
			return localFile;
		}
		catch (MAKException e)
		{
			throw new MAKException("Failed to create local Out structure for " + localFileObject, e);
		}
		finally
		{
			monitor.done();
		}
	}
}
