package com.galtarel.mak.core;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.PropertiesUtil;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The internal development (LPD) mode of MAK and its settings. The mode is on when MAK is started
 * with the system property <code>infor.mak.lpd.development=true</code>; off, MAK runs in customer mode.
 * The settings of an environment are read from <code>&lt;root&gt;/tools/mak/&lt;env&gt;/lpd.properties</code>:
 * <ul>
 * <li><code>mak.lpd.development_system</code>: true when the environment is the development system itself</li>
 * <li><code>mak.lpd.verification_area</code>: folder of the verification area (default
 * <code>&lt;root&gt;/tools/mak/&lt;env&gt;/VerificationArea</code>)</li>
 * <li><code>mak.lpd.admin.&lt;area&gt;</code>: comma separated users that administer an area
 * (entity type name, <code>Program.Runtime</code>, <code>Language.Status</code>)</li>
 * <li><code>mak.mdp.url</code>, <code>mak.mdp.password</code>: the Metadata Publisher (default: the MAK preferences)</li>
 * <li><code>mak.mce.repository</code>: folder where MCE packages are exported to (none: the user chooses)</li>
 * </ul>
 */
public final class LPD {

	/** The system property that turns the development mode on. */
	public static final String DEVELOPMENT_PROPERTY = "infor.mak.lpd.development";

	private static final String PROPERTIES_FILE = "lpd.properties";
	private static final String DEVELOPMENT_SYSTEM = "mak.lpd.development_system";
	private static final String VERIFICATION_AREA = "mak.lpd.verification_area";
	private static final String ADMIN_PREFIX = "mak.lpd.admin.";
	private static final String LNG_STATUS_AREA = "Language.Status";
	private static final String MDP_URL = "mak.mdp.url";
	private static final String MDP_PASSWORD = "mak.mdp.password";
	private static final String MCE_REPOSITORY = "mak.mce.repository";

	/**
	 * Hidden constructor.
	 */
	private LPD() {}

	/**
	 * @return true when MAK runs in the development mode
	 */
	public static boolean isEnabled() {
		// The mode depends only on the system property; no lpd.properties file is read here.
		return isMAKDevelopmentFromProperty();
	}

	/**
	 * @return true when the system property {@value #DEVELOPMENT_PROPERTY} is set to true
	 */
	public static boolean isMAKDevelopmentFromProperty() {
		// Boolean.getBoolean is true only when the property is set to "true" in any case; unset or
		// any other value means customer mode.
		return Boolean.getBoolean(DEVELOPMENT_PROPERTY);
	}

	/**
	 * Gets the development settings of an environment.
	 * 
	 * @param system the M3 system
	 * @return the settings, empty when the environment has none
	 */
	public static Properties getProperties(MovexSystem system) {
		// The file is read again on every call, so changes to lpd.properties apply without a
		// restart.
		return PropertiesUtil.load(getPropertiesFile(system));
	}

	private static File getPropertiesFile(MovexSystem system) {
		// For root /m3 and environment TST this is /m3/tools/mak/TST/lpd.properties.
		return system.getRootPath().append("tools").append("mak").append(system.getEnvironmentName())
			.append(PROPERTIES_FILE).toFile();
	}

	/**
	 * Tells whether an environment is the development system, where programs are changed without
	 * action markings.
	 * 
	 * @param system the M3 system
	 * @return the setting of the environment
	 * @throws MAKException when the environment has no development settings
	 */
	public static boolean isMovexSystemDevelopment(MovexSystem system) throws MAKException {
		File file = getPropertiesFile(system);
		// Unlike getProperties, a missing file is an error here, so an environment without
		// settings is never silently taken as a customer system.
		if (!file.isFile()) {
			throw new MAKException("Development settings not found: " + file);
		}
		// Only "true" in any case gives true; a missing or blank key gives false.
		return Boolean.parseBoolean(PropertiesUtil.load(file).getProperty(DEVELOPMENT_SYSTEM, "").trim());
	}

	/**
	 * @param system the M3 system
	 * @return the folder of the verification area of the environment
	 */
	public static IPath getVerificationAreaPath(MovexSystem system) {
		String path = getProperties(system).getProperty(VERIFICATION_AREA);
		// A blank value falls back to the default folder just like a missing key; a set value is
		// used as given, relative or absolute.
		if (path == null || path.trim().length() == 0) {
			return system.getRootPath().append("tools").append("mak").append(system.getEnvironmentName()).append("VerificationArea");
		}
		return new Path(path.trim());
	}

	/**
	 * Tells whether the MAK user administers an area in an environment.
	 * 
	 * @param system the M3 system
	 * @param area the area: an entity type name, <code>Program.Runtime</code>, ...
	 * @return true when the user is one of the administrators of the area
	 */
	public static boolean isAdminFor(MovexSystem system, String area) {
		String user = MAKPreferences.getUser().trim();
		for (String admin : getProperties(system).getProperty(ADMIN_PREFIX + area, "").split(",")) {
			// A blank user matches nothing, so the single empty entry that a missing key splits
			// into never grants rights. Entries compare without surrounding blanks and case, so "
			// usr1 ,USR2" admits usr1 and usr2.
			if (user.length() > 0 && admin.trim().equalsIgnoreCase(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param system the M3 system
	 * @return true when the MAK user may change the status of language and field help texts
	 */
	public static boolean isLngStatusAdmin(MovexSystem system) {
		return isAdminFor(system, LNG_STATUS_AREA);
	}

	/**
	 * Gets the hidden backup of a program file, the last saved copy that action markings are
	 * computed against.
	 * 
	 * @param envName the environment project name
	 * @param cmpName the component name
	 * @param file the program file
	 * @return the path of the backup, below the state location of the core plug-in
	 * @throws MAKException when the file is not local
	 */
	public static IPath getBackupFilePath(String envName, String cmpName, IFile file) throws MAKException {
		// The backup mirrors a local file, so a file without a file system location cannot have
		// one.
		if (file.getLocation() == null) {
			throw new MAKException("No local file for " + file);
		}
		// The layout is <state>/backup/<env>/<cmp>/<project relative path>, so same-named files of
		// different environments or components never share a backup.
		return MAKCorePlugin.getDefault().getStateLocation().append("backup").append(envName).append(cmpName)
			.append(file.getProjectRelativePath());
	}

	/**
	 * @param system the M3 system
	 * @return the URL of the Metadata Publisher of the environment, else the one of the preferences
	 */
	public static String getMDPUrl(MovexSystem system) {
		// The preference is used only when the key is missing; a present but blank key yields an
		// empty URL.
		return getProperties(system).getProperty(MDP_URL, MAKPreferences.getMdpUrl()).trim();
	}

	/**
	 * @param system the M3 system
	 * @return the encrypted Metadata Publisher password of the environment, else of the preferences
	 */
	public static String getMDPPasswordEncrypted(MovexSystem system) {
		// Unlike the URL, the password is not trimmed, so surrounding blanks change the digest. A
		// present but blank key is hashed as given, not replaced by the preference.
		return mdpEncrypt(getProperties(system).getProperty(MDP_PASSWORD, MAKPreferences.getMdpPassword()));
	}

	/**
	 * Encrypts a Metadata Publisher password for its URL: the hexadecimal SHA-256 digest of the
	 * password, so that it is not sent in clear.
	 * 
	 * @param password the password
	 * @return the digest
	 */
	public static String mdpEncrypt(String password) {
		try {
			// UTF-8 fixes the bytes regardless of the platform encoding; the 32-byte digest
			// becomes 64 lowercase hex characters.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-256, so this is not expected at run
			// time.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	/**
	 * @param system the M3 system
	 * @return the folder where MCE packages of the environment are exported to, null when the user chooses
	 */
	public static IPath getMCERepositoryPath(MovexSystem system) {
		String path = getProperties(system).getProperty(MCE_REPOSITORY);
		// A blank value is treated like a missing one, so the user is asked for the folder.
		return path == null || path.trim().length() == 0 ? null : new Path(path.trim());
	}
}
