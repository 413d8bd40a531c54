package com.galtarel.mak.core.m3.mi;

/**
 * List of all fields used for program records in an MI-program; a level two field. List is the same
 * for input/output layout. Used when adding programs.
 */
public enum MIFields {
  /**
   * Constant names are also returned by MIField.getName for layout descriptors.
   */
  MINM, // program name
  OBNM, // program type
  MIDS, // program description
  TXT1, // leading text id
  TXT2, // trailing text id
  RGDT, // registered date (YYYYMMDD)
  RGTM, // registered time (HHMMSS)
  VERS, // version
  LMDT, // changed date YYYYMMDD
  CHNO, // change no
  CHID, // changed by
  /** Transaction name */
  TRNM, TRDS, // transaction description
  STAT, // status
  PRFI, // program for layout input
  PRFO, // program for layout output
  SIMU, // program will support simulation
  /** Layout type: S for Output layout, R for Input layout */
  TRTP, FLNM, // field name
  FLDS, // field description
  FRPO, // from position
  TOPO, // to position
  LENG, // length of field
  TYPE, // type of input field
  MAND, // mandatory
  TXID, // text id
  TXVR, TXTP, TX60;

}
