/*
 * Merges a delta language file into a master language XML file by streaming both through the
 * inherited reader. merge first loads the delta with m_isReadingDelta set, so insertToQueue only
 * collects records into the pool, which are then copied into case-insensitively sorted maps. It
 * then reloads from the master with a StAX event writer open on a .bak file. Each master record
 * passes through writeLanguageRecord, which interleaves pending changes in ID order so the output
 * stays sorted and a change replaces a master row with the same ID. Write errors raised inside
 * reader callbacks are parked in m_writeError and rethrown after the load.
 */
package com.galtarel.mak.core.model.language.merging;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.language.LanguageEntity;
import com.galtarel.mak.core.model.language.reader.AbstractLanguageXMLReader;
import com.galtarel.mak.core.model.language.reader.LanguageConstants;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.util.LanguageEscapingWriterFactory;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.codehaus.stax2.XMLOutputFactory2;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Each instance holds the state of one merge, and it writes the XML header at most once because
 * m_firstRead is only set true in the constructor.
 */
public final class LanguageXMLMerger extends AbstractLanguageXMLReader {
    /**
     * Switches insertToQueue between collecting records into the pool and writing them to the
     * output.
     */
    private boolean m_isReadingDelta;
    private boolean m_firstRead;
    private IPath m_serverXML;
    /**
     * Points at the delta file during the first load and at the master during the second, and is
     * exposed through getBaseFile.
     */
    private File m_base;
    /**
     * Changes not yet written. writeLanguageRecord shrinks it as changes are emitted ahead of or
     * in place of master rows.
     */
    private Map<String, LanguageModifiedRecord> m_changes;
    /**
     * Full set of delta records, filled once in merge and never trimmed, unlike m_changes.
     */
    private Map<String, LanguageModifiedRecord> m_changesCache;
    /**
     * Used as a set of change IDs already written; the values are always null. Its
     * case-insensitive comparator makes lookups ignore case.
     */
    private Map m_addendums;
    private Map m_qnames;
    /**
     * Record IDs taken from lock file names by findLocks; only filled when merge is asked to
     * unlock.
     */
    private List m_flaggedLocks;
    private XMLOutputFactory2 m_factory;
    private XMLEventFactory m_event;
    private XMLEventWriter m_writer;
    private FileOutputStream m_fos;
    private LanguageEntity m_lockentity;
    /**
     * Carries a write failure out of reader callbacks that cannot throw XMLStreamException, so
     * merge can rethrow it after reload returns.
     */
    private XMLStreamException m_writeError;

    public LanguageXMLMerger(IPath serverXML) {
        // The master path is kept here rather than passed to the superclass; the base file is
        // chosen later through m_base.
        super(null);

        this.m_serverXML = serverXML;
        this.m_firstRead = true;
    }

    protected void clearStorages() {
        // Not needed;
    }

    protected void displayLocks() {
        // Not needed;
    }

    public File getBaseFile() {
        return this.m_base;
    }

    protected void getFilePatches() {
        // Not needed;
    }

    protected void processNewDeltas() {
        // Not needed;
    }

    protected void processSingleRecords() {
        // Not needed;
    }

    /**
     * Writes every change left in m_changes, emitting the header first if nothing has been written
     * yet. Errors are logged and stored in m_writeError rather than thrown.
     */
    protected void processStdRecords() {
        if (this.m_changes != null) {
            Iterator iter = this.m_changes.keySet().iterator();

            while (iter.hasNext()) {
                try {
                    writeHeaderOnce();
                    writeLanguageRecordToXml((LanguageModifiedRecord) this.m_changes.get(iter.next()));
                } catch (XMLStreamException e) {
                    LOGGER.error(e);
                    this.m_writeError = e;
                }
            }
        }
    }

    /**
     * Reloads through the inherited initialLoad. merge passes match-all regex patterns and a limit
     * of -1 on both passes.
     */
    protected void reload(String status, String id, String msg, int limit) {
        initialLoad(status, id,msg, limit);
    }

    public void merge(LanguageEntity entity, boolean unlock, IProgressMonitor monitor, ConsoleWriter console) throws MAKException {
        // The monitor gets three equal units of 1000: loading the delta, preparing the master, and
        // writing the merged XML.
        int scale = 1000;

        monitor.beginTask("", 3 * scale);
        monitor.setTaskName("Merging");
        this.m_lockentity = entity;
        this.m_base = entity.getXmlFile().getLocation().toFile();
        this.m_isReadingDelta = true;
        monitor.subTask("Loading");
        // First pass: with m_isReadingDelta true, every delta record is only stored in m_pool by
        // insertToQueue.
        reload(".*", ".*", ".*", -1);
        // Clears the name so it is taken from the master during the second load; writeHeader and
        // initQnames build the root element from getName().
        setName(null);
        monitor.worked(1 * scale);
        this.m_addendums = new TreeMap<String, String>(new SorterComparator());
        // The pool is copied into sorted maps, so changes are visited in case-insensitive ID
        // order. Keys that differ only in case collapse into one entry.
        this.m_changes = new TreeMap<String, LanguageModifiedRecord>(new SorterComparator());
        this.m_changesCache = new TreeMap<String, LanguageModifiedRecord>(new SorterComparator());
        this.m_changes.putAll(getPool());
        this.m_changesCache.putAll(getPool());
        // From here the inherited loader reads the master, and insertToQueue writes instead of
        // collecting.
        this.m_base = this.m_serverXML.toFile();
        this.m_isReadingDelta = false;
        console.info("Merging changes to " + this.m_serverXML.toOSString());
        Profiler.trace("Merged Master XML File " + this.m_serverXML.toOSString());
        this.m_factory = (XMLOutputFactory2) XMLOutputFactory2.newInstance();
        // Installs a custom text escaper for all character data written by this factory.
        this.m_factory.setProperty("org.codehaus.stax2.textEscaper", new LanguageEscapingWriterFactory());
        this.m_event = null;

        if (unlock) {
            monitor.subTask("Unlocking");
            findLocks();
        }

        monitor.worked(1 * scale);

        // With no master yet, the delta file is copied into place as the master so the second load
        // has something to read. renameTempFile with simple false always copies.
        if (!this.m_serverXML.toFile().exists()) {
            monitor.subTask("Creating structure");
            mkdirs(this.m_serverXML.toFile());
            renameTempFile(entity.getXmlFile().getLocation().toFile(), false, false);
        }

        monitor.subTask("Writing XML");
        File tempFile = getTempFile();

        try {
            this.m_fos = new FileOutputStream(tempFile);

            try {
                this.m_writer = this.m_factory.createXMLEventWriter(this.m_fos);
                this.m_event = XMLEventFactory.newInstance();
                monitor.subTask("Loading");
                this.m_writeError = null;
                // Second pass over the master. Each record reaches insertToQueue and is written,
                // with pending changes merged in.
                reload(".*", ".*", ".*", -1);
                // insertToQueue and processStdRecords swallow XMLStreamException, so the failure
                // is raised here and wrapped below.
                if (this.m_writeError != null) {
                    throw this.m_writeError;
                }
                monitor.subTask("Finalizing XML");
                // writeFooter also writes the header if no record was written, so an empty merge
                // still yields a complete document.
                writeFooter();
            } finally {
                // The XML writer is closed before the stream in the outer finally, letting
                // buffered events reach the file before the stream closes.
                closeXMLWriter(this.m_writer);
            }

            monitor.worked(1 * scale);
        } catch (XMLStreamException e) {
            throw new MAKException("Language merger ran into problems", e);
        } catch (FileNotFoundException e) {
            throw new MAKException("Language merger ran into problems", e);
        } finally {
            IOUtils.closeQuietly(this.m_fos);
            monitor.done();
        }
    }

    private void mkdirs(File file) throws MAKException {
        // mkdirs returns false when the directory already exists. An exception is thrown only if
        // the path is still missing afterwards.
        boolean result = file.mkdirs();

        if (!result) {
            if (!file.exists()) {
                throw new MAKException("Cannot create directory. " + file.getAbsolutePath());
            }
        }
    }

    public File getTempFile() {
        // The output goes beside the master with its extension replaced, for example name.xml
        // becomes name.bak.
        return this.m_serverXML.removeFileExtension().addFileExtension("bak").toFile();        
	}

    protected boolean isCon() {
        return LanguageConstants.isConFile(this.m_serverXML.lastSegment());
    }

    /**
     * Collects record IDs from lock file names in the system's lock directory. A name is split on
     * dots; when the first token is Language and the third equals the first eight characters of
     * the master file name, ignoring case, the fourth token is taken as the ID. The master file
     * name needs at least eight characters, and matching lock names need at least four tokens.
     */
    private void findLocks() {
        this.m_flaggedLocks = new ArrayList();

        File directory = this.m_lockentity.getMovexSystem().getFileLocksPath().toFile();

        if (directory.isDirectory()) {
            String[] members = directory.list();
            String[] tokens = (String[]) null;
            int i = 0;

            for (i = 0; i < members.length; i++) {
                tokens = members[i].split("\\.");

                if ("Language".equals(tokens[0])) {
                    if (this.m_serverXML.lastSegment().substring(0, 8).equalsIgnoreCase(tokens[2])) {
                        this.m_flaggedLocks.add(tokens[3]);
                    }
                }
            }
        }
    }

    /**
     * Releases the record's lock only when the current user holds it, removing observers before
     * unlocking. A MAKException is ignored so a lock problem does not stop the merge from writing.
     */
    private void releaseLocks(LanguageModifiedRecord record) {
        try {
            Lock lock = this.m_lockentity.getLock(record.getID(), null);

            if (lock.isLockedByCurrentUser()) {
                lock.removeObservers();
                lock.unlock();
            }
        } catch (MAKException ignorableException) {
            ;
        }
    }

    /**
     * Always returns true. In delta mode the record is only pooled by ID; otherwise it is written
     * straight to the output with pending changes merged in front of it.
     */
    protected boolean insertToQueue(LanguageModifiedRecord record) {
        try {
            if (this.m_isReadingDelta) {
                this.m_pool.put(record.getID(), record);
            } else {
                writeHeaderOnce();

                writeLanguageRecord(record);
            }
        } catch (XMLStreamException e) {
            LOGGER.error(e);
            this.m_writeError = e;
        }

        return true;
    }

    /**
     * Writes the XML declaration and the root element db:<name> with its namespaces, schema
     * location and xmlVersion attribute. rewriteElement puts the current name in place of the
     * placeholder in the namespace and location strings. It needs m_qnames, which writeHeaderOnce
     * builds first.
     */
    protected void writeHeader() throws XMLStreamException {
        this.m_writer.add(this.m_event.createStartDocument());
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("CSYMMC"), null, null));
        this.m_writer.add(this.m_event.createNamespace("db", rewriteElement("http://www.galtarel.com/mvx/db/data/CSYMMC")));
        this.m_writer.add(this.m_event.createNamespace("xsi",
                "http://www.w3.org/2001/XMLSchema-instance"));
        this.m_writer.add(this.m_event.createAttribute("xsi:schemaLocation",
                rewriteElement("http://www.galtarel.com/mvx/db/data/CSYMMC ./schema/CSYMMC.xsd")));
        this.m_writer.add(this.m_event.createAttribute("xmlVersion", "1.09"));
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
    }

    /**
     * Writes the header before the first record, or before the footer of a master without records.
     */
    private void writeHeaderOnce() throws XMLStreamException {
        if (this.m_firstRead) {
            this.m_qnames = initQnames();
            writeHeader();
            this.m_firstRead = false;
        }
    }

    /**
     * Closes the root element and the document. It must run after all records, and it calls
     * writeHeaderOnce so the root start element exists even when no records were written.
     */
    protected void writeFooter() throws XMLStreamException {
        writeHeaderOnce();

        this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("CSYMMC"), null));
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        this.m_writer.add(this.m_event.createEndDocument());
    }

    /**
     * Uses replaceAll, so the placeholder is treated as a regex and getName() as a replacement
     * string.
     */
    private String rewriteElement(String value) {
        String newValue = value;

        newValue = value.replaceAll("CSYMMC", getName());

        return newValue;
    }

    /**
     * Builds element names once per header write. The root uses the db prefix and the name from
     * getName(), while row and column elements are unqualified.
     */
    private Map initQnames() {
        Map qnames = new Hashtable();

        qnames.put("CSYMMC", new QName("db:" + getName()));
        qnames.put("COFTD1", new QName("COFTD1"));
        qnames.put("COFTD2", new QName("COFTD2"));
        qnames.put("COFTD3", new QName("COFTD3"));
        qnames.put("COFTD4", new QName("COFTD4"));
        qnames.put("COFTL1", new QName("COFTL1"));
        qnames.put("COFTL2", new QName("COFTL2"));
        qnames.put("COFTL3", new QName("COFTL3"));
        qnames.put("COFTL4", new QName("COFTL4"));
        qnames.put("COFTT1", new QName("COFTT1"));
        qnames.put("COFTT2", new QName("COFTT2"));
        qnames.put("COFTT3", new QName("COFTT3"));
        qnames.put("COFTT4", new QName("COFTT4"));
        qnames.put("COLANC", new QName("COLANC"));
        qnames.put("COLEVL", new QName("COLEVL"));
        qnames.put("COMSG", new QName("COMSG"));
        qnames.put("COMSID", new QName("COMSID"));
        qnames.put("row", new QName("row"));

        return qnames;
    }

    /**
     * Merges sorted pending changes in front of one master record. Example with changes {B, D} and
     * master rows A, B, C, E: A sees B above it, so A is written. For B, change B is at or below
     * it and is written and marked; the next pass breaks because B is marked, so master B is
     * dropped. For C, D is above, so C is written. For E, D is written, no changes remain, and E
     * is written.
     */
    private void writeLanguageRecord(LanguageModifiedRecord record) throws XMLStreamException {
        // Removals go to a copy so m_changes is not modified while its key iterator is live. The
        // copy replaces m_changes after the loop.
        Map removeMap = new TreeMap(new SorterComparator());
        removeMap.putAll(this.m_changes);

        Iterator iter = this.m_changes.keySet().iterator();

        while (iter.hasNext()) {
            LanguageModifiedRecord change = (LanguageModifiedRecord) this.m_changes.get(iter.next());

            // The record's own ID has already been written as a change, so the master row is
            // skipped.
            if (this.m_addendums.containsKey(record.getID()))
                break;

            // Changes that sort at or before the record are written first and marked, so an equal
            // ID replaces the master row.
            if (change.getID().compareToIgnoreCase(record.getID()) <= 0) {
                writeLanguageRecordToXml(change);
                removeMap.remove(change.getID());
                this.m_addendums.put(change.getID(), null);

                continue;
            }

            if (change.getID().compareToIgnoreCase(record.getID()) <= 0)
                continue;

            // The first change sorts after the record, so the record is written now and the
            // remaining changes wait for later rows.
            if (!this.m_addendums.containsKey(record.getID()))
                writeLanguageRecordToXml(record);

            break;
        }

        this.m_changes.clear();
        this.m_changes.putAll(removeMap);

        // All changes have been written, so the loop never reached a larger change; the record is
        // written unless a change with its ID replaced it.
        if (this.m_changes.isEmpty() && !this.m_addendums.containsKey(record.getID())) {
            writeLanguageRecordToXml(record);
        }
    }

    /**
     * Writes one row element. COMSID is always written, using an empty string for a null ID. Other
     * columns appear only when present; type columns are filtered through LanguageConstants.empty
     * and prefixed by rewriteType. COMSG holds the message, or the deleted marker, and is omitted
     * when that text is empty.
     */
    private void writeLanguageRecordToXml(LanguageModifiedRecord record) throws XMLStreamException {
        int limit = 10;
        String empty = "";
        String message = record.getMessage();
        String id = record.getID();

        this.m_writer.add(this.m_event.createIgnorableSpace(" "));
        this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("row"), null, null));
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        this.m_writer.add(this.m_event.createIgnorableSpace("  "));
        this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COMSID"), null, null));
        this.m_writer.add(this.m_event.createCharacters(LanguageConstants.nvl(id, "")));
        this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COMSID"), null));
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));

        if (record.getLanguageCode() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COLANC"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLanguageCode()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COLANC"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getLevel() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COLEVL"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLevel()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COLEVL"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (LanguageConstants.empty(record.getType1(), null) != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTT1"), null, null));
            this.m_writer.add(this.m_event.createCharacters(rewriteType(record.getType1())));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTT1"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getLength1() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTL1"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLength1()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTL1"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getDecimal1() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTD1"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getDecimal1()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTD1"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (LanguageConstants.empty(record.getType2(), null) != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTT2"), null, null));
            this.m_writer.add(this.m_event.createCharacters(rewriteType(record.getType2())));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTT2"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getLength2() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTL2"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLength2()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTL2"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getDecimal2() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTD2"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getDecimal2()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTD2"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (LanguageConstants.empty(record.getType3(), null) != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTT3"), null, null));
            this.m_writer.add(this.m_event.createCharacters(rewriteType(record.getType3())));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTT3"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getLength3() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTL3"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLength3()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTL3"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getDecimal3() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTD3"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getDecimal3()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTD3"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (LanguageConstants.empty(record.getType4(), null) != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTT4"), null, null));
            this.m_writer.add(this.m_event.createCharacters(rewriteType(record.getType4())));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTT4"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getLength4() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTL4"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getLength4()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTL4"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (record.getDecimal4() != null) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COFTD4"), null, null));
            this.m_writer.add(this.m_event.createCharacters(record.getDecimal4()));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COFTD4"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        if (!"".equals(isDeleted(record, message))) {
            this.m_writer.add(this.m_event.createIgnorableSpace("  "));
            this.m_writer.add(this.m_event.createStartElement((QName) this.m_qnames.get("COMSG"), null, null));
            this.m_writer.add(this.m_event.createCharacters(isDeleted(record, message)));
            this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("COMSG"), null));
            this.m_writer.add(this.m_event.createIgnorableSpace("\n"));
        }

        this.m_writer.add(this.m_event.createIgnorableSpace(" "));
        this.m_writer.add(this.m_event.createEndElement((QName) this.m_qnames.get("row"), null));
        this.m_writer.add(this.m_event.createIgnorableSpace("\n"));

        // Locks are released only after the row is fully written, and only for IDs that findLocks
        // collected.
        if ((this.m_flaggedLocks != null) && (this.m_flaggedLocks.contains(record.getID()))) {
            releaseLocks(record);
        }
    }

    /**
     * Prefixes a non-empty type with an asterisk, so A becomes *A; null or empty gives an empty
     * string.
     */
    private String rewriteType(String type) {
        if ((type != null) && (!"".equals(type))) {
            return "*" + type;
        }

        return "";
    }

    /**
     * Returns the deleted marker for deleted records, otherwise the message. A null message
     * becomes an empty string, which makes the caller skip the COMSG element.
     */
    private String isDeleted(LanguageModifiedRecord record, String message) {
        String value = message;

        if (record.isDeleted()) {
            value = "*****DELETED*****";
        }

        return LanguageConstants.nvl(value, "");
    }

    /**
     * Puts tempFile in place of the master. A missing tempFile is a silent no-op; otherwise the
     * master is deleted first. With simple true a rename is tried first, and the byte copy runs
     * when simple is false or the rename fails. tempFile is deleted only after a successful copy
     * and only when deleteTemp is set; a successful rename leaves nothing to delete.
     */
    public void renameTempFile(File tempFile, boolean simple, boolean deleteTemp) throws MAKException {
        if (!tempFile.exists()) {
            return;
        }

        this.m_serverXML.toFile().delete();

        if ((!simple) || (!tempFile.renameTo(this.m_serverXML.toFile()))) {
            BufferedInputStream fin = null;
            BufferedOutputStream fos = null;
            boolean copied = false;

            try {
                fin = new BufferedInputStream(new FileInputStream(tempFile));
                fos = new BufferedOutputStream(new FileOutputStream(this.m_serverXML.toFile()));
                IOUtils.copy(fin, fos);
                // Flushing before copied is set means buffered bytes have reached the stream
                // before the temp file may be deleted.
                fos.flush();
                copied = true;
            } catch (FileNotFoundException e) {
                throw new MAKException(e.getMessage(), e);
            } catch (IOException e) {
                throw new MAKException(e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fin);
                IOUtils.closeQuietly(fos);

                if (deleteTemp && copied) {
                    tempFile.delete();
                }
            }
        }
    }

    public void dispose() {
        // Releases inherited state first, then drops references to the merge's files, maps and
        // writer objects.
        initialDispose();
        this.m_serverXML = null;
        this.m_base = null;
        this.m_changes = null;
        this.m_addendums = null;
        this.m_qnames = null;
        this.m_factory = null;
        this.m_event = null;
        this.m_writer = null;
        this.m_fos = null;
    }

    /**
     * Orders String keys ignoring case and treats keys that differ only in case as equal. All
     * sorted maps here share it, so changes, pending removals and written IDs compare IDs the same
     * way as writeLanguageRecord's compareToIgnoreCase.
     */
    protected class SorterComparator implements Comparator {
        public SorterComparator() {
        }

        public final int compare(Object o1, Object o2) {
            String record1 = (String) o1;
            String record2 = (String) o2;

            return record1.compareToIgnoreCase(record2);
        }
    }

	/**
	 * Returns the map field itself, holding every delta record loaded by the last merge, or null
	 * before any merge.
	 */
	public Map<String, LanguageModifiedRecord> getChangesCache() {
		return m_changesCache;
	}
}
