package com.galtarel.mak.core.model.program;

import com.galtarel.mak.core.util.ModificationArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class parses m3/mne program and locates Modification
 * Arrays in the program headers.
 *
 */
public final class ProgramSource {

	private static final Logger LOGGER = Logger.getLogger(ProgramSource.class);

	private final String m_originalContent;
	/**
	 * The add methods edit only this copy, and listModificationArrays reads it too, so added rows
	 * are listed.
	 */
	private String m_modifiedContent;
	private final String m_user;

	/**
	 * Constructs a program object.
	 *
	 * @param content content of M3/MNE program.
	 */
	public ProgramSource(String content, String user) {
		m_originalContent = content;
		m_modifiedContent = m_originalContent;
		m_user = user;
	}

	/**
	 * Lists modification arrays from a program object.
	 *
	 * @return list of modification arrays found in the program object.
	 */
	public List<ModificationArray> listModificationArrays(Pattern headerTitlePattern) {
		List<ModificationArray> actions = new ArrayList<ModificationArray>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new StringReader(m_modifiedContent));
			String line = br.readLine();
			while (line != null) {
				// Rows are read only after the first line containing the title. Without such a
				// line the list is empty.
				if(headerTitlePattern.matcher(line).find()) {
					break;
				}
				line = br.readLine();
			}
			if (line != null) {
				parseActions(br, actions);
			}
		} catch (IOException e) {
			// On a read error, the rows parsed so far are still returned.
			LOGGER.error(new StringBuilder("Failed to parse modification arrays for pattern ").append(headerTitlePattern). //$NON-NLS-1$
			append(" from program header").toString(), e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(br);
		}

		return actions;
	}

	private void parseActions(BufferedReader br, List<ModificationArray> actions) throws IOException {
		String line = br.readLine();
		Pattern p = Pattern.compile("[\\-\\w]+"); //$NON-NLS-1$

		while (line != null) {
			// A row is one star, an action number, a six-digit date, a user id and free text.
			// Because this match holds, the three token finds below always succeed.
			if (line.matches("\\s*\\*{1}\\s*[\\-\\w]+\\s+\\d{6}\\s+\\w+\\s+.*\\s*")) { //$NON-NLS-1$
				Matcher m = p.matcher(line);
				m.find();
				String actionNo = m.group();
				m.find();
				String date = m.group();
				m.find();
				String user = m.group();
				String description = line.substring(m.end()).trim();
				// Rows whose action number is made only of 9s, of any length, are skipped.
				if (!actionNo.matches(new StringBuilder("[9]{").append(actionNo.length()).append("}").toString())) { //$NON-NLS-1$//$NON-NLS-2$
					actions.add(new ModificationArray(actionNo, date, user, description));
				}
			} else if (line.matches(".*(</PRE>" + //$NON-NLS-1$
					"|Modification area)[\\s\\w\\W]*")) //$NON-NLS-1$
			{
				break;
			}
			line = br.readLine();
		}
	}

	/**
	 * Adds the 'Program changes' information to the program object.
	 *
	 * @param actionNumber the A/N to be generated.
	 * @param comment optional comments.
	 * @return true if the modification array was inserted succesfully.
	 */
	public boolean addActionInfoToCustomerArea(String actionNumber, String comment) {
		boolean result = false;
		// Match from the customer modification area title up to the first comment end,
		// </PRE> tag or following modification area.
		Pattern customerPattern = Pattern.compile("(?s)(?i)Modification\\s+area\\s*-\\s*Customer.*?" + //$NON-NLS-1$
				"((\\*/)|(</PRE>)|(Modification\\s+area))"); //$NON-NLS-1$
		Matcher customerMatcher = customerPattern.matcher(m_modifiedContent);

		if (customerMatcher.find()) {
			int start = customerMatcher.start();
			int end = customerMatcher.end();
			String modifiedCustomerArea = addAN(customerMatcher.group(), actionNumber, comment);
			if (modifiedCustomerArea != null) {
				// Only the matched span is rewritten. When addAN returns null, nothing changes and
				// false is returned.
				m_modifiedContent = new StringBuilder(m_modifiedContent.substring(0, start)).append(modifiedCustomerArea).append(m_modifiedContent.substring(end)).toString();
				result = true;
			}
		} else {
			LOGGER.warn("Couldn't find a correctly formatted customer modification area in the program header"); //$NON-NLS-1$
		}

		return result;
	}

	private String removeDummyRows(String headerText) {
		// Deletes each line after a newline that holds a star and only blanks, 9s, Xs in either
		// case and stars. The area's first line is never touched.
		return headerText.replaceAll("(?i)\\n\\s*\\*\\s*[\\s9X\\*]*?(?=\\n)", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String removeSameActionNumber(String headerText, String actionNumber) {
		// Every row starting with this action number is dropped with its line end, so adding a
		// number again replaces its old row.
		String pattern = new StringBuilder("[\\n\\r]\\s*\\*\\s*").append(actionNumber).append("[\\w\\W\\s]*?\\n").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		return headerText.replaceAll(pattern, "\n"); //$NON-NLS-1$
	}

	private String addAN(String area, String actionNumber, String comment) {
		String result = null;
		// The prefix and column widths come from the untouched area, so removing rows cannot
		// change the layout of the new row.
		String rowPrefix = parseRowPrefix(area);

		// remove "dummy" rows without any information
		String modified1 = removeDummyRows(area);

		// remove same action numbers if they exist
		String modified2 = removeSameActionNumber(modified1, actionNumber);

		// The anchor is a run of star lines ending in a star line that starts with "Mo" or "/".
		// The new row goes above the whole run, and area text after the anchor's line is not
		// copied into the result.
		Pattern insertionPattern = Pattern.compile("[\\s&&[^\\r\\n]]*(\\*\\s*\\r?\\n?\\s*)*\\*\\s*((Mo.*)|/.*)"); //$NON-NLS-1$
		Matcher insertionMatcher = insertionPattern.matcher(modified2);

		if (insertionMatcher.find()) {
			int[] columnWidths = parseColumnWidths(area);
			String newText = createActionText(columnWidths, actionNumber, comment);
			// Insert the new row in front of the closing part of the area
			result = new StringBuilder(modified2.substring(0, insertionMatcher.start())).append(rowPrefix).append(newText).append(insertionMatcher.group()).toString();
		} else {
			LOGGER.warn("Could not insert A/N contents into the program header. Please check if the header is correctly formatted"); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * Adds the 'Modification' info to the modification area object.
	 *
	 * @param actionNumber the A/N to be generated.
	 * @param comment optional comments.
	 * @return true if the modification array was inserted succesfully.
	 */
	public boolean addActionInfoToM3Area(String actionNumber, String comment) {
		boolean updated = false;
		// The span ends right after the first "*Mo" with no blank between, which addAN then uses
		// as its anchor.
		String regex = "(?s)(?i)Modification\\s+area\\s*-\\s*M3.*?((\\*Mo))"; //$NON-NLS-1$
		Pattern headerPattern = Pattern.compile(regex);
		Matcher headerMatcher = headerPattern.matcher(m_modifiedContent);

		if (headerMatcher.find()) {
			int headerStart = headerMatcher.start();
			int headerEnd = headerMatcher.end();
			String modifiedM3Area = addAN(headerMatcher.group(), actionNumber, comment);
			if (modifiedM3Area!= null) {
				StringBuffer modifiedContent = new StringBuffer(m_modifiedContent.substring(0, headerStart));
				modifiedContent.append(modifiedM3Area);
				modifiedContent.append(m_modifiedContent.substring(headerEnd));
				m_modifiedContent = modifiedContent.toString();
				updated = true;
			}
		} else {
			LOGGER.warn("Couldn't find a correctly formatted program header"); //$NON-NLS-1$
		}
		return updated;
	}

	private String createActionText(int[] columnWidths, String actionNumber, String comment) {
        StringBuffer text = new StringBuffer();
        // The date is today's in yyMMdd form, so parseActions can read the row back. A null
        // comment is written as the text "null".
        Object[] args = new String[] {actionNumber,
                                            new SimpleDateFormat("yyMMdd").format(new Date()),
                                            m_user,
                                            comment};
        if(columnWidths != null) {
        	// Number and date are right-aligned and the user is left-aligned. Widths are minimums,
        	// so longer values push later columns right. With widths 5, 6, 11, number "AB12"
        	// starts the row as " AB12 ".
        	text.append(
        			String.format(new StringBuilder("%1$").append(columnWidths[0]).append("s %2$"). //$NON-NLS-1$ //$NON-NLS-2$
        					append(columnWidths[1]).append("s %3$-"). //$NON-NLS-1$
        					append(columnWidths[2]).append("s %4$-1s"). //$NON-NLS-1$
        					toString(), args)
        	);
        } else {
        	text.append(String.format("*%1$14s %2$6s %3$-11s %4$-1s",args)); //$NON-NLS-1$
        }
        text.append("\r\n"); //$NON-NLS-1$

		return text.toString();
	}

	private String parseRowPrefix(String headerText) {
		String result = "*"; //$NON-NLS-1$

		// Blanks exclude line breaks, so the prefix comes from a single line. When the area has no
		// star, "*" alone is used.
		Pattern p = Pattern.compile("[\\s&&[^\\r\\n]]*\\*[\\s&&[^\\r\\n]]*"); //$NON-NLS-1$

		Matcher m = p.matcher(headerText);

		if (m.find()) {
			result = m.group();
		}
		return result;
	}

	private int[] parseColumnWidths(String headerText) {
		int[] result = {5, 6, 11};

		Pattern headerPattern = Pattern.compile("Nbr.*?Description"); //$NON-NLS-1$
		Matcher headerMatcher = headerPattern.matcher(headerText);

		if (headerMatcher.find()) {
			String headers = headerMatcher.group();

			result[0] = parserHeaderWidth(headers, "(?i)Nbr\\s*", result[0]); //$NON-NLS-1$

			result[1] = parserHeaderWidth(headers, "(?i)Date\\s*", result[1]); //$NON-NLS-1$

			result[2] = parserHeaderWidth(headers, "(?i)Us.*?d\\s*", result[2]); //$NON-NLS-1$
		}

		return result;
	}

	private int parserHeaderWidth(String headers, String regex, int defaultValue) {
		int result = defaultValue;

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(headers);

		if (m.find()) {
			// The width is the label plus its trailing blanks, less the one space the row format
			// puts between columns. "Nbr" followed by five blanks gives 7, so the padded number
			// plus its space fills the same 8 characters.
			result = m.group().length() - 1; // discount for the space
		}
		return result;
	}

	@Override
	public String toString() {
		return m_modifiedContent;
	}

}
