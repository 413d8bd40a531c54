package com.galtarel.mak.core.movex.sp;

import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A service pack (or base pack) being built from action logs: the entities of the logs, the logs themselves
 * and optionally the entries of an existing pack are written into the pack's ZIP file(s), which are sealed by
 * {@link #close(IProgressMonitor)}.
 */
public interface ServicePack {

	/**
	 * Sets the delivery info that is filled while entities are added and added to the pack as PDF on close.
	 * 
	 * @param info the delivery info, null for none
	 */
	void setDeliveryInfo(DeliveryInfo info);

	/**
	 * Adds the entities and the action logs to the pack. If an error occurs, the created files are deleted.
	 * 
	 * @param logEntities the entities of the action logs to export
	 * @param retainCopies false to delete the exported sources and notify MEM on close
	 * @param monitor for progress
	 * @throws MAKException if an entity could not be added
	 */
	void add(ActionLogEntities logEntities, boolean retainCopies, IProgressMonitor monitor) throws MAKException;

	/**
	 * Adds the entries of an existing pack that the entries already added do not replace.
	 * 
	 * @param spFile the existing pack, null or empty for none
	 * @param monitor for progress
	 * @throws MAKException if the pack could not be read
	 */
	void add(IPath spFile, IProgressMonitor monitor) throws MAKException;

	/**
	 * Seals the pack.
	 * 
	 * @param monitor for progress
	 * @throws MAKException if the pack could not be written
	 */
	void close(IProgressMonitor monitor) throws MAKException;

	/**
	 * @return the files of the pack
	 */
	File[] listFiles();

	/**
	 * @return the entries that were added more than once (only the first is kept)
	 */
	String[] listDuplicatedEntries();

	/**
	 * Deletes the files of the pack.
	 */
	void delete();
}
