/*
 * Lazily creates a single FileLockManager on the first call and returns that same instance on
 * every later call.
 */
package com.galtarel.mak.core.lock;

public final class LockManagerFactory {
    
    private static LockManager instance;

    private LockManagerFactory() {
    }
    
    public static LockManager getInstance() {
        if (instance == null) {
            instance = new FileLockManager();
        }
        return instance;
    }
}
