/*
 * Provides the cell texts for the table of modified language records. Column 1 shows "*" for a
 * dirty record. When LPD.isEnabled(), column 2 becomes a status symbol and the ID and message
 * columns each move one place to the right. No column has an image.
 */
package com.galtarel.mak.ui.editors.language.pages;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.status.LanguageStatusProperties;
import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class LanguageModifiedLabelProvider extends LabelProvider implements ITableLabelProvider {

	private static final Logger LOGGER = Logger.getLogger(LanguageModifiedLabelProvider.class);

	private LanguageModifiedEditor m_editor;
	private boolean m_problems;

	public LanguageModifiedLabelProvider(LanguageModifiedEditor editor) {
		m_editor = editor;
	}

	public final Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * With LPD enabled, columns are 2 status, 3 ID, 4 message. Without it they are 2 ID, 3
	 * message. Column 0, a clean column 1 and any other index give "".
	 */
	public final String getColumnText(Object element, int columnIndex) {
		LanguageModifiedRecord record = (LanguageModifiedRecord) element;
		if (columnIndex == 1) {
			if (record.isDirty()) {
				return "*";
			}
		} else if (columnIndex >= 2) {
			int extIndex = 0;
			if (LPD.isEnabled()) {
				extIndex = 1;
				if (columnIndex == 2) {
					return getStatusSymbol(record.getID());
				}
			}
			if (columnIndex == 2 + extIndex) {
				return record.getID();
			} else if (columnIndex == 3 + extIndex) {
				String sMsg = "";
				// Reserved IDs show AA text: the stored AA message for con files, otherwise one
				// built from the record.
				if (LanguageConstants.isIdReserved(record.getID())) {
					if (m_editor.isConFile()) {
						sMsg = record.getOtherMessages("AA");
					} else {
						sMsg = LanguageConstants.constructAAMessage(record);
					}
				} else {
					sMsg = record.getMessage();
				}
				return sMsg;
			}
		}
		return "";
	}

	/**
	 * Returns null when no properties or no status exist. After the first MAKException, m_problems
	 * stays set and every later call returns null without trying a lookup.
	 */
	private String getStatusSymbol(String recordID) {
		// after the first lookup failure no further lookups are attempted
		if (!m_problems) {
			try {
				LanguageStatusProperties lsp = m_editor.getEntity().getStatusProperties(recordID);
				if (lsp == null || lsp.getStatus() == null) {
					return null;
				}
				return lsp.getStatus().symbol();
			} catch (MAKException e) {
				LOGGER.error("Faield to lookup status symbol", e);
				m_problems = true;
			}
		}
		return null;
	}
}
