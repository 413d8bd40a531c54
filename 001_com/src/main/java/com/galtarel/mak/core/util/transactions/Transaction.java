/*
 * Contract for a chainable file operation: add appends to the chain, run executes it, run(true)
 * first checks the whole chain, and listMissingFiles gathers missing sources.
 */
package com.galtarel.mak.core.util.transactions;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.List;

public interface Transaction {
	public abstract void add(Transaction transaction);
	public abstract void run() throws MAKException;
	public abstract void run(boolean verifyFirst) throws MAKException;
	public abstract List<File> listMissingFiles();
}
