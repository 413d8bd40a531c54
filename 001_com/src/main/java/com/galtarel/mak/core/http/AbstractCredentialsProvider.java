package com.galtarel.mak.core.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Class that implements a credentials provider that caches credentials locally.
 *
 */
public abstract class AbstractCredentialsProvider implements MAKCredentialsProvider {

    /**
     * The credentials to reuse when getting files from URLs.
     */
    private static final Map CREDENTIALS = new HashMap();

    /**
     * @see com.galtarel.mak.core.http.MAKCredentialsProvider#getCachedCredentials(java.lang.String, int)
     */
    public final UsernamePasswordCredentials getCachedCredentials(final String host, final int port) {
        // Keys are "host:port", so a lookup only hits when host and port match what addToCache
        // stored. A port of -1 is its own key, "host:-1". Returns null when nothing is cached.
        return (UsernamePasswordCredentials)
            CREDENTIALS.get(new StringBuffer(host).append(":").append(port).toString());
    }

    /**
     * Store credentials in the cache under the given host and port.
     * @param host The host the credentials belong to.
     * @param port The port the credentials belong to.
     * @param credentials The credentials to cache.
     */
    protected final void addToCache(final String host, final int port,
            final UsernamePasswordCredentials credentials) {
        // The map is static, so an entry is visible to every subclass and instance. A later put
        // for the same host and port replaces it.
        CREDENTIALS.put(new StringBuffer(host).append(":").append(port).toString(), credentials);
    }

    /**
     * @see com.galtarel.mak.core.http.MAKCredentialsProvider#getCredentialsFromUser(java.lang.String, int)
     */
    public abstract UsernamePasswordCredentials getCredentialsFromUser(final String host, final int port);
}
