package com.galtarel.mak.core.m3.classpath;

/**
 * Interface that defines something that can be cached locally
 */
public interface Cachable {

    /**
     * Copies a component to the local cache
     */
    void cache();
}
