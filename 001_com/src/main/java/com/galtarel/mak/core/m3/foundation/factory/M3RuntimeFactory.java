package com.galtarel.mak.core.m3.foundation.factory;

import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.api.M3APIRuntime;
import com.galtarel.mak.core.m3.foundation.http.M3HTTPRuntime;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem1243;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the runtime that talks to an M3 BE server, from the M3 versions installed under its root path:
 * 12.4.3 servers are reached through the server view (HTTP), later ones through the Foundation API. The
 * returned handler tries its runtimes in that order and keeps the first that answers.
 */
public final class M3RuntimeFactory {

	private M3RuntimeFactory() {
	}

	/**
	 * @param rootPath the M3 root path (holding MVX/&lt;version&gt;)
	 * @param address the server address
	 * @param port the server port
	 * @param credentialsProvider asked for the user and password the server requires
	 * @return the runtime: the Foundation API runtime if the root path holds a version later than 12.4.3, the
	 *         server view runtime if it holds 12.4.3, both if it holds both or none
	 */
	public static M3Runtime getRuntime(String rootPath, String address, int port, MAKCredentialsProvider credentialsProvider) {
		File mvxFolder = new File(rootPath, MovexCst.MVX);
		// list returns null when the MVX folder is missing or not a directory.
		String[] versions = mvxFolder.list();
		boolean http = new File(mvxFolder, MovexSystem1243.VERSION).isDirectory();
		// Any entry besides the 12.4.3 folder counts as a later version. [12.4.3] gives HTTP only,
		// [12.4.3, 13.1.0] gives both, and an empty or missing folder gives neither.
		boolean api = (versions != null) && (versions.length > (http ? 1 : 0));

		List<M3Runtime> runtimes = new ArrayList<M3Runtime>();
		// When neither is detected, both runtimes are added.
		if (api || !http) {
			runtimes.add(new M3APIRuntime(address, port, credentialsProvider));
		}
		if (http || !api) {
			runtimes.add(new M3HTTPRuntime(address, port, credentialsProvider));
		}
		// The API runtime, when present, always comes first, so the handler tries it before the
		// server view.
		return new M3RuntimeHandler(runtimes.toArray(new M3Runtime[runtimes.size()]));
	}
}
