package com.galtarel.mak.core.util;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.net.NetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Version;

/**
 * All state lives in one static instance, which is serialized to mak.dat. load() or init() must
 * run before any other static method.
 */
public final class License implements Serializable {
	public static final int OK = 0;
	public static final int IPNOTOK = 1;
	public static final int KEYNOTOK = 2;
	public static final int SERVERNOTFOUND = 3;
	public static final int NOTACTIVE = 4;
	public static final String SECURITY_FILE = "mak.dat";
	protected final static Logger LOGGER = Logger.getLogger(License.class);
	/**
	 * Encrypts the password and key for mak.dat and stores them as upper-case hex. The static
	 * strenc must exist before a License is deserialized.
	 */
	public class Crypt {
		private final SecretKeySpec m_keySpec;
		private final byte[] m_byteKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		private final String m_algorithm = "DES";
		public Crypt() {
			m_keySpec = new SecretKeySpec(m_byteKey, m_algorithm);
		}
		
		public final byte[] encryptString(String text) {
			try {
				Cipher cipher = Cipher.getInstance(m_algorithm);
				cipher.init(Cipher.ENCRYPT_MODE, m_keySpec);
				// getBytes and new String use the platform default charset. A file written under
				// one charset and read under another may not decrypt to the same text.
				return cipher.doFinal(text.getBytes());
			} catch(NoSuchAlgorithmException nsae) {
				return null;
			} catch(NoSuchPaddingException nspe) {
				return null;
			} catch(BadPaddingException bpe) {
				return null;
			} catch(IllegalBlockSizeException ibse) {
				return null;
			} catch(InvalidKeyException ike) {
				return null;
			} 			
		}
		
		public final String decryptString(byte[] b) {
			try {
				Cipher cipher = Cipher.getInstance(m_algorithm);
				cipher.init(Cipher.DECRYPT_MODE, m_keySpec);
				return new String(cipher.doFinal(b));
			} catch(NoSuchAlgorithmException nsae) {
				return null;
			} catch(NoSuchPaddingException nspe) {
				return null;
			} catch(BadPaddingException bpe) {
				return null;
			} catch(IllegalBlockSizeException ibse) {
				return null;
			} catch(InvalidKeyException ike) {
				return null;
			} 			
		}
		
		/**
		 * Each byte becomes two upper-case hex digits, high nibble first. For example, 0x3A gives
		 * "3A", and (byte) -1 gives "FF" because the masks strip the sign extension.
		 */
		public final String toHex(byte[] buf) {
			char[] cbf = new char[buf.length * 2];
			final String chars = "0123456789ABCDEF";
			int kk = 0;
			for(int jj = 0 ; jj < buf.length ; ++jj) {
				cbf[kk++] = chars.charAt((buf[jj] >> 4) & 0x0f);
				cbf[kk++] = chars.charAt(buf[jj] & 0x0f);  
			}
			return new String(cbf);			
		}
		
		/**
		 * Inverse of toHex; only upper-case digits are recognised. For example, "3A" gives (3 <<
		 * 4) + 10 = 58. An odd trailing character is ignored.
		 */
		public final byte[] toByteArray(String hex) {
			byte[] result = new byte[hex.length() / 2];
			final String chars = "0123456789ABCDEF";
			int kk = 0;
			for(int jj = 0 ; jj < result.length ; ) {
				result[jj] = (byte) (((chars.indexOf(hex.charAt(kk++)) << 4) +
						      (chars.indexOf(hex.charAt(kk++)))));
				++jj;
			}
			return result;
		}
		
		public final String encryptHexString(String text) {
			return toHex(encryptString(text));
		}
		
		public final String decryptHexString(String text) {
			return decryptString(toByteArray(text));
		}

	}
	
	private static final long serialVersionUID = 1787196057878430661L;

	private static final String BIGMAK = "88.77.66.55";
	
	/**
	 * Null until load() or init() runs.
	 */
	private static License instance = null;

	private static final int SOCKETTIMEOUT = 10000;

	private int m_serverport = 8555;

	private String m_serverip = "";
	
	private static final String NUMUSERS = "977977";

	private static final String FLOAFUSERS = "10";
	
	private static final String USER = "20";
	
	private String m_key;

	private String m_ip = "";

	private String m_password = "";

	private boolean m_usePW = true;

	private int m_val = -1;

	private boolean m_isActive = true;

	private boolean m_keySpecified = false;

	private boolean m_controlPgm = true;

	private boolean m_controlDb = true;

	private boolean m_controlDS = true;

	private boolean m_controlDebug = false;

	private boolean m_controlOut = false;

	private boolean m_controlFieldHelp = false;
	
	private boolean m_controlDisplay = false;
	
	private boolean m_controlLanguage = false;
	
    private Date m_notificationDate;
    
    private final List<String> m_macAddresses;
    
    private int[] m_makVersion;

	/**
	 * Static fields are not serialized. The password state therefore never comes from the file,
	 * and load() always clears it.
	 */
	private static boolean pASSWORDOK = false;
	private static Crypt strenc;
	/**
	 * Read once, when the class loads.
	 */
	private static List<String> currentMacAddresses = NetUtil.getMACAddresses();
	
	/**
	 * The constructor is private, because use of the license should be done with the static
	 * methods, not through Object methods.
	 */
	private License() {
		setMAKVersion();
		// A new license is stamped with this machine's MAC addresses and the bundle version.
		// isOKToUse compares both when the file is read back.
		m_macAddresses = currentMacAddresses;
	}
	
	
	private void setMAKVersion() {
		Version version = MAKCorePlugin.getDefault().getBundle().getVersion();
		m_makVersion = new int[] { version.getMajor(), version.getMinor(), version.getMicro() };
	}
	
	
	/**
	 * Set the license key.
	 * 
	 * @return one of OK, IPNOTOK, KEYNOTOK, SERVERNOTFOUND
	 * @see #OK OK
	 * @see #IPNOTOK IPNOTOK
	 * @see #KEYNOTOK KEYNOTOK
	 * @see #SERVERNOTFOUND SERVERNOTFOUND
	 */
	public static int setLicense(String licensekey, String serverIp, int serverPort) {
		// Returned as-is when the local host cannot be resolved.
		int result = IPNOTOK;
		instance.m_serverip = serverIp;
		instance.m_serverport = serverPort;
		InetAddress localIp;
		try {
			localIp = InetAddress.getLocalHost();
			instance.m_ip = localIp.getHostAddress();
			result = checkAndSetKey(licensekey, instance.m_ip);
			// If the fallback check also fails, m_ip stays BIGMAK, and isTemporaryKey reports
			// true.
			if (result != OK) {
				// try with BIGMAK
				result = checkAndSetKey(licensekey, BIGMAK);
			}
		} catch (IOException ioe) {
			LOGGER.error("Could not get the local IP address.", ioe);
		}
		return result;
	}
	

	/** Check a key with a certain IP-number.
	 *
	 */
	private static int checkAndSetKey(String key, String ip) {
		// Clears any earlier SERVERNOTFOUND or KEYNOTOK. Otherwise decode would return that stale
		// value without looking at the reply.
		instance.m_val = -1;
		instance.m_ip = ip;
		String checkKey = key;
		// A blank key is sent and stored as "dummy", so the server never receives an empty key.
		if (checkKey == null || checkKey.trim().length() == 0) checkKey = "dummy";
		int res = decode(checkLicense(checkKey));
		instance.m_key = checkKey;
		if (res == OK) {
			setKeySpecified(true);
		} else {
			setKeySpecified(false);
		}
		return res;
	}



	/** Set the license server.
	 */
	public static void setServer(String server, int port) {
		instance.m_serverip = server;
		instance.m_serverport = port;
	}

	/** Get the message corresponding to a certain resultCode.
	 */
	public static String getLicenseMessage(int resultCode) {
		if (resultCode == IPNOTOK) {
			return "The ip number does not match the specified key.";
		} else if (resultCode == KEYNOTOK) {
			return "The specified key is not valid.";
		} else if (resultCode == SERVERNOTFOUND) {
			return "The license server was not found at the specified address.";
		} else if (resultCode == NOTACTIVE) {
			return "Access denied. Please check Access Control settings and License key in Windows > Preferences > MAK > Access Control.";
		} else {
			return "Key verified.";
		}
	}


	/** Check the key with the server and returns whether the key is ok for the ip number or not.
	 * @return NOTACTIVE if no key has been verified, otherwise the result code of the check.
	 */
	public static int check() {
		// Only a key that was verified, or loaded from a usable file, is checked again.
		if (!isKeySpecified()) return NOTACTIVE;
			
		instance.m_val = -1;

		int res = decode(checkLicense(instance.m_key));
		return res;
	}




	private static int decode(String in) {
		String[] result;
		boolean ipok, keyok;


		// checkLicense sets these two codes itself on a timeout or connection failure. In that
		// case the empty reply is not parsed.
		if (instance.m_val == SERVERNOTFOUND || instance.m_val == KEYNOTOK) {
			return instance.m_val;
		}
		// The reply is colon-separated. Field 0 is the IP flag; fields 1 and 2 must both be "true"
		// for the key to be accepted.
		result = splitResult(in);
		ipok = ipOK(result); 
		keyok = keyOK(result);
		if (keyok && ipok) { 
			instance.m_val = OK;
		} else if (keyok && !ipok) { 
			instance.m_val = IPNOTOK;
		} else {
			// A rejected key gives KEYNOTOK whatever the IP flag says.
			instance.m_val = KEYNOTOK;
		}
		// Any result other than OK revokes an earlier password check.
		if (instance.m_val != OK) pASSWORDOK = false;
		return instance.m_val;
	}

	private static boolean ipOK(String[] result) {
		boolean ipok = false;
		if (result[0] != null) {
			if ("true".equals(result[0])) {
				ipok = true;
			}
		}
		return ipok;
	}

	private static boolean keyOK(String[] result) {
		boolean keyok = false;
		if (result[1] != null)
			if ("true".equals(result[1]))
				if (result[2] != null)
					if ("true".equals(result[2])) {
						keyok = true;
					}
		return keyok;
	}

	private static String[] splitResult(String in) {
		String[] result = null;

		if (in != null) {
			result = in.split(":");
		}
		return result;
	}

	private static String checkLicense(String key) {
		Socket soc = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		String value = "";
		try {
			// The server reads six UTF strings in this fixed order, then answers with one. The
			// order must match the server's. The 10 s timeout covers the reply.
			soc = new Socket(instance.m_serverip, instance.m_serverport);
			soc.setSoTimeout(SOCKETTIMEOUT);
			in = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()));
			out.writeUTF(key);
			out.flush();
			out.writeUTF(instance.m_ip);
			out.flush();
			out.writeUTF(String.valueOf(System.currentTimeMillis()));
			out.flush();
			out.writeUTF(NUMUSERS);
			out.flush();
			out.writeUTF(FLOAFUSERS);
			out.flush();
			out.writeUTF(USER);
			out.flush();
			try {
				value = in.readUTF();
			} catch (SocketTimeoutException e) {
				LOGGER.warn("Timeout during license check. "
						+ "This may occur because of a bug in license server < 2.0 with invalid license keys.", e);
				// The reply stays "", and decode returns KEYNOTOK directly.
				instance.m_val = KEYNOTOK;
			}
		} catch (IOException ioe) {
			LOGGER.warn("No licence server found!", ioe);
			// Any other I/O failure, including an unreachable host, counts as SERVERNOTFOUND.
			instance.m_val = SERVERNOTFOUND;
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			if (soc != null) {
				try {
					soc.close();
				} catch (IOException e) {
					// ignore
				}
				soc = null;
			}
		}
		return value;
	}

	/**
	 * Get the License file stored as a resource. If it does not exist then it will be put into
	 * the right place from the template file.
	 */
	private static File getLicenseFile(boolean load) {
		File file = new File(MAKPreferences.getLocalDataFolder(), SECURITY_FILE);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			// The template is copied only when loading. Saving writes a fresh file.
			if (load) {
				File tmp = MAKCorePlugin.getPath(SECURITY_FILE).toFile();
				if (tmp.exists()) {
					InputStream is = null;
					OutputStream os = null;
					try {
						is = new BufferedInputStream(new FileInputStream(tmp.getAbsolutePath()));
						os = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
						IOUtils.copy(is, os);
					} catch (IOException e) {
						LOGGER.warn("Failed copying security file");
					} finally {
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}
				}
			}
		} else if (file.isDirectory()) {
			// A directory with the file's name would block reading and writing, so it is removed.
			// delete only succeeds when the directory is empty.
			file.delete();
		}
		return file;
	}

	/** 
	 * Load the License object from the mak.dat file. If the file does not exist, 
	 * it is copied from the template file first.
	 * @return true if reading worked, false if something went wrong.
	 */
	public static boolean load() {
		boolean result = false;
		// A fresh instance and Crypt must exist before readObject, because readObject decrypts
		// with the static strenc. If reading fails, this default instance remains.
		instance = new License();
		strenc = instance.new Crypt();
		File file = getLicenseFile(true);
		if (file != null && file.exists()) {
			FileInputStream fin = null;
			ObjectInputStream ois = null;
			try {
				fin = new FileInputStream(file);
				ois = new ObjectInputStream(fin);
				// Replaces the instance with the stored one, including its MAC addresses and MAK
				// version.
				instance = (License) ois.readObject();
				result = isOKToUse();
			} catch (IOException e) {
				LOGGER.error("Couldn't load MAK license file", e);
			} catch (ClassNotFoundException e) { 
				LOGGER.error("Couldn't load MAK license file", e); 
			} finally {
				IOUtils.closeQuietly(fin);
				IOUtils.closeQuietly(ois);
			}
		}
		pASSWORDOK = false;
		// A usable file alone marks the key as specified, without contacting the server.
		setKeySpecified(result);

		return result;
	}

	
	private static boolean isOKToUse() {
		// A file without stored MAC addresses skips the machine check.
		if (instance.m_macAddresses != null && !checkForMatchingMacAddresses(instance.m_macAddresses)) {
			LOGGER.warn("Attempted to use a license file created on another machine");
			return false;
		}
		// Any version difference, older or newer, makes the file unusable.
		if (compareWithStoredVersion() != 0) {
			StringBuffer msg = new StringBuffer();
			msg.append("Current access control settings were set using a different MAK version. ");
			msg.append("You need to re-initialize the access control settings in the MAK preference pages.");
			LOGGER.warn(msg.toString());
			return false;
		}
		return true;
	}
	

	private static int compareWithStoredVersion() {
		int result = 0;
		Version currentVersion = MAKCorePlugin.getDefault().getBundle().getVersion();
		result = Integer.compare(instance.m_makVersion[0], currentVersion.getMajor());
		if (result == 0) {
			result = Integer.compare(instance.m_makVersion[1], currentVersion.getMinor());
			if (result == 0) {
				result = Integer.compare(instance.m_makVersion[2], currentVersion.getMicro());
			}
		}
		return result;
	}
	
	
	private static boolean checkForMatchingMacAddresses(List<String> storedMacAddresses) {
		boolean result = false;
		// Accepts the file if any current MAC address equals any stored one.
		for (String current : currentMacAddresses) {
			for (String stored : storedMacAddresses) {
				if (current.equals(stored)) {
					result = true;
					break;
				}
			}
			if (result) {
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Save the License object in mak.dat.
	 * @return true if saving worked, false if something went wrong.
	 */
	public static boolean save() {
		// Make sure the saved data have the latest MAK version number.
		instance.setMAKVersion();
		// Get the file to save to.
		File file = getLicenseFile(false);
		if (file != null) {
			FileOutputStream fout = null;
			ObjectOutputStream oos = null;
			try {
				fout = new FileOutputStream(file);
				oos = new ObjectOutputStream(fout);
				oos.writeObject(instance);
			} catch (IOException e) {
				LOGGER.error("Couldn't save MAK license file. " + e);
				return false;
			} finally {
				IOUtils.closeQuietly(fout);
				IOUtils.closeQuietly(oos);
			}
		}
		return true;
	}

	/**
	 * Custom serialization code for class fields that need special treatement.
	 * @param stream The ObjectOutputStream to write to.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
		// Only the serialized form is encrypted; the plain values are restored afterwards. A blank
		// password or key is written as encrypted "dummy", so it reads back as "dummy".
		String tempPass = m_password;
		String tempKey  = m_key;
		if (m_password == null || m_password.trim().length() == 0) m_password = "dummy";
		m_password = strenc.encryptHexString(m_password);
		if (m_key == null || m_key.trim().length() == 0) m_key = "dummy";
		m_key = strenc.encryptHexString(m_key);
		stream.defaultWriteObject();
		m_password = tempPass;
		m_key = tempKey;
	}
	
	/**
	 * Custom serialization code for class fields that need special treatement.
	 * @param stream The ObjectInputStream to read from.
	 */
	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Relies on strenc having been set, which load() does before reading.
		stream.defaultReadObject();
		if (m_password != null) {
            m_password = strenc.decryptHexString(m_password);
        } else {
            LOGGER.debug("License file exists, but password is null.");
        }
        if (m_key != null) {
            m_key = strenc.decryptHexString(m_key);
        } else {
            LOGGER.debug("License file exists, but key is null.");
        }
	}

	/** Check whether a certain type of design object should be controled
	 *  by the security system or not.
	 *
	 * @param typeName The name of the type to check 
	 */
	public static boolean isControl(String typeName) {
		// Type names not listed here are never controlled.
		if (typeName.equals("Program")) {
			return isControlPgm();
		} else if (typeName.equals("DatabaseInterface")) {
			return isControlDb();
		} else if (typeName.equals("OutInterface")) {
			return isControlOut();
		} else if (typeName.equals("ViewDefinition")) {
			return isControlDisplay();
		} else if (typeName.equals("Datastructure")) {
			return isControlDS();
		} else if (typeName.equals("Language")) {
			return isControlLanguage();
		} else if (typeName.equals("FieldHelp")) {
			return isControlFieldHelp();
		} else {
			return false;
		}
	}

	/**
	 * If true, access to translated languages is controlled.
	 */
	public static boolean isControlLanguage() {
		return instance.m_controlLanguage;
	}

	/**
	 * Set true if access to languages should be controlled.
	 */
	public static void setControlLanguage(boolean controlLanguage) {
		instance.m_controlLanguage = controlLanguage;
		
		// Turning any control on makes security active. Turning one off leaves the active flag as
		// it was.
		setSecurityActive(controlLanguage || instance.m_isActive);
	}

    /** Should Database Interfaces be included in access control?
    */
    public static boolean isControlDb() {
        return instance.m_controlDb;
    }
    
    /** Set whether Database Interfaces should be included in access control.
     */
    public static void setControlDb(boolean controlDb) {
        instance.m_controlDb = controlDb;
        setSecurityActive(controlDb || instance.m_isActive);
    }    

	/** Should Replace methods be included in security control?
	*/
    public static boolean isControlDebug() {
        return instance.m_controlDebug;
    }
    
    /** Set if Replace methods should be included in security control.
     */
    public static void setControlDebug(boolean controlDebug) {
        instance.m_controlDebug = controlDebug;
        setSecurityActive(controlDebug || instance.m_isActive);
    }
    
    /** Should Data Structures be included in access management?
    */
    public static boolean isControlDS() {
        return instance.m_controlDS;
    }

	/** Should Programs be included in access management?
	*/
	public static boolean isControlPgm() {
		return instance.m_controlPgm;
	}

	/** Set if Data Structures should be included in access management.
	 */
	public static void setControlDS(boolean controlDS) {
		instance.m_controlDS = controlDS;
		setSecurityActive(controlDS || instance.m_isActive);
	}

    /** Set if Programs should be included in access management.
     */
    public static void setControlPgm(boolean controlPgm) {
        instance.m_controlPgm = controlPgm;
        setSecurityActive(controlPgm || instance.m_isActive);
    }

	/** If true, access to Displays is controlled.
	 */
	public static boolean isControlDisplay() {
		return instance.m_controlDisplay;
	}

	/** Set if access to Displays should be controlled.
	 */
	public static void setControlDisplay(boolean controlDisplay) {
		instance.m_controlDisplay = controlDisplay;
		setSecurityActive(controlDisplay || instance.m_isActive);
	}

	/** If true, access to Field Help is controlled.
	 */
	public static boolean isControlFieldHelp() {
		return instance.m_controlFieldHelp;
	}

	/** Set if access to Field Help should be controlled.
	 */
	public static void setControlFieldHelp(boolean controlFieldHelp) {
		instance.m_controlFieldHelp = controlFieldHelp;
		setSecurityActive(controlFieldHelp || instance.m_isActive);
	}

	/** If true, out/inputs are controlled.
	 */
	public static boolean isControlOut() {
		return instance.m_controlOut;
	}

	/** Set if out/inputs should be controlled.
	 */
	public static void setControlOut(boolean controlOut) {
		instance.m_controlOut = controlOut;
		setSecurityActive(controlOut || instance.m_isActive);
	}

	/** Check password and set password status
	 * @return true if password is ok
	 */
	public static boolean checkPassword(String passwd) {
		pASSWORDOK = passwd.equals(instance.m_password);
		return pASSWORDOK;
	}

	/** Set the password for editors
	 */
	public static void setPassword(String password) {
		instance.m_password = password;
		pASSWORDOK = false;
	}

	/** Check if security system is used
	 */
	public static boolean isSecurityActive() {
		return instance.m_isActive;
	}

	/** Set system usage of security
	 */
	public static void setSecurityActive(boolean isActive) {
		instance.m_isActive = isActive;
	}
	

	/** Set a flag telling if a license key was specified.
	 */
	public static void setKeySpecified(boolean keySpecified) {
		instance.m_keySpecified = keySpecified;
	}

	/** Get the password
	 */
	public static String getPw() {
		return instance.m_password;
	}

	/** Get the license server host name (or ip number).
	 */
	public static String getLicenseServer() {
		return instance.m_serverip;
	}
	
	/** Get the license server port number.
	 */
	public static int getLicenseServerPort() {
		return instance.m_serverport;
	}

	/** Set use password when logon to Editors
	 */
	public static void setUsePW(boolean usePW) {
		instance.m_usePW = usePW;
		pASSWORDOK = false;
	}

	/** Get use of password 
	 */
	public static boolean getUsePW() {
		return instance.m_usePW;
	}

	/** Get status of password,true/false 
	 */
	public static boolean isPassOK() {
		return pASSWORDOK;
	}

	/** Set status of password 
	 */
	public static void setPassOK(boolean pw) {
		pASSWORDOK = pw;
	}
	
	/** Reset the pass ok flag.
	 */
	public static void resetPassOK() {
		pASSWORDOK = false;
	}


	/** Check if a license key was specified and verified.
	 */
	public static boolean isKeySpecified() {
		return instance.m_keySpecified;
	}
	
	/** Reset everything. Delete the license file.
	 */
	public static void reset() {
		File licenseFile = License.getLicenseFile(false);
		// The license is reloaded only when the file was deleted. load() then copies the template
		// again.
		if (licenseFile.delete()) {
			License.resetPassOK();
			License.load();
		} else {
			LOGGER.warn("Failed to delete " + licenseFile);
		}
	}
	
	/** Is the key just the default temporary MAK license key?
	 * @return true if it is, false otherwise.
	 */
	public static boolean isTemporaryKey() {
		// True when the last key check ran with the BIGMAK address.
		if (instance != null && BIGMAK.equals(instance.m_ip)) return true;
		else return false;
	}
	
	/** Set the date of the latest notification.
	 * @param date The date when the notification was sent.
	 */
    public static void setNotificationDate(Date date) {
        if (instance != null) instance.m_notificationDate = date;
    }
    
    /** Get the date of the latest notification.
     * @return The notification date.
     */
    public static Date getLicenseNotificationDate() {
        if (instance != null) return instance.m_notificationDate;
        else return null;
    }
	
	/** Initialize a new license object.
	 */
	public static void init() {
		// Starts from defaults without reading mak.dat. The static password flag is left as it
		// was.
		instance = new License();
		strenc = instance.new Crypt();
	}
}
