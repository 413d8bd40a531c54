/*
 * Collects changes to one MI program's metadata and turns them into a generated Java class that
 * carries them as strings, then deploys that class and logs it in an A/N action log. The program,
 * its transactions, their input and output field records and every text list are loaded lazily
 * from an MIRepository built on the project's Movex system. They are held in maps keyed by
 * transaction name and layout type, so later edits overwrite what the repository supplied. The add
 * methods must run before deploy, which gathers the strings from these maps, fills a classpath
 * template, builds the component project, copies the source and class files, appends A/N entries
 * and closes the repository.
 */
package com.galtarel.mak.core.m3.mi;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.m3.mi.MIText.TextType;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.datastructure.DSMIField;
import com.galtarel.mak.core.model.datastructure.MIFieldMetaData;
import com.galtarel.mak.core.model.datastructure.MITransMetaData;
import com.galtarel.mak.core.model.program.MIPgmMetaData;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Creator class for MIREPUPD. This class is responsible for creating and
 * deploying MIREPUPD classes in MAK projects.
 */
public final class MIRepUpdCreator {

	private Project m_project;
	private MIRepository m_miRepository;
	private MIProgram m_miProgram;
	/**
	 * Transactions keyed by name in insertion order; this order fixes the order in which
	 * transaction strings appear in the generated class.
	 */
	private Map<String, MITransaction> m_transactions;
	/**
	 * Input layout records: transaction name to an ordered map of field name to MIField.
	 */
	private Map<String, Map<String, MIField>> m_inputRecords;
	/**
	 * Output layout records, shaped like the input records.
	 */
	private Map<String, Map<String, MIField>> m_outputRecords;
	/**
	 * Input field texts: transaction name, then field name, then that field's text lines.
	 */
	private Map<String, Map<String, List<MIText>>> m_fieldInputTexts;
	private Map<String, Map<String, List<MIText>>> m_fieldOutputTexts;
	/**
	 * Transaction-level leading texts keyed by transaction name; the trailing map below has the
	 * same shape.
	 */
	private Map<String, List<MIText>> m_leadingTexts;
	private Map<String, List<MIText>> m_trailingTexts;
	/**
	 * Program-level leading texts, set by initProgram and replaced by addProgram.
	 */
	private List<MIText> m_leadingText;
	private List<MIText> m_trailingText;

	/**
	 * The A/N id: with its dashes removed it names the generated class, and deploy uses it to find
	 * the action log.
	 */
	private String m_action;
	private String m_miProgramName;
	/**
	 * Package-relative folder used for both the local source file and the deploy paths.
	 */
	private IPath m_package;
	private String m_component;

	private static final Logger LOGGER = Logger.getLogger(MIRepUpdCreator.class);

	/**
	 * Creates a new <code>MIRepUpdCreator</code> for creating a
	 * <code>MIRepUpd</code> on the behalf of the given <code>component</code>
	 * in the given <code>project</code>.
	 * 
	 * @param project
	 *            the project to create the <code>MIRepUpd</code>
	 * @param component
	 *            the component that creates the <code>MIRepUpd</code>
	 * @param actNo
	 *            the A/N No to log the creation for
	 * @param miPgm
	 *            the MI program name
	 */
	public MIRepUpdCreator(Project project, String component, String actNo, String miPgm) {
		m_project = project;
		m_component = component;
		m_action = actNo;
		m_miProgramName = miPgm;

		// Standard components keep mvx/app/pgm, market and industry components get
		// mvx/app/pgm/market, and all others get mvx/app/pgm/customer.
		m_package = new Path("mvx").append("app").append("pgm");
		if (MAKUtil.isStandardComponent(component)) {
			// do nothing
		} else if (MAKUtil.isMarketComponent(component) || MAKUtil.isIndustryComponent(component)) {
			m_package = m_package.append("market");
		} else {
			m_package = m_package.append("customer");
		}
	}

	/**
	 * Applies the editable program fields and the program texts of the given
	 * meta data.
	 * 
	 * @param miPgmMetaData
	 * @throws MAKException
	 */
	public void addProgram(MIPgmMetaData miPgmMetaData) throws MAKException {
		// The first call loads the program and all of its transactions from the repository, and
		// later calls reuse that state.
		if (m_miProgram == null) {
			initProgram(miPgmMetaData.getProgramName());
		}

		// Only the editable fields are copied onto the repository program, so its other values are
		// kept.
		for (MIFields pgmFld : miPgmMetaData.getEditableFields()) {
			m_miProgram.set(pgmFld, miPgmMetaData.get(pgmFld));
		}

		// Replaces the program texts that initProgram read from the repository with the texts in
		// the meta data.
		m_leadingText = MIText.toList(m_miProgramName, TextType.Pre, miPgmMetaData.getLeadingText());
		m_trailingText = MIText.toList(m_miProgramName, TextType.Post, miPgmMetaData.getTrailingText());
	}

	/**
	 * Loads the program and its leading and trailing texts, then initializes each of its
	 * transactions not already in the map, so transactions edited earlier keep their changes.
	 */
	private void initProgram(String programName) throws MAKException {
		MIRepository repository = getMIRepository();
		m_miProgram = repository.getProgram(programName);

		m_leadingText = repository.listText(m_miProgram.getLeadingTextID());
		MIText.init(m_miProgramName, null, TextType.Pre, null, null, m_leadingText);

		m_trailingText = repository.listText(m_miProgram.getTrailingTextID());
		MIText.init(m_miProgramName, null, TextType.Post, null, null, m_trailingText);

		List<MITransaction> transactions = repository.listTransactions(m_miProgram.getName());
		for (MITransaction transaction : transactions) {
			if (!getTransactions().containsKey(transaction.getName())) {
				initTransaction(transaction);
			}
		}

	}

	/**
	 * Add the transaction contained by the given <code>dsMod</code>. If
	 * necessary this object will supplement the given <code>dsMod</code> with
	 * extra field data read from M3 to avoid data loss.
	 * 
	 * @param dsMod
	 * @throws MAKException
	 */
	public void addToTransaction(MIFieldMetaData dsMod) throws MAKException {
		// The transaction is loaded on first use, which also seeds its records and texts from the
		// repository.
		MITransaction transaction = getTransaction(dsMod.getTransactionName());

		Map<String, MIField> currentRecord = getRecord(transaction.getName(), dsMod.getLayoutType());
		Map<String, MIField> newRecord = new LinkedHashMap<String, MIField>();

		// The new record follows the order of dsMod's fields, and any current field that dsMod
		// does not list is dropped.
		for (DSMIField field : dsMod.listFields()) {
			// An existing MIField is reused so values not set below survive; unknown fields get a
			// new MIField.
			MIField miField = currentRecord.get(field.getName());
			if (miField == null) {
				miField = new MIField(getProgramName(), transaction.getName(), field.getName(), dsMod.getLayoutType()
						.name());
			}

			miField.setFrom(field.getFrom());
			miField.setTo(field.getTo());
			miField.setFieldType(field.getFieldType());
			miField.setDescription(field.getDescription());
			miField.setMandatory(field.isMandatory());
			newRecord.put(miField.getName(), miField);

			// The field's texts are replaced by the meta data's texts. Entries of dropped fields
			// stay in the text map but are never emitted, because emission walks the record.
			List<MIText> fieldValue = MIText.toList(m_miProgramName, dsMod.getTransactionName(), miField.getName(),
					dsMod.getLayoutType(), field.getText());
			getFieldTexts(transaction.getName(), dsMod.getLayoutType()).put(miField.getName(), fieldValue);
		}

		// The map is refilled in place because this same map object is the one held in the input
		// or output records.
		currentRecord.clear();
		currentRecord.putAll(newRecord);
	}

	private String getProgramName() {
		return m_miProgramName;

	}

	private Map<String, MIField> getRecord(String transaction, LayoutType layoutType) {
		Map<String, Map<String, MIField>> records;
		if (LayoutType.I.equals(layoutType)) {
			records = getInputRecords();
		} else {
			records = getOutputRecords();
		}

		Map<String, MIField> fields = records.get(transaction);
		if (fields == null) {
			fields = new LinkedHashMap<String, MIField>();
			records.put(transaction, fields);
		}
		return fields;
	}

	private Map<String, Map<String, MIField>> getInputRecords() {
		if (m_inputRecords == null) {
			m_inputRecords = new LinkedHashMap<String, Map<String, MIField>>();
		}
		return m_inputRecords;
	}

	private Map<String, Map<String, MIField>> getOutputRecords() {
		if (m_outputRecords == null) {
			m_outputRecords = new LinkedHashMap<String, Map<String, MIField>>();
		}
		return m_outputRecords;
	}

	/**
	 * Returns the cached transaction, or reads it from the repository and initializes its texts
	 * and fields first.
	 */
	private MITransaction getTransaction(String transactionName) throws MAKException {

		Map<String, MITransaction> transactions = getTransactions();

		MITransaction transaction = transactions.get(transactionName);
		if (transaction == null) {
			MIRepository miRep = getMIRepository();
			transaction = miRep.getTransaction(getProgramName(), transactionName);
			initTransaction(transaction);
			transactions.put(transactionName, transaction);
		}

		return transaction;
	}

	/**
	 * Registers the transaction, reads its leading and trailing texts, then loads both layouts,
	 * replacing any records already held for it.
	 */
	private void initTransaction(MITransaction transaction) throws MAKException {
		getTransactions().put(transaction.getName(), transaction);

		MIRepository miRep = getMIRepository();
		List<MIText> leadingText = miRep.listText(transaction.getLeadingTextID());
		MIText.init(m_miProgramName, transaction.getName(), TextType.Pre, null, null, leadingText);
		setLeadingText(transaction.getName(), leadingText);

		List<MIText> trailingText = miRep.listText(transaction.getTrailingTextID());
		MIText.init(m_miProgramName, transaction.getName(), TextType.Post, null, null, trailingText);
		setTrailingText(transaction.getName(), trailingText);

		initFields(transaction.getName(), LayoutType.I);
		initFields(transaction.getName(), LayoutType.O);
	}

	/**
	 * Replaces the record for this layout with the repository fields and stores each field's texts
	 * under the field name.
	 */
	private void initFields(String transactionName, LayoutType layoutType) throws MAKException {
		MIRepository miRep = getMIRepository();
		Set<MIField> fields = miRep.getFields(getProgramName(), transactionName, layoutType);
		getRecords(layoutType).put(transactionName, toFieldMap(fields));
		for (MIField miField : fields) {
			List<MIText> text = miRep.listText(miField.getTextID());
			MIText.init(m_miProgramName, transactionName, null, miField.getName(), layoutType, text);
			getFieldTexts(transactionName, layoutType).put(miField.getName(), text);
		}
	}

	private Map<String, Map<String, MIField>> getRecords(LayoutType layoutType) {
		if (LayoutType.I.equals(layoutType)) {
			return getInputRecords();
		} else {
			return getOutputRecords();
		}
	}

	/**
	 * Keys by field name; if two fields share a name, the later one wins, but its position stays
	 * that of the first.
	 */
	private Map<String, MIField> toFieldMap(Set<MIField> miFields) {
		Map<String, MIField> result = new LinkedHashMap<String, MIField>();
		for (MIField miField : miFields) {
			result.put(miField.getName(), miField);
		}
		return result;
	}

	private Map<String, MITransaction> getTransactions() {
		if (m_transactions == null) {
			m_transactions = new LinkedHashMap<String, MITransaction>();
		}

		return m_transactions;
	}

	/**
	 * The repository is opened on first need and shared by all loading steps until deploy closes
	 * it.
	 */
	private MIRepository getMIRepository() throws MAKException {
		if (m_miRepository == null) {
			m_miRepository = new MIRepository(m_project.getMovexSystem());
		}

		return m_miRepository;
	}

	/**
	 * Closes the repository if this object is finalized without deploy having closed it.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (m_miRepository != null) {
			m_miRepository.close();
		}
	}

	/**
	 * Recurses to the parent first so folders are created top-down; it stops at an existing folder
	 * or at a container that is not a folder, such as the project.
	 */
	private void mkdirs(IContainer container) throws MAKException {
		if ((container.getType() == IResource.FOLDER) && !container.exists()) {
			mkdirs(container.getParent());
			try {
				((IFolder) container).create(true, true, new NullProgressMonitor());
			} catch (CoreException e) {
				throw new MAKException("Failed to create directory structure for " + container, e);
			}
		}
	}

	/**
	 * Creates and builds the MIREPUPD class, copies its source and class files
	 * to the deploy paths and records them in the <i>A/N</i> log.
	 * 
	 * @param comment
	 *            the comment to write on the A/N entries
	 * @param console
	 *            the console to use
	 * @throws MAKException
	 */
	public void deploy(String comment, ConsoleWriter console) throws MAKException {
		// The strings are gathered before any file work, so they reflect every add call made so
		// far.
		List<String> transactionsStrings = gatherTransactionStrings();

		int counter = 1;
		// For example, action "AB-123" with counter 1 gives "MI_AB123_01".
		String fileName = createFileName(counter);

		MovexSystem system = m_project.getMovexSystem();

		IPath deployJavaPath = system.getDeployJavaSourcePath(m_component, null);

		IPath packageRelativeJavaPath = m_package.append(fileName).addFileExtension("java");
		// The deploy path may move to a higher counter if the slot is taken by another program's
		// class.
		IPath remoteJavaFile = findCorrectDeployPath(deployJavaPath.append(packageRelativeJavaPath), counter);

		// When the counter moved, the local file takes the deployed name so that the class name,
		// file name and deploy name agree.
		if (!fileName.equals(remoteJavaFile.removeFileExtension().lastSegment())) {
			fileName = remoteJavaFile.removeFileExtension().lastSegment();
			packageRelativeJavaPath = m_package.append(fileName).addFileExtension("java");
		}

		IFolder pgmFolder = m_project.getComponent(m_component).getComponentProject().getFolder("Program");
		IFile localJavaFile = pgmFolder.getFile(packageRelativeJavaPath);
		mkdirs(localJavaFile.getParent());

		// Writes the source and builds the project, which is what produces the class file looked
		// up below.
		createMIREPUPD(transactionsStrings, localJavaFile, fileName);

		FileTransaction ft = new FileTransaction(new NullProgressMonitor(), console);
		ActionLogEntries anEntries = ActionLogEntries.create(true);

		ft.addTransaction(localJavaFile.getRawLocation(), remoteJavaFile, true);
		addAnEntry(anEntries, remoteJavaFile, comment);

		IPath packageRelativeClassPath = packageRelativeJavaPath.removeFileExtension().addFileExtension("class");

		IFile localClassFile = (IFile) localJavaFile.getProject().getFolder("bin").findMember(packageRelativeClassPath);
		// The class file is copied to every binary deploy path, and each copy gets its own A/N
		// entry.
		for (IPath binDeployPath : system.getDeployJavaBinaryPaths(m_component, null)) {
			IPath remoteClassFile = binDeployPath.append(packageRelativeClassPath);
			ft.addTransaction(localClassFile.getRawLocation(), remoteClassFile, true);
			addAnEntry(anEntries, remoteClassFile, comment);
		}

		// The copies run before the A/N log is looked up, so a missing log is reported only after
		// deployment.
		ft.executeCopy();

		ActionLog log = ActionLogManager.getActionLog(system, m_action);

		if (log == null) {
			throw new MAKException("Failed find an A/N log matching id=" + m_action);
		}

		log.addEntries(anEntries);
		log.save();

		m_miRepository.close();
	}

	/**
	 * An existing file for a different MI program pushes the name to the next counter,
	 * recursively. The first path that is free, or that already holds this program, is returned
	 * and will be overwritten. Example: _01 exists for another program and _02 does not, so _02 is
	 * used.
	 */
	private IPath findCorrectDeployPath(IPath file, int counter) {
		IPath correctPath = file;

		if (file.toFile().exists() && !containsMatchingProgram(file)) {
			int nextCounterValue = counter + 1;
			String extension = file.getFileExtension();
			String newName = createFileName(nextCounterValue);
			IPath newPath = file.removeLastSegments(1).append(newName).addFileExtension(extension);
			correctPath = findCorrectDeployPath(newPath, nextCounterValue);
		}

		return correctPath;
	}

	/**
	 * Reads whitespace-separated tokens and stops at the first one containing "MIProgramName=".
	 * The text after the marker in that token, trimmed, must equal the program name exactly. A
	 * missing file is logged as a warning and counts as no match.
	 */
	private boolean containsMatchingProgram(IPath file) {
		boolean result = false;
		Scanner s = null;
		try {
			Pattern p = Pattern.compile("MIProgramName=");
			Matcher m;
			String line;
			s = new Scanner(file.toFile());
			while (s.hasNext()) {
				line = s.next();
				m = p.matcher(line);
				if (m.find()) {
					result = m_miProgramName.equals(line.substring(m.end()).trim());
					break;
				}
			}
		} catch (FileNotFoundException e) {
			LOGGER.warn(e);
		} finally {
			if (s != null) {
				s.close();
			}
		}

		return result;
	}

	private String createFileName(int counter) {
		// Dashes are stripped from the action id, and the counter is appended after an underscore.
		String fileName = "MI_" + m_action.replaceAll("-", "") + "_" + format(counter);
		return fileName;
	}

	private String format(int counter) {
		// Pads to at least two digits: 1 gives "01", 12 gives "12" and 100 gives "100".
		return String.format("%1$02d", counter);
	}

	/**
	 * Program strings come first, and only if addProgram ran; then each transaction follows in map
	 * insertion order.
	 */
	private List<String> gatherTransactionStrings() {
		List<String> transactionsStrings = new ArrayList<String>();
		if (m_miProgram != null) {
			transactionsStrings.addAll(toAddTransactions(m_miProgram));
		}

		for (Map.Entry<String, MITransaction> entry : getTransactions().entrySet()) {
			transactionsStrings.addAll(toAddTransactions(entry.getValue()));
		}
		return transactionsStrings;
	}

	private void addAnEntry(ActionLogEntries anEntries, IPath file, String comment) throws MAKException {
		IPath anPath = m_project.getMovexSystem().getActionLogEntryPathFromRealJavaPath(file);
		anEntries.addFile(m_project.getComponent(m_component), anPath, comment);
	}

	/**
	 * Emits the program string followed by the program's leading and then trailing text strings.
	 */
	private List<String> toAddTransactions(MIProgram miProgram) {
		List<String> transactionStrings = new ArrayList<String>();
		transactionStrings.add(miProgram.toAddTransaction());
		transactionStrings.addAll(toAddTransactions(m_leadingText));
		transactionStrings.addAll(toAddTransactions(m_trailingText));
		return transactionStrings;
	}

	/**
	 * Emits the transaction, its leading and trailing texts, then each input field with its texts,
	 * then each output field with its texts.
	 */
	private List<String> toAddTransactions(MITransaction miTransaction) {
		List<String> transactionStrings = new ArrayList<String>();
		transactionStrings.add(miTransaction.toAddTransaction());
		transactionStrings.addAll(toAddTransactions(getLeadingTexts().get(miTransaction.getName())));
		transactionStrings.addAll(toAddTransactions(getTrailingTexts().get(miTransaction.getName())));
		transactionStrings.addAll(toAddTransactions(miTransaction.getName(), LayoutType.I));
		transactionStrings.addAll(toAddTransactions(miTransaction.getName(), LayoutType.O));
		return transactionStrings;
	}

	/**
	 * Walks the record in field order; every transaction in the map has records for both layouts,
	 * because initTransaction loads them.
	 */
	private List<String> toAddTransactions(String transactionName, LayoutType layoutType) {
		List<String> transactionStrings = new ArrayList<String>();
		Map<String, MIField> records = getRecords(layoutType).get(transactionName);
		for (MIField miField : records.values()) {
			transactionStrings.add(miField.toAddTransaction());
			transactionStrings.addAll(toAddTransactions(getFieldText(transactionName, layoutType, miField.getName())));
		}

		return transactionStrings;
	}

	/**
	 * A field with no stored texts gets an empty list registered, so it contributes no text
	 * strings.
	 */
	private List<MIText> getFieldText(String transactionName, LayoutType layoutType, String field) {
		List<MIText> text = getFieldTexts(transactionName, layoutType).get(field);

		if (text == null) {
			text = new ArrayList<MIText>();
			getFieldTexts(transactionName, layoutType).put(field, text);
		}
		return text;
	}

	private Map<String, List<MIText>> getFieldTexts(String transactionName, LayoutType layoutType) {
		Map<String, List<MIText>> fieldTexts = null;
		fieldTexts = getTransactionFieldTexts(layoutType).get(transactionName);
		if (fieldTexts == null) {
			fieldTexts = new LinkedHashMap<String, List<MIText>>();
			getTransactionFieldTexts(layoutType).put(transactionName, fieldTexts);
		}

		return fieldTexts;
	}

	private Map<String, Map<String, List<MIText>>> getTransactionFieldTexts(LayoutType layoutType) {
		Map<String, Map<String, List<MIText>>> fieldTexts = null;
		if (LayoutType.I.equals(layoutType)) {
			if (m_fieldInputTexts == null) {
				m_fieldInputTexts = new LinkedHashMap<String, Map<String, List<MIText>>>();
			}
			fieldTexts = m_fieldInputTexts;
		} else if (LayoutType.O.equals(layoutType)) {
			if (m_fieldOutputTexts == null) {
				m_fieldOutputTexts = new LinkedHashMap<String, Map<String, List<MIText>>>();
			}
			fieldTexts = m_fieldOutputTexts;
		}
		return fieldTexts;
	}

	private List<String> toAddTransactions(List<MIText> miTexts) {
		List<String> transactionStrings = new ArrayList<String>();
		for (MIText miText : miTexts) {
			transactionStrings.add(miText.toAddTransaction());
		}

		return transactionStrings;
	}

	/**
	 * Reads the template from the classpath, fills it in and writes it into the workspace. It then
	 * refreshes the file so the workspace sees the change, and builds so the class file exists for
	 * deploy. Failures are rethrown with the program name.
	 */
	private void createMIREPUPD(List<String> transactions, IFile localJavaFile, String fileName) throws MAKException {
		InputStream is = null;
		try {
			is = getTemplateInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			setContents(updateContents(reader, transactions, fileName), localJavaFile);
			localJavaFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
			build();
		} catch (MAKException e) {
			throw new MAKException("Failed to create MIREPUPD for " + getProgramName(), e);
		} catch (CoreException e) {
			throw new MAKException("Failed to create MIREPUPD for " + getProgramName(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Each line is tested against the rules in order, and only the first matching rule applies.
	 * "MIREPUPD" becomes the file name so the class matches its file, a line with "MIProgramName"
	 * has every "X" replaced by the program name, and the marker line is replaced by the whole
	 * transaction list.
	 */
	private String updateContents(BufferedReader reader, List<String> transactions, String fileName)
			throws MAKException {
		try {
			StringBuffer contents = new StringBuffer();
			String line = reader.readLine();
			while (line != null) {
				if (line.contains("MIREPUPD")) {
					line = line.replaceAll("MIREPUPD", fileName);
				} else if (line.contains("MIProgramName")) {
					line = line.replaceAll("X", m_miProgramName);
				} else if (line.contains("ADD TRANSACTIONS HERE")) {
					line = asString(transactions);
				}
				contents.append(line + "\n");
				line = reader.readLine();
			}

			return contents.toString();
		} catch (IOException e) {
			throw new MAKException("Failed to update contents for MIREPUPD", e);
		}
	}

	/**
	 * Encodes with the workspace encoding, and overwrites an existing file or creates a new one.
	 */
	private void setContents(String contents, IFile localJavaFile) throws MAKException {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new ByteArrayInputStream(contents.getBytes(ResourcesPlugin.getEncoding())));
			if (localJavaFile.exists()) {
				localJavaFile.setContents(is, true, true, new NullProgressMonitor());
			} else {
				localJavaFile.create(is, true, new NullProgressMonitor());
			}
		} catch (UnsupportedEncodingException e) {
			throw new MAKException("Failed to to set contents of " + localJavaFile, e);
		} catch (CoreException e) {
			throw new MAKException("Failed to to set contents of " + localJavaFile, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Quotes each string and separates entries with a comma and newline, with no trailing comma.
	 * For example, a and b give "a", then a newline, then "b". An empty list yields an empty line.
	 */
	private String asString(List<String> transactions) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < transactions.size(); i++) {
			result.append("\"").append(transactions.get(i)).append("\"");
			if (i + 1 < transactions.size()) {
				result.append(", \n");
			}
		}

		return result.toString();
	}

	/**
	 * The template is read from the classpath next to this class.
	 */
	private InputStream getTemplateInputStream() {
		return getClass().getClassLoader().getResourceAsStream("com/galtarel/mak/core/m3/mi/MIREPUPD.txt");
	}

	/**
	 * An incremental build of the component project compiles the freshly written source.
	 */
	private void build() throws MAKException {
		try {
			m_project.getComponent(m_component).getComponentProject()
					.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
		} catch (MAKException e) {
			throw new MAKException("Failed to build project " + m_project, e);
		} catch (CoreException e) {
			throw new MAKException("Failed to build project " + m_project, e);
		}
	}

	/**
	 * Applies the editable transaction fields and the transaction texts of the
	 * given meta data.
	 * 
	 * @param miTransMetaData
	 * @throws MAKException
	 */
	public void addTransaction(MITransMetaData miTransMetaData) throws MAKException {
		// Loads the transaction if needed, copies only its editable fields and replaces its
		// leading and trailing texts.
		MITransaction transaction = getTransaction(miTransMetaData.getTransactionName());

		for (MIFields trnFld : miTransMetaData.getEditableFields()) {
			transaction.set(trnFld, miTransMetaData.get(trnFld));
		}

		setLeadingText(transaction.getName(), MIText.toList(m_miProgramName, miTransMetaData.getTransactionName(),
				TextType.Pre, miTransMetaData.getLeadingText()));
		setTrailingText(transaction.getName(), MIText.toList(m_miProgramName, miTransMetaData.getTransactionName(),
				TextType.Post, miTransMetaData.getTrailingText()));
	}

	/**
	 * Replaces any trailing text list held for the transaction.
	 */
	private void setTrailingText(String transaction, List<MIText> trailingText) {
		getTrailingTexts().put(transaction, trailingText);
	}

	private Map<String, List<MIText>> getTrailingTexts() {
		if (m_trailingTexts == null) {
			m_trailingTexts = new LinkedHashMap<String, List<MIText>>();
		}

		return m_trailingTexts;
	}

	/**
	 * Replaces any leading text list held for the transaction.
	 */
	private void setLeadingText(String transaction, List<MIText> leadingText) {
		getLeadingTexts().put(transaction, leadingText);
	}

	private Map<String, List<MIText>> getLeadingTexts() {
		if (m_leadingTexts == null) {
			m_leadingTexts = new LinkedHashMap<String, List<MIText>>();
		}

		return m_leadingTexts;
	}
}
