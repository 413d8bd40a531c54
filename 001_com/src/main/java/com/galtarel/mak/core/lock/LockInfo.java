package com.galtarel.mak.core.lock;

import java.util.Observer;

/**
 * Read-only view of a lock. In the file implementation the getters taking update reread the file
 * only when its timestamp has changed. isLocked checks whether the file exists and ignores who
 * owns it. Observers are told when lock() writes or unlock() deletes the file.
 */
public interface LockInfo {

    /**
     * Tells is the entity locked in Movex by someone.
     * 
     * @return <code>true</code> if locked by anyone
     */
    public boolean isLocked();
    
    /**
     * Tells is the entity locked by current user.
     * 
     * @return true if lock owner is same as system user
     */
    public boolean isLockedByCurrentUser();
    
    /**
     * Tells is the entity locked by some user.
     * 
     * @param username name of the user who locked
     * @return true if lock owner is name given as parameter
     */
    public boolean isLockedBy(String username);

    /**
     * Get the user who locked this entity
     * 
     * @return name of the lock owner
     */
    public String getUser();
    
    /**
     * Get the user who locked this entity
     * 
     * @param update
     *            - update lock info before returning
     * @return name of the lock owner
     */
    public String getUser(boolean update);

    /**
     * Get the IP address where this entity was locked from
     * 
     * @return IP address as string
     */
    public String getIP();

    /**
     * Get the IP address where this entity was locked from
     * 
     * @param update
     *            - update field before returning
     * @return IP address as string
     */
    public String getIP(boolean update);

    /**
     * Get the date when this entity was locked
     * 
     * @return date as string
     */
    public String getCreated();

    /**
     * Get the date when this entity was locked
     * 
     * @param update
     *            - update field before returning
     * @return date as string
     */
    public String getCreated(boolean update);

    /**
     * Get entity name of the locked object
     * 
     * @return program name, table name etc.
     */
    public String getEntityName();

    /**
     * Get component name of the locked object
     * 
     * @return component name
     */
    public String getComponent();

    /**
     * Get object type e.g. Program, Table, Index, MWS, MI, API...
     * 
     * @return type of object as string
     */
    public String getEntityType();

    /**
     * Adds the observer to the set of observers for this object.
     * 
     * @param observer
     */
    public void addLockStateChangeObserver(Observer observer);

    /**
     * Removes the observer from the set of observers for this object.
     * 
     * @param observer
     */
    public void removeLockStateChangeObserver(Observer observer);

    /**
     * Removes all observers from the set of observers for this object.
     */
    public void removeObservers();

    /**
     * Get Action Number related to the lock
     */
    public String getActionNumber();

    /**
     * Get Action Number related to the lock
     * 
     * @param update
     *            - update lock info before returning
     */
    public String getActionNumber(boolean update);
}
