package com.galtarel.mak.core.model.language.status;

import com.galtarel.mak.core.movex.MovexSystem;

import java.util.HashMap;
import java.util.Map;

/** Factory for getting the language status handler for a M3 system. */
public final class LanguageStatusHandlerFactory {

    /**
     * Handlers are keyed by environment id. Each one keeps its schema and table-created state for
     * its system.
     */
    private static final Map<String, LanguageStatusHandler> HANDLERS =
        new HashMap<String, LanguageStatusHandler>();

    /** Private constructor to prevent instantiation. */
    private LanguageStatusHandlerFactory() {
        // Not to be instantiated
    }

    /** Get the handler for a M3 system. */
    public static LanguageStatusHandler get(MovexSystem m3System) {
        LanguageStatusHandler handler =
            HANDLERS.get(m3System.getEnvironmentProperties().getId());
        if (handler == null) {
            handler = new DBLanguageStatusHandler(m3System);
            // The handler is cached, so later calls for the same environment id get this same
            // instance.
            HANDLERS.put(m3System.getEnvironmentProperties().getId(), handler);
        }
        return handler;
    }
}
