package com.galtarel.mak.core.movex;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;

/**
 * Provides a class representing the mApps 14.02 server implementation.
 */
public final class MovexSystem1420 extends AbstractMovexSystem13XX
{
    /** Version of the mApps 14.02 */
    public static final String VERSION = "1420";

    /**
     * Constructor for MovexSystem1420 class
     * 
     * @exception UnsupportedJavaVersionException
     * 
     */
    public MovexSystem1420()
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
