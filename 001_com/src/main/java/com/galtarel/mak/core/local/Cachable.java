package com.galtarel.mak.core.local;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Used to control caching of resources in the local BE cache.
 * 
 */
public final class Cachable {

	private static final Logger LOGGER = Logger.getLogger(Cachable.class);

	/** Folder where BE resources are cached */
	private IPath m_localFolder = new Path(MAKPreferences.getLocalBECacheLocation());

	/** Relative path to the resource (local cache path minus local cache folder) */
	private IPath m_relativePath;

	/** Full path of resource in the BE tree */
	private IPath m_targetPath;

	/** Full path to the remote BE cache zip counter part */
	private IPath m_remoteCachePath;

	/** Full path pointing to corresponding local cache location */
	private IPath m_localCachePath;

	private Cachable m_javaDoc;

	private Cachable() {
		// to avoid instantiations of this class without necessary parameters.
	}

	/**
	 * @param targetPath full path of resource in the BE tree
	 * @param relativePath relative path to the resource (local cache path minus local cache folder)
	 */
	public Cachable(IPath targetPath, IPath relativePath) {
		this(targetPath, null, relativePath);
	}

	/**
	 * @param targetPath full path of resource in the BE tree
	 * @param remoteCachePath full path to the remote BE cache zip counter part
	 * @param relativePath relative path to the resource (local cache path minus local cache folder)
	 */
	public Cachable(IPath targetPath, IPath remoteCachePath, IPath relativePath) {
		this();

		m_targetPath = targetPath;
		m_remoteCachePath = remoteCachePath;
		m_relativePath = relativePath;
		// The cache folder is read from preferences once, when the object is built, so later
		// preference changes do not move this path.
		m_localCachePath = m_localFolder.append(relativePath);
	}

	/**
	 * Set java doc resource for this resource.
	 * 
	 * @param javaDoc java doc resource for this resource.
	 */
	public void setJavaDoc(Cachable javaDoc) {
		m_javaDoc = javaDoc;
	}

	/**
	 * @return true if resource is already cached, else false.
	 */
	public boolean isCached() {
		// Only checks that the local file exists, not that it is complete.
		return (m_relativePath != null && m_localFolder.append(m_relativePath).toFile().exists());
	}

	/**
	 * Copies remote resource to local cache. If local cache resource doesn't exist it will be
	 * created. Copies java doc as well, if such one exists in the cache.
	 * 
	 * @param monitor progress monitor.
	 */
	public void cache(IProgressMonitor monitor) {
		// Progress is split evenly: 1000 units for the java doc resource and 1000 for this
		// resource.
		monitor.beginTask("", 2 * 1000);

		try {
			copyJavaDoc(new SubProgressMonitor(monitor, 1000));

			// An existing local copy is never overwritten; it counts as done.
			if (getLocalPath().toFile().exists()) {
				monitor.worked(1000);
			} else {
				// A remote zip path was given but the zip is missing, so it is built locally from
				// the BE tree and then pushed to the remote location.
				if (getRemoteCacheFile() != null && !getRemoteCacheFile().exists()) {
					monitor.setTaskName("Awaiting zip creation process");
					create();
					monitor.worked(1000);
				} else {
					// With no remote zip path the BE resource itself is copied; otherwise the
					// remote zip is copied.
					copyRemoteToLocal(new SubProgressMonitor(monitor, 1000));
				}
			}
		} finally {
			monitor.done();
		}
	}

	private void copyRemoteToLocal(IProgressMonitor monitor) {
		try {
			if (!monitor.isCanceled()) {
				if (getRemoteCacheFile() == null) {
					FileAndDirUtil.copy(getTargetPath().toFile(), getLocalPath().toFile(), false, monitor);
				} else {
					// zip file
					FileAndDirUtil.copy(getRemoteCacheFile(), getLocalPath().toFile(), false, monitor);
				}
			}
		} finally {
			monitor.done();
		}
	}

	private void copyJavaDoc(IProgressMonitor monitor) {
		try {
			if (m_javaDoc != null) {
				m_javaDoc.cache(monitor);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * @return the remote path
	 */
	private File getRemoteCacheFile() {
		if (m_remoteCachePath != null) {
			return m_remoteCachePath.toFile();
		}
		return null;
	}

	/**
	 * Gets the path for the BE resource.
	 * 
	 * @return path for the BE resource.
	 */
	public IPath getTargetPath() {
		return m_targetPath;
	}

	/**
	 * Gets the local path for this component zip.
	 * 
	 * @return the local path for this component zip.
	 */
	public IPath getLocalPath() {
		return m_localCachePath;
	}

	/**
	 * Gets the local path for the java doc resource for this entity.
	 * 
	 * @return the local path for the java doc resource for this entity.
	 */
	public IPath getLocalJavaDocPath() {
		if (m_javaDoc != null) {
			return m_javaDoc.getLocalPath();
		}
		return null;
	}

	@Override
	public String toString() {
		if (m_targetPath == null) {
			return "";
		}
		return m_targetPath.toOSString();
	}

	/**
	 * The zip is built synchronously, but the copy to the remote location runs in a background job
	 * that is not awaited.
	 */
	private boolean create() {
		try {
			createZip(getTargetPath().toFile(), getLocalPath().toFile());

			copyLocalToRemote(getLocalPath().toFile(), getRemoteCacheFile());

			return true;
		} catch (MAKException e) {
			LOGGER.error("Failed to create zip for local cache", e);
		}
		return false;
	}

	private void copyLocalToRemote(final File src, final File dest) {
		Job job = new Job("Updating " + dest) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				FileAndDirUtil.copy(src, dest, true, monitor);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * The work runs in a job, but join() blocks until it ends, so the zip is complete when this
	 * returns normally.
	 */
	private void createZip(final File targetPath, final File localFile) throws MAKException {
		Job job = new Job("Creating " + localFile) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ZipOutputStream out = null;
				Exception exception;
				try {
					// Creates missing parent folders so opening the output stream does not fail.
					localFile.getParentFile().mkdirs();

					// open the ZIP file
					out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(localFile)));

					// An empty root path makes entry names relative to the target folder, e.g.
					// "sub/a.txt".
					addFolder(targetPath, out, new Path(""), monitor);

					if (!monitor.isCanceled()) {
						return new Status(IStatus.OK, MAKCorePlugin.getDefault().getPluginName(), localFile + " created");
					} else {
						// A cancelled zip is partial, so it is removed; the CANCEL status is not
						// OK, so createZip throws.
						IOUtils.closeQuietly(out);
						out = null;
						localFile.delete();
						return new Status(IStatus.CANCEL, MAKCorePlugin.getDefault().getPluginName(), "Creating " + localFile
								+ " aborted");
					}
				} catch (FileNotFoundException e) {
					exception = e;
				} catch (MAKException e) {
					exception = e;
				} finally {
					IOUtils.closeQuietly(out);
					monitor.done();
				}
				// stream is closed before the partial zip is removed
				localFile.delete();
				return new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getPluginName(), "Failed to create zip "
						+ localFile, exception);
			}
		};

		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Creating cache zip job interrupted", e);
		}

		// Any non-OK result, including cancellation, is reported as a MAKException.
		if (!job.getResult().isOK()) {
			throw new MAKException("Failed to create zip " + localFile, job.getResult().getException());
		}
	}

	protected void addFolder(File folder, ZipOutputStream out, IPath relativePath, IProgressMonitor monitor)
			throws MAKException {
		try {
			File[] resources = folder.listFiles();
			// listFiles() gives null for a non-directory or on I/O error; both are treated as an
			// empty folder.
			if (resources == null) {
				resources = new File[0];
			}

			// Each child gets 1000 units; a subfolder reports through its own sub-monitor of that
			// size.
			monitor.beginTask("", 1000 * resources.length);
			monitor.setTaskName("Adding " + folder.getAbsolutePath());

			for (int i = 0; i < resources.length && !monitor.isCanceled(); i++) {

				if (resources[i].isDirectory()) {
					addFolder(resources[i], out, getRelativePath(relativePath, resources[i]), new SubProgressMonitor(
							monitor, 1000));
				} else {
					monitor.subTask(resources[i].getName());

					addFile(resources[i], out, new ZipEntry(getRelativePath(relativePath, resources[i]).toString()));

					monitor.worked(1000);
				}
			}
		} finally {
			monitor.done();
		}
	}

	private void addFile(File resource, ZipOutputStream out, ZipEntry zipEntry) throws MAKException {
		InputStream is = null;

		try {
			// Keeps the file's modification time in the entry.
			zipEntry.setTime(resource.lastModified());
			out.putNextEntry(zipEntry);

			is = new BufferedInputStream(new FileInputStream(resource), 4096);
			IOUtils.copy(is, out);
			// Complete the entry
			out.closeEntry();
		} catch (FileNotFoundException e) {
			throw new MAKException("Failed to add " + resource + " to zip", e);
		} catch (IOException e) {
			throw new MAKException("Failed to add " + resource + " to zip", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private IPath getRelativePath(IPath parent, File resource) {
		// A null parent yields a top-level entry name.
		if (parent != null) {
			return parent.append(resource.getName());
		}
		return new Path(resource.getName());
	}

}
