package com.galtarel.mak.stubs.m3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the M3 BE server stand-in: what the server knows of the M3 file share ("root path") it is given,
 * read from the tree each time it is asked. One M3 version ({@code MVX/<ver>}); each {@code env/<ENV>} folder
 * is a configuration of that name, and the standard configuration MVX (served, not listed) is the standard component
 * alone in the first environment; a component is a folder {@code <COMP>/<ver>/base}; the foundation is
 * {@code FND/<id>/Foundation.jar}. Paths handed out are relative to the root, '/'-separated and ':'-joined.
 */
final class M3Tree {

	private static final String[] FIXES = {"HFix", "TFix", "VFix"};

	/** The standard configuration, and its one component */
	static final String STANDARD = "MVX";

	private final File m_root;

	M3Tree(File root) throws IOException {
		m_root = root.getCanonicalFile();
		getVersion();
	}

	File getRoot() {
		return m_root;
	}

	String getVersion() throws IOException {
		String[] versions = list(new File(m_root, "MVX"));
		if (versions.length == 0) {
			throw new IOException("No M3 version folder MVX/<version> in " + m_root);
		}
		return versions[0];
	}

	/**
	 * @return the configurations: the environment folders under env/
	 */
	List<String> listConfigurations() {
		return Arrays.asList(list(new File(m_root, "env")));
	}

	boolean hasConfiguration(String name) {
		return STANDARD.equals(name) || name != null && listConfigurations().contains(name);
	}

	String getDescription(String configuration) throws IOException {
		return "M3 BE " + getVersion() + " environment " + configuration + ", components "
			+ String.join(" ", listComponents());
	}

	/**
	 * @return the components of the version, the customer and market ones before MVX
	 */
	List<String> listComponents() throws IOException {
		List<String> components = new ArrayList<String>();
		String version = getVersion();
		for (String name : list(m_root)) {
			if (!"MVX".equals(name) && new File(m_root, name + "/" + version + "/base").isDirectory()) {
				components.add(name);
			}
		}
		components.add("MVX");
		return components;
	}

	/**
	 * The class path of a configuration: per component its environment fixes (HFix, TFix, VFix) that have a
	 * bindbg folder, then its base bindbg; the foundation jar last. The standard configuration has the standard
	 * component only, with the fixes of the first environment (MAK takes the environment from the class path).
	 */
	List<String> getClassPath(String configuration) throws IOException {
		List<String> paths = new ArrayList<String>();
		String version = getVersion();
		boolean standard = STANDARD.equals(configuration);
		String environment = standard ? listConfigurations().get(0) : configuration;
		for (String component : standard ? Arrays.asList(STANDARD) : listComponents()) {
			for (String fix : FIXES) {
				String path = "env/" + environment + "/Fix/" + component + "/" + fix + "/bindbg";
				if (new File(m_root, path).isDirectory()) {
					paths.add(path);
				}
			}
			paths.add(component + "/" + version + "/base/bindbg");
		}
		for (String id : list(new File(m_root, "FND"))) {
			if (new File(m_root, "FND/" + id + "/Foundation.jar").isFile()) {
				paths.add("FND/" + id + "/Foundation.jar");
				break;
			}
		}
		return paths;
	}

	/**
	 * The view path of a configuration: the view definition folders of MVX/&lt;ver&gt;/base/viewDefs, the fix folders
	 * (named "..._HFix", "..._TFix", "..._VFix") first; ','-joined, relative to that folder.
	 */
	String getViewPath(String configuration) throws IOException {
		List<String> folders = new ArrayList<String>();
		String[] names = list(new File(m_root, "MVX/" + getVersion() + "/base/viewDefs"));
		for (String fix : FIXES) {
			for (String name : names) {
				if (name.endsWith("_" + fix)) {
					folders.add(name);
				}
			}
		}
		for (String name : names) {
			if (!folders.contains(name)) {
				folders.add(name);
			}
		}
		return String.join(",", folders);
	}

	private static String[] list(File dir) {
		String[] names = dir.list((parent, name) -> new File(parent, name).isDirectory());
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}
}
