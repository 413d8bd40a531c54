/*
 * Builds the fixed-width request strings for MI transactions from an ordered field layout and a
 * value map, and turns double quotes in text into apostrophes.
 */
package com.galtarel.mak.core.m3.mi;

import java.util.Map;
import java.util.Set;

public abstract class AbstractMITransaction {

  protected final String createTransaction(final String transaction, final Set<MIField> record,
      final Map<MIFields, String> values) {
    // builds a fixed-width record: transaction name padded to 15, then each field padded to its length
    Object[] valueArray = new String[record.size() + 1];
    valueArray[0] = transaction;
    int i = 1;
    // "%1$-15s" left-aligns the transaction name in 15 columns, which is why every layout starts
    // at position 16; a longer name is not cut.
    StringBuffer formatString = new StringBuffer("%").append(i).append("$-15s");
    for (MIField field : record) {
      String value = values.get(field.getField());
      if (value == null) {
        value = "";
      } else if (value.length() > field.getLength()) {
        value = value.substring(0, field.getLength());
      }
      valueArray[i] = handleQuotationMarks(value);
      i++;
      formatString.append("%").append(i).append("$-").append(field.getLength()).append("s");
    }
    return String.format(formatString.toString(), valueArray);
  }

  protected final String handleQuotationMarks(final String text) {
    // Doubled quotes are replaced first so each pair becomes one apostrophe, e.g. a""b"c gives
    // a'b'c.
    return text.replaceAll("\"\"", "\'").replaceAll("\"", "\'");
  }

}
