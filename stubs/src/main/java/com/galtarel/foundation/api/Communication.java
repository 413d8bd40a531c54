package com.galtarel.foundation.api;

import com.galtarel.foundation.api.entity.Supervisor;

import java.io.IOException;

/**
 * Stand-in for the Communication interface of the M3 Foundation API client (a separate product that cannot be had
 * here). Only what MAK calls: a connection to an M3 BE server that hands out its {@link Supervisor}.
 */
public interface Communication {

	/**
	 * @return the supervisor of the connected server
	 * @throws IOException when the server cannot be reached or refuses the request
	 */
	Supervisor getSupervisor() throws IOException;
}
