/*
 * Holds a debug user's deactivate URL and the user name read from that URL's "p2" query parameter,
 * which is null when absent. A malformed URL string is rethrown as MAKException, with the string
 * in the message.
 */
package com.galtarel.mak.core.m3.foundation;

import com.galtarel.mak.core.http.HTTPUtil;
import com.galtarel.mak.util.MAKException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class DebugUser {
	private final URL m_deactivateURL;
	private final String m_user;
	
	public DebugUser(String deactivateURL) throws MAKException {
		try{
			m_deactivateURL = new URL(deactivateURL);
			Map queryValues = HTTPUtil.getQSParametersFromURL(m_deactivateURL);
			m_user = (String)queryValues.get("p2");
		}catch(MalformedURLException e){
			throw new MAKException("Could not parse debug user from " + deactivateURL, e);
		}
	}
	
	public String getUserName(){
		return m_user;
	}
	
	public URL getDeactivateURL(){
		return m_deactivateURL;
	}
	

	public String toString(){
		return m_user;
	}
}
