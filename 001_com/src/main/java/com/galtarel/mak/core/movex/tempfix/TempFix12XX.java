/*
 * Builds a temporary-fix package: each added action-log entity is routed by type into a
 * per-component zip for Java, view definitions, language or field help, and every such zip is
 * recorded in m_zipTempFix under its component. External files go straight into a per-component
 * main zip. close then works in a fixed order: it closes the type zips, nests them into the main
 * zips with an info object, deletes the type zips, renames each main zip into the destination as
 * TFix_<name>_<component>.zip, and writes the info files. If any of these steps throws a
 * MAKException, the temporary zips and info files are deleted before the exception is rethrown.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MEXSite;
import com.galtarel.mak.core.movex.ui.MNESite12XX;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Contains one or more zip-files (ex: java, viewdef) that together 
 * represents a "TempFix".
 */
public final class TempFix12XX extends AbstractTempFix implements TempFix {

    private static final Logger LOGGER = Logger.getLogger(TempFix12XX.class);

    /**
     * Java zips keyed by component and fix type concatenated with no separator, so each pair gets
     * its own zip.
     */
    private Map<String, ZIPFile> m_javaZipFiles = new HashMap<String, ZIPFile>();

    /**
     * View definition zips keyed by the component of each entry, not of the entity.
     */
    private Map<String, ZIPFile> m_viewDefZipFiles = new HashMap<String, ZIPFile>();

    private Map<String, ZIPFile> m_lngZipFiles = new HashMap<String, ZIPFile>();

    private Map<String, ZIPFile> m_fieldHelpZipFiles = new HashMap<String, ZIPFile>();

	/**
	 * Outer zip per component into which the type zips are nested by closeZip; created in the
	 * constructor.
	 */
	private Map<String, ZIPFile> m_mainZipFile;

	/**
	 * Maps "<entity component>_<zip name>" to the zip's file; filled by the addEntity methods,
	 * read and then cleared by closeZip, which takes the component back out of the key.
	 */
	private Map<String, File> m_zipTempFix = new HashMap<String, File>();

    /**
     * Stays null until finalizeInfoFiles has run.
     */
    private List<File> m_infoFiles;
	
    public TempFix12XX(MovexSystem system, IPath destination, String prefix, String name, boolean useDeltaFormat) {
        super(system, destination, prefix, name);
        
        this.m_mainZipFile = new HashMap<String, ZIPFile>();
    }

    /**
     * Order matters: type zips must be closed before closeZip nests their files, and delete runs
     * only after closeZip has closed the main zips.
     */
    public void close(final ConsoleWriter consoleWriter, final FileExistHandler handler) throws MAKException {
    	try{
    		close(this.m_fieldHelpZipFiles, consoleWriter);
        	close(this.m_lngZipFiles, consoleWriter);
        	close(this.m_viewDefZipFiles, consoleWriter);
        	close(this.m_javaZipFiles, consoleWriter);
        	closeZip();
        	delete();
        	finalizeZip(consoleWriter);
        	finalizeInfoFiles(consoleWriter);
    	}catch(MAKException e){
    		LOGGER.error("Caught exception upon closing Tempfix", e);
    		delete();
    		deleteInfoFiles();
    		Iterator<ZIPFile> iter = this.m_mainZipFile.values().iterator();
    		while (iter.hasNext()) {
    			ZIPFile zipFile = iter.next();
    			LOGGER.info("Deleting: " + zipFile.getName());
    			zipFile.delete();
    			LOGGER.info("DELETED: " + zipFile.getName());
    		}
    		throw e;
    	}
    }
    
    /**
     * Closes every zip in the map and reports each one's absolute path to both the console and the
     * log.
     */
    private void close(Map<String, ZIPFile> zipFiles, final ConsoleWriter consoleWriter) throws MAKException  {
        Iterator<ZIPFile> iter = zipFiles.values().iterator();
        while (iter.hasNext()) {
            ZIPFile zipFile = iter.next();
            LOGGER.info("Closing zipfile: " + zipFile.getName());
            zipFile.close();
            LOGGER.info("CLOSED zipfile: " + zipFile.getName() + "\n");
            consoleWriter.info(zipFile.toFile().getAbsolutePath());
            LOGGER.info(zipFile.toFile().getAbsolutePath());
        }
    }
    
    /**
     * Appends every entry of the entity under the relative Java path the system gives for it, then
     * registers the zip for nesting.
     */
    private void addJavaEntity(final ActionLogEntity entity, final FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        ZIPFile zipFile = getJavaZip(entity,handler);
        for (int i = 0; i < entries.length; i++) {
        	IPath tempfixPath = getMovexSystem().getRelativeJavaPath(entries[i]);
        	zipFile.appendEntry(tempfixPath.append(entries[i].getFileName()), entries[i].getRealPath());
        }
        m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
    }

    /**
     * Returns the cached zip for this component and fix type, creating it lazily with a folder
     * name built from "java_", the fix-type prefix, the fix name and the component.
     */
    private ZIPFile getJavaZip(final ActionLogEntity entity, final FileExistHandler handler) {
        String key = entity.getComponent() + entity.getFixType();
    	ZIPFile zipFile = m_javaZipFiles.get(key);
        if (zipFile == null) {
            zipFile = new ZIPFile(getTempFolder("java_" + this.getPrefix(entity.getFixType()) + "_" + this.getName()+ "_" + entity.getComponent()), handler);
            m_javaZipFiles.put(key, zipFile);
        }
        return zipFile;
    }
    
    /**
     * Lazily creates one view definition zip per component; repeated calls for the same component
     * return the same instance.
     */
    private ZIPFile getViewDefZip(final String component, final FileExistHandler handler) {
        ZIPFile zipFile = m_viewDefZipFiles.get(component);
        if (zipFile == null) {
            zipFile = new ZIPFile(getTempFolder("ViewDef_" + this.getName() + "_" +component), handler);
            m_viewDefZipFiles.put(component, zipFile);
        }
        return zipFile;
    }
    
    /**
     * Lazily creates one language zip per component.
     */
    private ZIPFile getLngZip(final String component, final FileExistHandler handler) {
        ZIPFile zipFile = m_lngZipFiles.get(component);
        if (zipFile == null) {
            zipFile = new ZIPFile(getTempFolder("Language_" + this.getName() + "_" +component), handler);
            m_lngZipFiles.put(component, zipFile);
        }
        return zipFile;
    }
    
    /**
     * Lazily creates one field help zip per component.
     */
    private ZIPFile getFieldHelpZip(final String component, final FileExistHandler handler) {
        ZIPFile zipFile = m_fieldHelpZipFiles.get(component);
        if (zipFile == null) {
            zipFile = new ZIPFile(getTempFolder("FieldHelp_" + this.getName() + "_" +component), handler);
            m_fieldHelpZipFiles.put(component, zipFile);
        }
        return zipFile;
    }

    protected void addEntity(final ProgramActionLogEntity entity, final FileExistHandler handler) throws MAKException {
       addJavaEntity(entity, handler);
    }
    
    protected void addEntity(final OutActionLogEntity entity, final FileExistHandler handler) throws MAKException {
       addJavaEntity(entity, handler);
    }
    
    protected void addEntity(final DSActionLogEntity entity, final FileExistHandler handler) throws MAKException {
       addJavaEntity(entity,handler);
    }
    
    /**
     * Unlike the other Java-type entities, each entry's real file is passed whole to appendZipFile
     * together with the "<component>/<name>" key and the extension array {"txt"}, all into the
     * shared Java zip.
     */
    protected void addEntity(final DBInterfaceActionLogEntity entity, final FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        String key = entity.getComponent() + "/" +entity.getName();
        ZIPFile zipFile = getJavaZip(entity, handler);
        for (int i = 0; i < entries.length; i++) {
            zipFile.appendZipFile(key, entries[i].getRealPath().toFile(), new String[]{"txt"},null);
        }
        m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
    }
    
    protected void addEntity(final ViewDefActionLogEntity entity, final FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        for (int i = 0; i < entries.length; i++) {
            IPath entryPath = new Path(entries[i].getTargetPath()).append(entries[i].getFileName());
            // Entries that are plain files go to the Java zip; the rest are view definitions
            // placed by application.
            if(entries[i].isFile()){
            	IPath tempfixPath = getMovexSystem().getRelativeJavaPath(entries[i]);
            	ZIPFile zipFile = getJavaZip(entity,handler);
            	zipFile.appendEntry(tempfixPath.append(entries[i].getFileName()), entries[i].getRealPath());
            	m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
            }else{
            	String application;
            	// Only an "mvx" extension selects MEX; every other extension selects MNE.
            	if (entryPath.getFileExtension().equals("mvx")) {
            		application = "MEX";
            	}
            	else {
            		application = "MNE";
            	}
            	// For example, component MVX, prefix P and file AB123.mvx give
            	// MEX/viewDef_MVX_P/AB/AB123.mvx, the third segment being the first two characters
            	// of the file name.
            	IPath tempfixPath = new Path(application).append("viewDef_"+ entries[i].getComponent() +"_" + this.getPrefix(entity.getFixType())).append(entries[i].getFileName().substring(0,2)).append(entries[i].getFileName());
            	ZIPFile zipFile = getViewDefZip(entries[i].getComponent(), handler);
            	zipFile.appendEntry(tempfixPath, entries[i].getRealPath());
            	m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
            }
        }
    }
    
    /**
     * The same real file is appended twice, once under the MNE site path and once under the MEX
     * site path, so both sites receive the help text.
     */
    protected void addEntity(final FieldHelpActionLogEntity entity, final FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        ZIPFile zipFile = getFieldHelpZip(entity.getComponent(), handler);
        for (int i = 0; i < entries.length; i++) {
        	zipFile.appendEntry(MNESite12XX.getFieldHelpTempfixPath(entries[i].getTargetPath(), entries[i].getComponent(), entries[i].getFileName()), entries[i].getRealPath());
        	zipFile.appendEntry(MEXSite.getFieldHelpTempfixPath(entries[i].getTargetPath(), entries[i].getComponent(), entries[i].getFileName()), entries[i].getRealPath());
        }
        m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
    }
    
    /**
     * Language entries are renamed to the lng extension before being zipped; other entries go
     * under the database data folder.
     */
    protected void addEntity(final LanguageActionLogEntity entity, final FileExistHandler handler) throws MAKException {
        ZIPFile zipFile = getLngZip(entity.getComponent(),handler);
        ActionLogEntry[] entries = entity.listEntries();
        for (int i = 0; i < entries.length; i++) {
        	IPath tempfixPath;
            if(entries[i].isLanguage()){
            	// The entry itself is changed here: its real path, backup path and file name all
            	// switch to the lng extension, so later readers of the entry see the new name.
            	IPath properName = entries[i].getRealPath().getPath().removeFileExtension().addFileExtension("lng");
                M3File newFile = new M3File(properName);
                if(entries[i].getRealPath().getBackupFilePath()!=null){
                	newFile.setBackupFile(entries[i].getRealPath().getBackupFilePath().removeFileExtension().addFileExtension("lng"));
                }
            	entries[i].setRealPath(newFile);
                entries[i].setFileName(properName.lastSegment());
            	tempfixPath = new Path(entries[i].getFileName());
            	// Component MVX places the file at the zip root, e.g. ABC.lng; any other
            	// component, e.g. CRS, nests it as CRS/ABC.lng.
            	if(!entries[i].getComponent().equals("MVX")){
                    tempfixPath = new Path(entries[i].getComponent()).append(tempfixPath);
                }
            }else{
            	tempfixPath = getMovexSystem().getDatabaseDataFolder().append(entries[i].getComponent()).append(entries[i].getFileName());
            }
            zipFile.appendEntry(tempfixPath, entries[i].getRealPath());
        }
        m_zipTempFix.put(entity.getComponent() + "_" + zipFile.getName(), zipFile.toFile());
    }

    /**
     * Deletes only the type zips; main zips are left for finalizeZip or the failure path in close.
     */
    protected void delete(){
    	delete(this.m_javaZipFiles);
    	delete(this.m_fieldHelpZipFiles);
    	delete(this.m_lngZipFiles);
    	delete(this.m_viewDefZipFiles);
    }
    
    private void delete(Map<String, ZIPFile> zipFiles){
        Iterator<ZIPFile> iter = zipFiles.values().iterator();
        while (iter.hasNext()) {
            ZIPFile zipFile = iter.next();
            LOGGER.info("Deleting: " + zipFile.getName());
            zipFile.delete();
            LOGGER.info("DELETED: " + zipFile.getName());
        }
    }

	/**
	 * The descriptor calls back into this object to decide how its file is added.
	 */
	public void add(final ExternalZipDescriptor externalZip, final FileExistHandler handler) throws MAKException {
		externalZip.addTo(this, handler);
	}
	
	
	/**
	 * Stores the external file at the root of the component's main zip under its own name and
	 * records its info.
	 */
	public void addStreamserveZip(ExternalZipDescriptor externalZip, FileExistHandler handler) throws MAKException {
		ZIPFile zip = getMainZip(externalZip.getComponent());
		if (zip != null) {
			File file = externalZip.getFile();
            IPath zipEntry = new Path(file.getName());
            zip.append(file, zipEntry);
            addStreamserveZipInfo(externalZip);
            return;
		}
		throw new MAKException("Cannot add StreameServe external file. The component is not available.");
	}
	
	public void addDBDataZip(ExternalZipDescriptor externalZip, FileExistHandler handler) throws MAKException {
		ZIPFile zip = getMainZip(externalZip.getComponent());
		if (zip != null) {
			File file = externalZip.getFile();
            // For example, component MVX and system version V put data.zip at
            // Movex_root/_db_data/MVX/V/data.zip.
            IPath zipEntry = new Path("Movex_root").append("_db_data").append(externalZip.getComponent()).append(getMovexSystem().getVersion()).append(file.getName());
            zip.append(file, zipEntry);
            return;
		}
		throw new MAKException("Cannot add DB external file. The component is not available.");
	}
	
	
	/**
	 * Lazily creates the main zip for a component; unlike the type zips it is built without a
	 * FileExistHandler.
	 */
	private ZIPFile getMainZip(final String component) {
    	ZIPFile zipfile = m_mainZipFile.get(component);
        if (zipfile == null) {
            zipfile = new ZIPFile(getTempFolder("tempfile_" + this.getName() + "_" + component));
            m_mainZipFile.put(component, zipfile);
        }
        return zipfile;
    }
	
	protected void closeZip() throws MAKException{
		try{
			Iterator<String> iter = this.m_zipTempFix.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				File file = this.m_zipTempFix.get(key);
				// The component is the text before the first underscore of the key, matching the
				// "<component>_" prefix written by the addEntity methods.
				String component = key.split("_")[0];
				File f = file;
				// A Java zip is stored in the main zip with its leading "java_" removed, so
				// java_P_N_MVX becomes P_N_MVX.
				if(file.getName().startsWith("java_")){
					f = new File(file.getName().replaceFirst("java_", ""));
				}
				LOGGER.info("Adding file " + file.getName() + " to " + getMainZip(component).getName());
				getMainZip(component).append(file,new Path(f.getName()));
				LOGGER.info("ADDED file " + file.getName() +" to " + getMainZip(component).getName());
			}
			// Each main zip then receives its tempfix info object and is closed, which must happen
			// before finalizeZip renames its file.
			Iterator<String> iter2 = this.m_mainZipFile.keySet().iterator();
			while(iter2.hasNext()){
				String key = iter2.next();
				getMainZip(key).append(createTempfixInfoObject(key));
				LOGGER.info("Closing file: " + getMainZip(key));
				getMainZip(key).close();
				LOGGER.info("Closing file: " + getMainZip(key));
			}
		}finally{
			// Clearing in finally ensures a second pass never re-nests the same type zips, even
			// after a failure.
			this.m_zipTempFix.clear();
		}
		
	}
	
	/**
	 * Each main zip is renamed into the destination folder; a failed rename is reported to the
	 * console and stops the loop with an exception.
	 */
	protected void finalizeZip(final ConsoleWriter consoleWriter) throws MAKException {
		try{
			consoleWriter.info("MCE Package Created:");
			Iterator<String> iter2 = m_mainZipFile.keySet().iterator();
			while(iter2.hasNext()){
				String key = iter2.next();
				File newFile = getDestinationFolder().append("TFix_" + this.getName() +"_" + key +".zip").toFile();
				LOGGER.info("Renaming file: " +getMainZip(key)   + " to " + newFile.getName());
				if(!getMainZip(key).toFile().renameTo(newFile)){
					String error = "FAILED TO RENAME file: " +getMainZip(key)   + " to " + newFile.getName();
					consoleWriter.info(error);
					throw new MAKException(error);
				}
				LOGGER.info("RENAMED file: " +getMainZip(key)   + " to " + newFile.getName());
				consoleWriter.info(newFile.getAbsolutePath());
			}	
		}finally{
			// The map is cleared whether or not every rename succeeded.
			m_mainZipFile.clear();	
		}
		
	}
	
	/**
	 * Keeps the created info files so deleteInfoFiles can remove them if close fails afterwards.
	 */
	protected void finalizeInfoFiles( final ConsoleWriter consoleWriter) throws MAKException {
        consoleWriter.info("MCE Information File created: ");
		this.m_infoFiles = createMCEInfoFile(consoleWriter);
	}

    private void deleteInfoFiles() {
        // Info files exist only once finalizeInfoFiles has run
        if (m_infoFiles == null) {
            return;
        }
        for(File file : m_infoFiles){
            file.delete();
        }

    }

}
