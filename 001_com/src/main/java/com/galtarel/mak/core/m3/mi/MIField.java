/*
 * Describes an MI field in one of two roles. Instances from the five-argument constructor are
 * layout entries: a field enum with fixed 1-based positions and no value map. Instances from the
 * other constructors are field records: they own three layouts and a value map, write the map into
 * AddField or GetField requests through createTransaction, and refill it from a response with
 * parse. Most getters tell the roles apart by whether m_values is null, reading the map for
 * records and the constructor values for layout entries.
 */
package com.galtarel.mak.core.m3.mi;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a field in a MI-record. A field may be an input record field, that is used
 * for adding program fields, or a output record field, that is used for receiving the
 * value of a field for a specific program.
 */
public final class MIField extends AbstractMITransaction {

  public static final String OUTPUT = "O";
  public static final String INPUT = "I";

  private MIFields m_field;
  /** From position, 1-based */
  private int m_from;
  /** To position, 1-based and inclusive */
  private int m_to;
  private FieldType m_fieldType;
  private boolean m_isMandatory;

  /**
   * Null for layout entries; for records it holds values keyed by field enum, filled by the
   * constructor arguments, the setters and parse.
   */
  private Map<MIFields, String> m_values;
  private Set<MIField> m_addInputRecord;
  private Set<MIField> m_getOutputRecord;
  private Set<MIField> m_getInputRecord;

  public MIField(final String programName, final String transactionName, final String fieldName,
      final String layoutType) {
    this();

    m_values.put(MIFields.MINM, programName);
    m_values.put(MIFields.TRNM, transactionName);
    m_values.put(MIFields.TRTP, layoutType);
    m_values.put(MIFields.FLNM, fieldName);
  }

  /**
   * Does not call this(), so layouts and the value map stay null; this also stops the no-arg
   * constructor's nested entries from building layouts of their own.
   */
  public MIField(final MIFields field, final int from, final int to, final FieldType fieldType,
      final boolean mandatory) {
    m_field = field;
    m_from = from;
    m_to = to;
    m_fieldType = fieldType;
    m_isMandatory = mandatory;
  }

  public MIField() {
    m_addInputRecord = new LinkedHashSet<>();
    // Entries are added in position order and LinkedHashSet keeps that order, so createTransaction
    // writes each value at its own position.
    m_addInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.TRNM, 26, 40, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.TRTP, 41, 41, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.FLNM, 42, 51, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.FLDS, 52, 111, FieldType.A, false));
    m_addInputRecord.add(new MIField(MIFields.TXT1, 112, 124, FieldType.A, false));
    m_addInputRecord.add(new MIField(MIFields.FRPO, 125, 127, FieldType.N, true));
    m_addInputRecord.add(new MIField(MIFields.TOPO, 128, 130, FieldType.N, true));
    m_addInputRecord.add(new MIField(MIFields.LENG, 131, 133, FieldType.N, true));
    m_addInputRecord.add(new MIField(MIFields.TYPE, 134, 134, FieldType.A, true));
    m_addInputRecord.add(new MIField(MIFields.MAND, 135, 135, FieldType.A, false));

    m_getInputRecord = new LinkedHashSet<>();
    m_getInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
    m_getInputRecord.add(new MIField(MIFields.TRNM, 26, 40, FieldType.A, true));
    m_getInputRecord.add(new MIField(MIFields.TRTP, 41, 41, FieldType.A, true));
    m_getInputRecord.add(new MIField(MIFields.FLNM, 42, 51, FieldType.A, true));

    // all fields from the input record plus some
    m_getOutputRecord = new LinkedHashSet<>();
    // Reuses the add layout entries for positions 16 to 135, then appends registration and change
    // data at 136 to 170.
    for (MIField field : m_addInputRecord) {
      m_getOutputRecord.add(field);
    }

    m_getOutputRecord.add(new MIField(MIFields.RGDT, 136, 143, FieldType.D, false));
    m_getOutputRecord.add(new MIField(MIFields.RGTM, 144, 149, FieldType.N, false));
    m_getOutputRecord.add(new MIField(MIFields.LMDT, 150, 157, FieldType.D, false));
    m_getOutputRecord.add(new MIField(MIFields.CHNO, 158, 160, FieldType.N, false));
    m_getOutputRecord.add(new MIField(MIFields.CHID, 161, 170, FieldType.A, false));

    m_values = new HashMap<>();
  }

  /** Get the name of the field enumeration. This is used for input fields */
  public MIFields getField() {
    // Only layout entries have an enum, so records throw here.
    if (m_field == null) {
      throw new UnsupportedOperationException();
    }
    return m_field;
  }

  /** Get the actual name of the field */
  public String getName() {
    // Records return the stored FLNM value, which may be null; layout entries return the enum
    // name.
    if (m_values != null) {
      return m_values.get(MIFields.FLNM);
    } else {
      return m_field.name();
    }
  }

  public int getFrom() {
    // A record with FRPO set returns it parsed as an int; otherwise m_from, which the record
    // constructors leave at 0.
    if (m_values != null && m_values.get(MIFields.FRPO) != null) {
      return Integer.parseInt(m_values.get(MIFields.FRPO));
    } else {
      return m_from;
    }
  }

  public int getTo() {
    if (m_values != null && m_values.get(MIFields.TOPO) != null) {
      return Integer.parseInt(m_values.get(MIFields.TOPO));
    } else {
      return m_to;
    }
  }

  public FieldType getFieldType() {
    if (m_values != null) {
      // TYPE must hold A, D or N; Enum.valueOf throws on null or any other value.
      return FieldType.valueOf(m_values.get(MIFields.TYPE));
    } else {
      return m_fieldType;
    }
  }

  public int getLength() {
    return getTo() - getFrom() + 1;
  }


  public boolean isMandatory() {
    if (m_values != null) {
      String value = m_values.get(MIFields.MAND);
      // Only the exact string "1" counts as mandatory; setMandatory stores "" for false.
      if (value != null && "1".equals(value)) {
        return true;
      } else {
        return false;
      }
    } else {
      return m_isMandatory;
    }
  }

  public void setMandatory(final boolean mandatoryValue) {
    // Does nothing on a layout entry, whose flag stays as the constructor set it.
    if (m_values != null) {
      if (mandatoryValue) {
        m_values.put(MIFields.MAND, "1");
      } else {
        m_values.put(MIFields.MAND, "");
      }
      m_isMandatory = mandatoryValue;
    }
  }

  /** Parses a fixed-width response record into the field values */
  public void parse(final String repResponse) {
    // Only records own an output layout; layout entries throw, with their field name as the
    // message.
    if (m_getOutputRecord == null) {
      throw new UnsupportedOperationException(getName());
    }

    for (MIField field : m_getOutputRecord) {
      // Converts 1-based inclusive positions to substring's 0-based end-exclusive range, e.g. 16
      // to 25 becomes substring(15, 25); a response shorter than 170 characters throws
      // StringIndexOutOfBoundsException, and trimming drops the padding.
      m_values.put(field.getField(), handleQuotationMarks(repResponse.substring(
          field.getFrom() - 1, field.getTo()).trim()));
    }
  }

  @Override
  public String toString() {
    return m_values.toString();
  }

  public String toGetTransaction() {
    return createTransaction("GetField", m_getInputRecord, m_values);
  }

  public String toAddTransaction() {
    return createTransaction("AddField", m_addInputRecord, m_values);
  }

  public void setFrom(final int from) {
    // LENG is recomputed from both positions on each call; if TOPO is not yet in the map, getTo
    // falls back to m_to. After setFrom(5) and setTo(12), LENG is "8".
    m_values.put(MIFields.FRPO, from + "");
    updateLength();
  }

  private void updateLength() {
    m_values.put(MIFields.LENG, "" + getLength());
  }

  public void setTo(final int to) {
    m_values.put(MIFields.TOPO, to + "");
    updateLength();
  }

  public void setFieldType(final FieldType fieldType) {
    // Stores the enum name so getFieldType can read it back with valueOf.
    m_values.put(MIFields.TYPE, fieldType.name());
  }

  public String getDescription() {
    return m_values.get(MIFields.FLDS);
  }

  public String getValue(final MIFields field) {
    return m_values.get(field);
  }

  public void setDescription(final String description) {
    m_values.put(MIFields.FLDS, description);
  }

  public String getTextID() {
    return m_values.get(MIFields.TXT1);
  }
}
