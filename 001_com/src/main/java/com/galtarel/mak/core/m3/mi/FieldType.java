package com.galtarel.mak.core.m3.mi;

/**
 * List of types for a MI-field. Used when adding MI-fields.
 */
public enum FieldType {
  /** Alphanumeric, A */
  A,
  /** Date, D */
  D,
  /** Numeric, N */
  N
}
