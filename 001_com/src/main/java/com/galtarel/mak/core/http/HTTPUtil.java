package com.galtarel.mak.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for HTTP related utility methods.
 *
 */
@SuppressWarnings("deprecation")
public final class HTTPUtil {
    /**
     * The credentials of the HTTP files to load.
     */
    protected static final Map CREDENTIALS = new Hashtable();

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(HTTPUtil.class);
    
    /**
     * Prevent HTTPUtil from being instantiated.
     */
    private HTTPUtil() {
    }

    /**
     * Get contents from a URL.
     * @param url The URL.
     * @param credentialsProvider The credentials that will be used for the request, if any.
     * @return The contents of the URL as a string.
     */
    public static String getContentsFromURL(final URL url, final MAKCredentialsProvider credentialsProvider) {
        return getContentsFromURL(url, null, credentialsProvider);
    }

    /**
     * Get contents from a URL.
     * @param url The URL.
     * @param query An array of name/value pairs to add to the query string as parameters.
     * @param credentialsProvider The credentials that will be used for the request, if any.
     * @return The contents of the URL as a string.
     */
    public static String getContentsFromURL(final URL url, final NameValuePair[] query,
        final MAKCredentialsProvider credentialsProvider) {
        
        // getContents never returns null. On an I/O failure the status stays -1 and the text is
        // empty, and that status is then logged below.
        HTTPResponse response = getContents(url, query, credentialsProvider);
        
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            LOGGER.error("Could not get contents from URL=" + url.toString() + "\n" //$NON-NLS-1$//$NON-NLS-2$
                + "Status code:" + response.getStatusCode() + "\n" //$NON-NLS-1$//$NON-NLS-1$
                + response.getText());
        }
        // The body is returned even for non-200 statuses, so callers get the error text or an
        // empty string rather than an exception.
        return response.getText();
    }
    
    /**
     * Get contents from a URL.
     * @param url The URL.
     * @return The contents of the URL.
     */
    private static HTTPResponse getContents(final URL url, 
        final NameValuePair[] query, final MAKCredentialsProvider credentialsProvider) {
        
        int rc = -1;
        String text = ""; //$NON-NLS-1$
        HttpMethod method = null;
        
        try {
            HttpClient client = new HttpClient();

            // A new client is built per call, so this provider applies to this request only.
            client.getParams().setParameter(CredentialsProvider.PROVIDER, credentialsProvider);

            method = new GetMethod(url.toString());
            
            // Lets the method answer authentication challenges itself instead of handing the
            // challenge back to the caller.
            method.setDoAuthentication(true);

            if (query != null && query.length > 0) {
                // This replaces any query string that came with the URL rather than adding to it.
                method.setQueryString(query);
            }
            
            rc = client.executeMethod(method);
            // The body must be read here, before releaseConnection in the finally block, because
            // releasing the connection discards the unread stream.
            text = responseToString(method.getResponseBodyAsStream());
        } catch (IOException e) {
            LOGGER.error("Failed to get http contents from " + url, e); //$NON-NLS-1$
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
            
            method = null;
        }
        
        return new HTTPResponse(rc, text);
    }
    
    /**
     * Read text from an input stream 
     * @param in The input stream.
     * @return The contents as a string.
     */
    private static String responseToString(final InputStream in) {
        StringBuffer response = new StringBuffer(""); //$NON-NLS-1$
        
        if (in != null) {
            ByteArrayOutputStream out = null;
            
            try {
                byte[] buffer = new byte[8192]; 
                out = new ByteArrayOutputStream();
                int len;
                
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
    
                in.close();
                // Decodes with the platform default charset. Text is appended only after the whole
                // stream is read, so a read failure yields an empty string, not a partial body.
                response.append(out.toString());
                out.close();
            } catch (IOException e) {
                LOGGER.error("Failed to read text from input stream", e); //$NON-NLS-1$
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        
        return response.toString();
    }

    /**
     * Wrapper class for HTTP response objects.
     */
    private static class HTTPResponse {
        /**
         * The HTTP status code.
         */
        private int m_rc;
        
        /**
         * The contents of the response.
         */
        private String m_content;
        
        /**
         * Create a new HTTP response wrapper object.
         * @param rc The HTTP status code.
         * @param content The contents of the response.
         */
        HTTPResponse(final int rc, final String content) {
            m_rc = rc;
            m_content = content;
        }
        
        /**
         * Get the HTTP status code.
         * @return The HTTP status code.
         */
        public int getStatusCode() {
            return m_rc;
        }
    
        /**
         * Get the HTTP response body
         * @return The HTTP response body.
         */
        public String getText() {
            return m_content;
        }
    }

    /**
     * Get a map of a URL's query string parameters.
     * @param url The URL with query string parameters.
     * @return A map of query string parameters.
     */
    public static Map getQSParametersFromURL(final URL url) {
        Map result = new HashMap();
        String qs = url.getQuery();

        if (qs == null) {
            return result;
        }

        String[] nvs = qs.split("&"); //$NON-NLS-1$
        String[] nv;
        
        for (int i = 0; i < nvs.length; i++) {
            nv = nvs[i].split("="); //$NON-NLS-1$
            
            if (nv.length > 1) {
                // Values are not URL-decoded. A later duplicate name overwrites an earlier one,
                // "a=b=c" stores "b" for "a", and a bare "flag" maps to "".
                result.put(nv[0], nv[1]);
            } else {
                result.put(nv[0], ""); //$NON-NLS-1$
            }
        }
        
        return result;
    }

    /**
     * Remove HTML tags from a string.
     * @param html The HTML text.
     * @return a well-formatted string
     */
    public static String removeTags(final String html) {
        String tmp;
        // end is the first ">" in the whole string, not the first one after start.
        int start = html.indexOf("<");
        int end = html.indexOf(">");
        if (start >= 0) {
            tmp = html.substring(0, start);
            tmp = tmp.trim();
            if (tmp.length() > 0) {
                tmp = "\n" + tmp;
            }
            // For example, "<b>Hi</b> there" gives "\nHithere": text before a tag gets a leading
            // newline, while text after the last tag is only trimmed. If a ">" comes before the
            // first "<", as in "a>b<c", nothing from that "<" on is kept, giving "\na>b".
            if (end > start) {
                tmp += removeTags(html.substring(end + 1));
            }
        } else {
            tmp = html.trim();
        }
        return tmp;
    }

    /**
     * Store credentials for a host.
     * @param host The host the credentials belong to.
     * @param creds The credentials to store.
     */
    public static void putCredentials(final String host, final Credentials creds) {
        // Keyed by host only, without a port, unlike the "host:port" keys in
        // AbstractCredentialsProvider.
        CREDENTIALS.put(host, creds);
    }

    /**
     * URL-encode the query string parameters of a URL.
     * @param urlString The URL to encode.
     * @return The encoded URL, or the original string if encoding failed.
     */
    public static String encode(final String urlString) {
        try {
            URL url = new URL(urlString);

            // Only protocol, host, port, path and query are rebuilt. User info and any "#fragment"
            // are not carried over.
            StringBuffer result = new StringBuffer(url.getProtocol()).append("://") //$NON-NLS-1$
                .append(url.getHost());

            // a URL without an explicit port reports -1
            if (url.getPort() != -1) {
                result.append(":").append(url.getPort()); //$NON-NLS-1$
            }

            result.append(url.getPath());

            String qs = url.getQuery();

            if (qs != null) {
                result.append("?"); //$NON-NLS-1$

                String[] pairs = qs.split("&"); //$NON-NLS-1$

                for (int i = 0; i < pairs.length; i++) {
                    if (i > 0) {
                        result.append("&"); //$NON-NLS-1$
                    }

                    // Each pair is encoded even if it is already encoded, so "%20" becomes
                    // "%2520".
                    result.append(encodeNameValuePair(pairs[i]));
                }
            }

            return result.toString();
        } catch (MalformedURLException e) {
            LOGGER.error("Failed to encode URL string: " + urlString, e); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Failed to encode URL string: " + urlString, e); //$NON-NLS-1$
        }

        // Reached only after one of the checked exceptions above was logged. The input is then
        // returned unchanged.
        return urlString;
    }

    /**
     * URL-encode the name and value of a "name=value" pair.
     * @param str The name/value pair.
     * @return The encoded name/value pair.
     * @throws UnsupportedEncodingException If the encoding is not supported.
     */
    private static String encodeNameValuePair(final String str) throws UnsupportedEncodingException {
        String result = ""; //$NON-NLS-1$
        // Only the first two "=" pieces survive. "a=b=c" becomes "a=b", "a" becomes "a=", and the
        // empty pair from "&&" becomes "=".
        String[] pair = str.split("="); //$NON-NLS-1$

        if (pair.length > 0) {
            result += encodeValue(pair[0]) + "="; //$NON-NLS-1$
        }

        if (pair.length > 1) {
            result += encodeValue(pair[1]);
        }

        return result;
    }

    /**
     * URL-encode a value using UTF-8.
     * @param value The value to encode.
     * @return The encoded value.
     * @throws UnsupportedEncodingException If the encoding is not supported.
     */
    private static String encodeValue(final String value) throws UnsupportedEncodingException {
        // URLEncoder turns a space into "+", not "%20".
        return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
    }
}
