/*
 * Writes StreamServe DIC text files for a single selected out interface into a directory the user
 * picks. run checks the selection, seeds a directory dialog with the last used directory, stores
 * the choice, then starts ExportThread so the file writing runs off the UI thread. export loads
 * the interface's model and writes one file covering all record formats plus one per page, each
 * starting with the same header. Success or failure comes back as a boolean that the thread
 * reports in a dialog posted through Display.asyncExec.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.ui.editors.outinterface.model.OutModelManager;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.outinterface.OutInterfaceUIEntity;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Exports StreamServe DIC files from the selected out interface.
 */
public final class ExportOutToDICAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(ExportOutToDICAction.class);

	/**
	 * Dialog-settings section under which the last chosen directory is stored with the key
	 * "recent".
	 */
	private static final String DIALOG_SETTINGS_SECTION = "ExportOutToDict";

	/**
	 * Constructs a new instance
	 */
	public ExportOutToDICAction() {
		super("Export OutData DIC...");
		setToolTipText("Generate StreamServe DIC file");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	public void run() {

		IStructuredSelection sel = getStructuredSelection();

		// Checked again here rather than relying on the enabled state: the action returns silently
		// unless exactly one OutInterfaceUIEntity is selected.
		if ((sel == null) || (sel.size() != 1) || !(sel.getFirstElement() instanceof OutInterfaceUIEntity)) {
			return;
		}

		OutInterfaceUIEntity outInterface = (OutInterfaceUIEntity) sel.getFirstElement();

		DirectoryDialog dlg = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.SAVE);

		String recentDir = getRecentDir();
		dlg.setFilterPath(recentDir);
		String path = dlg.open();

		// open returns null when the user cancels, in which case nothing is stored or exported.
		if (path != null) {
			DialogSettings.put(DIALOG_SETTINGS_SECTION, "recent", path);
			// The directory is remembered before the export starts, so it is kept even if the
			// export later fails.
			new ExportThread(outInterface, path).start();
		}
	}

	/**
	 * Falls back to the user's home directory when no directory is stored, the stored value is
	 * empty, or that path no longer exists.
	 */
	private String getRecentDir() {
		String recentDir = DialogSettings.get(DIALOG_SETTINGS_SECTION, "recent");

		if ((recentDir == null) || (recentDir.length() == 0) || !new File(recentDir).exists()) {
			recentDir = System.getProperty("user.home");
		}
		return recentDir;
	}

	/**
	 * Carries the interface and destination to a background thread. Result dialogs are posted with
	 * asyncExec because SWT widgets may only be used from the display thread.
	 */
	private class ExportThread extends Thread {

		private OutInterfaceUIEntity m_outInterface;

		private String m_destination;

		/**
		 * Constructs the thread
		 * 
		 * @param oInterface
		 *            the out interface to export
		 * @param dest
		 *            the destination directory
		 */
		public ExportThread(OutInterfaceUIEntity oInterface, String dest) {
			m_outInterface = oInterface;
			m_destination = dest;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			if (!export(m_outInterface, m_destination)) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Export", "Export failed. View log for more information.");
					}
				});
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Export", "Export successful");
					}
				});
			}
		}
	}

	/**
	 * Exports the selected out interface.
	 * 
	 * @param outInterface
	 *            the out interface to export
	 * @param destination
	 *            the destination directory
	 * 
	 * @return true if the export was successful
	 */
	public boolean export(OutInterfaceUIEntity outInterface, String destination) {

		IFile file = null;
		try {
			// The interface's underlying resource is adapted to an IFile for the model manager; a
			// MAKException is logged and returns false before any file is written.
			file = (IFile) outInterface.getActualResource().getAdapter(IFile.class);
		} catch (MAKException e) {
			LOGGER.error("Failed to export " + outInterface + " to dic", e);
			return false;
		}

		OutModelManager outModelMgr = new OutModelManager(file);

		Project someProject = outInterface.getUIEntityContainer().getProject();

		MovexSystem movexSystem = someProject.getMovexSystem();

		IProject configProject = someProject.getConfigurationProject();

		// Drops the last three characters of the display name; for example, "ABCDEF" becomes
		// "ABC". Names shorter than three characters throw StringIndexOutOfBoundsException.
		String name = outInterface.getDisplayName().substring(0, outInterface.getDisplayName().length() - 3);

		// Because each write is joined with &&, after the first failed write short-circuiting
		// skips every later write.
		boolean result = true;
		StringBuffer buff = new StringBuffer();

		addHeader(buff);

		// All fields
		addAllFields(buff, outModelMgr, configProject, movexSystem);

		// With name "ABC" this writes "<destination>/ABCALL.dic".
		result = result && writeDICfile(destination + File.separatorChar + name + "ALL.dic", buff);

		// One file per page

		List<PageType> pages = outModelMgr.getBase().getOutDatas().getOutData().getPages().getPage();

		for (Iterator<PageType> iter = pages.iterator(); iter.hasNext();) {
			PageType page = iter.next();

			String pageName = page.getName();
			// The page ID is the page name's last two characters; page "PG01" gives "01" and the
			// file "ABC01.dic". Two pages ending in the same two characters write the same path,
			// and the later one overwrites the earlier.
			String pageID = pageName.substring(pageName.length() - 2);

			// A fresh buffer per page keeps each page file to its own header and fields.
			buff = new StringBuffer();

			addHeader(buff);

			addFieldsForPage(buff, outModelMgr, configProject, movexSystem, page);

			result = result && writeDICfile(destination + File.separatorChar + name + pageID + ".dic", buff);
		}

		return result;
	}

	/**
	 * For each record format the page references, looks up the full record definition by name and
	 * appends its fields. The field prefix is taken from the record name's last two characters
	 * before any blanking.
	 */
	private void addFieldsForPage(StringBuffer buff, OutModelManager outModelMgr, IProject configProject, MovexSystem movexSystem, PageType page) {

		List<PageRecordFormatType> pageRecords = page.getPageRecordFormat();

		for (Iterator<PageRecordFormatType> iterator = pageRecords.iterator(); iterator.hasNext();) {
			PageRecordFormatType pageRecord = iterator.next();

			String recordFmt = pageRecord.getName();
			String fielsPrefix = recordFmt.substring(recordFmt.length() - 2);

			RecordFormatType record = outModelMgr.getRecordByName(recordFmt);

			List<FieldType> fields = record.getFields().getField();

			// Records whose suffix matches the page suffix get no record name
			if (recordFmt.endsWith(page.getName().substring(page.getName().length() - 2))) {
				recordFmt = "";
			}
			addFields(buff, configProject, movexSystem, recordFmt, fielsPrefix, fields);
		}
	}

	/**
	 * Walks every record format of the model in order; unlike the per-page path, the record column
	 * is always filled.
	 */
	private void addAllFields(StringBuffer buff, OutModelManager outModelMgr, IProject configProject, MovexSystem movexSystem) {
		List<RecordFormatType> recordFormats = outModelMgr.getBase().getOutDatas().getOutData().getRecordFormats().getRecordFormat();

		for (Iterator<RecordFormatType> iter = recordFormats.iterator(); iter.hasNext();) {
			RecordFormatType record = iter.next();
			String recordFmt = record.getName();
			String fielsPrefix = recordFmt.substring(recordFmt.length() - 2);
			List<FieldType> fields = record.getFields().getField();

			addFields(buff, configProject, movexSystem, recordFmt, fielsPrefix, fields);
		}
	}

	/**
	 * Writes one tab-separated line per field in five columns: prefix plus name, description,
	 * record, padded length, and record again. These match the numbered header fields ID,
	 * Description, Record, FieldLen and Block.
	 */
	private void addFields(StringBuffer buff, IProject configProject, MovexSystem movexSystem, String recordFmt, String fielsPrefix, List<FieldType> fields) {
		for (Iterator<FieldType> iter2 = fields.iterator(); iter2.hasNext();) {
			FieldType field = iter2.next();

			buff.append(fielsPrefix + field.getName() + '\t');
			buff.append(getDescription(configProject, movexSystem, field) + '\t');
			buff.append(recordFmt + '\t');

			//
			// Field length is padded with leading zeros to five digits
			//
			String fieldLength = "" + field.getLength();
			// Left-pads to five digits; a length of 42 gives "00000".substring(2) + "42" =
			// "00042". A length with more than five digits makes substring throw
			// StringIndexOutOfBoundsException.
			fieldLength = "00000".substring(fieldLength.length()) + fieldLength;

			buff.append(fieldLength + '\t');
			buff.append(recordFmt + '\t');

			buff.append('\n');
		}
	}

	/**
	 * Keeps the field's own description unless it is null, empty or equal to the general word. In
	 * that case it uses the general word's translation for the configuration project and system,
	 * or "none" when there is no general word.
	 */
	private String getDescription(IProject configProject, MovexSystem movexSystem, FieldType field) {

		String desc = field.getDescription();

		String generalWord = field.getGeneralWord();

		if ((desc == null) || (desc.length() == 0) || desc.equals(generalWord)) {
			if (generalWord != null) {
				desc = LangUtils.getTranslation(generalWord, configProject, movexSystem);
			} else {
				desc = "none";
			}
		}
		return desc;
	}

	private void addHeader(StringBuffer buff) {

		buff.append("DS-SI\tMOVEX\tMOVEX\n");
		buff.append(">>\n");
		// The counter numbers only the mapped fields 1 to 5 (ID, Description, Record, FieldLen,
		// Block) in the column order addFields writes; unmapped fields get -1, so reordering those
		// columns requires renumbering here.
		int i = 1;
		buff.append("Field ID\t" + (i++) + "\tID\n");
		buff.append("Field Name\t-1\n");
		buff.append("Field Description\t" + (i++) + "\tDescription\n");
		buff.append("Field Value\t-1\n");
		buff.append("Field Level\t-1\n");
		buff.append("Field Event\t-1\tEvent\n");
		buff.append("Field Record\t" + (i++) + "\tRecord\n");
		buff.append("Field Rectype\t-1\n");
		buff.append("Field Recseparator\t-1\n");
		buff.append("Field Recmatch\t-1\n");
		buff.append("Field Fieldpos\t-1\n");
		buff.append("Field Fieldlen\t" + (i++) + "\tFieldLen\n");
		buff.append("Field Block\t" + (i++) + "\tBlock\n");
		buff.append("Field Variable\t-1\n");
		buff.append("<<\n");
		buff.append("\n");
	}

	/**
	 * Creates or overwrites the file and writes the buffer. An IOException is logged and returns
	 * false, and the finally block closes the stream on both paths.
	 */
	private boolean writeDICfile(String file, StringBuffer buff) {
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(new File(file)));
			IOUtils.write(buff, bos);

		} catch (IOException e) {
			LOGGER.error("Error while writing DIC file " + file, e);
			return false;
		} finally {
			if (bos != null) {
				IOUtils.closeQuietly(bos);
			}
		}
		return true;
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {

		if (isInSelection(selection, MAKUICst.ENTITY_OUT)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}

	/**
	 * @see AbstractNavigatorAction#updateSelection(IStructuredSelection)
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);

		if (enable) {
			// Enabled only when the base check passes and exactly one element is selected,
			// matching the single-interface check in run.
			enable = (selection.size() == 1);
		}

		return enable;
	}
}
