package com.galtarel.mak.ui.editors.language.util;

import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.pages.LanguageModifiedMasterPage;
import com.galtarel.mak.ui.util.FormUtils;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * LanguageUtils class to store static variables,
 * get LayoutData objects and create widgets
 *
 */
public final class LanguageUtils {

	// Commands
	public static final String NEW_CON = "NEW_CON"; //$NON-NLS-1$
	public static final String NEW_MSG = "NEW_MSG"; //$NON-NLS-1$
	
	// Items for combo boxes
	public static final String[] COMBO_TYPES    = new String[] { "CHAR", "DEC" }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * These are display labels. "1,000" and "10,000" contain grouping commas and "Show All" is no
	 * number, so none can go straight to Integer.parseInt.
	 */
	public static final String[] SHOW_CONTENTS = new String[] { "100", "1,000" , "10,000" , "Show All" }; //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * All three arrays hold six flags in the same positions. Their names match the LOCK_STATUS_*
	 * constants below.
	 */
	public static final boolean[] BUTTONS_STATES_OWN    = new boolean[] {true, true, false, true, false, false};
	public static final boolean[] BUTTONS_STATES_OTHERS = new boolean[] {true, false, false, false, false, false};
	public static final boolean[] BUTTONS_STATES_BLANK  = new boolean[] {true, false, true, false, false, false};
	
	// Width restrictions for text widgets
	public static final int WIDTH_TEXT = 250;
	
	// Length limitations for TODC00
	public static final int LIMIT_ID     = 7;
	public static final int LIMIT_TEXT   = 128;
	public static final int LIMIT_PREFIX = 5;
	// TODC00 fields
	public static final int LIMIT_AA_CON = 40;
	public static final int LIMIT_03_CON = 3;
	public static final int LIMIT_05_CON = 5;
	public static final int LIMIT_10_CON = 10;
	public static final int LIMIT_15_CON = 15;
	public static final int LIMIT_C0_CON = 15;
	public static final int LIMIT_C1_CON = 15;
	public static final int LIMIT_C2_CON = 15;
	
	// Length limitations for TODM00
	// TODM00 fields
	public static final int LIMIT_AA_MSG = 40;
	public static final int LIMIT_01_MSG = 99;
	public static final int LIMIT_02_MSG = 99;
	public static final int LIMIT_03_MSG = 99;
	public static final int LIMIT_04_MSG = 99;
	public static final int LIMIT_05_MSG = 99;
	public static final int LIMIT_LEN   = 2;
	public static final int LIMIT_DEC   = 1;

	// Length for TODC00
	public static final int WIDTH_ID     = 70;
	public static final int WIDTH_PREFIX = 70;
	// TODC00 fields
	public static final int WIDTH_AA_CON = 250;
	public static final int WIDTH_03_CON = 30;
	public static final int WIDTH_05_CON = 45;
	public static final int WIDTH_10_CON = 90;
	public static final int WIDTH_15_CON = 140;
	public static final int WIDTH_C0_CON = 140;
	public static final int WIDTH_C1_CON = 140;
	public static final int WIDTH_C2_CON = 140;
	
	// Length for TODM00
	// TODM00 fields
	public static final int WIDTH_AA_MSG = 250;
	public static final int WIDTH_01_MSG = 250;
	public static final int WIDTH_02_MSG = 250;
	public static final int WIDTH_03_MSG = 250;
	public static final int WIDTH_04_MSG = 250;
	public static final int WIDTH_05_MSG = 250;
	
	public static final int WIDTH_TYPE = 70;
	/**
	 * The width grows by 10 per allowed character: 2 * 10 = 20 for the length field and 1 * 10 =
	 * 10 for decimals. Changing a limit resizes its field.
	 */
	public static final int WIDTH_LEN   = LIMIT_LEN*10;
	public static final int WIDTH_DEC   = LIMIT_DEC*10;
	

	// Delta fields, except fields with same name used for TODC00 and TODM00
	public static final String COFTD1    = "COFTD1"; //$NON-NLS-1$
	public static final String COFTD2    = "COFTD2"; //$NON-NLS-1$
	public static final String COFTD3    = "COFTD3"; //$NON-NLS-1$
	public static final String COFTD4    = "COFTD4"; //$NON-NLS-1$
	public static final String COFTL1    = "COFTL1"; //$NON-NLS-1$
	public static final String COFTL2    = "COFTL2"; //$NON-NLS-1$
	public static final String COFTL3    = "COFTL3"; //$NON-NLS-1$
	public static final String COFTL4    = "COFTL4"; //$NON-NLS-1$
	public static final String COFTT1    = "COFTT1"; //$NON-NLS-1$
	public static final String COFTT2    = "COFTT2"; //$NON-NLS-1$
	public static final String COFTT3    = "COFTT3"; //$NON-NLS-1$
	public static final String COFTT4    = "COFTT4"; //$NON-NLS-1$
	public static final String COLANC    = "COLANC"; //$NON-NLS-1$
	public static final String COLEVL    = "COLEVL"; //$NON-NLS-1$
	public static final String COMSG     = "COMSG"; //$NON-NLS-1$
	public static final String COMSID    = "COMSID"; //$NON-NLS-1$
	
	// Delta restricted fields
	public static final String ROW       = "row"; //$NON-NLS-1$
	public static final String CSYMMC    = "CSYMMC"; //$NON-NLS-1$

	// Suffixes for common fields
	public static final String PREFIX_W  = "W"; //$NON-NLS-1$
	// TODC00 fields
	public static final String SUFFIX_AA = "AA"; //$NON-NLS-1$
	public static final String SUFFIX_01 = "01"; //$NON-NLS-1$
	public static final String SUFFIX_02 = "02"; //$NON-NLS-1$
	public static final String SUFFIX_03 = "03"; //$NON-NLS-1$
	public static final String SUFFIX_04 = "04"; //$NON-NLS-1$
	public static final String SUFFIX_05 = "05"; //$NON-NLS-1$
	public static final String SUFFIX_10 = "10"; //$NON-NLS-1$
	public static final String SUFFIX_15 = "15"; //$NON-NLS-1$
	public static final String SUFFIX_C0 = "C0"; //$NON-NLS-1$
	public static final String SUFFIX_C1 = "C1"; //$NON-NLS-1$
	public static final String SUFFIX_C2 = "C2"; //$NON-NLS-1$
	// TODM00 fields
	public static final String SUFFIX_99 = "99"; //$NON-NLS-1$
	public static final String SUFFIX_CA = "CA"; //$NON-NLS-1$
	public static final String SUFFIX_CF = "CF"; //$NON-NLS-1$
	
	// Default to deleted text
	public static final String DELETED   = "*****DELETED*****"; //$NON-NLS-1$
	
	// XML file extension
	public static final String XML_EXTENSION = "xml"; //$NON-NLS-1$
	public static final String TIMESTAMP     = "timestamp"; //$NON-NLS-1$
	
	// Default limit for search filters
	public static final int SEARCH_DEFAULT_FILTER_LIMIT = 1000;
	
	/**
	 * These are the lock status codes 0, 1 and 2, named like the BUTTONS_STATES_* arrays.
	 */
	public static final int LOCK_STATUS_BLANK   = 0;
	public static final int LOCK_STATUS_OWN     = 1;
	public static final int LOCK_STATUS_OTHERS  = 2;
	
	public static final String DELTA_NAMESPACE_DB   = "http://www.vendor.example/mvx/db/data/CSYMMC";
	public static final String DELTA_NAMESPACE_XSI  = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * This is a schemaLocation value: the namespace, one space, then the schema path, as XML
	 * Schema instance pairs require.
	 */
	public static final String DELTA_ATT_SCHEMA     = "http://www.vendor.example/mvx/db/data/CSYMMC ./schema/CSYMMC.xsd";
	public static final String DELTA_ATT_VERSION    = "1.09";

	/**
	 * Utility class only
	 */
	private LanguageUtils() {
	}

	/**
	 * Get radio buttons data
	 * @param aSpan  num of columns to span
	 * @return       LayoutData
	 */
	public static GridData getRadioData(int aSpan) {
		// createRadio passes 4, so a radio fills a whole row of the four-column client grid.
		GridData data = new GridData();
		data.horizontalSpan = aSpan;
		return data;
	}

	/**
	 * Get layout data for buttons with images
	 * @return       LayoutData
	 */
	public static RowData getImageButtonData() {
		// Image buttons get a fixed 20 x 18 size.
		RowData btndata = new RowData ( 20, 18 );
		return btndata;
	}

	/**
	 * Get layout data for buttons without images
	 * @return       LayoutData
	 */
	public static RowData getButtonData() {
		// Text buttons get a fixed width of 50 and their default height.
		RowData btndata = new RowData ( 50, SWT.DEFAULT );
		return btndata;
	}

	/**
	 * Create a RowLayout for a button group.
	 * @return RowLayout
	 */
	public static RowLayout getButtonGroupLayout() {
		RowLayout rowl = new RowLayout();
		rowl.pack        = true;
		rowl.type        = SWT.HORIZONTAL;
		// With no right margin, the group ends flush with the cell edge that getButtonGroupData
		// aligns it to.
		rowl.marginRight = 0;
		return rowl;
	}

	/**
	 * Get button group layout data.
	 * @param aSpan   num of columns to span
	 * @return LayoutData
	 */
	public static GridData getButtonGroupData(int aSpan) {
		GridData data = new GridData();
		data.horizontalSpan = aSpan;
		// END alignment plus grabbing the spare width pushes the button group to the right edge.
		data.horizontalAlignment = SWT.END;
		data.grabExcessHorizontalSpace = true;
		return data;
	}

	/**
	 * Get the layout for the switcher widget.
	 * @return GridLayout
	 */
	public static GridLayout getToggableLayout() {
		GridLayout glayout = new GridLayout();
		glayout.marginTop = 5;
		glayout.marginBottom = 5;
		glayout.marginLeft = 5;
		glayout.marginRight = 5;
		// Four columns match the details client grid and the radio span of 4.
		glayout.numColumns = 4;
		return glayout;
	}

	/**
	 * Get the layout data for the switcher widget.
	 * @param    aSpan num of columns to span
	 * @return   LayoutData
	 */
	public static GridData getToggableLayoutData(int aSpan) {
		// The widget fills and grabs both directions and sits 5 pixels below the row above.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = aSpan;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalIndent          = 5;
		return data;
	}

	/**
	 * Get text data with free width
	 * @param hspan  Span horizontal an X columns
	 * @return       a GridData object
	 */
	public static GridData getTextData(int hspan) {
		// A width of 0 keeps the FormUtils data unchanged.
		return getTextData(hspan, 0);
	}

	/**
	 * Get text data with fixed width
	 * Takes the default text data from FormUtils and, if a width is given,
	 * returns a non-filling copy of it with that width hint.
	 * @param hspan  Span horizontal an X columns
	 * @param width  Set widthHint to X width
	 * @return       a GridData object
	 */
	public static GridData getTextData(int hspan, int width) {
		GridData textData = FormUtils.getTextData(hspan);
		// Only the indent and span are copied, so the fill and grab settings of the FormUtils data
		// are dropped and the width hint holds. A zero or negative width returns the FormUtils
		// data itself.
		if (width > 0) {
			GridData textDataNoFill = new GridData();
			textDataNoFill.verticalIndent   = textData.verticalIndent;
			textDataNoFill.horizontalSpan   = textData.horizontalSpan;
			textDataNoFill.widthHint        = width;
			return textDataNoFill;
		} else {
			return textData;
		}
	}

	/**
	 * Create a client area for any details section
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param aTitle the title for this client area
	 * @return the created client area
	 */
	public static Composite createDetailsClientArea(Composite parent, FormToolkit toolkit, String aTitle) {
		// This replaces any layout the parent already had.
		TableWrapLayout detailsPageLayout = new TableWrapLayout();
		detailsPageLayout.topMargin    = 5;
		detailsPageLayout.leftMargin   = 0;
		detailsPageLayout.rightMargin  = 0;
		detailsPageLayout.bottomMargin = 2;
		parent.setLayout(detailsPageLayout);

		Section idSection = toolkit.createSection(parent, Section.TITLE_BAR);
		idSection.marginWidth = 10;
		idSection.setText(aTitle);
		TableWrapData td = new TableWrapData(TableWrapData.FILL, TableWrapData.TOP);
		td.grabHorizontal = true;
		idSection.setLayoutData(td);

		Composite client = toolkit.createComposite(idSection);
		GridLayout glayout  = new GridLayout();
		glayout.marginWidth  = 1;
		glayout.marginHeight = 1;
		// Four columns fit one label plus one field spanning 3, as createText and createCombo
		// place them.
		glayout.numColumns   = 4;
		client.setLayout(glayout);

		toolkit.paintBordersFor(client);
		toolkit.paintBordersFor(idSection);

		// The client was created with the section as its parent, which the section needs before it
		// can take it as its client.
		idSection.setClient(client);
		return client;
	}
	


	/**
	 * Create a SWT.SINGLE text field with predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param title the title for this field
	 * @param limit the number of characters to limit this field to
	 * @param width the fixed width to give this field
	 * @return the new text box
	 */
	public static Text createText(Composite parent, FormToolkit toolkit, String title, int limit, int width) {
		return createText(parent, toolkit, title, limit, width, "");
	}
	/**
	 * Create a SWT.SINGLE text field with predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param title the title for this field
	 * @param limit the number of characters to limit this field to
	 * @param width the fixed width to give this field
	 * @param value the initial text of this field
	 * @return the new text box
	 */
	public static Text createText(Composite parent, FormToolkit toolkit, String title, int limit, int width, String value) {
		// The label shows the title with a colon, for example "Name:". The tooltip shows the bare
		// title.
		StringBuffer sb = new StringBuffer(title);
		sb.append(":");
		toolkit.createLabel(parent, sb.toString());
		Text text = toolkit.createText(parent, "", SWT.SINGLE);
		// Focus gain and focus loss both trigger the form redraw.
		text.addFocusListener(new LanguageFocusListener(true));
		text.setToolTipText(title);
		text.setText(value);
		// The field spans 3 columns next to its label. A width of 0 or less lets it fill.
		text.setLayoutData(getTextData(3, width));
		// A limit of 0 or less leaves the widget's default limit in place.
		if (limit > 0) {
			text.setTextLimit(limit);
		}
		return text;
	}
	/**
	 * Create a flat combo box with a label and predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param title the title for this field
	 * @param width the fixed width to give this field
	 * @param comboItems the items of the combo
	 * @return the new combo box
	 */
	public static CCombo createCombo(Composite parent, FormToolkit toolkit, String title, int width, String[] comboItems) {
		StringBuffer sb = new StringBuffer(title);
		sb.append(":");
		toolkit.createLabel(parent, sb.toString());
		// Without READ_ONLY the user can type text that is not among the items.
		CCombo combo = new CCombo(parent, SWT.FLAT);
		combo.addFocusListener(new LanguageFocusListener(true));
		// The combo takes the form look. Focus is tracked, keyboard traversal is not.
		toolkit.adapt(combo, true, false);
		combo.setToolTipText(title);
		combo.setLayoutData(getTextData(3, width));
		// This replaces any existing items.
		combo.setItems(comboItems);
		return combo;

	}

	/**
	 * Create a button with predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param text the text for this button
	 * @param tooltip the tooltip for this button
	 * @return the new button
	 */
	public static Button createButton(Composite parent, FormToolkit toolkit, String text, String tooltip) {
		return createButton(parent, toolkit, text, tooltip, null);
	}
	
	/**
	 * Create a button with predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param text the text for this button
	 * @param tooltip the tooltip for this button
	 * @param image the image for this button, or null for a text button
	 * @return the new button
	 */
	public static Button createButton(Composite parent, FormToolkit toolkit, String text, String tooltip, Image image) {
		Button button = toolkit.createButton(parent, text, SWT.NONE);
		button.addFocusListener(new LanguageFocusListener(true));
		button.setToolTipText(tooltip);
		// A null image gives a 50-wide text button. An image gives the fixed 20 x 18 image button.
		if (image == null) {
			button.setLayoutData(getButtonData());
		} else {
			button.setImage(image);
			button.setLayoutData(getImageButtonData());
		}
		return button;
	}


	/**
	 * Create a radio button with predefined data
	 * 
	 * @param parent the parent component
	 * @param toolkit the toolkit
	 * @param title the text for this button
	 * @return the new button
	 */
	public static Button createRadio(Composite parent, FormToolkit toolkit, String title) {
		Button button = toolkit.createButton(parent, title, SWT.RADIO);
		// The radio spans all four grid columns.
		button.setLayoutData(getRadioData(4));
		button.addFocusListener(new LanguageFocusListener(true));
		return button;
	}

	/**
	 * A method to escape all characters that have a special meaning in regular expressions.
	 *
	 * @param expression the expression meant to pass as a string filter to contentproviders.
	 *
	 * @return the expression where the special characters got special treatment so that the below regular expression
	 * logic would handle these as the regular character they are supposed to be recognized as.
	 */
	public static String fixRegexCharacters(String expression) {

		// A null or empty filter matches anything. Below, the backslash is escaped first so
		// backslashes added by later steps are not doubled. "*" is turned into ".*" last so its
		// dot is not escaped by the period step.
		if (expression == null || "".equals(expression)) {
			// Match anything
			return ".*";
		} else {

			//   \ = &bsol; ==> \\
			String tmp = expression.replaceAll("\\\\", "\\\\\\\\");

			//   ^ = &Hat;  ==> \^
			tmp = tmp.replaceAll("\\^", "\\\\^");

			//   $ = dollar ==> \$
			tmp = tmp.replaceAll("\\$", "\\\\\\$");

			//   . = &period;  ==> \.
			tmp = tmp.replaceAll("\\.", "\\\\.");

			//   | = &vert;  ==> \|
			tmp = tmp.replaceAll("\\|", "\\\\|");

			//   + = &plus;  ==> \+
			tmp = tmp.replaceAll("\\+", "\\\\+");

			//   ( = &lpar;  ==> \(
			tmp = tmp.replaceAll("\\(", "\\\\(");

			//   ) = &rpar;  ==> \)
			tmp = tmp.replaceAll("\\)", "\\\\)");

			//   ? = &quest;  ==> \?
			tmp = tmp.replaceAll("\\?", "\\\\?");

			//   [ = &lbrak;  ==> \[
			tmp = tmp.replaceAll("\\[", "\\\\[");

			//   ] = &rbrak;  ==> \]
			tmp = tmp.replaceAll("\\]", "\\\\]");

			//   { = &lcub;  ==> \{
			tmp = tmp.replaceAll("\\{", "\\\\{");

			//   } = &rcub;  ==> \}
			tmp = tmp.replaceAll("\\}", "\\\\}");

			//   * is a wildcard in the filter ==> .*
			tmp = tmp.replaceAll("\\*", ".*");

			// Example: "a.b*" becomes "a\.b.*", and "(x)" becomes "\(x\)".
			return tmp;

		}
	}

	/**
	 * Controller used when a user should be able to press the Enter key to start searching.
	 * @param masterPage 
	 * @return the controller
	 */
	public static KeyListener createKeyCRListener(final LanguageModifiedMasterPage masterPage) {
		return new KeyListener() {

			// Only Enter (SWT.CR) starts the search. Other keys are ignored.
			public void keyPressed(KeyEvent e) { if (e.character == SWT.CR) masterPage.startTOD(); }
			public void keyReleased(KeyEvent e) {}
		};
	}

	/**
	 * Method to transform any captured keys to uppercase letters.
	 * @return the controller
	 */
	public static VerifyListener createToUpperListener() {
		return new VerifyListener() {

			/**
			 * Handle the verify event that occurs when the user types in a
			 * character.
			 *
			 * @param e
			 *            The <code>VerifyEvent</code> generated by typing in
			 *            the characters in the widget.
			 */
			public void verifyText(VerifyEvent e) {
				// This rewrites typed and pasted text before insertion. toUpperCase uses the
				// default locale.
				e.text = e.text.toUpperCase();
			}
		};
	}

	/**
	 * Change cursor type for the whole editor composite
	 * @param editor
	 * @param cursorStyle
	 */
	public static void setCursor(LanguageModifiedEditor editor, int cursorStyle) {
		setCursor(editor.getComposite(), cursorStyle);
	}
	
	/**
	 * Change cursor style; a negative style resets the cursor
	 * @param parent
	 * @param style
	 */
	public static void setCursor(final Composite parent, final int style) {
		Display aDisplay = parent.getDisplay();
		// The change runs later on the UI thread, so this can be called from other threads, but
		// the cursor has not changed when the call returns. A negative style resets the cursor to
		// null. Any other value must be an SWT system cursor constant.
		aDisplay.asyncExec(new Runnable() {
			public void run() {
				if (style < 0) parent.setCursor(null);
				else parent.setCursor(parent.getDisplay().getSystemCursor(style));
			}
		});
	}

	/**
	 * Transform first char in string to uppercase string, if it exists
	 * @param string
	 * @return the capitalized string
	 */
	public static String firstCharUpper(String string) {
		// Example: "abc" becomes "Abc". An empty string is returned as "". A null string throws
		// NullPointerException.
		if (string.length() > 0) {
			return string.substring(0, 1).toUpperCase() + string.substring(1);
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	public static void closeXMLWriter(XMLEventWriter writer) {
		// Null is accepted, and a close failure is logged instead of thrown, so this can run in a
		// finally block without hiding an earlier exception.
		try { if (writer != null) writer.close(); } 
		catch (XMLStreamException e) { Logger.getLogger(LanguageUtils.class).error(e); }
	}
	
	public static void closeXMLReader(XMLStreamReader reader) {
		// Null is accepted, and a close failure is logged instead of thrown, so this can run in a
		// finally block without hiding an earlier exception.
		try { if (reader != null) reader.close(); } 
		catch (XMLStreamException e) { Logger.getLogger(LanguageUtils.class).error(e); }
	}
}
