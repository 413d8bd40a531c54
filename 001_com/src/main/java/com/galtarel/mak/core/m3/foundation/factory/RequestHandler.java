/*
 * A request object receives its target runtime through setRuntime, then run() executes the request
 * against it.
 */
package com.galtarel.mak.core.m3.foundation.factory;

import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.util.MAKException;

public interface RequestHandler {

	public void setRuntime(M3Runtime runtime);
	
	public void run() throws MAKException;
}
