/*
 * Holds a component's field help entities: it lists remote field help files through the Movex
 * system, accepts only XML files and wraps each local file in a FieldHelpEntity. Fetching an
 * existing file copies it into the component's FieldHelp folder under its relative path, tags it
 * with its remote source and action number, and copies missing stylesheets from the remote file's
 * folder. Creating a new file fills a template with the new help ID, writes it locally and copies
 * stylesheets from the master site's GB deploy folder. A local entity matches a remote file object
 * when the first and last path segments agree, ignoring case.
 */
package com.galtarel.mak.core.model.fieldhelp;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FieldHelpEntityContainer extends AbstractEntityContainer {
	/**
	 * the name of this entity type.
	 */
	public static final String ENTITY_TYPE_NAME = "FieldHelp";

	/**
	 * the property used to store information about languages for this entity.
	 */
	public static final String LANGUAGECODE_PROP = "languageCode";
	
	/**
	 * the name of the folder where the entities for this EntityContainer are stored.
	 */
	public static final String FOLDER_NAME = "FieldHelp";
	
	private static final String DISPLAY_NAME = "Field Help";
	private static final Logger LOG = Logger.getLogger(FieldHelpEntityContainer.class);

	/**
	 * Creates a new FieldHelpEntityContainer.
	 * @param parent Component the parent of this container.
	 */
	public FieldHelpEntityContainer(final Component parent) {
		super(parent);
	}

	/**
	 * Creates a new FieldHelpEntityContainer.
	 */
	public FieldHelpEntityContainer() {
		super(null);
	}

	@Override
	protected boolean isEntity(final Entity entity, final FileObject fileObject) {
		try {
			final IPath file = fileObject.getRelativePath();
			final IPath entFile = getContainerRelativePath(entity.getFileResource());

			// The first segment is the language folder and the last is the file name, so
			// GB/ABC.xml matches gb/abc.xml. A MAKException here is logged and counts as no match.
			if (file.segment(0).equalsIgnoreCase(entFile.segment(0))
					&& file.lastSegment().equalsIgnoreCase(entFile.lastSegment())) {
				return true;
			}
		} catch (final MAKException e) {
			LOG.error("Error checking entity " + entity, e);
		}

		return false;
	}

	@Override
	public String toString() {
		return DISPLAY_NAME;
	}

	protected IFile getLocalEntityFile(final IPath remoteFileObject) {
		// The field help folder contains one folder per langauge code. The
		// model entity doesn't exists in this directory
		return null;
	}

	/**
	 * we only accept .xml files.
	 */
	@Override
	protected boolean accept(final IFile file) {
		return acceptXml(file);
	}

	@Override
	protected Entity newEntity(final IFile localFile) throws MAKException {
		return new FieldHelpEntity(this, localFile);
	}

	@Override
	public String getTypeName() {
		return ENTITY_TYPE_NAME;
	}

	/**
	 * get all the files in the field help directory for this component.
	 */
	@Override
	public FileObject[] listFileObjects(final MovexSystem movexSystem, final String componentName, final IProgressMonitor monitor) {
		return movexSystem.listFieldHelpFiles(componentName, monitor);
	}

	@Override
	protected String getFolderName() {
		return FOLDER_NAME;
	}

	@Override
	protected IFile createLocalResource(final FileObject remoteFileObject, final EntityProperties properties,
			final IProgressMonitor monitor) throws MAKException {

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get FieldHelp " + remoteFileObject);
			}

			final int scale = 1000;
			// Three parts of 1000 units: folder lookup, file download, and properties plus
			// stylesheets.
			monitor.beginTask("Creating local field help resource", 3 * scale);

			final IPath relativePath = remoteFileObject.getRelativePath();

			final IFolder folder = getComponentTypeFolder(remoteFileObject.getComponent(), ENTITY_TYPE_NAME,
					new SubProgressMonitor(monitor, scale));

			// Create decendant folder structure
			final IFile localFile = folder.getFile(relativePath);
			createLocalResource(localFile, remoteFileObject.getPath(), new SubProgressMonitor(monitor, scale));

			// The remote path is stored in OS form next to the action number as persistent
			// properties on the new local file.
			localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
			localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());

			// Copy stylesheet files if they do not exist
			final IPath folderPath = localFile.getParent().getRawLocation();
			// Stylesheets come from the folder that holds the remote file and land beside the
			// local file, only where missing.
			FieldHelpEntity.copyStyleSheet(getComponent().getProject().getMovexSystem(), folderPath,
					remoteFileObject.getPath().removeLastSegments(1));

			monitor.worked(scale);

			return localFile;

		} catch (final MAKException e) {
			// Both exception kinds are wrapped with the same message, and finally closes the
			// monitor on every path.
			throw new MAKException("Failed to create local FH resource for " + remoteFileObject, e);
		} catch (final CoreException e) {
			throw new MAKException("Failed to create local FH resource for " + remoteFileObject, e);
		} finally {
			monitor.done();
		}

	}


	@Override
	protected IFile createNewLocalResource(final FileObject remoteFileObject, final FileObject localFileObject,
			final EntityProperties properties, final IProgressMonitor monitor) throws MAKException {
		try {
			final MovexSystem system = getComponent().getProject().getMovexSystem();
			final int scale = 1000;
			// Five parts of 1000 units: folder lookup, folder creation, content build, file
			// creation, stylesheet copy.
			monitor.beginTask("Creating new local field hel resource", 5 * scale);

			final IFolder folder = getComponentTypeFolder(localFileObject.getComponent(), FieldHelpEntityContainer.ENTITY_TYPE_NAME,
					new SubProgressMonitor(monitor, scale));

			final IFile localFile = folder.getFile(localFileObject.getRelativePath());

			mkdirs(localFile.getParent(), new SubProgressMonitor(monitor, scale));

			final byte[] contents = getNewFieldHelpContent(system, localFileObject.getName());
			monitor.worked(scale);

			localFile.create(new ByteArrayInputStream(contents), true, new SubProgressMonitor(monitor, scale));
			localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
			// copy stylesheets
			final MovexUISite uiSite = system.getMovexUISites().getMasterSite();
			// Stylesheets always come from the master site's deploy folder for language GB with no
			// component, whatever the new entity's own language is.
			final IPath styleSheetFolderPath = uiSite.getFieldHelpDeployPath("GB", null);
			FieldHelpEntity.copyStyleSheet(system, localFile.getParent().getRawLocation(), styleSheetFolderPath);
			monitor.worked(scale);

			return localFile;

		} catch (final MAKException e) {
			throw new MAKException("Failed to create new local FH resorce for " + remoteFileObject, e);
		} catch (final CoreException e) {
			throw new MAKException("Failed to create new local FH resorce for " + remoteFileObject, e);
		} finally {
			monitor.done();
		}

	}

	/**
	 * Reads the template file chosen by the system from the plugin's templates folder and writes
	 * newName in as the help ID. Any parse, transform or utility error is rethrown as a
	 * MAKException naming newName.
	 */
	private byte[] getNewFieldHelpContent(final MovexSystem system, final String newName) throws MAKException {
		ByteArrayOutputStream bos = null;
		try {
			final IPath templatePath = MAKCorePlugin.getPath("templates").append(system.getFHTemplate());
			final Document fieldHelpDocument = XMLUtil.createDocumentFromFile(templatePath.toFile());
			final Element mneElement = fieldHelpDocument.getDocumentElement();
			// Set new help ID to the field help file
			if (templatePath.lastSegment().equalsIgnoreCase("FieldHelpB5.xml")) {
				NodeList l = mneElement.getElementsByTagName("header");
				final Element headerElement = (Element) l.item(0);
				l = headerElement.getElementsByTagName("fh:FieldHelpID");
				final Element fhID = (Element) l.item(0);
				final Node fhIDNode = fhID.getFirstChild();
				fhIDNode.setNodeValue(newName);
				
				l = mneElement.getElementsByTagName("body");
				l = ((Element) l.item(0)).getElementsByTagName("fh:FieldHelp");
				final Node nodeFHID = ((Element) l.item(0)).getFirstChild();
				nodeFHID.setTextContent(newName);
				
			} else {
				mneElement.setAttribute("helpId", newName);
			}
			// Merges adjacent text nodes so the serialized output has no fragmented text.
			fieldHelpDocument.normalize();

			bos = new ByteArrayOutputStream();
			final TransformerFactory tf = TransformerFactory.newInstance();
			final Transformer transformer = tf.newTransformer();
			// Serialized in memory as UTF-8 without indentation; the bytes become the new file's
			// contents.
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			final DOMSource source = new DOMSource(fieldHelpDocument);
			final StreamResult sResult = new StreamResult(bos);
			transformer.transform(source, sResult);

			return bos.toByteArray();
		} catch (final MAKUtilException e) {
			throw new MAKException("Failed to get new Field Help content for " + newName, e);
		} catch (final TransformerConfigurationException e) {
			throw new MAKException("Failed to get new Field Help content for " + newName, e);
		} catch (final TransformerException e) {
			throw new MAKException("Failed to get new Field Help content for " + newName, e);
		} finally {
			IOUtils.closeQuietly(bos);
		}
	}
}
