/*
 * Collects transactions behind one object: the first transaction added becomes the delegate, and
 * each later one is handed to that delegate's own add, so how they chain depends on it. Both run
 * methods and the missing-file listing forward to the delegate, so runs do nothing and the listing
 * is empty until something is added.
 */
package com.galtarel.mak.core.export;

import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transaction that chains the added transactions and delegates to the first
 * one added.
 * <p>
 */
public final class ExportTransaction implements Transaction
{
	private Transaction m_transaction;

	/**
	 * @see com.galtarel.mak.core.util.transactions.Transaction#add(com.galtarel.mak.core.util.transactions.Transaction)
	 */
	@Override
	public void add(Transaction transaction)
	{
		if (m_transaction == null)
		{
			m_transaction = transaction;
		}
		else
		{
			m_transaction.add(transaction);
		}
	}

	/**
	 * @throws MAKException
	 * @see com.galtarel.mak.core.util.transactions.Transaction#run()
	 */
	@Override
	public void run() throws MAKException
	{
		if (m_transaction != null)
		{
			m_transaction.run();
		}
	}

	/**
	 * @throws MAKException
	 * @see com.galtarel.mak.core.util.transactions.Transaction#run(boolean)
	 */
	@Override
	public void run(boolean verifyFirst) throws MAKException
	{
		if (m_transaction != null)
		{
			m_transaction.run(verifyFirst);
		}
	}

	/**
	 * @see com.galtarel.mak.core.util.transactions.Transaction#listMissingFiles()
	 */
	@Override
	public List<File> listMissingFiles()
	{
		if (m_transaction != null)
		{
			return m_transaction.listMissingFiles();
		}
		// A fresh empty list is returned on each call when nothing was added, so callers may
		// change it freely.
		return new ArrayList<File>();
	}

}
