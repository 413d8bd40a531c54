/*
 * Bit-flag constants for UI object kinds, meant to be combined with OR and tested with AND.
 */
package com.galtarel.mak.ui.model;

/**
 * Constants for MAK ui objects.
 */
public final class MAKUICst {
    /**
     * Do not allow instances.
     */
    private MAKUICst() {
    }

    /**
     * Static fields initialise in textual order, so each 1 << bitIndex++ takes the next bit:
     * PROJECT_SIMPLE is 2, PROJECT_JAVA 4, and so on up to ENTITY_LNG at 16384. Moving or
     * inserting a line shifts every later value.
     */
    private static int bitIndex = 1;

    public static final int PROJECT = 0x1;

    public static final int PROJECT_SIMPLE = 1 << bitIndex++;;

    public static final int PROJECT_JAVA = 1 << bitIndex++;;

    /** An arbitrary local defined folder. */
    public static final int LOCAL_FOLDER = 1 << bitIndex++;

    /** An arbitrary local defined entity. */
    public static final int LOCAL_ENTITY = 1 << bitIndex++;

    public static final int COMPONENT = 1 << bitIndex++;

    public static final int ENTITY_CONTAINER = 1 << bitIndex++;
    public static final int ENTITY = 1 << bitIndex++;

    public static final int ENTITY_PGM = 1 << bitIndex++;
    public static final int ENTITY_DS = 1 << bitIndex++;
    public static final int ENTITY_OUT = 1 << bitIndex++;
    public static final int ENTITY_DB = 1 << bitIndex++;
    public static final int ENTITY_VD = 1 << bitIndex++;
    public static final int ENTITY_FH = 1 << bitIndex++;
    public static final int ENTITY_LNG = 1 << bitIndex++;

    /**
     * The seven entity-type bits, 256 through 16384, combined give 32512.
     */
    public static final int ENTITIES_SUMMARY = ENTITY_PGM | ENTITY_DS | ENTITY_OUT | ENTITY_DB | ENTITY_VD | ENTITY_FH | ENTITY_LNG;

}
