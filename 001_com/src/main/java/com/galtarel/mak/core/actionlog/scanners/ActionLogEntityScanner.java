package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

/**
 * Interface selecting files for different action log entities
 */
public interface ActionLogEntityScanner {
	/**
	 * If the ActionLog entry is handled by this parser, a new entity will
	 * be created and the entry moved to it.
	 * 
	 * @param log			The action log that the entity should belong to.
	 * @param entityMap		A map with already generated entities.
	 * @param entry			The action log entry.
	 * @return True if the action log entry was handled.
	 * @throws MAKException
	 */
	public boolean parseToEntity(ActionLog log, Map<String, ActionLogEntity> entityMap, ActionLogEntry entry) throws MAKException;
}
