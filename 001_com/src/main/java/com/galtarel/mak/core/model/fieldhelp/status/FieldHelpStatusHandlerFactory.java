package com.galtarel.mak.core.model.fieldhelp.status;

import com.galtarel.mak.core.movex.MovexSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory to get fieldhelp status handler object.
 * 
 */
public final class FieldHelpStatusHandlerFactory
{
	/**
	 * Handlers are keyed by environment ID. Systems sharing an ID share one handler, along with
	 * its cached schema and table flag.
	 */
	private static final Map<String, FieldHelpStatusHandler> HANDLERS = new HashMap<String, FieldHelpStatusHandler>();

	private FieldHelpStatusHandlerFactory()
	{
		super();
	}

	/**
	 * Get the status handler for this system.
	 * 
	 * @param m3System
	 *            the system to which the fieldhelp belong.
	 * @return the handler.
	 */
	public static FieldHelpStatusHandler get(MovexSystem m3System)
	{
		FieldHelpStatusHandler handler = HANDLERS.get(m3System.getEnvironmentProperties().getId());

		// The first call for an ID creates the handler, and later calls reuse it.
		if (handler == null)
		{
			handler = new DBFieldHelpStatusHandler(m3System);
			HANDLERS.put(m3System.getEnvironmentProperties().getId(), handler);
		}

		return handler;
	}
}
