/*
 * Declares three data type constants: String, Decimal and Date.
 */
package com.galtarel.mak.core.model.datastructure;

public enum DSType {
    String, Decimal, Date;
}
