package com.galtarel.mak.core.m3.classpath;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Classpath data, per component or in total, either as real paths or as M3ClassPathEntry objects.
 * getComponents must return names sorted alphabetically, as its contract states.
 */
public interface Classpath {

    /**
     * Get a set of M3 component names
     * 
     * @return a set of M3 component names, the set is all ways sorted
     *         alphabetically
     */
    Set<String> getComponents();

    /**
     * Get classpath (real paths) for a given component
     * 
     * @param component
     * @return a list with jave & class resources
     */
    List<IPath> getComponentClasspath(String component);

    /**
     * Get all classpath entries as real paths.
     * 
     * @return java, class and resources (no libraries)
     * @see #getM3ClasspathEntries()
     */
    List<IPath> getPaths();

    /**
     * Get the classpath as a list of M3 classpath entries.
     * <p>
     * The idea is that it should not be necessary to pollute the entire make
     * end to end in running mode with making everything M3 to get versioning,
     * relative, caching etc.
     * 
     * @return the m3 classpath entries
     */
    List<M3ClassPathEntry> getM3ClasspathEntries();

    /**
     * Get the classpath for a component as a list of M3 classpath entries.
     * 
     * @param componentName
     * @return a list
     */
    List<M3ClassPathEntry> getComponentM3ClasspathEntries(String componentName);
}
