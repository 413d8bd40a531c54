/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.galtarel.mak.core.actionlog;

public class ActionLogComponent
{
}
