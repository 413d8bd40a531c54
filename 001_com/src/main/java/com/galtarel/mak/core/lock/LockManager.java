package com.galtarel.mak.core.lock;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

/**
 * One implementation is FileLockManager, which caches locks per system and returns the same
 * instance for the same lock file. The string findMatching also accepts "Language" locks whose
 * entity name merely contains the given name.
 */
public interface LockManager {

    /**
     * Get lock for some specific entity. 
     * 
     * If lock is not in cache it will be created.
     * If lock is already in cache it will be returned.
     * 
     * @param system
     * @param type
     * @param component
     * @param qualifiedName
     * @return <code>Lock</code>
     * @throws MAKException 
     */
    public Lock getLockFor(MovexSystem system, String type, String component, String qualifiedName) throws MAKException;

    /**
     * Get locks from specific system
     * @param system to get locks from
     * @return all locks that were found
     */
    public Lock[] getLocks(MovexSystem system);

    /**
     * Find locks whose type and component contain the given values and whose
     * entity name equals the given name.
     * 
     * @param system
     * @param entityType 
     * @param component
     * @param filter
     */
    public Lock[] findMatching(MovexSystem system, String entityType, String component, String filter);
    
    /**
     * Find locks matching provided criteria, filtering entity names by
     * <code>entityFilter</code>.
     * 
     * @param system - MovexSystem to get locks from
     * @param entityType - entity types array e.g. String["XSQ","EKX"]  
     * @param component - component name, compared ignoring case
     * @param entityFilter - entity name    
     */
    public Lock[] findMatching(MovexSystem system, String[] entityType, String component, String entityFilter);

}
