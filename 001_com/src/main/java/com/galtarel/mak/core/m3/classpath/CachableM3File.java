/*
 * Maps a path inside an M3 system's root to a copy in a local cache folder and keeps that copy
 * current. A plain file is copied as is. A directory is zipped into one archive named after its
 * path segments, and that zip is also kept under the MAK home cache, so cache copies it from there
 * when it exists instead of zipping again. getPath returns the local copy when the system uses the
 * local cache and the copy exists, otherwise the real path. Cache paths are worked out lazily on
 * first use, and the copy and zip work runs as Eclipse jobs.
 */
package com.galtarel.mak.core.m3.classpath;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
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
import java.io.OutputStream;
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
 * A M3 path defines a path within a MovexSystem to an asset.
 */
public final class CachableM3File implements M3Path, Cachable {

    protected static final Logger LOGGER = Logger.getLogger(CachableM3File.class);
    private final String m_relativePath;
    private final IPath m_realPath;
    /**
     * Set only when the real path is a directory; null means the local copy is the file itself. It
     * is also reset to null after a failed zip.
     */
    private IPath m_serverCachePath;
    /**
     * Null until first requested, and stays null when no local cache location is configured.
     */
    private IPath m_localCachePath;
    private final MovexSystem m_m3System;

    /**
     * @param m3System
     * @param relativePath a relative path within the system
     */
    public CachableM3File(MovexSystem m3System, String relativePath) {
	// Backslashes become forward slashes, so Windows-style input gives the same segments, hash and
	// equality as slash input.
	m_relativePath = relativePath.replace('\\', '/');
	m_m3System = m3System;
	m_realPath = m3System.getRootPath().append(m_relativePath);
    }

    @Override
    public IPath getRealPath() {
	return m_realPath;
    }

    /**
     * For a directory such as MVDXXX/servlet, the cache entry is MVDXXX/MVDXXX_servlet.zip,
     * resolved under both the MAK home cache and the local cache. A file keeps its own relative
     * path locally and gets no server cache path.
     */
    private void initCachePaths() {
	if (m_realPath.toFile().isDirectory()) {
	    IPath relativeCacheFolder = new Path(m_relativePath).removeLastSegments(1);
	    String zipName = createZipName(
		    m_relativePath);
	    IPath relativeCachePath = relativeCacheFolder.append(zipName);
	    m_serverCachePath = m_m3System.getMAKHomeCachePath().append(relativeCachePath);
	    initLocalCachePath(relativeCachePath);
	} else {
	    initLocalCachePath(new Path(m_relativePath));
	}
    }

    /**
     * If no local location is configured the field stays null, so initCachePaths runs again on
     * every call.
     */
    private IPath getLocalCachePath() {
	if (m_localCachePath == null) {
	    initCachePaths();
	}
	return m_localCachePath;
    }

    /**
     * Leaves m_localCachePath null when the preference is null or an empty path.
     */
    private void initLocalCachePath(IPath relativeCachePath) {
	String localCachePath = MAKPreferences.getLocalBECacheLocation();

	if (localCachePath == null) {
	    return;
	}
	IPath localCacheFolder = new Path(localCachePath);
	if (localCacheFolder.isEmpty()) {
	    return;
	}

	m_localCachePath = localCacheFolder.append(relativeCachePath);
    }

    private String createZipName(String relativePath) {
	// Convert MVDXXX/servlet to MVDXXX_servlet.zip
	IPath path = new Path(relativePath);

	StringBuffer zipName = new StringBuffer();
	String[] pathSegments = path.segments();
	for (int i = 0; i < pathSegments.length; i++) {
	    if (i > 0) {
		zipName.append("_");
	    }
	    zipName.append(pathSegments[i]);
	}
	zipName.append(".zip");

	return zipName.toString();
    }

    /**
     * Falls back to the real path when local caching is off or unconfigured, or when the copy has
     * not been made yet.
     */
    @Override
    public IPath getPath() {
	if (m_m3System.isUseLocalCache()) {
	    IPath path = getLocalCachePath();
	    if (path != null && path.toFile().exists()) {
		return path;
	    }
	}
	return m_realPath;
    }

    /**
     * Compares modification times: the local copy counts as current when it is at least as new as
     * the server zip (for a directory) or the real file (for a file). If the server zip is
     * missing, File.lastModified gives 0, so any existing local copy counts as current.
     */
    private boolean isUpToDate() {
	// Calling getLocalCachePath first also fills m_serverCachePath, which the check below reads.
	File file = getLocalCachePath().toFile();
	if (!file.exists()) {
	    return false;
	}
	if (m_serverCachePath != null) {
	    if (file.lastModified() >= m_serverCachePath.toFile().lastModified()) {
		return true;
	    }
	    return false;
	} else {
	    return file.lastModified() >= m_realPath.toFile().lastModified();
	}
    }

    /**
     * A file is copied straight from the real path, and a directory from the server zip when one
     * exists. Otherwise the directory is zipped locally, and if that produced a file, the zip is
     * copied to the server cache in a job that is not awaited.
     */
    public void cache() {
	if (isUpToDate()) {
	    return;
	} else if (m_serverCachePath == null) {
	    copy(m_realPath, getLocalCachePath(), true);
	} else if (m_serverCachePath.toFile().exists()) {
	    copy(m_serverCachePath, getLocalCachePath(), true);
	} else {
	    zip(m_realPath, getLocalCachePath(), true);
	    if (!getLocalCachePath().toFile().exists()) {
		LOGGER.debug("Failed to update local cache for " + m_realPath);
		// Clearing both paths makes the next call work them out again; until then getPath returns
		// the real path.
		m_localCachePath = null;
		m_serverCachePath = null;
	    } else {
		copy(getLocalCachePath(), m_serverCachePath, false);
	    }
	}
    }

    /**
     * Writes every file under src into dest, with entry names relative to src. The zip is deleted
     * when no file was added, when the run was cancelled, or when an exception was caught.
     */
    private void zip(final IPath src, final IPath dest, boolean waitFor) {
	Job job = new Job("Creating zip " + dest.toOSString()) {

	    @Override
	    protected IStatus run(IProgressMonitor monitor) {
		Profiler.start("ZIP_" + dest, "Creating " + dest);

		OutputStream os = null;
		ZipOutputStream out = null;
		boolean filesAdded = false;
		Exception exception;

		try {
		    // Creates the parent folders first, because the cache tree may not exist yet.
		    dest.toFile().getParentFile().mkdirs();
		    os = new FileOutputStream(dest.toFile());
		    out = new ZipOutputStream(new BufferedOutputStream(os));
		    // An empty root path makes entries like sub/file.txt, without the top folder's name.
		    filesAdded = addFolder(src.toFile(), out, new Path(""), monitor);
		    if (!monitor.isCanceled()) {
			return new Status(Status.OK, MAKCorePlugin.getDefault().getPluginName(), dest.toFile() + " created");
		    }
		    return new Status(Status.OK, MAKCorePlugin.getDefault().getPluginName(), "Creating " + dest.toFile() + " aborted");
		} catch (FileNotFoundException e) {
		    exception = e;
		} catch (MAKException e) {
		    exception = e;
		} finally {
		    IOUtils.closeQuietly(out);
		    IOUtils.closeQuietly(os);

		    // The finally block also runs after the returns above, so an empty or cancelled zip is
		    // removed before the status is reported.
		    if (!filesAdded || monitor.isCanceled()) {
			LOGGER.debug("No complete zip created for " + dest + ". The created zip will be removed");
			dest.toFile().delete();
		    }

		    monitor.done();
		    Profiler.stop("ZIP_" + dest);
		}
		// Streams are closed at this point, so the partial zip can be removed
		dest.toFile().delete();
		return new Status(Status.ERROR, MAKCorePlugin.getDefault().getPluginName(), "Failed to create zip " + dest.toFile(),
			exception);
	    }
	};

	job.schedule();
	if (waitFor) {
	    try {
		job.join();
	    } catch (InterruptedException e) {
		LOGGER.warn("Job " + job + " was interrupted", e);
	    }
	}
    }

    /**
     * Recurses depth-first and gives each child 1000 work units; a subfolder passes its share on
     * through a SubProgressMonitor. Returns true only if at least one regular file was written
     * somewhere below. A folder whose listFiles gives null counts as empty.
     */
    protected boolean addFolder(File folder, ZipOutputStream out, IPath relativePath, IProgressMonitor monitor) throws MAKException {
	try {
	    File[] resources = folder.listFiles();
	    if (resources == null) {
		return false;
	    }
	    monitor.beginTask("", resources.length * 1000);
	    monitor.setTaskName("Adding " + folder.getAbsolutePath());

	    boolean filesAdded = false;

	    // Cancellation stops the loop after the current entry.
	    for (int i = 0; resources != null && i < resources.length && !monitor.isCanceled(); i++) {
		if (resources[i].isDirectory()) {
		    filesAdded |= addFolder(resources[i], out, getRelativePath(relativePath, resources[i]), new SubProgressMonitor(
			    monitor, 1000));
		} else {
		    monitor.subTask(resources[i].getName());
		    addFile(resources[i], out, new ZipEntry(getRelativePath(relativePath, resources[i]).toString()));
		    monitor.worked(1000);
		    filesAdded = true;
		}
	    }
	    return filesAdded;
	} finally {
	    monitor.done();
	}
    }

    /**
     * The entry keeps the source file's modification time. I/O failures become MAKException, which
     * ends the zip job with an error status.
     */
    private void addFile(File resource, ZipOutputStream out, ZipEntry zipEntry) throws MAKException {
	InputStream is = null;
	try {
	    zipEntry.setTime(resource.lastModified());
	    out.putNextEntry(zipEntry);

	    is = new BufferedInputStream(new FileInputStream(resource), 4096);
	    IOUtils.copy(is, out);

	    out.closeEntry();
	} catch (FileNotFoundException e) {
	    throw new MAKException("Failed to add " + resource + " to zip", e);
	} catch (IOException e) {
	    throw new MAKException("Failed to add " + resource + " to zip", e);
	} finally {
	    IOUtils.closeQuietly(is);
	}
    }

    /**
     * A null parent makes the file name itself the relative path.
     */
    private IPath getRelativePath(IPath parent, File resource) {
	if (parent != null) {
	    return parent.append(resource.getName());
	} else {
	    return new Path(resource.getName());
	}
    }

    /**
     * Copies through FileAndDirUtil, then stamps dest with src's modification time, which is what
     * isUpToDate compares.
     */
    private void copy(final IPath src, final IPath dest, boolean waitFor) {
	Job job = new Job("Copying") {

	    @Override
	    protected IStatus run(IProgressMonitor monitor) {
		FileAndDirUtil.copy(src.toFile(), dest.toFile(), true, monitor);
		dest.toFile().setLastModified(src.toFile().lastModified());
		return Status.OK_STATUS;
	    }
	};
	// Copies that are not awaited get LONG priority, so they yield to shorter jobs.
	if (!waitFor) {
	    job.setPriority(Job.LONG);
	}

	job.schedule();

	if (waitFor) {
	    try {
		job.join();
	    } catch (InterruptedException e) {
		LOGGER.warn("Job " + job + " was interrupted", e);
	    }
	}
    }

    /**
     * Identity rests only on the normalized relative path, so instances for the same path in
     * different systems are equal.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((m_relativePath == null) ? 0 : m_relativePath.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	CachableM3File other = (CachableM3File) obj;
	if (m_relativePath == null) {
	    if (other.m_relativePath != null) {
		return false;
	    }
	} else if (!m_relativePath.equals(other.m_relativePath)) {
	    return false;
	}
	return true;
    }

    /**
     * LocalCache keys its running jobs by this string, so equal relative paths share one cache
     * job.
     */
    @Override
    public String toString() {
	return m_relativePath;
    }
}
