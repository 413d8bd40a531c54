package com.galtarel.mak.core.m3.mi;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to hold data about, and perform GetInformation (getX) transactions against the repository.
 * 
 */
public final class MITransaction extends AbstractMITransaction {

	private Map<MIFields, String> m_values;
	private Set<MIField> m_addInputRecord;
	private Set<MIField> m_getOutputRecord;
	private Set<MIField> m_getInputRecord;
	private Set<MIField> m_lstFieldsInputRecord;

	/**
	 * Constructor for MITransaction
	 * @param programName The ID of the program
	 * @param transactionName The transaction name
	 */
	public MITransaction(String programName, String transactionName) {
		this();

		m_values.put(MIFields.MINM, programName);
		m_values.put(MIFields.TRNM, transactionName);
	}
	
	/**
	 * Constructor for MITransaction
	 */
	public MITransaction() {
		m_addInputRecord = new LinkedHashSet<MIField>();
		// The add record fills columns 16..137 with no gaps. Each field starts one past the
		// previous end.
		m_addInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
		m_addInputRecord.add(new MIField(MIFields.TRNM, 26, 40, FieldType.A, true));
		m_addInputRecord.add(new MIField(MIFields.TRDS, 41, 100, FieldType.A, true));
		m_addInputRecord.add(new MIField(MIFields.TXT1, 101, 113, FieldType.N, false));
		m_addInputRecord.add(new MIField(MIFields.TXT2, 114, 126, FieldType.N, false));
		m_addInputRecord.add(new MIField(MIFields.VERS, 127, 130, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.STAT, 131, 132, FieldType.N, false));
		m_addInputRecord.add(new MIField(MIFields.PRFI, 133, 134, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.PRFO, 135, 136, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.SIMU, 137, 137, FieldType.A, false));
		
		m_getInputRecord = new LinkedHashSet<MIField>();
		m_getInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
		m_getInputRecord.add(new MIField(MIFields.TRNM, 26, 40, FieldType.A, true));
		
		m_getOutputRecord = new LinkedHashSet<MIField>();
		// GetTransaction output reuses the same MIField instances as the add record. It then
		// appends the registration and change fields from 138 on.
		for (MIField field : m_addInputRecord) {
			m_getOutputRecord.add(field);
		}
		// This date field spans 138..145, which is 8 characters.
		m_getOutputRecord.add(new MIField(MIFields.RGDT, 138, 145, FieldType.D, false));
		m_getOutputRecord.add(new MIField(MIFields.RGTM, 146, 151, FieldType.N, false));
		m_getOutputRecord.add(new MIField(MIFields.LMDT, 152, 159, FieldType.D, false));
		m_getOutputRecord.add(new MIField(MIFields.CHNO, 160, 162, FieldType.N, false));
		m_getOutputRecord.add(new MIField(MIFields.CHID, 163, 172, FieldType.A, false));

		m_lstFieldsInputRecord = new LinkedHashSet<MIField>();
		m_lstFieldsInputRecord.add(new MIField(MIFields.MINM, 16, 25, FieldType.A, true));
		m_lstFieldsInputRecord.add(new MIField(MIFields.TRNM, 26, 40, FieldType.A, true));
		m_lstFieldsInputRecord.add(new MIField(MIFields.TRTP, 41, 41, FieldType.A, true));
		
		m_values = new HashMap<MIFields, String>();
	}

	public String toGetTransaction() {
		return createTransaction("GetTransaction", m_getInputRecord, m_values);
	}

	public String toAddTransaction() {
		return createTransaction("AddTransaction", m_addInputRecord, m_values);
	}

	/**
	 * Parse the given repository response (as returned by the MvxSock API)
	 * to populate the MITransaction object with the values from the response. <br>
	 * It is assumend that the repResponse contains a GetTransaction response. No tests are done in order to
	 * verify that it is the case.
	 * 
	 * @param repResponse Repository response
	 */
	public void parse(String repResponse) {
		for (MIField field : m_getOutputRecord) {
			m_values.put(field.getField(), 
					handleQuotationMarks(repResponse.substring(field.getFrom()-1, field.getTo()).trim()));
		}
	}

	/**
	 * Returns a string representation of the field values of the MITransaction element.
	 * 
	 * @return The field values as a string
	 */
	@Override
	public String toString() {
		return m_values.toString();
	}

	public String getName() {
		return m_values.get(MIFields.TRNM);
	}

	public String toListFieldsTransaction(LayoutType layoutType) {
		// The layout type is stored in m_values and stays set on this object after the call.
		m_values.put(MIFields.TRTP, layoutType.name());
		return createTransaction("LstFields", m_lstFieldsInputRecord, m_values);
	}

	/**
	 * This text ID is what MIRepository.listText takes. An empty or "0" ID there gives an empty
	 * list.
	 */
	public String getLeadingTextID() {
		return m_values.get(MIFields.TXT1);
	}

	public String getTrailingTextID() {
		return m_values.get(MIFields.TXT2);
	}

	public String getValue(MIFields field) {
		return m_values.get(field);
	}

	public void set(MIFields field, String value) {
		m_values.put(field, value);
	}
	
	/**
	 * Returns the program name related to the transaction
	 * @return Program name
	 */
	public String getProgramName() {
		return getValue(MIFields.MINM);
	}

}
