/*
 * Packages action-log entities into tempfix ZIP archives, with one bundle per component and fix
 * prefix. Each bundle has a main zip in the destination folder plus temporary side zips. The
 * addEntity overloads route each entity's entries by kind: program-type and DB interface entries
 * and non-delta data files go to the main zip, view definitions and field help go to an MNE temp
 * zip, rebuilt .lng files go to an LNG temp zip, and delta language files go to per-language DLNG
 * temp zips. close must come after all adds: it nests every side zip into its main zip, appends an
 * info XML when LPD is enabled, and closes each archive. On a MAKException, every bundle and info
 * file is deleted and the error is rethrown.
 */
package com.galtarel.mak.core.movex.tempfix;

import com.galtarel.mak.core.LPD;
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
import com.galtarel.mak.core.movex.ui.MNEXMLSite;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class TempFix13XX extends AbstractTempFix implements TempFix {
	protected static final Logger LOGGER = Logger.getLogger(TempFix13XX.class);

    // bookeeping for all the zipbundles
    private final Map<String, ZIPBundle> m_zipBundles = new HashMap<>();
    /**
     * When true, non-language entries of a LanguageActionLogEntity go into per-language DLNG zips
     * under a delta folder, and isLanguage entries are skipped; when false, isLanguage entries are
     * rebuilt into the LNG zip and the others go into the main zip.
     */
    private final boolean                    m_useDeltaFormat;

    /**
     * A bundle's zips are created lazily on first request, so a bundle that only received
     * program-type files yields just the main zip.
     */
    protected class ZIPBundle {

		// The ZIPBundle knows: component, fix
        // Files added to the different zips:
        //   mainZip   : Java + data files
        //   MNE       : views + fieldhelp
        //   LNG       : (language files)
        //   DLNG_XX   : some languages (delta)

        private final String  	 m_component;
        private final String  	 m_fix;
        /**
         * Not final because it is created only by getMainZip, on the first call that supplies a
         * FileExistHandler.
         */
        private ZIPFile       	 m_mainZip;
        /**
         * Indexed by MNE and LNG; a slot stays null until getMNEZip or getLNGZip is first called.
         */
        private final ZIPFile[]  m_internalZips;
        /**
         * Keyed by the language code parsed in getLNGZip(String) or by the raw string given to
         * getFieldHelpZip; both share this map, so equal keys share one DLNG zip.
         */
        private final Map<String, ZIPFile> m_lngZips;

        public ZIPBundle(String fix, String component) {
        	m_fix = fix;
			m_component = component;
            m_internalZips = new ZIPFile[2];
            m_lngZips = new HashMap<>();
		}

        public String getComponent() {
			return m_component;
		}
        
        /**
         * Deletes whichever MNE/LNG temp zips exist, then the main zip; getMainZip(null) first
         * creates the main ZIPFile object, with no handler, if nothing was ever added.
         */
        public void delete() {
            for (int i=0;i<m_internalZips.length;i++) {
                if (m_internalZips[i] != null) {
                    m_internalZips[i].delete();
                }
            }
            getMainZip(null).delete();
        }

        /**
         * Side zips are nested before the info XML is appended and before the main zip is closed,
         * since entries must be added while it is still open. Each nested entry is named after the
         * main zip, prefixed MNE_, DLNG_<code>_ or LNG_. infoXML is null when closeBundles runs
         * with LPD disabled.
         */
        public void close(MAKInfoXML infoXML, ConsoleWriter consoleWriter, FileExistHandler handler) throws MAKException {
			close(MNE, new Path("MNE_"+getMainZip(handler).getName()), handler);
            closeDLng(handler, getMainZip(handler).getName());
            close(LNG, new Path("LNG_"+getMainZip(handler).getName()), handler);
			m_mainZip.append(infoXML);
			m_mainZip.close();
			consoleWriter.info(m_mainZip.toFile().getAbsolutePath());
        }

        /**
         * Skips a slot that was never created or whose file no longer exists; otherwise closes the
         * temp zip, stores it as a .zip entry in the main zip, then deletes the temp file.
         */
        private void close(int index, IPath tempfixPath, FileExistHandler handler) throws MAKException {
            ZIPFile internalZip = m_internalZips[index];
            if (internalZip != null && internalZip.toFile().exists()) {
				internalZip.close();
                getMainZip(handler).appendEntry(tempfixPath.addFileExtension("zip"), new M3File(new Path(internalZip.toFile().getAbsolutePath())));
                internalZip.delete();
            }
        }

        /**
         * Works like the slot version but over every DLNG zip, naming each entry DLNG_<code>_<main
         * zip name>.zip.
         */
        private void closeDLng(FileExistHandler handler, String tempFix) throws MAKException {
        	Iterator<String> iter = m_lngZips.keySet().iterator();
        	while(iter.hasNext()) {
        		String key = iter.next();
        		ZIPFile lngFile = m_lngZips.get(key);
        		if (lngFile != null && lngFile.toFile().exists()) {
    				lngFile.close();
    				Path path = new Path("DLNG_"+key+"_"+tempFix);
    				getMainZip(handler).appendEntry(path.addFileExtension("zip"), new M3File(new Path(lngFile.toFile().getAbsolutePath())));
    				lngFile.delete();
    			}
        	}
        }
        
        /**
         * Slot indexes into m_internalZips, whose length of 2 covers both.
         */
        private static final int  MNE = 0;
        private static final int  LNG = 1;

		/**
		 * Builds destinationFolder/<fix>_<tempfix name>_<component>; the handler from the first
		 * call is kept and later handlers are ignored.
		 */
		public ZIPFile getMainZip(FileExistHandler handler) {
			if (m_mainZip == null) {
				m_mainZip = new ZIPFile(getDestinationFolder().append(m_fix+"_"+ getName()+ "_" +m_component), handler);
			}
			return m_mainZip;
		}
        public ZIPFile getMNEZip() throws MAKException {
        	if (m_internalZips[MNE] == null) {
        		m_internalZips[MNE] = ZIPFile.createTempFile("MNE");
        	}
            return m_internalZips[MNE];
        }
        
        /**
         * Holds the rebuilt non-delta .lng files until close nests it into the main zip.
         */
        public ZIPFile getLNGZip() throws MAKException {
        	if (m_internalZips[LNG] == null) {
        		m_internalZips[LNG] = ZIPFile.createTempFile("LNG");
        	}
            return m_internalZips[LNG];
        }

        /**
         * Derives a two-character language code from the file name and defaults to GB. If the name
         * splits into three underscore parts and the middle one has 8 characters, its last two are
         * used, so A_xxxxxxDE_B gives DE. Otherwise a 12-character name uses characters 6 and 7,
         * so abcdefFRghij gives FR. Any other name lands in the GB zip.
         */
        public ZIPFile getLNGZip(String filename) throws MAKException {
            String[] language = filename.split("_");
        	String code = "GB";
        	if (language.length == 3 && language[1].length() == 8 ) {
                code = language[1].substring(6);
            } else if (filename.length() == 12) {
            	code = filename.substring(6,8);
            }
            
            if (m_lngZips.get(code) == null) {
            	m_lngZips.put(code, ZIPFile.createTempFile("DLNG_"+code));
            }

            return m_lngZips.get(code);
        }
        
		/**
		 * The key is used as given, with no parsing, so a string equal to a language code reuses
		 * that language's DLNG zip.
		 */
		public ZIPFile getFieldHelpZip(String code) throws MAKException {
            
            if (m_lngZips.get(code) == null) {
            	m_lngZips.put(code, ZIPFile.createTempFile("DLNG_"+code));
            }

            return m_lngZips.get(code);
        }
    }

    
    public TempFix13XX(MovexSystem system, IPath destination, String prefix, String name, boolean useDeltaLanguage) {
        super(system, destination, prefix, name);
        this.m_useDeltaFormat = useDeltaLanguage;
    }

	/**
	 * Call once, after all entities are added; this writes the finished archives to disk.
	 */
	public void close(ConsoleWriter consoleWriter, FileExistHandler handler) throws MAKException {
		closeBundles(consoleWriter, handler);
	}

    /**
     * infoFiles starts empty so the cleanup can iterate it even when the failure comes before
     * createMCEInfoFile. A MAKException from any bundle deletes all bundles, including those
     * already closed.
     */
    private void closeBundles(ConsoleWriter consoleWriter, FileExistHandler handler)  throws MAKException {
    	List<File> infoFiles = new ArrayList<>();
        try {
        	if (LPD.isEnabled()) {
        		consoleWriter.info("MCE Package Created:");
        	}
            Iterator<ZIPBundle> iter = m_zipBundles.values().iterator();
			while(iter.hasNext()) {
				ZIPBundle bundle = iter.next();
        		if (LPD.isEnabled()) {
					// Each bundle gets its own info object, built for its component.
					MAKInfoXML infoXML = createTempfixInfoObject(bundle.getComponent());
					bundle.close(infoXML, consoleWriter, handler);
        		} else {
					bundle.close(null, consoleWriter, handler);
        		}
			}
        	if (LPD.isEnabled()) {
				consoleWriter.info("MCE Information File created: ");
        		infoFiles = createMCEInfoFile(consoleWriter);
            }
        }
        catch (MAKException e) {
            // Delete all files from disk.
            Iterator<ZIPBundle> iter = m_zipBundles.values().iterator();
			while(iter.hasNext()) {
				ZIPBundle bundle = iter.next();
				bundle.delete();
			}
			Iterator<File> iter2 = infoFiles.iterator();
			while(iter2.hasNext()) {
				File file = iter2.next();
				file.delete();
			}
            throw e;
        }
    }
    
    /**
     * Each entry is stored at the Java-relative path the MovexSystem derives for it, followed by
     * its file name.
     */
    private void addJavaEntity(ActionLogEntity entity, FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        ZIPFile zipFile = getZIPBundle(entity).getMainZip(handler);

        for (int i=0; i<entries.length;i++) {
            IPath tempfixPath = getMovexSystem().getRelativeJavaPath(entries[i]);
            zipFile.appendEntry(tempfixPath.append(entries[i].getFileName()), entries[i].getRealPath());
        }
    }

    protected ZIPBundle getZIPBundle(ActionLogEntity entity) {
		String fix = getPrefix(entity.getFixType());
		String component = entity.getComponent();
		return getZIPBundle(fix, component);
    }

	/**
	 * The key is the component followed by the fix with no separator, so component C1 and fix TFix
	 * give C1TFix; the first request creates and registers the bundle.
	 */
	private ZIPBundle getZIPBundle(String fix, String component) {
		String key = component + fix;
        ZIPBundle bundle = m_zipBundles.get(key);
		if (bundle == null) {
            bundle = new ZIPBundle(fix, component);
            m_zipBundles.put(key, bundle);
		}
		return bundle;
	}

    protected void addEntity(ProgramActionLogEntity entity, FileExistHandler handler) throws MAKException {
        addJavaEntity(entity, handler);
    }

    protected void addEntity(OutActionLogEntity entity, FileExistHandler handler) throws MAKException {
        addJavaEntity(entity, handler);
    }

    protected void addEntity(DSActionLogEntity entity, FileExistHandler handler) throws MAKException {
        addJavaEntity(entity, handler);
    }

    /**
     * Entries are not stored as single files: each is passed to appendZipFile under the folder
     * component/name, with an extension list holding only txt.
     */
    protected void addEntity(DBInterfaceActionLogEntity entity, FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
        String key = entity.getComponent()+"/"+entity.getName();
        ZIPFile zipFile = getZIPBundle(entity).getMainZip(handler);

        for (int i=0; i<entries.length;i++) {
            zipFile.appendZipFile(key, entries[i].getRealPath().toFile(), new String[] {"txt"}, null);
        }
    }

    protected void addEntity(ViewDefActionLogEntity entity, FileExistHandler handler) throws MAKException {
        // Plain files go to the main zip, view definitions to the MNE zip.
        ZIPBundle bundle = getZIPBundle(entity);        	
        ActionLogEntry[] entries = entity.listEntries();
        for (int i=0; i<entries.length; i++)
        {
            if (entries[i].isFile())
            {
				IPath tempfixPath = getMovexSystem().getRelativeJavaPath(entries[i]);
				bundle.getMainZip(handler).appendEntry(tempfixPath.append(entries[i].getFileName()), entries[i].getRealPath());
            }
            else
            {
                // Non-file entries nest under ViewDefinitions/<target path>/<first two characters
                // of the name>/, so AB123 goes to ViewDefinitions/<target>/AB/AB123. A name
                // shorter than two characters throws StringIndexOutOfBoundsException.
                IPath tempfixPath = new Path("ViewDefinitions").append(entries[i].getTargetPath()).append(entries[i].getFileName().substring(0, 2)).append(entries[i].getFileName());
                bundle.getMNEZip().appendEntry(tempfixPath, entries[i].getRealPath());
            }	
        }
    }

    /**
     * Every entry goes to the MNE temp zip, at the path MNEXMLSite computes from the entry's
     * target path, component and file name.
     */
    protected void addEntity(FieldHelpActionLogEntity entity, FileExistHandler handler) throws MAKException {
        ActionLogEntry[] entries = entity.listEntries();
		ZIPFile zipFile = getZIPBundle(entity).getMNEZip();
        for (int i=0; i<entries.length; i++) {
              zipFile.appendEntry(MNEXMLSite.getFieldHelpTempfixPath(entries[i].getTargetPath(), entries[i].getComponent(), entries[i].getFileName()), entries[i].getRealPath());
        }
    }

    /**
     * isLanguage entries are packaged only in the non-delta format; in delta format they are
     * passed over and only the other entries are written.
     */
    protected void addEntity(LanguageActionLogEntity entity, FileExistHandler handler) throws MAKException {
        ZIPBundle bundle = getZIPBundle(entity);        	
        ActionLogEntry[] entries = entity.listEntries();

        for (int i=0; i<entries.length; i++) {
			if (entries[i].isLanguage()) {
				if (!m_useDeltaFormat) {
        		//The language entry's path points to the real object, so the .lng file
                //is rebuilt under the master site's language deploy path.

        		String lngName = entries[i].getRealPath().getPath().removeFileExtension().addFileExtension("lng").lastSegment();
					// For example, a real path ending in X.txt yields X.lng, which is placed in
					// the master UI site's language deploy path.
					IPath properName = getMovexSystem().getMovexUISites().getMasterSite().getLanguageDeployPath(getMovexSystem()).append(lngName);
					M3File newFile = new M3File(properName);
					// The backup path gets the same extension swap so that it matches the rebuilt
					// file.
					if (entries[i].getRealPath().getBackupFilePath() != null) {
            			newFile.setBackupFile(entries[i].getRealPath().getBackupFilePath().removeFileExtension().addFileExtension("lng"));
					}
					// This changes the entry itself, so later readers of the entity see the .lng
					// path and name.
					entries[i].setRealPath(newFile);
					entries[i].setFileName(properName.lastSegment());
					IPath tempfixPath = new Path("Languages").append(entries[i].getFileName());
					bundle.getLNGZip().appendEntry(tempfixPath, entries[i].getRealPath());
                }
        	} else {
				if (m_useDeltaFormat) {
					// The delta layout adds the delta folder and may rename HFix to TFix; the
					// target zip is chosen by the language code parsed from the file name.
					IPath tempfixPath = new Path("Movex_root").append(getMovexSystem().getDatabaseDataFolder()).append(entries[i].getComponent()).append(getMovexSystem().getVersion()).append(getDeltaFolder(entries[i])).append(renameToTFix(entries[i].getFileName()));
					bundle.getLNGZip(entries[i].getFileName()).appendEntry(tempfixPath, entries[i].getRealPath());
        		} else {
					// Non-delta data files keep their name and go straight into the main zip.
					IPath tempfixPath = new Path("Movex_root").append(getMovexSystem().getDatabaseDataFolder()).append(entries[i].getComponent()).append(getMovexSystem().getVersion()).append(entries[i].getFileName());
					bundle.getMainZip(handler).appendEntry(tempfixPath, entries[i].getRealPath());
                }
            }
        }
	}

	/**
	 * With LPD enabled the folder is always TFix_deltalanguages; otherwise a fix type of HFix
	 * gives HFix_deltalanguages.
	 */
	protected String getDeltaFolder(ActionLogEntry actionLogEntry) {
		String prefix = actionLogEntry.getFixType();
		if (LPD.isEnabled()) {
			prefix = "TFix";
		}
		return prefix+"_deltalanguages";
	}
	
	/**
	 * Replaces every HFix occurrence, and only when LPD is enabled; replaceAll reads its pattern
	 * as a regex, and this one has no special characters.
	 */
	protected String renameToTFix(String fileName) {
		if (fileName.indexOf("HFix") >= 0 && LPD.isEnabled()) {
			return fileName.replaceAll("HFix", "TFix");
		}
		return fileName;
	}
    
    protected void delete() {
        deleteBundles();
    }

    
    private void deleteBundles() {
        Iterator<ZIPBundle> iter = m_zipBundles.values().iterator();
		while(iter.hasNext()) {
			ZIPBundle zipBundle = iter.next();
			zipBundle.delete();
        }
    }
	/**
	 * The descriptor's addTo decides how it is added and receives this tempfix to call back into.
	 */
	public void add(ExternalZipDescriptor externalZip, FileExistHandler handler) throws MAKException {
		externalZip.addTo(this, handler);
	}

	public void addDBDataZip(ExternalZipDescriptor externalZip, FileExistHandler handler) throws MAKException {
		String fixLevel = getPrefix("TFix");
		ZIPBundle zipBundle = getZIPBundle(fixLevel, externalZip.getComponent());
		ZIPFile zip = zipBundle.getMainZip(handler);
		File file = externalZip.getFile();
		IPath zipEntry = new Path("Movex_root").append("_db_data").append(externalZip.getComponent()).append(getMovexSystem().getVersion()).append(file.getName());
		zip.append(file, zipEntry);
	}	
	
	/**
	 * The file lands at the root of the main zip under its own name, and its info is then recorded
	 * through addStreamserveZipInfo.
	 */
	public void addStreamserveZip(ExternalZipDescriptor externalZip, FileExistHandler handler) throws MAKException {
		String fixLevel = getPrefix("TFix");
		ZIPBundle zipBundle = getZIPBundle(fixLevel, externalZip.getComponent());
		ZIPFile zip = zipBundle.getMainZip(handler);
		File file = externalZip.getFile();
		IPath zipEntry = new Path(file.getName());
		zip.append(file, zipEntry);
		addStreamserveZipInfo(externalZip);
	}	
	

}
