package com.galtarel.mak.core.movex.base;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.export.ZipEntryModifier;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base for building SP archives. Each component gets a "main" zip in the destination folder and
 * optional "mne" and "lng" zips in temp files, which are embedded into the main zip on close.
 * Subclasses supply one addEntity overload per entity type.
 */
public abstract class AbstractBasePack {

    private static final Logger LOGGER = Logger.getLogger( AbstractBasePack.class );
    private boolean m_successful;
    private DeliveryInfo m_info;
    private MovexSystem m_system;
    private ActionLogEntity[] m_entities;
    private ActionLog[] m_logs;
    private boolean m_retainCopies;
    private IPath m_destinationFolder;
    /**
     * Component code -> zip type ("main", "mne", "lng") -> zip, filled lazily by getZip.
     */
    private Map<String, Map<String, ZIPFile>> m_zips;
    private FileExistHandler m_fileExistsHandler;

    /**
     * Constructor
     *
     * @param system             the subject Movex system
     * @param folder             the folder where SPs are to be created
     * @param handler            handler for already existing SP files
     */
    public AbstractBasePack( MovexSystem system, IPath folder, FileExistHandler handler ) {
        // Creates the destination folder up front so main zips can be written there. The result of
        // mkdirs is not checked.
        folder.toFile().mkdirs();
        m_system = system;
        m_destinationFolder = folder;
        m_zips = new HashMap<String, Map<String, ZIPFile>>();
        m_fileExistsHandler = handler;
    }

    /**
     * @return the associated Movex system
     */
    public final MovexSystem getSystem() {
        return m_system;
    }


    /**
     * @return the nominal SP name for the subject system
     */
    public static String createSPNameExample( MovexSystem movexSystem ) {
        return MessageFormat.format( "M3BE_{0}_CUS_<suffix>}", movexSystem.getVersion() );
    }

    /**
     * @param component the component code
     * @return the SP file name, including the extension (.zip)
     */
    protected final String getSPFileName( String component ) {
        // For version "15" and component "ABC" this gives "M3BE_15_ABC.zip".
        return new StringBuilder()
                .append( "M3BE_" )
                .append( m_system.getVersion() )
                .append( "_" )
                .append( component )
                .append( ".zip" )
                .toString();
    }

    /**
     * Returns the SP Number
     *
     * @return the SP number
     */
    public final String getSPNumber() {
        return "";
    }

    /**
     * Returns the SP Prefix
     *
     * @return the SP prefix
     */
    public final String getSPPrefix() {
        return "base";
    }

    /**
     * Returns the SP name without the prefix (ex.base)
     *
     * @param component the component
     * @return the SP name without prefix (ex. base)
     */
    protected final String getSPWithoutPrefix( String component ) {
        return m_system.getVersionLabel( component );
    }

    /**
     * Returns the SP name without the suffix (ex. _base)
     *
     * @return the SP name without the suffix (ex. _base)
     */
    public final String getSPNameNoSuffix() {
        return "base";
    }

    /**
     * Retrieve the zip for specified component with specified type
     *
     * @param component the component code
     * @param type      the zip type ("main", "mne", "lng")
     * @return the zip
     * @throws MAKException
     */
    protected final ZIPFile getZip( String component, String type ) throws MAKException {
        // Zips are created lazily and cached per component and type. Each new zip receives the
        // delivery info current at creation time.
        Map<String, ZIPFile> zips = getComponentZips( component );
        ZIPFile zip = zips.get( type );
        if ( zip == null ) {
            zip = new ZIPFile( getZipFile( component, type ), m_fileExistsHandler );
            zip.setDeliveryInfo( m_info );
            zips.put( type, zip );
        }
        return zip;
    }

    /**
     * Only "main" lands in the destination folder under the SP file name. Every other type gets a
     * new temp file on each call, so callers must go through getZip to reuse one.
     */
    private IPath getZipFile( String component, String type ) throws MAKException {
        try {
            if ( type.equals( "main" ) ) {
                return getDestinationFolder().append( getSPFileName( component ) );
            } else {
                return new Path( File.createTempFile( type, ".zip" ).getAbsolutePath() );
            }
        } catch ( IOException e ) {
            throw new MAKException( "Failed to get zip for " + component + " (" + type + ")", e );
        }
    }

    private Map<String, ZIPFile> getComponentZips( String component ) {
        Map<String, ZIPFile> zips = m_zips.get( component );
        if ( zips == null ) {
            zips = new HashMap<String, ZIPFile>();
            m_zips.put( component, zips );
        }
        return zips;
    }

    /**
     * Close and seal the SP archive
     *
     * @param monitor the progress monitor
     * @throws MAKException
     */
    public final void close( IProgressMonitor monitor ) throws MAKException {

        int scale = 1000;

        // One scale unit per component, plus the remainder. With 3 components that is 8000 units:
        // 3000 for the closes, 2000 for removal and the MEM copy, and the rest reported by done().
        monitor.beginTask( "", 5 * scale + m_zips.size() * scale );

        monitor.setTaskName( "Finalizing SP" );

        try {
            for ( String component : m_zips.keySet() ) {
                close( component, m_zips.get( component ), new SubProgressMonitor( monitor, scale ) );
            }

            // Reached only after every component zip has closed without an exception. A failed
            // close therefore leaves the source files and MEM untouched.
            if ( !m_retainCopies ) {
                removeSources( new SubProgressMonitor( monitor, scale ) );

                copyToMEM( new SubProgressMonitor( monitor, scale ) );
            } else {
                // Reports the same 2 * scale the two sub-monitors above would have consumed, so
                // both branches advance the bar equally.
                monitor.worked( 2 * scale );
            }

        } finally {
            monitor.done();
        }
    }

    private void close( String component, Map<String, ZIPFile> zips, IProgressMonitor monitor ) throws MAKException {
        try {
            ZIPFile mainZip = zips.get( "main" );
            close( component, zips, mainZip, monitor );
        } catch ( MAKException e ) {
            throw new MAKException( "Error closing zip for component " + component, e );
        }
    }

    /**
     * Secondary zips are closed before being appended, because their finished file becomes an
     * entry of the main zip. The main zip is closed in the finally block, so it is released even
     * when embedding or the delivery PDF fails.
     */
    private void close( String component, Map<String, ZIPFile> zips, ZIPFile mainZip, IProgressMonitor monitor )
            throws MAKException {
        try {
            // secondary zips are closed and embedded into the main zip
            for ( Map.Entry<String, ZIPFile> zipEntry : zips.entrySet() ) {
                ZIPFile zip = zipEntry.getValue();
                // The main zip is skipped here and closed last, in the finally block below.
                if ( zip.equals( mainZip ) ) {
                    continue;
                }
                zip.close();
                // For component "ABC" on version "15", the "mne" zip is embedded as
                // "MNE_M3BE_15_ABC.zip".
                mainZip.appendEntry(
                        getZipFileName( component, zipEntry.getKey() ),
                        new M3File( new Path( zip.toFile().getAbsolutePath() ) )
                );
            }
            // The delivery PDF is added after the secondary zips and before the main zip is
            // closed.
            addDeliveryInfo( mainZip );
        } catch ( MAKException e ) {
            throw new MAKException( "Error finalizing zip " + mainZip, e );
        } finally {
            mainZip.close( monitor );
        }
    }

    /**
     * Only "mne" and "lng" map to an embedded name.
     */
    private IPath getZipFileName( String component, String type ) {
        if ( type.equals( "mne" ) ) {
            return new Path( "MNE_" + getSPFileName( component ) );
        } else if ( type.equals( "lng" ) ) {
            return new Path( "LNG_" + getSPFileName( component ) );
        }
        return null;
    }

    private void addDeliveryInfo( ZIPFile zip ) throws MAKException {
        if ( getDeliveryInfo() != null ) {
            zip.appendEntry(
                    new Path( "Delivery_" + getSPNameNoSuffix() + ".pdf" ),
                    new M3File( new Path( getDeliveryInfo().getPDF().getAbsolutePath() ) )
            );
        }
    }

    /**
     * Appends specified ZIP file to current archive preserving the path of each entry
     *
     * @param component the component code
     * @param zipFile   The zip file to add to current archive
     * @throws MAKException if anything goes wrong while adding the ZIP file into current archive
     */
    public final void appendZipFile( String component, File zipFile ) throws MAKException {
        getZip( component, "main" ).appendZipFile( zipFile, null );
    }

    /**
     * Appends specified ZIP file to current archive preserving the path of each entry except the ones to be excluded
     *
     * @param component    the component code
     * @param zipFile      The zip file to add to current archive
     * @param exclude      entry paths to be excluded when zip file entries are extracted
     * @throws MAKException if anything goes wrong while adding the ZIP file into current archive
     */
    public final void appendZipFile( String component, File zipFile, String[] exclude ) throws MAKException {
        getZip( component, "main" ).appendZipFile( zipFile, exclude );
    }

    /**
     * @return true if SP was built successfully
     */
    public final boolean isSuccessful() {
        return m_successful;
    }

    /**
     * @param successful
     * @see AbstractBasePack#isSuccessful()
     */
    public final void setSuccessful( boolean successful ) {
        m_successful = successful;
    }

    /**
     * Set the delivery info
     *
     * @param info
     */
    public final void setDeliveryInfo( DeliveryInfo info ) {
        // A null info is ignored and the previously set info stays in place.
        if ( info == null ) {
            return;
        }
        // The info is stamped with the SP name and system version before it is stored.
        info.setSpName( getSPNameNoSuffix() );
        info.setMvxVersion( m_system.getVersion() );
        m_info = info;

        // set the delivery info for all main zips
        for ( Map<String, ZIPFile> zips : m_zips.values() ) {
            zips.get( "main" ).setDeliveryInfo( info );
        }
    }

    /**
     * Retrieve the delivery info
     *
     * @return the delivery info for the SP delivery (may be null)
     */
    public final DeliveryInfo getDeliveryInfo() {
        return m_info;
    }

    /**
     * Returns lists of entries that are duplicated, i.e. more than one entry
     * with same path was added.
     *
     * @return duplicated entries
     */
    public final String[] listDuplicatedEntries() {
        List<String> duplicatedEntries = new ArrayList<String>();
        for ( Map<String, ZIPFile> zips : m_zips.values() ) {
            for ( ZIPFile zip : zips.values() ) {
                duplicatedEntries.addAll( Arrays.asList( zip.listDuplicatedEntries() ) );
            }
        }
        return duplicatedEntries.toArray( new String[duplicatedEntries.size()] );
    }

    /**
     * Subclass may invoke this method to append specific file
     *
     * @param component     the component code
     * @param key           the file key
     * @param file          the file to append
     * @param componentDirs an array of component paths
     * @param modifier      Entry content modification handler, see
     *                      {@link ZipEntryModifier}
     * @throws MAKException if any error occurs
     */
    protected final void appendZipFile( String component, String key, File file, String[] componentDirs,
                                        ZipEntryModifier modifier ) throws MAKException {
        getZip( component, "main" ).appendZipFile( key, file, componentDirs, modifier );
    }


    /**
     * Adds specified action logs entities to the archive. If an error
     * occurs, the created zips are deleted.
     *
     * @param logEntities  action logs entities to add into archive
     * @param retainCopies whether to keep actual files or work with copies in MEM/
     * @param monitor      for monitoring progress
     * @throws MAKException
     */
    public final void add( ActionLogEntities logEntities, boolean retainCopies, IProgressMonitor monitor )
            throws MAKException {
        // Entities and logs are appended to those from earlier calls. The loop below walks the
        // whole accumulated array, not only this call's entities.
        append( logEntities.listEntities() );
        append( logEntities.listActionLogs() );
        // The last call decides; close() reads this flag to choose between deleting sources and
        // keeping them.
        m_retainCopies = retainCopies;

        int scale = 1000;

        monitor.beginTask( "Adding entities", m_entities.length * scale + 2 * scale );
        try {

            for ( int i = 0; i < m_entities.length; ++i ) {
                add( m_entities[i] );
                monitor.worked( 1 );
            }

            addToPDF( m_logs );
            monitor.worked( 1 );

            addActionLogs( new SubProgressMonitor( monitor, scale ) );

        } catch ( MAKException e ) {
            // Deletes every zip created so far, including zips from earlier add calls, then
            // rethrows the original exception unchanged.
            delete();
            throw e;
        } finally {
            monitor.done();
        }
    }

    /**
     * Grows by copying into a new array. The caller's array is copied, not kept.
     */
    private void append( ActionLog[] logs ) {
        if ( m_logs == null ) {
            m_logs = new ActionLog[logs.length];
            System.arraycopy( logs, 0, m_logs, 0, logs.length );
        } else {
            ActionLog[] tmp = new ActionLog[m_logs.length + logs.length];
            System.arraycopy( m_logs, 0, tmp, 0, m_logs.length );
            System.arraycopy( logs, 0, tmp, m_logs.length, logs.length );
            m_logs = tmp;
        }
    }

    /**
     * Same growth by copying as for action logs.
     */
    private void append( ActionLogEntity[] entities ) {
        if ( m_entities == null ) {
            m_entities = new ActionLogEntity[entities.length];
            System.arraycopy( entities, 0, m_entities, 0, entities.length );
        } else {
            ActionLogEntity[] tmp = new ActionLogEntity[m_entities.length + entities.length];
            System.arraycopy( m_entities, 0, tmp, 0, m_entities.length );
            System.arraycopy( entities, 0, tmp, m_entities.length, entities.length );
            m_entities = tmp;
        }
    }

    /**
     * Does nothing without delivery info. Each log is wrapped alone into an ActionLogEntities so
     * its entities are listed per log.
     */
    private void addToPDF( ActionLog[] logs ) throws MAKException {
        if ( getDeliveryInfo() != null ) {
            for ( int i = 0; i < logs.length; ++i ) {
                ActionLog log = logs[i];
                ActionLogEntities entities = new ActionLogEntities( m_system, new ActionLog[]{log} );
                ActionLogEntity[] theEntities = entities.listEntities();
                for ( int k = 0; k < theEntities.length; k++ ) {
                    ActionLogEntity ent = theEntities[k];
                    getDeliveryInfo().addEntity( ent );
                }
            }
        }
    }

    private void copyToMEM( IProgressMonitor monitor ) {
        // One unit per action log, each copied to MEM under "removed".
        monitor.beginTask( "Removing sources", m_logs.length );
        try {
            for ( int i = 0; i < m_logs.length; ++i ) {
                ActionLog log = m_logs[i];
                monitor.subTask( "Copying " + log );
                MEMManager.copyToMEM( m_system, log, "removed" );
                monitor.worked( 1 );
            }
        } finally {
            monitor.done();
        }
    }

    private void removeSources( IProgressMonitor monitor ) {
        // One unit per entity; each entity deletes its own files.
        monitor.beginTask( "Removing sources", m_entities.length );
        try {
            for ( int i = 0; i < m_entities.length; ++i ) {
                ActionLogEntity entity = m_entities[i];
                monitor.subTask( "Removing " + entity );
                entity.deleteFiles();
                monitor.worked( 1 );
            }
        } finally {
            monitor.done();
        }
    }

    private void addActionLogs( IProgressMonitor monitor ) throws MAKException {
        try {
            LOGGER.debug( "Adding action logs to SP" );
            monitor.beginTask( "Adding action logs", m_logs.length );
            for ( int i = 0; i < m_logs.length; ++i ) {
                ActionLog log = m_logs[i];
                // Logs are marked exported only when the sources are going to be removed on close.
                if ( !m_retainCopies ) {
                    log.setExported();
                }
                monitor.subTask( "Adding action log " + log.getId() );
                File logFile = log.toFile();
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( logFile );
                }
                ZIPFile zip = getZip( log.getComponent(), "main" );
                zip.appendEntry(
                        new Path( "actions" ).append( logFile.getName() ),
                        new M3File( new Path( logFile.getAbsolutePath() ) )
                );
                monitor.worked( 1 );
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * @return the associated Movex system
     */
    protected final MovexSystem getMovexSystem() {
        return m_system;
    }

    /**
     * Deletes all created zips
     */
    public final void delete() {
        // Deletes main and secondary zips for every component.
        for ( Map<String, ZIPFile> zips : m_zips.values() ) {
            for ( ZIPFile zip : zips.values() ) {
                zip.delete();
            }
        }
    }

    /**
     * Appends new {@link ZipEntry} to this SP archive
     *
     * @param component        the component code
     * @param entry            The ZIP entry to be added to this SP archive
     * @param is               InputStream to be used to read the bytes of the {@link ZipEntry}
     * @param zipEntryModifier modifier instance is used to modify each entry content while it
     *                         is copied into the destination archive
     * @throws MAKException if any errors occur
     */
    protected final void append( String component, ZipEntry entry, InputStream is,
                                 ZipEntryModifier zipEntryModifier ) throws MAKException {
        getZip( component, "main" ).append( entry, is, zipEntryModifier );
    }

    private void add( ActionLogEntity entity ) throws MAKException {
        // Delivery info records the entity before dispatch, so it is recorded even when an unknown
        // type then raises an exception.
        handleDeliveryInfo( entity );
        if ( entity instanceof ProgramActionLogEntity ) {
            addEntity( (ProgramActionLogEntity) entity );
        } else if ( entity instanceof OutActionLogEntity ) {
            addEntity( (OutActionLogEntity) entity );
        } else if ( entity instanceof DSActionLogEntity ) {
            addEntity( (DSActionLogEntity) entity );
        } else if ( entity instanceof DBInterfaceActionLogEntity ) {
            addEntity( (DBInterfaceActionLogEntity) entity );
        } else if ( entity instanceof ViewDefActionLogEntity ) {
            addEntity( (ViewDefActionLogEntity) entity );
        } else if ( entity instanceof FieldHelpActionLogEntity ) {
            addEntity( (FieldHelpActionLogEntity) entity );
        } else if ( entity instanceof LanguageActionLogEntity ) {
            addEntity( (LanguageActionLogEntity) entity );
        } else {
            throw new MAKException( "Unknown entity type for " + entity );
        }
    }

    private void handleDeliveryInfo( ActionLogEntity entity ) {
        if ( getDeliveryInfo() != null ) {
            getDeliveryInfo().addEntity( entity );
        }
    }

    /**
     * Adds the entries from specified zip file to delivery info
     *
     * @param spPath
     * @param zipFile
     * @throws MAKException
     */
    protected final void addZipEntriesToPDF( IPath spPath, File zipFile ) throws MAKException {
        // ZipException is a subclass of IOException. Both are wrapped in a MAKException carrying
        // the zip file name.
        Exception exception;
        try {
            DeliveryInfo pdf = getDeliveryInfo();
            Enumeration<? extends ZipEntry> entriesToAdd = new ZipFile( zipFile ).entries();
            while ( entriesToAdd.hasMoreElements() ) {
                ZipEntry inEntry = entriesToAdd.nextElement();
                pdf.appendEntry( spPath.append( new Path( inEntry.getName() ) ) );
            }
            return;
        } catch ( ZipException e ) {
            exception = e;
        } catch ( IOException e ) {
            exception = e;
        }
        // Reached only from the catch blocks; the success path returns inside the try.
        throw new MAKException( "Could not add zipped entries from " + zipFile, exception );
    }

    /**
     * @return the destination folder
     */
    protected final IPath getDestinationFolder() {
        return m_destinationFolder;
    }

    protected abstract void addEntity( ProgramActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( OutActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( DSActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( DBInterfaceActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( ViewDefActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( FieldHelpActionLogEntity entity ) throws MAKException;

    protected abstract void addEntity( LanguageActionLogEntity entity ) throws MAKException;

    /**
     * To be invoked by subclass implementations
     *
     * @param monitor a monitor to report progress
     * @throws MAKException if any error occurs
     */
    protected final void commitAppendedZipFiles( IProgressMonitor monitor ) throws MAKException {
        // Iterates every component and expects each one to have a "main" zip.
        for ( Map<String, ZIPFile> zips : m_zips.values() ) {
            zips.get( "main" ).commitZipFilesToBeAppended( monitor );
        }
    }

    /**
     * @return a list of files created by the build process
     */
    public final File[] listFiles() {
        List<File> mainZips = new ArrayList<File>();
        for ( Map<String, ZIPFile> zips : m_zips.values() ) {
            // Only main zips are listed; secondary zips end up embedded in them.
            mainZips.add( zips.get( "main" ).toFile() );
        }
        return mainZips.toArray( new File[mainZips.size()] );
    }

}
