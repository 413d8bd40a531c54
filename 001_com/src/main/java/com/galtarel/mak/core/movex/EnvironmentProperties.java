package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Describes a Movex environment
 */
public final class EnvironmentProperties implements MAKProperties
{
    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(EnvironmentProperties.class);

    /**
     * Srever address (desired to be hostname not ip if possible)
     */
    private static final String SERVER_ADDRESS = "server_address"; //$NON-NLS-1$;

    /**
     * Server Port
     */
    private static final String SERVER_PORT = "server_port"; //$NON-NLS-1$;

    /**
     * Path, root folder
     */
    private static final String SERVER_ROOT_PATH = "server_root_path"; //$NON-NLS-1$;

    /**
     * The version is not read or written by load/store and is only set through setVersion.
     */
    private String m_version;

    private String m_serverAddress;

    /**
     * Cached result of the address lookup. Null or "" means it has not been resolved yet.
     */
    private String m_serverIP;

    /**
     * -1 means no port, and isValidEnvironment() rejects any port that is not positive.
     */
    private int m_serverPort;

    private IPath m_serverRootPath;

    /** Storage key for the environment properties, calculated using server address and port */
    private String m_id;
    
    /**
     * Constructs a new environment properties instance
     */
    public EnvironmentProperties()
    {
        // Starts from the same empty state that clear() gives: empty strings, port -1 and an empty
        // root path.
        clear();
    }
    
    /**
     * Construct a new instance and copies the properties of the input
     * 
     * @param copy a EnvironmentProperties instance to copy proeprties from
     */
    public EnvironmentProperties(EnvironmentProperties copy)
    {
       // Only address, port and root path are copied. The id and IP stay null, so getId() and
       // getServerIP() compute them again on first use. The version stays null.
       m_serverAddress = copy.getServerAddress();
       m_serverPort = copy.getServerPort();
       m_serverRootPath = copy.getServerRootPath();
    }
 
    /**
     * @return Address
     */
    public String getServerAddress()
    {
        return m_serverAddress;
    }

    /**
     * @return IP address of host
     */
    public String getServerIP()
    {
        // The address is resolved only when no IP is cached. setServerAddress() clears the cache
        // so a new address is looked up again.
        if (m_serverIP == null || m_serverIP.length() < 1)
        {
            try
            {
                InetAddress addr = InetAddress.getByName(m_serverAddress);
                // Might want to use getCanonicalHostName.
                m_serverIP = addr.getHostAddress();
            }
            catch (UnknownHostException e)
            {
                // On a failed lookup the error is logged and the empty cached value is returned.
                // The next call tries the lookup again.
                LOGGER.error(new StringBuilder("Failed to lookup IP for '").append( //$NON-NLS-1$
                        m_serverAddress).append("'").toString(), e); //$NON-NLS-1$
            }
        }
        return m_serverIP;
    }

    /**
     * @return Returns the rootPath.
     */
    public IPath getServerRootPath()
    {
        return m_serverRootPath;
    }

    /**
     * @return Returns the serverPort.
     */
    public int getServerPort()
    {
        return m_serverPort;
    }

    /**
     * @param address
     *            The hostname, host address is use if argument is IP
     */
    public void setServerAddress(String address)
    {
        m_serverAddress = address;
        // The cached IP and key both come from the address, so both are reset.
        m_serverIP = ""; //$NON-NLS-1$
        m_id = null;
    }

    /**
     * @param rootPath
     *            The rootPath to set.
     */
    public void setRootPath(String rootPath)
    {
        // A blank root becomes an empty Path. Any other root gets a trailing separator, so
        // "C:/env" becomes "C:/env/".
        if (rootPath.trim().length() < 1)
        {
            m_serverRootPath = new Path(""); //$NON-NLS-1$
        }
        else
        {
            m_serverRootPath = new Path(rootPath).addTrailingSeparator();
        }
    }
 
    /**
     * @param port
     *            The serverPort to set.
     */
    public void setServerPort(int port)
    {
        // The port is part of the storage key, so the cached key is cleared.
        m_serverPort = port;
        m_id = null;
    }

    /**
     * Checks if properties contain values for a valid environment
     * 
     * TODO This method doesn't check that the path contain envroot.properties
     * 
     * @return boolean true if address, port and an existing root path are set
     */
    public boolean isValidEnvironment()
    {
        boolean value = false;

        // All three must hold: a non-empty address, a positive port, and a root path that exists
        // on the local file system.
        if (m_serverAddress.length() > 0)
        {
            if (m_serverPort > 0)
            {
                if ((m_serverRootPath != null)
                        && (m_serverRootPath.toFile().exists()))
                {
                    value = true;

                }
            }
        }
        return value;
    }

    @Override
    public void load(PropertyStore storage)
    {
        // Goes through the setter so the cached IP and key are reset for the loaded address.
        setServerAddress(storage.get(SERVER_ADDRESS, "")); //$NON-NLS-1$;
        // A missing port loads as -1. A stored value that is not numeric makes Integer.parseInt
        // throw out of load().
        m_serverPort = Integer.parseInt(storage.get(SERVER_PORT, "-1")); //$NON-NLS-1$;
        m_serverRootPath = storage.getPath(SERVER_ROOT_PATH);

    }

    @Override
    public void store(PropertyStore storage)
    {
        try
        {
            storage.set(SERVER_ADDRESS, m_serverAddress);
            storage.set(SERVER_PORT, Integer.toString(m_serverPort));
            storage.setPath(SERVER_ROOT_PATH, m_serverRootPath);
            storage.store();
        }
        catch (MAKException e)
        {
            // A store failure is logged and not rethrown, so callers cannot tell it failed.
            LOGGER.error("Failed to store environemnt properties", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns a Environment key (used to store and retrieve Environment Properties and 
     * its Configurations, calculated  using Environment address and port
     * Note that this key is part of environmant properties and the Environment Properties name
     * will not be included in the storage key calculation 
     * @return String Storage key for this Environment
     */
    public String getId()
    {
        // Cached until the address or port changes. For example, address "mxhost" and port 6000
        // give "MXHOST;6000".
        if (m_id == null)
        {
            m_id = new StringBuffer(m_serverAddress)
            .append(";") //$NON-NLS-1$
            .append(m_serverPort)
            .toString()
            .toUpperCase();
        }
        return m_id; 
    }

    /**
     * Returns the version number
     * 
     * @return String
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * Sets the version number for these environment properties
     * 
     * @param version
     */
    public void setVersion(String version)
    {
        m_version = version;
    }
    
    public void clear()
    {
        // The key is set to "" rather than null, so getId() returns "" until setServerAddress or
        // setServerPort clears it.
        m_id = ""; //$NON-NLS-1$
        m_serverAddress = ""; //$NON-NLS-1$
        m_serverIP = ""; //$NON-NLS-1$
        m_serverPort = -1;
        m_serverRootPath = new Path(""); //$NON-NLS-1$
        m_version = ""; //$NON-NLS-1$
    }

    public String dump()
    {
        StringBuffer tmp = new StringBuffer("\r\nENVIRONMENT DESCRIPTION\r\n"); //$NON-NLS-1$
        tmp.append("Address:").append(m_serverAddress).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("IP:").append(m_serverIP).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Port:").append(m_serverPort).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Path:").append(m_serverRootPath).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("Version:").append(m_version).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        tmp.append("ID:").append(m_id).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return tmp.toString();
    }
}
