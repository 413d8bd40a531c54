package com.galtarel.mak.core.movex;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

/**
 * Provides a class representing the mApps 13.1 server implementation.
 */
public final class MovexSystem1310 extends AbstractMovexSystem13XX
{
    /** Version of the mApps 13.1 */
    public static final String VERSION = "1310";

    /**
     * Constructor for MovexSystem1310 class
     * 
     * @exception UnsupportedJavaVersionException
     * 
     */
    public MovexSystem1310()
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
     * New projects for this version default to compliance level 1.4. The 14.x systems in this
     * package use 1.6 instead.
     */
    public String getDefaultJavaCompliance()
    {
        return "1.4";
    }
    
    /** {@inheritDoc} */
    public IPath getLanguageEnvFixPath(IPath movexPath) throws MAKException
    {
        // Language fixes for this version resolve to the MNE environment fix path.
        return getMNEEnvFixPath(movexPath);
    }
}
