package com.galtarel.mak.core.m3.foundation.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Base class for {@link HTMLResultHandler} implementations. Reads the
 * response into a string and passes it to the handler for parsing.
 */
public abstract class AbstractHTMLResultHandler implements HTMLResultHandler {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractHTMLResultHandler.class);

	/**
	 * Parses the http response in the handler
	 * @param handler the handler to parse the data
	 * @param is the input stream to parse
	 */
	protected final void parseResponse(HTMLResultHandler handler, InputStream is) {
		// The handler gets an empty string on a read error instead of an exception.
		handler.parseHTML(responseToString(is));
	}

	/**
	 * Closes the {@link InputStream} after reading it; returns an empty
	 * string on a read error.
	 * 
	 * @param in response stream
	 * @return response string
	 */
	private static String responseToString(InputStream in) {
		ByteArrayOutputStream out = null;
		try {
			StringBuffer res = new StringBuffer("");
			// A null stream gives an empty string and no exception.
			if (in != null) {
				out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int l;
				// Reads in 8 KB chunks until read() returns -1 at end of stream.
				while ((l = in.read(buf)) > 0)
					out.write(buf, 0, l);
				in.close();
				// Bytes are decoded with the platform default charset, not a charset named in the
				// response.
				res.append(out.toString());
				out.close();
			}
			return res.toString();
		} catch (IOException e) {
			LOGGER.error("Error while parsing http response to string", e);
			return "";
		} finally {
			// Also closes the buffer when an IOException skipped the close above; a null buffer is
			// ignored.
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * @see com.galtarel.mak.core.m3.foundation.http.HTMLResultHandler#parseHTML(java.lang.String)
	 */
	public abstract void parseHTML(String html);

}
