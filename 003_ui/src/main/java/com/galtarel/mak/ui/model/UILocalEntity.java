/*
 * Represents one file of the project's Local folder as a leaf tree node. It also implements the
 * Eclipse compare interfaces (stream contents, extension as type, modification stamp), so it can
 * be handed to a compare view. The label and icon come from the file itself: getText scans its
 * lines for field-help markers, and getImage asks LocalImportInstruction for a type code and
 * caches the chosen icon. delete removes the file and then searches the project's src tree for a
 * .java file with the same base name. Equality and hashing use only the wrapped IFile and ordering
 * uses the file name, which lets UILocalFolder cache and sort these nodes.
 */
package com.galtarel.mak.ui.model;

import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.wizards.importlocal.LocalImportInstruction;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A local entity file, file located in Local directory.
 */
public final class UILocalEntity implements IStreamContentAccessor, ITypedElement, IModificationDate, TreeNode, Comparable, Editable {
	private static final Logger LOGGER = Logger.getLogger(UILocalEntity.class);
	private final IFile m_file;
	/**
	 * Loaded lazily on the first getImage call and kept afterwards.
	 */
	private Image m_image;
	private UILocalFolder m_parent;


	public UILocalEntity(final UILocalFolder parent, final IFile file) {
		m_parent = parent;
		m_file = file;
	}


	/**
	 * Perform a hard delete of the IFile from the resource system,
	 * together with a matching Java source file found under "src".
	 */
	public void delete(final IProgressMonitor monitor, final ConsoleWriter consoleWriter, final boolean removeLock) throws MAKException {
		try {
			// force=true deletes even when the workspace is out of sync with the disk; the handle
			// is path based, so it still yields the project and name below after the file is gone.
			m_file.delete(true, monitor);

			// check if there are any files that matches
			final IProject project = m_file.getProject();
			final IPath relativePath = m_file.getProjectRelativePath();
			// Example: a file named ORDERS.xml gives the entity name ORDERS, so the search looks
			// for ORDERS.java.
			final String entityName = relativePath.removeFileExtension().lastSegment();

			// delete "<entityname>.java" found under "src"
			IFile sourceFile = findFile(project, entityName, "java", "src");
			// The Java source is optional; finding none is not an error.
			if (sourceFile != null && sourceFile.exists()) {
				sourceFile.delete(true, monitor);
			}
		} catch (final CoreException e) {
			// A workspace failure in either delete becomes a MAKException; if it came from the
			// second delete, the entity file is already gone.
			throw new MAKException("Failed to delete " + getName() + " from Local", e);
		}
	}


	/**
	 * Turns the absolute path from findFilePath into a workspace handle by stripping the project
	 * location's segments. Example: project at /ws/p and match /ws/p/src/a/X.java strip three
	 * segments to src/a/X.java. Gives null when the folder is missing or nothing matches.
	 */
	private IFile findFile(final IProject project, final String fileName, final String fileExtension, final String folderToSearch) {
		final IResource searchFolder = project.findMember(folderToSearch);
		if (searchFolder != null && searchFolder.exists()) {
			IPath pathToFile = findFilePath(searchFolder.getRawLocation(), fileName + "." + fileExtension);
			if (pathToFile != null && !pathToFile.isEmpty()) {
				final IPath relativeFilePath = pathToFile.removeFirstSegments(project.getLocation().segmentCount());
				return project.getFile(relativeFilePath.makeRelative());
			}
		}
		return null;
	}


	/**
	 * Walks the real filesystem depth first, not the workspace tree, so files the workspace has
	 * not yet refreshed are found too. The name match ignores case, and the first hit in listFiles
	 * order wins. An unreadable directory gives a null listing and is skipped.
	 */
	private IPath findFilePath(final IPath folderToSearchIn, final String fileName) {
		IPath filePath = null;
		final File[] folders = folderToSearchIn.toFile().listFiles();
		for (int i = 0; (folders != null) && (i < folders.length); i++) {
			if (folders[i].isDirectory()) {
				filePath = findFilePath(folderToSearchIn.append(folders[i].getName()), fileName);
				if (filePath != null) {
					return filePath;
				}
			} else {
				if (folders[i].getName().equalsIgnoreCase(fileName)) {
					return folderToSearchIn.append(folders[i].getName());
				}
			}
		}
		return filePath;
	}


	public Object[] getChildren() {
		return new Object[0];
	}


	public Object getParent() {
		return m_parent;
	}


	public boolean hasChildren() {
		return false;
	}


	public String getText() {
		// Field-help files are labelled with their parent folder, e.g. "AB/help.xml"; the check
		// reads the file on every call.
		if (isFieldHelp()) {
			return m_file.getParent().getName() + "/" + m_file.getName();
		} else {
			return m_file.getName();
		}
	}


	private boolean isFieldHelp() {
		Scanner scanner = null;
		try {
			scanner = new Scanner(m_file.getLocation().toFile());
			// Uses the platform separator, so a file with other line endings is read as one token;
			// contains still finds the markers in it.
			scanner.useDelimiter(System.getProperty("line.separator"));

			while (scanner.hasNext()) {
				final String string = scanner.next();
				if (string.contains("<fh:FieldHelpID>") || string.contains("<mne:fieldHelp ")) {
					return true;
				}
			}
		} catch (final FileNotFoundException e) {
			// A file missing on disk is logged and treated as not field help, leaving the plain
			// file name as the label.
			LOGGER.error(e);
			return false;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return false;
	}


	public Image getImage() {
		if (m_image == null) {
			setImage();
		}
		// A disposed image is reported as null; m_image stays set, so it is not reloaded later.
		if (m_image.isDisposed()) {
			return null;
		}
		return m_image;
	}


	private void setImage() {
		// Several type codes share the database icon, and any code not listed here gets the
		// generic XML icon.
		final int type = LocalImportInstruction.getType(m_file.getLocation().toFile());
		if ((type == 5) || (type == 8) || (type == 4)) {
			m_image = MAKUIPlugin.getImage("icons/database.gif");
		} else if (type == 1) {
			m_image = MAKUIPlugin.getImage("icons/out.gif");
		} else if (type == 3) {
			m_image = MAKUIPlugin.getImage("icons/program.gif");
		} else if (type == 10) {
			m_image = MAKUIPlugin.getImage("icons/viewdef.gif");
		} else if (type == 9) {
			m_image = MAKUIPlugin.getImage("icons/datastructure.gif");
		} else if (type == 12) {
			m_image = MAKUIPlugin.getImage("icons/fieldhelp.gif");
		} else {
			m_image = MAKUIPlugin.getImage("icons/genericxml.gif");
		}
	}


	public Object getAdapter(final Class adapter) {
		return null;
	}


	public IFile getFile() {
		return m_file;
	}


	public InputStream getContents() throws CoreException {
		return m_file.getContents();
	}


	public String getName() {
		return m_file.getName();
	}


	public String getType() {
		return m_file.getFileExtension();
	}


	public long getModificationDate() {
		// The workspace modification stamp of the file is what the compare view gets as its date.
		return m_file.getModificationStamp();
	}


	/**
	 * Orders by case-sensitive file name; an argument of any other type throws ClassCastException
	 * at the cast.
	 */
	public int compareTo(final Object other) {
		final UILocalEntity otherLocalEntity = (UILocalEntity)other;
		return getName().compareTo(otherLocalEntity.getName());
	}


	public int getTypeMask() {
		return MAKUICst.LOCAL_ENTITY;
	}


	/**
	 * The editor is looked up by the file name alone.
	 */
	public void closeEditor() {
		EditorUtils.closeEditor(getFile().getName());
	}


	/**
	 * Hash and equality use only m_file, matching UILocalFolder's map, which is keyed by IFile.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_file == null) ? 0 : m_file.hashCode());
		return result;
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final UILocalEntity other = (UILocalEntity)obj;
		if (m_file == null) {
			if (other.m_file != null) {
				return false;
			}
		} else if (!m_file.equals(other.m_file)) {
			return false;
		}
		return true;
	}


}
