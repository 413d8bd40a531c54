package com.galtarel.mak.core.util;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Offers useful utilities for accessing resources.
 */
public final class ResourceUtil {

    private static final Logger LOGGER = Logger.getLogger(ResourceUtil.class);

    private ResourceUtil() {
    }

    /**
     * Gets the contents of <code>resource</code> as <code>String</code>.
     * 
     * @param resource the resource to get the contents from.
     * @return the contents of <code>resource</code> as <code>String</code>.
     * @throws CoreException
     */
    public static String getContentsAsString(IResource resource) throws CoreException {
        final IFile file = getFileFromResource(resource);
        return getContentsAsString(file);
    }

    private static String getContents(InputStream is) throws IOException {
        try {
            return IOUtils.toString(is, ResourcesPlugin.getEncoding());
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Gets the contents of <code>file</code> as <code>String</code>.
     * 
     * @param file the file to get the contents from.
     * @return the contents of <code>file</code> as <code>String</code>.
     * @throws CoreException
     */
    public static String getContentsAsString(IFile file) throws CoreException {
        try {
            return getContents(file.getContents());
        } catch (IOException e) {
            LOGGER.error("Could not get file contents", e);
            return "";
        }
    }

    /**
     * Gets the contents from <code>path</code> as a <code>String</code>.
     * 
     * @param path
     * @return the contents from <code>path</code> as a <code>String</code>
     * @throws IOException if the file is missing or cannot be read
     */
    public static String getContentsAsString(IPath path) throws IOException {
        return getContentsAsString(path.toFile());
    }

    /**
     * Gets the contents from <code>file</code> as a <code>String</code>.
     * 
     * @param file
     * @return the contents from <code>file</code> as a <code>String</code>
     * @throws IOException if the file is missing or cannot be read
     */
    public static String getContentsAsString(File file) throws IOException {
        try {
            return getContents(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOGGER.error("Could not get file contents", e);
            throw e;
        } catch (IOException e) {
            LOGGER.error("Could not get file contents", e);
            throw e;
        }
    }

    /**
     * Gets the <code>IFile</code> object matching <code>aResource</code>.
     * 
     * @param aResource the resource to get the <code>IFile</code> for.
     * @return the <code>IFile</code> matching <code>aResource</code>.
     */
    public static IFile getFileFromResource(IResource aResource) {
        final IProject project = aResource.getProject();

        final IFolder folder = project.getFolder(aResource.getProjectRelativePath().removeLastSegments(1));
        final IFile file = folder.getFile(aResource.getName());
        return file;
    }

    /**
     * Sets the content of the <code>resource</code> to <code>content</code>.
     * 
     * @param aResource the resource to write to.
     * @param aContent the content to write.
     * @param monitor the progress monitor.
     * @exception CoreException if something goes wrong.
     */
    public static void setResourceContent(IResource aResource,
                                          String aContent,
                                          IProgressMonitor monitor) throws CoreException {
        final int SCALE = 1000;
        final int TOTAL = SCALE * 2;
        monitor.beginTask("Setting resource contents", TOTAL);
        try {
            final IFile file = getFileFromResource(aResource);
            @SuppressWarnings("all")
            final BufferedInputStream buffis = new BufferedInputStream(new ByteArrayInputStream(aContent.getBytes(ResourcesPlugin.getEncoding())));
            final int updateFlags = IResource.FORCE;
            file.setContents(buffis, updateFlags, new SubProgressMonitor(monitor, SCALE));
            IOUtils.closeQuietly(buffis);
            file.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, SCALE));
        } catch (UnsupportedEncodingException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                                               MAKCorePlugin.getDefault().getPluginName(),
                                               0,
                                               "Failed to write contents to file " + aResource.getName(),
                                               e));
        } finally {
            monitor.done();
        }
    }

    /**
     * A utility method for ensuring that a complex path exists.
     * 
     * @param path the path to check
     * @param aProject the project for which the path will exist eventually
     * @return the path to the base that was finally found or created. If base
     *         previously existed, the same base will be returned
     */
    public static IFolder ensureFolder(IPath path, IProject aProject) throws CoreException {
        IFolder folder = aProject.getFolder(path);
        if (!folder.exists()) {
            for (int i = 1; i < path.segmentCount() + 1; i++) {
                folder = aProject.getFolder(path.uptoSegment(i));
                if (!folder.exists()) {
                    folder.create(true, true, new NullProgressMonitor());
                }
            }
        }
        return folder;
    }

    /**
     * This method is used to create a resource from the file system.
     * 
     * @param aFile - the source file
     * @param aNewResource - the destination Eclipse resource
     */
    public static void createResource(File aFile, IFile aNewResource, IProgressMonitor monitor) throws MAKException {
        BufferedInputStream buffis = null;
        try {
            final int SCALE = 1000;
            final int TOTAL = 2 * SCALE;
            monitor.beginTask("Creating resource", TOTAL);

            buffis = new BufferedInputStream(new FileInputStream(aFile));
            if (aNewResource.exists()) {
                aNewResource.setContents(buffis, true, false, new SubProgressMonitor(monitor, SCALE));
            } else {
                aNewResource.create(buffis, true, new SubProgressMonitor(monitor, SCALE));
            }
            aNewResource.getParent().refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, SCALE));
        } catch (FileNotFoundException e) {
            throw new MAKException("Failed to create resource " + aNewResource, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to create resource " + aNewResource, e);
        } finally {
            IOUtils.closeQuietly(buffis);
            monitor.done();
        }
    }

    public static byte[] getBytes(String string) {
        if (string == null) {
            return new byte[0];
        }
        try {
            return string.getBytes(ResourcesPlugin.getEncoding());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Failed to convert a string to bytes using the encoding '" + ResourcesPlugin.getEncoding()
                         + "', the default encoding ('" + new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()
                         + "') will be used", e);
            return string.getBytes();
        }
    }
}
