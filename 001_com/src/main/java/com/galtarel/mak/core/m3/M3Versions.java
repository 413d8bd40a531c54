package com.galtarel.mak.core.m3;

/**
 * The M3 versions MAK supports, each with the factory that creates its systems.
 */
public final class M3Versions {

    /**
     * The order is oldest version first, as listFactories promises and supportedVersions prints.
     */
    private static final M3VersionFactory[] FACTORIES = new M3VersionFactory[] {
	new M3Version1243Factory(),
	new M3Version1250Factory(),
	new M3Version1310Factory(),
	new M3Version1401Factory(),
	new M3Version1412Factory(),
	new M3Version1420Factory(),
	new M3Version1510Factory() };

    private M3Versions() {
    }

    /**
     * @return the factories of the supported versions, oldest version first
     */
    public static M3VersionFactory[] listFactories() {
	// The array is cloned so callers cannot reorder the shared one; the factories themselves are
	// shared.
	return FACTORIES.clone();
    }

    /**
     * @return the supported versions, comma separated (e.g. "12.4.3, 12.5.0, ...")
     */
    public static String supportedVersions() {
	StringBuilder versions = new StringBuilder();
	for (M3VersionFactory factory : FACTORIES) {
	    if (versions.length() > 0) {
		versions.append(", ");
	    }
	    versions.append(factory.getVersion());
	}
	return versions.toString();
    }
}
