/*
 * Fetches a URL's contents on its own thread through HTTPUtil and a credentials provider, keeping
 * the text for getContent. run and getContent hold the same lock, so a getContent call made while
 * the fetch runs waits for it to finish. Before run starts, getContent returns the empty string.
 */
package com.galtarel.mak.core.m3.foundation;

import com.galtarel.mak.core.http.HTTPUtil;
import com.galtarel.mak.core.http.MAKCredentialsProvider;

import java.net.URL;

import org.apache.log4j.Logger;

public final class RequestThread extends Thread {
	private static final Logger LOGGER = Logger.getLogger(RequestThread.class);
	private final URL m_url;
	private String m_content;
	private final Object m_lock = new Object();
	private MAKCredentialsProvider m_credentialsProvider;
	
	public RequestThread(URL url, MAKCredentialsProvider aCreatentialProvider){
		this.m_url = url;
		m_content = "";
		this.m_credentialsProvider = aCreatentialProvider;
	}
	
	public void run(){
		synchronized (m_lock) {
			m_content = HTTPUtil.getContentsFromURL(m_url, m_credentialsProvider);
			if(LOGGER.isDebugEnabled()){
				// The full response is logged only at debug level.
				LOGGER.debug("RESPONSE FROM MAK DEBUG SERVER:\n" + m_content);
			}
		}
	}
	
	public String getContent(){
		synchronized (m_lock) {
			return m_content;
		}
	}
}
