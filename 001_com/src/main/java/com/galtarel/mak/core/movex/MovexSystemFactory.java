package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.m3.M3VersionFactory;
import com.galtarel.mak.core.m3.M3Versions;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.util.MAKException;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Creates the {@link MovexSystem} of the M3 version installed under an environment's root path.
 */
public final class MovexSystemFactory
{
    private static final Logger LOGGER = Logger.getLogger(MovexSystemFactory.class);

    private MovexSystemFactory()
    {
    }

    /**
     * Creates and initialises the system of the supported version found under the root path of the environment
     * (&lt;root&gt;/MVX/&lt;version&gt;). When the root path holds more than one version, the version set in the
     * environment properties is taken, or else the version the configuration's class path refers to
     * (MVX/&lt;version&gt;/...), or else the oldest one that could be set up.
     * 
     * @param ep the environment (root path, server, version)
     * @param cp the configuration (class path)
     * @param uiSites the UI sites of the environment, null for none
     * @return the initialised system
     * @throws MAKException if no supported version is found or the system could not be initialised
     */
    public static MovexSystem newMovexSystem(EnvironmentProperties ep, ConfigurationProperties cp, MovexUISiteList uiSites)
        throws MAKException
    {
        // the configuration belongs to this environment (its id, and the project's, is <environment id>;<name>)
        cp.setEnvironmentId(ep.getId());
        String version = ep.getVersion();
        // An empty version counts as not set, so the system is then chosen by class path.
        boolean versionSet = (version != null) && (version.length() > 0);
        MovexSystem first = null;
        MAKException failure = null;
        M3VersionFactory[] factories = M3Versions.listFactories();
        for (int i = 0; i < factories.length; i++)
        {
            MovexSystem system;
            try
            {
                system = factories[i].create(ep, cp, uiSites);
            }
            catch (MAKException e)
            {
                LOGGER.debug("No " + factories[i].getVersion() + " system under " + ep.getServerRootPath(), e);
                // Only the first failure is kept, to be rethrown if no system is returned.
                failure = (failure == null) ? e : failure;
                continue;
            }
            if (system == null)
            {
                // A null system is skipped without recording a failure.
                continue;
            }
            if (versionSet ? version.equals(system.getVersion()) : isInClassPath(system.getVersion(), cp.getClassPath()))
            {
                return system;
            }
            // The first created system that did not match is the fallback, used only when no
            // version is set.
            first = (first == null) ? system : first;
        }
        if ((first != null) && !versionSet)
        {
            return first;
        }
        // A set version with no match ends here with the first failure if there is one, else the
        // unsupported-system exception.
        if (failure != null)
        {
            throw failure;
        }
        throw new UnsupportedMovexSystemException("Found no M3 system of version " + (versionSet ? version : M3Versions.supportedVersions())
            + " under " + ep.getServerRootPath());
    }

    private static boolean isInClassPath(String version, String classPath)
    {
        // The version must be a whole segment after the MVX segment: with 15.1, "MVX/15.1/lib"
        // matches, "MVX/15.10" does not. Pattern.quote keeps the dot literal.
        return (classPath != null)
            && Pattern.compile("(^|[\\\\/;:])" + MovexCst.MVX + "[\\\\/]" + Pattern.quote(version) + "([\\\\/;:]|$)").matcher(classPath).find();
    }
}
