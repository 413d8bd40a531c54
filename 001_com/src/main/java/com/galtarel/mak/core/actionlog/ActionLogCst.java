package com.galtarel.mak.core.actionlog;

/**
 * This class contains constants used in relation to the
 * action log and action log entries.
 *
 */
public final class ActionLogCst
{
    /**
     * Action log or action log entry state.
     */
    public static final String STATUS_ENABLED = "enabled";

    /**
     * Action log or action lof entry state.
     */
    public static final String STATUS_REMOVED = "removed";

    /**
     * The development state of an action log.
     */
    public static final String MAKSTATUS_DEVELOPMENT = "development";

    /**
     * The test state of an action log.
     */
    public static final String MAKSTATUS_TEST = "test";

    /**
     * The approved state of an action log.
     */
    public static final String MAKSTATUS_APPROVED = "approved";

    /**
     * The rejected state of an action log.
     */
    public static final String MAKSTATUS_REJECTED = "rejected";

    /**
     * The created state of an action log.
     */
    public static final String MAKSTATUS_CREATED = "created";

    /**
     * The exported state of an action log.
     */
    public static final String MAKSTATUS_EXPORTED = "exported";

    /**
     * The removed state of an action log.
     */
    public static final String MAKSTATUS_REMOVED = "removed";

    /**
     * Action log ID prefix for archived action logs.
     */
    public static final String ARCHIVE = "archive";

    /**
     * Action log ID prefix for new action logs.
     */
    public static final String NEW = "new";

    /**
     * All action log states.
     */
    public static final String [] ALL_STATUSES = {
        MAKSTATUS_CREATED,
        MAKSTATUS_DEVELOPMENT,
        MAKSTATUS_TEST,
        MAKSTATUS_APPROVED,
        MAKSTATUS_REJECTED,
        MAKSTATUS_EXPORTED,
        MAKSTATUS_REMOVED,
    };

    /**
     * Defines the maximum length of an action log id.
     */
    public static final int ID_MAXLENGTH = 14;

    /**
     * STATUS_REMOVED and MAKSTATUS_REMOVED share the value "removed", so the string alone does not
     * tell an entry status from a log status.
     */
    private ActionLogCst () {
        // No instances of this class should be created.
    }
}
