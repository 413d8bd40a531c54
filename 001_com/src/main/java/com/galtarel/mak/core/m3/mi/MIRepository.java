package com.galtarel.mak.core.m3.mi;

import MvxAPI.MvxSockJ;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class building on MvxSockJ to perform getX transactions against M3 MI repositories.
 * 
 *
 */
public final class MIRepository {

	private static final Logger LOGGER = Logger.getLogger(MIRepository.class);
	private static final String MI_USER = "mak.mi.user";
	private static final String MI_PASSWORD = "mak.mi.password";
	
	private MvxSockJ m_mvxSock;

	/**
	 * Constructor for MIRepository
	 * @param system The system to connect to
	 * @throws MAKException
	 */
	public MIRepository(MovexSystem system) throws MAKException {
		String address = system.getServerAddress();

		if (system.getRuntime() == null) {
			throw new MAKException("Failed to initialize MI repository. No runtime for the system at " + address);
		}
		int miPort = system.getRuntime().getIntProperty("boot.batchdispatcher.port");
		
		String miUser = LPD.getProperties(system).getProperty(MI_USER);
		String miPassword = LPD.getProperties(system).getProperty(MI_PASSWORD);
		
		if (miUser == null) {
			String msg = String.format("Failed to initialize MI repository. No user is set for MI Repository in LPD.properties Address=%1$s, port=%2$s", address, miPort);
			throw new MAKException(msg);
		}
		if (miPassword == null) {
			miPassword = "";
		}
		
		this.init(address, miPort, miUser, miPassword);
	}

	/**
	 * Opens the connection to the MI server.
	 * @throws MAKException 
	 */
	private void init(String address, int port, String user, String password) throws MAKException {
		m_mvxSock = new MvxSockJ(address, port, "", 0, "");
		int retVal = m_mvxSock.mvxInit("LOCALA", user, password, "MRS001MI");
		if (retVal > 0) {
			String msg = String.format("Failed to initialize MI repository. Return code=%1$s, %2$s. Address=%3$s, port=%4$s, user=%5$s", retVal, m_mvxSock.mvxGetLastError(), address, port, user);
			LOGGER.error(msg);
			m_mvxSock = null;
			throw new MAKException("Problems in communication with MI server. See log file for details");
		}
	}

	/**
	 * Request and constructs an MIProgram object from the given program name    
	 *
	 * @param programName - Name of the program
	 * @return Constructed MIProgram object 
	 */
	public MIProgram getProgram(String programName) {
		MIProgram pgm = new MIProgram(programName);
		String transaction = pgm.toGetTransaction();
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			if (result.startsWith("OK")) {
				pgm.parse(result);
			} else if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Transaction:\n" + transaction + "\nreturned:" + result);
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return pgm;
	}

	/**
	 * Request and constructs a list of MITransaction objects from the given program name  
	 *
	 * @param programName - Name of the program
	 * @return List of constructed MITransaction objects 
	 */
	public List<MITransaction> listTransactions(String programName) {
		List<MITransaction> list = new ArrayList<MITransaction>();
		MIProgram gp = new MIProgram(programName);
		String transaction = gp.toListTransTransaction();
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			while (result.startsWith("REP")) {
				MITransaction trans = new MITransaction();
				trans.parse(result);
				list.add(trans);
				result = m_mvxSock.mvxRecv();
			}
			if (!result.startsWith("OK")) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Transaction:\n" + transaction + "\nreturned:" + result);
				}
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return list;
	}

	/**
	 * Request and constructs an MITransaction object from the given program and transaction name    
	 *
	 * @param programName - Name of the program
	 * @param transactionName - Name of the transaction
	 * @return Constructed MITransaction object 
	 */
	public MITransaction getTransaction(String programName, String transactionName) {
		MITransaction trans = new MITransaction(programName, transactionName);
		String transaction = trans.toGetTransaction();
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			if (result.startsWith("OK")) {
				trans.parse(result);
			} else {
				LOGGER.warn("Transaction:\n" + transaction + "\nreturned:" + result);
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return trans;
	}
	
	/**
	 * Method that closes the socket
	 */
	public void close(){
		
		if (this.m_mvxSock != null) {
			this.m_mvxSock.mvxClose();
			this.m_mvxSock = null;
		}
		
	}

	/**
	 * Request and constructs a set of MIField objects from the given program and transaction name
	 *
	 * @return Set of constructed MIField objects 
	 */
	public Set<MIField> getFields(String programName, String transactionName, LayoutType layoutType) {

		Set<MIField> fields = new LinkedHashSet<MIField>();

		MITransaction tr = new MITransaction(programName, transactionName);
		String transaction = tr.toListFieldsTransaction(layoutType);
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			while (result.startsWith("REP")) {
				MIField field = new MIField();
				field.parse(result);
				fields.add(field);
				result = m_mvxSock.mvxRecv();
			}
			if (!result.startsWith("OK")) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Transaction:\n" + transaction + "\nreturned:" + result);
				}
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}

		return fields;
	}

	/**
	 * Request and constructs a list of MIText objects from a given text ID    
	 *
	 * @param textID - id of the text
	 * @return List of constructed MIText objects 
	 */
	public List<MIText> listText(String textID) {
		List<MIText> texts = new ArrayList<MIText>();
		if (textID == null || textID.length() == 0 || "0".equals(textID)) {
			return texts;
		}
		MIText miText = new MIText(textID);
		String transaction = miText.toListTransaction();
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			while (result.startsWith("REP")) {
				MIText text = new MIText();
				text.parse(result);
				texts.add(text);
				result = m_mvxSock.mvxRecv();
			}
			if (!result.startsWith("OK")) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Transaction:\n" + transaction + "\nreturned:" + result);
				}
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return texts;
	}

	/**
	 * Request and constructs an MIField object from the given program, transaction and field name    
	 *
	 * @param programName - Name of the program
	 * @param transactionName - Name of the transaction
	 * @param fieldName - Name of the field
	 * @param layoutType - Layout type
	 * @return Constructed MIField object 
	 */
	public MIField getField(String programName, String transactionName, String fieldName, String layoutType) {
		MIField field = new MIField(programName, transactionName, fieldName, layoutType);
		String transaction = field.toGetTransaction();
		String result = m_mvxSock.mvxTrans(transaction);
		if (result != null) {
			if (result.startsWith("OK")) {
				field.parse(result);
			} else if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Transaction:\n" + transaction + "\nreturned:" + result);
			}
		} else {
			LOGGER.warn("Error running transaction: " + transaction + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return field;
	}

	/**
	 * Requests and constructs a list of MIProgram objects from the M3 system.
	 *
	 * @return List of constructed MIProgram objects 
	 */
	public List<MIProgram> listPrograms() {
		List<MIProgram> list = new ArrayList<MIProgram>();
		String result = m_mvxSock.mvxTrans("LstPrograms");
		if (result != null) {
			while (result.startsWith("REP")) {
				MIProgram pgm = new MIProgram();
				pgm.parse(result);
				list.add(pgm);
				result = m_mvxSock.mvxRecv();
			}
			if (!result.startsWith("OK")) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Transaction:\nLstPrograms\nreturned:" + result);
				}
			}
		} else {
			LOGGER.warn("Error running transaction: LstPrograms" + "\nCause:" + m_mvxSock.mvxGetLastError());
		}
		return list;
	}

	/**
	 * Closes the socket if it is still open.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.m_mvxSock != null) {
			this.m_mvxSock.mvxClose();
		}
	}
}
