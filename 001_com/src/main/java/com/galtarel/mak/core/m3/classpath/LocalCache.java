/*
 * Collects cachable items and brings them up to date, running one Eclipse job per item keyed by
 * the item's toString in a map shared by all instances. update holds that map's lock while it
 * starts jobs for items that have none and then joins each one. A finished job removes its own
 * key.
 */
package com.galtarel.mak.core.m3.classpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Class that keeps track of all cached object and avoids multiple jobs caching
 * the same resource at the same time.
 */
public final class LocalCache {

    private static final Map<String, Job> CACHE_JOBS = new HashMap<String, Job>();
    private List<Cachable> m_cachables = new ArrayList<Cachable>();

    public void add(Cachable cachable) {
	m_cachables.add(cachable);
    }

    public void update() {
	synchronized (CACHE_JOBS) {
	    for (Cachable cachable : m_cachables) {
		Job job = CACHE_JOBS.get(cachable.toString());
		// An existing job under the same key is reused, so a resource already being cached is not
		// scheduled again.
		if (job == null) {
		    job = createCacheJob(cachable);
		}
	    }
	    CACHE_JOBS.notifyAll();

	    // join on the jobs
	    for (Cachable cachable : m_cachables) {
		try {
		    // A job that already finished has removed its key, so it is not joined.
		    Job job = CACHE_JOBS.get(cachable.toString());
		    if (job != null) {
			job.join();
		    }
		} catch (InterruptedException e) {
		}
	    }
	}
    }

    private Job createCacheJob(final Cachable cachable) {
	Job job = new Job("Caching " + cachable.toString()) {

	    @Override
	    protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("", IProgressMonitor.UNKNOWN);
		try {
		    cachable.cache();
		    return Status.OK_STATUS;
		} finally {
		    monitor.done();
		    jobDone(cachable.toString());
		}
	    }
	};
	// Registered before scheduling, so the entry exists before the job can finish and remove it.
	addJob(cachable.toString(), job);
	job.schedule();
	return job;
    }

    private void addJob(String key, Job job) {
	CACHE_JOBS.put(key, job);
    }

    /**
     * Called from the job's finally block, so the key is freed even when cache throws.
     */
    protected void jobDone(String key) {
	CACHE_JOBS.remove(key);
    }
}
