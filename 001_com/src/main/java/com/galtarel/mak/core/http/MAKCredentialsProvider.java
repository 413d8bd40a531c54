package com.galtarel.mak.core.http;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Class that handles retrieval of credentials.
 *
 */
public interface MAKCredentialsProvider {

    /**
     * @param host
     * @param port
     * @return cached credentials or null
     */
    UsernamePasswordCredentials getCachedCredentials(final String host, final int port);
    
    /**
     * @param host
     * @param port
     * @return credentials (e. g. using GUI)
     */
    UsernamePasswordCredentials getCredentialsFromUser(final String host, final int port);
}
