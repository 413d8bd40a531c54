package com.galtarel.mak.core.movex;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * Stores information about a M3 deployable file or folder (m/x source files, direcotries, classes)
 */
public final class M3File
{
    /**
     * Full path to this file
     */
    private IPath m_path;
    
    /**
     * Backuped file, required for invalidation
     */
    private IPath m_backupFile;
    
    /**
     * Creates a new instance
     *
     * @param path full path to this file
     * 
     */
    public M3File(IPath path)
    {
        // The path is kept as given. The backup path stays null until setBackupFile is called.
        m_path = path;
    }
    
    /**
     * @return Full path to file
     */
    public IPath getPath()
    {
        return m_path; 
    }
    
    /**
     * @return Full path to backup file (if it has been backuped)
     */
    public IPath getBackupFilePath()
    { 
        return m_backupFile;
    }
    
    /**
     * @param backupFile backup file giving access to previously file contenst 
     * (required if the deployable file line must be invalidated)
     */
    public void setBackupFile(IPath backupFile) 
    { 
        m_backupFile = backupFile;
    }
    
    /**
     * @return a File representing the path for this M3File instance
     */
    public File toFile()
    {
        return m_path.toFile();
    }
    
    @Override
    public String toString()
    {
        // Uses the platform separator, so the text differs between Windows and other systems.
        return m_path.toOSString();
    }
}
