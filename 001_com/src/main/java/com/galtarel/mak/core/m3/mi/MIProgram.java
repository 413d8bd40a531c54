/*
 * Models an MI program record: the no-arg constructor sets up the add, get and output layouts and
 * an empty value map. The setters and parse fill the map, and the to...Transaction methods turn it
 * into fixed-width AddProgram, GetProgram or LstTransactions requests through createTransaction.
 * Values are keyed by field enum, and parsed responses overwrite existing keys.
 */
package com.galtarel.mak.core.m3.mi;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MIProgram extends AbstractMITransaction {

  private Map<MIFields, String> m_values;

  private Set<MIField> m_addInputRecord;
  private Set<MIField> m_getOutputRecord;
  private Set<MIField> m_getInputRecord;

  public MIProgram(final String programName) {
    this();
    m_values.put(MIFields.MINM, programName);
  }

  public MIProgram() {
    m_addInputRecord = new LinkedHashSet<>();
    m_addInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.OBNM, 26, 55, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.MIDS, 56, 115, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.TXT1, 116, 128, FieldType.N, false));
    m_addInputRecord.add(new MIField(MIFields.TXT2, 129, 141, FieldType.N, false));
    m_addInputRecord.add(new MIField(MIFields.RGDT, 142, 149, FieldType.N, false));
    m_addInputRecord.add(new MIField(MIFields.RGTM, 150, 155, FieldType.N, false));
    m_addInputRecord.add(new MIField(MIFields.VERS, 156, 159, FieldType.A, false));

    m_getInputRecord = new LinkedHashSet<>();
    // GetProgram and LstTransactions both send only the program name at positions 16 to 25.
    m_getInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));

    m_getOutputRecord = new LinkedHashSet<>();
    // The response repeats the add layout at 16 to 159 and appends change data at 160 to 180.
    for (MIField field : m_addInputRecord) {
      m_getOutputRecord.add(field);
    }

    m_getOutputRecord.add(new MIField(MIFields.LMDT, 160, 167, FieldType.D, false));
    m_getOutputRecord.add(new MIField(MIFields.CHNO, 168, 170, FieldType.N, false));
    m_getOutputRecord.add(new MIField(MIFields.CHID, 171, 180, FieldType.A, false));

    m_values = new HashMap<>();
  }

  public void parse(final String repResponse) {
    for (MIField field : m_getOutputRecord) {
      // Same 1-based inclusive to substring conversion as in MIField, e.g. OBNM 26 to 55 is
      // substring(25, 55); a response shorter than 180 characters throws
      // StringIndexOutOfBoundsException.
      m_values.put(field.getField(), handleQuotationMarks(repResponse.substring(
          field.getFrom() - 1, field.getTo()).trim()));
    }
  }

  public String toAddTransaction() {
    return createTransaction("AddProgram", m_addInputRecord, m_values);
  }

  public String toGetTransaction() {
    return createTransaction("GetProgram", m_getInputRecord, m_values);
  }

  public String toListTransTransaction() {
    return createTransaction("LstTransactions", m_getInputRecord, m_values);
  }

  @Override
  public String toString() {
    return m_values.toString();
  }

  public String getName() {
    return m_values.get(MIFields.MINM);
  }

  public Map<MIFields, String> getFields() {
    // Returns the map itself, not a copy, so changes by callers alter what the transactions send.
    return m_values;
  }

  public String getLeadingTextID() {
    return m_values.get(MIFields.TXT1);
  }

  public String getTrailingTextID() {
    return m_values.get(MIFields.TXT2);
  }

  public String getValue(final MIFields field) {
    return m_values.get(field);
  }

  /**
   * A null value is kept and later written as blanks by createTransaction.
   */
  public void set(final MIFields field, final String value) {
    m_values.put(field, value);
  }


}
