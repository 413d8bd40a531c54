package com.galtarel.mak.core.m3.foundation;

import com.galtarel.foundation.api.entity.Subsystem;
import com.galtarel.mak.core.http.HTTPUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class DebugSubsystem {
	private String m_user;
	private String m_subSystem;
	private String m_configuration;	
	private URL m_shutdownURL;
	private URL m_remoteURL;
	
	public DebugSubsystem(String name, String shutdown, String remote) throws MalformedURLException{
		m_subSystem = name;
		// The first six characters are dropped without checking the prefix. "Sub:D:CFG:USR" gives
		// CFG and USR. Any other count of tokens leaves the name, configuration and user null,
		// which makes hasValidConfiguration false.
		String[] tokens = name.substring("Sub:D:".length()).split(":");
		
		if(tokens.length==2){
			m_configuration = tokens[0];
			m_user = tokens[1];
		}else{
			m_subSystem = null;
			m_configuration = null;
			m_user = null;
		}
		
		// "&delay=0&shutdown=Shutdown" is appended after encoding, so the given URL is expected to
		// already carry a query.
		m_shutdownURL = new URL(buildShutdownURL(HTTPUtil.encode(shutdown)));
		m_remoteURL = new URL(HTTPUtil.encode(remote));	
	}
	
	public DebugSubsystem(Subsystem subSystem, String srcPath) throws MalformedURLException{
		// The key's system configuration must contain a colon. Otherwise, reading the second part
		// throws ArrayIndexOutOfBoundsException.
		String[] subKeyParts = subSystem.getSubsKey().getSysConf().split(":");
		m_configuration = subKeyParts[0];
		m_user = subKeyParts[1];
		m_subSystem = subSystem.toString();
		m_remoteURL = new URL(HTTPUtil.encode("http://127.0.0.1/debug?addr=" + subSystem.getAddress()
				+ "&port=" + subSystem.getPort() + "&dbgPort=" + subSystem.getDebugPort() + "&srcPath=" + srcPath));
	}
	
	private String buildShutdownURL(String url){
		return url + "&delay=0&shutdown=Shutdown";
	}
	
	public String getConfiguration(){
		return m_configuration;
	}
	
	public String getUser(){
		return m_user;
	}
	
	public String getName(){
		return m_subSystem;
	}
	
	public URL getRemoteURL(int port) throws MalformedURLException{
		return new URL(m_remoteURL.getProtocol() + "://" + m_remoteURL.getHost() + ":" + port 
				+ m_remoteURL.getPath() + "?" + m_remoteURL.getQuery());
	}
	
	public URL getShutdownURL(){
		return m_shutdownURL;
	}
	
	/**
	 * True only when the user name appears in srcPath after its first character. A srcPath that
	 * starts with the user name, or one that lacks it, gives false.
	 */
	public boolean isSandboxSupported(){
		Map params = HTTPUtil.getQSParametersFromURL(m_remoteURL);
		String srcPath = (String)params.get("srcPath");
		if (srcPath!=null && m_user!=null && srcPath.indexOf(m_user)>0) return true;
		else return false;
	}
	
	public String toString(){
		return m_subSystem;
	}
	
	public boolean hasValidConfiguration(){
		if(m_configuration != null){
			return true;
		}
		return false;
	}
}
