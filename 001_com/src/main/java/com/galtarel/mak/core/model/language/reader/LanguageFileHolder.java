package com.galtarel.mak.core.model.language.reader;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.language.LanguageEntity;

import org.eclipse.core.resources.IFile;

/**
 * A common interface for all the classes that are acting as file holders for
 * language resources.
 */
public interface LanguageFileHolder {

    /**
     * Searches for a specific record in this file by tansaction id.
     * 
     * @param mid
     *            The transaction id to look for.
     * @return The found record or null.
     */
    public LanguageModifiedRecord getRecord(int mid);

    /**
     * Checks whether this file is a con file or not.
     * 
     * @return True if it is a a con-file, otherwise false.
     */
    public boolean isConFile();

    /**
     * Forces the model to stop searching.
     */
    public void searchStopped();

    /**
     * Updates this model.
     * 
     * @param lock The lock resource to use when updating.
     * @param file The file to update.
     */
    public void update(Lock lock, IFile file);
    
    /**
     * Adds a new record to this file.
     * 
     * @param record
     *            The record to add.
     */
    public void addRecord(LanguageModifiedRecord record);

    /**
     * Removes a record from this file.
     * 
     * @param recordID
     *            The if for the record to remove.
     */
    public void removeRecord(int recordID);

    /**
     * Updates a specific record.
     * 
     * @param record
     *            The new data for the record.
     */
    public void update(LanguageModifiedRecord record);

    /**
     * Compares an record from this file with another record.
     * 
     * @param thisOne
     *            The record that belongs to this file.
     * @param thatOne
     *            The record that should be compared to.
     * @return The comparison result.
     */
    public int compare(LanguageModifiedRecord thisOne, LanguageModifiedRecord thatOne);

    /**
     * Deletes a record from this file.
     * 
     * @param thisOne
     *            The record to delete.
     */
    public void deleteRecord(LanguageModifiedRecord thisOne);

    /**
     * Gets the master file for this holder, i.e. then the message file.
     * 
     * @return The message file.
     */
    public IFile getMasterFile();

    /**
     * Gets the language entity this holder represents.
     * 
     * @return The language entity.
     */
    public LanguageEntity getEntity();

    /**
     * Returns the source entity for this language entity.
     * 
     * @return The sourceEntity.
     */
    public Entity getSourceEntity();
}
