package com.galtarel.mak.core.m3.mi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to hold data about, and perform AddText and LstText transactions against the repository.
 *
 */
public final class MIText extends AbstractMITransaction {

	
	private Map<MIFields, String> m_values;
	private Set<MIField> m_addInputRecord;
	private Set<MIField> m_lstInputRecord;
	private Set<MIField> m_lstOutputRecord;

	/**
	 * The ordinal is sent as the TXTP digit: Pre as "0", Post as "1".
	 */
	public enum TextType {
		Pre(0), Post(1);
		
		private int m_value;
		
		private TextType(int value) {
			this.m_value = value;
		}
		
		public int value() {
			return this.m_value;
		}
	}
	
	/**
	 * Constructor for MIText
	 * @param textID The ID of the text
	 */
	public MIText(String textID) {
		this();

		m_values.put(MIFields.TXID, textID);
		m_values.put(MIFields.TXVR, "");
	}
	
	/**
	 * Constructor for MIText
	 */
	public MIText() {
		m_addInputRecord = new LinkedHashSet<MIField>();
		// From/to are 1-based and inclusive, as parse() shows with substring(from-1, to). For
		// example, TX60 at 53..112 is 60 characters.
		m_addInputRecord.add(new MIField(MIFields.TXTP, 16, 16, FieldType.N, false));
		m_addInputRecord.add(new MIField(MIFields.MINM, 17, 26, FieldType.A, true));
		m_addInputRecord.add(new MIField(MIFields.TRNM, 27, 41, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.TRTP, 42, 42, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.FLNM, 43, 52, FieldType.A, false));
		m_addInputRecord.add(new MIField(MIFields.TX60, 53, 112, FieldType.A, false));
		
		m_lstInputRecord = new LinkedHashSet<MIField>();
		// These two fields are the only input LstText needs. The TXID constructor fills both, with
		// TXVR always empty.
		m_lstInputRecord.add(new MIField(MIFields.TXID, 16, 28, FieldType.N, true));
		m_lstInputRecord.add(new MIField(MIFields.TXVR, 29, 38, FieldType.A, true));
		m_lstOutputRecord = new LinkedHashSet<MIField>();
		// The reply text sits at 16..75, so each response must be at least 75 characters long, or
		// substring throws.
		m_lstOutputRecord.add(new MIField(MIFields.TX60, 16, 75, FieldType.A, false));
		
		
		// The map is created last. The TXID constructor fills it only after this() returns.
		m_values = new HashMap<MIFields, String>();
	}

	/**
	 *  Formats the object to a LstText transaction format string.
	 *  
	 * @return A string representation of the imbeded MIText object in a format suitable for requesting information from a
	 * repository using the LstText transaction.
	 */
	public String toListTransaction() {
		return createTransaction("LstText", m_lstInputRecord, m_values);
	}

	public String toAddTransaction() {
		return createTransaction("AddText", m_addInputRecord, m_values);
	}

	/**
	 * Parse the given repository response (as returned by the MvxSock API)
	 * to populate the MIText object with the values from the response. <br>
	 * It is assumend that the repResponse contains a LstText response. No tests are done in order to
	 * verify that it is the case.
	 * 
	 * @param repResponse Repository response
	 */
	public void parse(String repResponse) {
		for (MIField field : m_lstOutputRecord) {
			// Unlike MITransaction.parse, the value is not trimmed, so the padding inside the
			// 60-character slot is passed on as is.
			m_values.put(field.getField(), 
					handleQuotationMarks(repResponse.substring(field.getFrom()-1, field.getTo())));
		}
	}

	/**
	 * Returns a string representation of the field values of the MIText element.
	 * 
	 * @return The field values as a string
	 */
	@Override
	public String toString() {
		return m_values.toString();
	}

	public String getText() {
		return m_values.get(MIFields.TX60);
	}

	public void setProgram(String programName) {
		m_values.put(MIFields.MINM, programName);
	}

	public void setTransaction(String transaction) {
		m_values.put(MIFields.TRNM, transaction);
	}

	public void setField(String field) {
		m_values.put(MIFields.FLNM, field);
	}

	public void setTextType(TextType textType) {
		m_values.put(MIFields.TXTP, "" + textType.value());
	}

	public void setInputOutput(LayoutType layoutType) {
		m_values.put(MIFields.TRTP, layoutType.name());
	}
	
	/**
	 * Translates a list of MIText into a string representation of its contents.
	 * @param textList The list to translate
	 * @return The string representation of the list contents.
	 */
	public static String toString(List<MIText> textList) {
		// Lines are joined with no separator. A text whose TX60 was never set appends "null".
		StringBuffer str = new StringBuffer();
		for (MIText miText: textList) {
			str.append(miText.getText());
		}
		return str.toString();
	}
	
	/**
	 * Translates a string into a list of MIText where each list item contains no
	 * more than 60 chars.
	 * @param text The string to translate
	 * @return The list containing the translated string.
	 */
	private static List<MIText> toList(String text) {

		/*
		 * Remove leading and trailing white spaces
		 */
		String trimmedText = text.trim();

		/*
		 * Split into MIText lines of *at most* 60 chars
		 */
		/*
		 * Set standard line dividers to \n: \r\n or \n -> \n
		 */
		trimmedText = trimmedText.replaceAll("\r\n", "\n");

		/*
		 * Split the Java string on \n
		 */
		String[] parts = trimmedText.split("\n");
		// After CRLF is normalized to LF, each line is trimmed. Blank lines therefore produce no
		// entries, and an all-blank input gives an empty list.
		List<MIText> texts = new ArrayList<MIText>();
		for (String part : parts) {
			String trimmedPart = part.trim();
			
			for (int start = 0; start < trimmedPart.length();) {
				// Each line is cut into 60-character chunks. For example, a 130-character line
				// gives 60, 60 and 10.
				int end = start + 60;
				String tx60;
				if (end < trimmedPart.length()) {
					tx60 = trimmedPart.substring(start, end);
				} else {
					tx60 = trimmedPart.substring(start);
				}
				MIText miText = new MIText();
				miText.m_values.put(MIFields.TX60, tx60);
				texts.add(miText);
				start = end;
			}
		}
		return texts;
	}
	
	public static List<MIText> toList(String pgm, TextType textType, String text) {
		List<MIText> texts = toList(text);
		// The program is always set, even when null. The trans, field, textType and layoutType
		// arguments are applied only when non-null.
		init(pgm, null, textType, null, null, texts);
		return texts;
	}

	public static List<MIText> toList(String pgm, String trans, TextType textType, String text) {
		List<MIText> texts = toList(text);
		init(pgm, trans, textType, null, null, texts);
		return texts;
	}

	public static List<MIText> toList(String pgm, String trans, String field, LayoutType layoutType, String text) {
		List<MIText> texts = toList(text);
		init(pgm, trans, null, field, layoutType, texts);
		return texts;
	}

	/**
	 * The given MIText objects are changed in place. Nothing is copied.
	 */
	public static void init(String pgm, String trans, TextType textType, String field, LayoutType layoutType, List<MIText> texts) {
		for (MIText miText: texts) {
			miText.setProgram(pgm);
			if (trans != null) {
				miText.setTransaction(trans);
			}
			if (field != null) {
				miText.setField(field);
			}
			if (textType != null) {
				miText.setTextType(textType);
			}
			if (layoutType != null) {
				miText.setInputOutput(layoutType);
			}
		}
	}

}
