/*
 * MAKException subtype that carries only a message and an optional cause, set through its two
 * constructors.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.util.MAKException;

public class UnsupportedMovexSystemException extends MAKException
{

    static final long serialVersionUID = 0L;

    public UnsupportedMovexSystemException(String msg)
    {
        super(msg);
    }

    public UnsupportedMovexSystemException(String msg, Throwable thowable)
    {
        super(msg, thowable);
    }
}
