/*
 * Shared matching step for the scanners: a subclass decides whether an entry is its type, builds a
 * candidate entity and resolves the entry's real file. All entries of one entity end up on a
 * single map instance keyed by entity id.
 */
package com.galtarel.mak.core.actionlog.scanners;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

/**
 * Base scanner.
 */
public abstract class AbstractScanner implements ActionLogEntityScanner {
	protected MovexSystem m_movexSystem;
	
	public AbstractScanner(MovexSystem system) {
		super();
		m_movexSystem = system;
	}

	final public boolean parseToEntity(ActionLog log, Map<String, ActionLogEntity> entityMap, ActionLogEntry entry) throws MAKException {
		if (isMatchingEntry(entry)) {
			ActionLogEntity tmp = getEntity(entry);
			// A candidate is built for every match, but an entity already in the map under the
			// same id is reused so entries collect on it.
			ActionLogEntity entity = entityMap.get(tmp.getId());
			if (entity == null) {
				entity = tmp;
				entityMap.put(entity.getId(), entity);
			}
			entity.setActionLog(log);
			M3File outputPath = getRealPath(entry);
			// With no real path the entry is not attached and false is returned, though the entity
			// stays in the map.
			if (outputPath != null) {
				entry.setRealPath(outputPath);
				entity.addEntry(outputPath.getPath(), entry);
				return true;
			}
		}
		return false;
	}
	
	protected abstract boolean isMatchingEntry(ActionLogEntry entry);
	
	protected abstract ActionLogEntity getEntity(ActionLogEntry entry);
	
	protected abstract M3File getRealPath(ActionLogEntry entry) throws MAKException;
}
