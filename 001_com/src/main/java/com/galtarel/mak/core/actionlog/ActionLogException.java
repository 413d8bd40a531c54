package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.util.MAKException;

/**
 * This class represents an exception during action log processing.
 *
 */
public final class ActionLogException extends MAKException {

    /**
     * Fixed serial version, declared public.
     */
    public static final long serialVersionUID = 1L;

    /**
     * A MAKException subtype, so handlers catching MAKException also catch it.
     */
    public ActionLogException(String msg) {
        super(msg);
    }

    public ActionLogException(String msg, Throwable e) {
        super(msg, e);
    }

}
