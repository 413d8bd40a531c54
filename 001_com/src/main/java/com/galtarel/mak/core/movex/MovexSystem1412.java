package com.galtarel.mak.core.movex;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

/**
 * Provides a class representing the mApps 14.01.2 server implementation.
 */
public final class MovexSystem1412 extends AbstractMovexSystem13XX
{
    /** Version of the mApps 14.01.2 */
    public static final String VERSION = "1412";

    /**
     * Constructor for MovexSystem1412 class
     * 
     * @exception UnsupportedJavaVersionException
     * 
     */
    public MovexSystem1412()
            throws UnsupportedJavaVersionException
    {
        super();
    }

    /**
     * @see com.galtarel.mak.core.movex.MovexSystem#getVersion()
     */
    public String getVersion()
    {
        return VERSION;
    }

    /**
     * New projects for this version default to compliance level 1.6, unlike 13.1, which uses 1.4.
     */
    public String getDefaultJavaCompliance()
    {
        return "1.6";
    }
    
    /** {@inheritDoc} */
    public IPath getLanguageEnvFixPath(IPath movexPath) throws MAKException
    {
        // Language fixes for this version resolve to the MNE environment fix path.
        return getMNEEnvFixPath(movexPath);
    }
}
