package com.galtarel.mak.core.movex;

import org.apache.log4j.Logger;

/**
 * Various constants used by Movex implementations of MovexSystem
 */
public final class MovexCst
{
    /**
     * Constant indicating that the operation should be done in HFix
     */
    public static final int HFIX = 0;
    
    /**
     * Constant indicating that the operation should be done in TFix
     */
    public static final int TFIX = 1;
    
    /**
     * Constant indicating that the operation should be done in VFix
     */
    public static final int VFIX = 2;
    
    /**
     * The default location of Movex projects is  MVX\[version]
     */
    public static final String MVX = "MVX"; //$NON-NLS-1$     
    
    /**
     * The first version of Movex that support the MVX\[version] format
     */
    public static final int SUPPORTS_BASE_FORMAT = 2;    
    
    /**
     * Fix folder names, indexed by the fix constants
     */
    private static final String[] FIX_FOLDERS = new String[]{"HFix", "TFix", "VFix"};  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    
    /**
     * Class logger
     */
    private static final Logger LOGGER = Logger.getLogger(MovexCst.class);
    
    /**
     * Private constructor (this is a static class)
     */
    private MovexCst()
    {
        
    }
    
    /**
     * Return's the name of the "fix" folder for the specified 
     * type of fix folder
     * 
     * @param fixFolder the type of fix folder, use this class constants
     * @return String the name of the fix folder dir (without the path) 
     */
    public static String getFixFolder(int fixFolder)
    {
        // Each fix constant is also the index into FIX_FOLDERS, so the array order must stay HFix,
        // TFix, VFix.
        switch(fixFolder)
        {
            case HFIX:
                return FIX_FOLDERS[HFIX];
                
            case TFIX:
                return FIX_FOLDERS[TFIX];
            
            case VFIX:
                return FIX_FOLDERS[VFIX];
                
            default:
                 // An unknown value does not throw. It is logged and "" is returned, so callers
                 // get an empty folder name.
                 LOGGER.error(new StringBuilder("Unknown fix folder '").append(fixFolder).append("'").toString()); //$NON-NLS-1$//$NON-NLS-2$
                 return ""; //$NON-NLS-1$
        }       
    }
    
    /**
     * @return String array of fix folders, hfix at index 0, tfix at 1 etc. 
     */
    public static String[] getFixFolders()
    {
        // This returns the shared array itself. Changing one of its elements changes what
        // getFixFolder returns for every caller.
        return FIX_FOLDERS;
    }

}
