/*
 * Groups a fixed array of classpath entries by component, a name read from each entry's real path
 * with two regular expressions. getComponents returns the names in first-seen order. The
 * per-component methods return one component's entries, and for a Standard component they also
 * return the entries that have no component, placed after its own. The component set, the
 * per-component map, the path list and the entry list are each built on first use and cached. Only
 * getPaths is synchronized.
 */
package com.galtarel.mak.core.m3.classpath;

import com.galtarel.mak.core.m3.M3ComponentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

public final class M3ConfigurationClasspath implements Classpath {
	private Set<String> m_components;
	private List<IPath> m_paths;
	private Map<String, List<M3ClassPathEntry>> m_componentClasspaths;
	private final M3ClassPathEntry[] m_classpath;
	private final Pattern[] m_componentPatterns;
	private List<M3ClassPathEntry> m_m3ClasspathEntries;
	
	{
		// The first pattern takes the word between "Fix/" and "/HFix", "/VFix" or "/TFix", so
		// ".../Fix/ABC/HFix/..." gives ABC. The second takes the word before a version, a word and
		// then bindbg or src, so "/env/XYZ/1.2/base/src" gives XYZ.
		m_componentPatterns = new Pattern[]{
			Pattern.compile("(?<=Fix/)\\w*(?=/(H|V|T)Fix)"),
			Pattern.compile("(?<=/)\\w*(?=/[\\d\\.]*/\\w*/(bindbg|src))")};
	}
	
	public M3ConfigurationClasspath(M3ClassPathEntry[] classpath) {
		m_classpath = classpath;
	}
	
	/* (non-Javadoc)
	 * @see com.galtarel.mak.core.m3.classpath.Classpath#getComponents()
	 */
	@Override
	public Set<String> getComponents(){
		if(m_components == null){
			m_components = parseComponents();
		}
		return m_components;
	}
	
	@Override
	public List<IPath> getComponentClasspath(String componentName){
		List<M3ClassPathEntry> entries = getComponentM3ClasspathEntries(componentName);
		List<IPath> result;
		
		if(entries != null){			
			result = new ArrayList<IPath>();
			for(M3ClassPathEntry entry: entries){
				result.add(entry.getPath());
			}
				
			return result;
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Parses every component found by getComponents in one pass the first time it is called. Later
	 * lookups only read the map.
	 */
	private Map<String, List<M3ClassPathEntry>> getComponentClasspaths(){
		if(m_componentClasspaths == null){
			m_componentClasspaths = new HashMap<String, List<M3ClassPathEntry>>();
			
			for(String component: getComponents()){
				m_componentClasspaths.put(component, parseComponentClasspath(component));
			}
		}
		return m_componentClasspaths;
	}
	
	/**
	 * Keeps the classpath order. For component ABC, the entries [ABC-1, none-1, XYZ-1, ABC-2] give
	 * [ABC-1, ABC-2], plus none-1 at the end only if ABC parses as Standard. Entries of other
	 * components are always dropped.
	 */
	private List<M3ClassPathEntry> parseComponentClasspath(String component){
		List<M3ClassPathEntry> result = new ArrayList<M3ClassPathEntry>();
		List<M3ClassPathEntry> otherPaths = new ArrayList<M3ClassPathEntry>();
		M3ComponentType componentType = M3ComponentType.parse(component);
		
		for(M3ClassPathEntry entry: m_classpath){
			String componentInPath = parseComponentFromPath(entry.getOriginalPath());
			
			if(component.equals(componentInPath)){
				result.add(entry);
			}else if(componentInPath == null && M3ComponentType.Standard.equals(componentType)){
				otherPaths.add(entry);
			}
		}
		
		for(M3ClassPathEntry entry: otherPaths){
			result.add(entry);
		}
		
		return Collections.unmodifiableList(result);
	}
	
	/**
	 * Entries with no component are skipped. A LinkedHashSet drops repeated names while keeping
	 * first-seen order.
	 */
	private Set<String> parseComponents(){
		Set<String> components = new LinkedHashSet<String>();
		
		for(M3ClassPathEntry entry: m_classpath){
			String component = parseComponentFromPath(entry.getOriginalPath());
			
			if(component!=null){
				components.add(component);
			}
		}
		
		return Collections.unmodifiableSet(components);
	}
	
	/**
	 * Parses a path to find the component set it is executed from.
	 * If no component can be found it returns null
	 */
	private String parseComponentFromPath(IPath path){
		String result = null;
		
		for(Pattern pattern: m_componentPatterns){
			Matcher m = pattern.matcher(path.toString());
			// find takes only the first match of each pattern. If that match is the Foundation
			// type's name, the next pattern is tried, so a path counts as Foundation-only when no
			// pattern yields another name.
			if(m.find() && !M3ComponentType.Foundation.name().equals(m.group())){
				result = m.group();
				break;
			}
		}
		
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galtarel.mak.core.m3.classpath.Classpath#getPaths()
	 */
	@Override
	public synchronized List<IPath> getPaths() {
		// The list is built from getPath values in classpath order. The same list instance is
		// returned on every later call.
		if(m_paths == null){
			List<IPath> temp = new ArrayList<IPath>();
			for(M3ClassPathEntry entry: m_classpath) {
	    		temp.add(entry.getPath());
	    	}
			
			m_paths = temp;
		}
		
		return m_paths;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(m_classpath);
	}

	@Override
	public List<M3ClassPathEntry> getComponentM3ClasspathEntries(String component) {
		List<M3ClassPathEntry> result;
		result = getComponentClasspaths().get(component);
		
		if(result == null){
			result = Collections.emptyList();
		}
		
		return result;
	}

	@Override
	public List<M3ClassPathEntry> getM3ClasspathEntries() {
		if(m_m3ClasspathEntries == null){
			// Arrays.asList gives a fixed-size list backed by the constructor's array.
			m_m3ClasspathEntries = Arrays.asList(m_classpath);
		}
		return m_m3ClasspathEntries;
	}
}
