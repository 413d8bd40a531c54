package com.galtarel.mak.core.model;

import com.galtarel.mak.util.MAKException;

/**
 * An interface for locking entities.
 * 
 */
public interface Lockable {
    /**
     * Locks the entity for exclusive deployment rights.
     * 
     * @throws MAKException Thrown is unable to lock entity.
     */
    public void lock() throws MAKException;
    
    
    /**
     * Unlocks the entity for exclusive deployment rights.
     * 
     * @throws MAKException Thrown if unable to unlock entity.
     */
    public void unlock() throws MAKException;
}
