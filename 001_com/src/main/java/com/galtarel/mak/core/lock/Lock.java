package com.galtarel.mak.core.lock;

import com.galtarel.mak.util.MAKException;

/**
 * In the file implementation, lock() does nothing if the current user already holds the lock.
 */
public interface Lock extends LockInfo {

	/**
	 * Attempt to lock entity
	 * 
	 * Will fail if already locked by another user.
	 * 
	 * @throws MAKException
	 *             if failed to lock
	 */
	public void lock() throws MAKException;

	/**
	 * Unlocks this entity.
	 */
	public void unlock();

	/**
	 * Set action number for this lock
	 * 
	 * Will set it only if locked by current user.
	 * 
	 * @param actionNumber
	 * @throws MAKException
	 *             if failed to write action number
	 */
	public void setActionNumber(String actionNumber) throws MAKException;

}
