/*
 * Stores the runtime given to setRuntime in m_runtime, where a subclass's run() can reach it.
 * run() itself is left to each subclass.
 */
package com.galtarel.mak.core.m3.foundation.factory;

import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.util.MAKException;

public abstract class AbstractRequestHandler implements RequestHandler {

	protected M3Runtime m_runtime; 
	
	@Override
	public final void setRuntime(M3Runtime runtime) {
		this.m_runtime = runtime;
	}

	@Override
	public abstract void run() throws MAKException;

}
