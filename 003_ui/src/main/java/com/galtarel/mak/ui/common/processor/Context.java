package com.galtarel.mak.ui.common.processor;

/**
 * Variables shared by the instructions of a processor.
 */
public interface Context {
    /**
     * Checks if the specified key is present. Returns true if such key is
     * present in the context, nor false otherwise.
     *
     * @param key
     *
     * @return If key exists in the context, true. Otherwise false
     */
    boolean has(String key);

    /**
     * Returns the value associated to the specified key, if present. If no
     * value was associated to the given key, function returns null.
     *
     * @param key
     *
     * @return If key not found NULL else value associated to key
     */
    Object get(String key);

    /**
     * Put key and value into this {@link Context}.
     *
     * @param key If NULL it will not be added
     * @param value If NULL it will be added as a key with a dummy value
     */
    void put(String key, Object value);

    /**
     * Put key and value into this {@link Context}.
     *
     * @param key If NULL it will not be added
     */
    void put(String key);
}
