package com.galtarel.mak.legacy.xref;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The cross references of one M3 configuration: which programs on its source path
 * read or update a table, or call a program.
 * <p>
 * Each source path folder has an index file <code>&lt;folder&gt;-index.dat</code> in the
 * configuration's <code>indexfiles</code> folder, with one line per program of the program
 * packages: its path, its time stamp and the names it refers to, each with <code>R</code>
 * (read: used other than by update calls) and/or <code>U</code> (update: calls a method whose
 * name starts with upd, writ, ins or del). An index is brought up to date (changed
 * programs scanned again) when it is first used and kept in memory until {@link #clear()}.
 */
public final class CrossReferenceManager {

    static final String INDEX_SUFFIX = "-index.dat"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(CrossReferenceManager.class);

    private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

    /**
     * Every byte decodes in ISO-8859-1, so reading a source never fails on its bytes.
     */
    private static final String SOURCE_ENCODING = "ISO-8859-1"; //$NON-NLS-1$

    /** Keywords after which a type name is a reference, not a declared name */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "case", "catch", //$NON-NLS-1$
            "default", "do", "else", "extends", "final", "finally", "for", "if", "implements", "instanceof", "native", "new", //$NON-NLS-1$
            "private", "protected", "public", "return", "static", "strictfp", "super", "switch", "synchronized", "this", //$NON-NLS-1$
            "throw", "throws", "transient", "try", "volatile", "while", "yield")); //$NON-NLS-1$

    private final CrossReferenceManagerFactory m_factory;
    private final IPath[] m_sourcePaths;
    private final IPath[] m_packages;
    private final IPath m_rootPath;
    private final IPath m_indexFolder;
    private List<SourceIndex> m_indexes;

    CrossReferenceManager(CrossReferenceManagerFactory factory, IPath[] sourcePaths, IPath[] packages, IPath rootPath,
            IPath indexFolder) {
        m_factory = factory;
        m_sourcePaths = sourcePaths;
        m_packages = packages;
        m_rootPath = rootPath;
        m_indexFolder = indexFolder;
    }

    IPath[] getSourcePaths() {
        return m_sourcePaths;
    }

    /**
     * Brings the indexes of the source path up to date, scanning the programs that are
     * new or changed since their index was written.
     * 
     * @param monitor the progress monitor
     */
    public synchronized void load(IProgressMonitor monitor) {
        // Loads once. A cancelled load leaves m_indexes null, so the next call starts over from
        // the first folder.
        if (m_indexes != null) {
            return;
        }
        monitor.beginTask("Indexing cross references", m_sourcePaths.length);
        try {
            List<SourceIndex> indexes = new ArrayList<SourceIndex>();
            for (int i = 0; i < m_sourcePaths.length; i++) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.subTask(m_sourcePaths[i].toOSString());
                SourceIndex index = new SourceIndex(m_sourcePaths[i], indexFile(m_sourcePaths[i]));
                index.update(m_packages);
                indexes.add(index);
                monitor.worked(1);
            }
            m_indexes = indexes;
        } finally {
            monitor.done();
        }
    }

    /**
     * Drops the indexes held in memory; they are read again when next used.
     */
    public synchronized void clear() {
        m_indexes = null;
    }

    /**
     * Lists the programs that refer to the given table or program, filtered by the
     * factory's options.
     * 
     * @param name the name of the table or program
     * @return the referring programs
     */
    public synchronized List<Target> select(String name) {
        // Cannot be cancelled, so after a cancelled load the indexes are built here, under the
        // same lock.
        load(new NullProgressMonitor());
        List<Target> targets = new ArrayList<Target>();
        // A null or blank name gives an empty list.
        if (m_indexes == null || name == null || name.trim().length() == 0) {
            return targets;
        }
        // Upper case, to match the keys produced by references.
        String key = name.trim().toUpperCase();
        // A name that is a program in any folder is treated as a call target. Such targets get
        // neither flag and are listed whatever the read and update options say.
        boolean isProgram = false;
        for (SourceIndex index : m_indexes) {
            isProgram = isProgram || index.hasProgram(key);
        }
        boolean consolidate = m_factory.isConsolidating();
        Set<String> shadowed = new HashSet<String>();
        for (SourceIndex index : m_indexes) {
            for (Map.Entry<String, Program> entry : index.m_programs.entrySet()) {
                Program program = entry.getValue();
                String flags = program.m_references.get(key);
                // Skipped: programs without the reference, the program itself, and, when
                // consolidating, a path already met in an earlier folder. The path is below the
                // folder, e.g. "mvx/app/pgm/ABC.java".
                if (flags == null || program.m_name.equalsIgnoreCase(key) || (consolidate && shadowed.contains(entry.getKey()))) {
                    continue;
                }
                boolean read = !isProgram && flags.indexOf('R') >= 0;
                boolean update = !isProgram && flags.indexOf('U') >= 0;
                if (isProgram || (m_factory.isShowRead() && read) || (m_factory.isShowUpdate() && update)) {
                    targets.add(new Target(program.m_name, index.getFolder(), read, update, isProgram));
                }
            }
            // a program is shadowed by its first version on the source path
            shadowed.addAll(index.m_programs.keySet());
        }
        return targets;
    }

    /*
     * The index file of a source path folder, named after the folder's path below the root path.
     */
    private File indexFile(IPath sourcePath) {
        // Example: root /m3 and source path /m3/base/src give base/src, which becomes
        // base_src-index.dat. setDevice(null) drops a drive letter. Runs of other characters
        // become one underscore, and underscores at either end are trimmed.
        IPath path = m_rootPath != null && m_rootPath.isPrefixOf(sourcePath) ? sourcePath.removeFirstSegments(m_rootPath.segmentCount())
                : sourcePath;
        String name = path.setDevice(null).toString().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", ""); //$NON-NLS-1$
        return m_indexFolder.append(name + INDEX_SUFFIX).toFile();
    }

    /**
     * The names a Java source refers to as types, with how they are used: <code>R</code> if
     * used other than by update calls, <code>U</code> if a method whose name starts with
     * upd, writ, ins or del is called on it or on a variable of its type. Comments, string
     * literals, member names and declared names are left out; qualified names count only
     * below the package <code>mvx</code>.
     * 
     * @param source the Java source
     * @return the names, upper case, and their use
     */
    static Map<String, String> references(CharSequence source) {
        // variables maps variable names, as written, to their type name. uses maps each
        // upper-cased type to counters: index 1 counts read calls, index 2 counts update calls,
        // and index 0 is unused.
        List<String> tokens = tokens(source);
        Map<String, String> variables = new HashMap<String, String>();
        Map<String, int[]> uses = new TreeMap<String, int[]>();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Both statements are skipped up to ';'. An import counts its last name, so import
            // mvx.db.MITMAS; counts MITMAS. A static or wildcard import counts the third token
            // from the end: import static a.B.m; counts B, while import mvx.db.*; counts nothing
            // because db is lower case.
            if ("package".equals(token) || "import".equals(token)) { //$NON-NLS-1$ //$NON-NLS-2$
                int end = i;
                while (end < tokens.size() && !";".equals(tokens.get(end))) { //$NON-NLS-1$
                    end++;
                }
                // import a.B; or import static a.B.member;
                if ("import".equals(token) && !(end > i + 1 && "static".equals(tokens.get(i + 1))) && isTypeName(tokens.get(end - 1))) { //$NON-NLS-1$ //$NON-NLS-2$
                    use(uses, tokens.get(end - 1));
                } else if ("import".equals(token) && end - 3 > i && isTypeName(tokens.get(end - 3))) { //$NON-NLS-1$
                    use(uses, tokens.get(end - 3));
                }
                i = end;
                continue;
            }
            if (!isTypeName(token)) {
                continue;
            }
            String previous = i > 0 ? tokens.get(i - 1) : ""; //$NON-NLS-1$
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : ""; //$NON-NLS-1$
            // After a dot a name counts only in a qualified name starting with mvx. This keeps
            // member names such as obj.Field out.
            if (".".equals(previous)) { //$NON-NLS-1$
                if (isMvxQualified(tokens, i)) {
                    use(uses, token);
                }
                continue;
            }
            // Declared names are left out. That covers an annotation, class MITMAS, or the name
            // after its type as in MvxString XXTEXT. new MITMAS still counts, since new is a
            // keyword. A name before ( is a method unless new precedes it.
            boolean declared = "@".equals(previous) || (isIdentifier(previous) && !KEYWORDS.contains(previous)); //$NON-NLS-1$
            if (declared || ("(".equals(next) && !"new".equals(previous))) { //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            use(uses, token);
            // Skips [] pairs, so in MITMAS[] rows the variable rows is recorded with type MITMAS.
            int j = i + 1;
            while (j + 1 < tokens.size() && "[".equals(tokens.get(j)) && "]".equals(tokens.get(j + 1))) { //$NON-NLS-1$ //$NON-NLS-2$
                j += 2;
            }
            if (j < tokens.size() && isIdentifier(tokens.get(j)) && !KEYWORDS.contains(tokens.get(j))) {
                variables.put(tokens.get(j), token);
            }
        }
        // calls: <variable or type> . <method> (
        for (int i = 0; i + 3 < tokens.size(); i++) {
            // Matches x.m( where x is a variable or a type. Method names starting upd, writ, ins
            // or del, in any case, count as updates; all other calls count as reads.
            if (".".equals(tokens.get(i + 1)) && isIdentifier(tokens.get(i + 2)) && "(".equals(tokens.get(i + 3))) { //$NON-NLS-1$ //$NON-NLS-2$
                String type = variables.containsKey(tokens.get(i)) ? variables.get(tokens.get(i)) : tokens.get(i);
                int[] use = isTypeName(type) ? uses.get(type.toUpperCase()) : null;
                if (use != null) {
                    use[tokens.get(i + 2).toLowerCase().matches("(upd|writ|ins|del).*") ? 2 : 1]++; //$NON-NLS-1$
                }
            }
        }
        Map<String, String> references = new LinkedHashMap<String, String>();
        for (Map.Entry<String, int[]> entry : uses.entrySet()) {
            int[] use = entry.getValue();
            // R if there is any read call or no update call; U if there is any update call. A type
            // only named gives R, only updated gives U, both gives RU. TreeMap order keeps the
            // names sorted.
            references.put(entry.getKey(), (use[1] > 0 || use[2] == 0 ? "R" : "") + (use[2] > 0 ? "U" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return references;
    }

    private static void use(Map<String, int[]> uses, String type) {
        // The first use creates the counters. Later uses of the same name, in any case, share
        // them.
        if (!uses.containsKey(type.toUpperCase())) {
            uses.put(type.toUpperCase(), new int[3]);
        }
    }

    /*
     * Whether the name at the index ends a qualified name that starts with mvx.
     */
    private static boolean isMvxQualified(List<String> tokens, int index) {
        // Walks back over "identifier ." pairs. mvx . db . MITMAS is true. a . mvx . X is false,
        // because mvx must not itself follow a dot.
        int i = index - 1;
        while (i >= 1 && ".".equals(tokens.get(i)) && isIdentifier(tokens.get(i - 1))) { //$NON-NLS-1$
            if ("mvx".equals(tokens.get(i - 1))) { //$NON-NLS-1$
                return i < 2 || !".".equals(tokens.get(i - 2)); //$NON-NLS-1$
            }
            i -= 2;
        }
        return false;
    }

    private static boolean isIdentifier(String token) {
        return token.length() > 0 && Character.isJavaIdentifierStart(token.charAt(0));
    }

    private static boolean isTypeName(String token) {
        // Any name starting upper case counts as a type, so constants such as MAX do too.
        return isIdentifier(token) && Character.isUpperCase(token.charAt(0));
    }

    /*
     * The identifiers and punctuation of a Java source, without comments, literals and numbers.
     */
    private static List<String> tokens(CharSequence source) {
        List<String> tokens = new ArrayList<String>();
        int length = source.length();
        int i = 0;
        while (i < length) {
            char c = source.charAt(i);
            char next = i + 1 < length ? source.charAt(i + 1) : 0;
            if (c == '/' && next == '/') {
                // Stops at the newline and leaves it to the whitespace branch.
                while (i < length && source.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                i += 2;
                while (i < length && !(source.charAt(i) == '*' && i + 1 < length && source.charAt(i + 1) == '/')) {
                    i++;
                }
                i += 2;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < length && source.charAt(i) != c && source.charAt(i) != '\n') {
                    // A backslash skips the next character, so \" does not end the literal. An
                    // unterminated literal stops at the end of its line.
                    i += source.charAt(i) == '\\' ? 2 : 1;
                }
                i++;
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < length && Character.isJavaIdentifierPart(source.charAt(i))) {
                    i++;
                }
                tokens.add(source.subSequence(start, i).toString());
            } else if (Character.isDigit(c)) {
                // Numbers are dropped along with their letters and dots (1.5, 0x1F, 10L), so no
                // digit or suffix becomes an identifier.
                while (i < length && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                    i++;
                }
            } else {
                if (!Character.isWhitespace(c)) {
                    // Other characters become single-character tokens, so [ and ] arrive
                    // separately.
                    tokens.add(String.valueOf(c));
                }
                i++;
            }
        }
        return tokens;
    }

    /**
     * A program of an index: its name, time stamp and references.
     */
    private static final class Program {
        final String m_name;
        /**
         * File.lastModified at scan time. Any difference, earlier or later, triggers a new scan.
         */
        final long m_modified;
        final Map<String, String> m_references;

        Program(String name, long modified, Map<String, String> references) {
            m_name = name;
            m_modified = modified;
            m_references = references;
        }
    }

    /**
     * The index of the programs of one source path folder, by path below the folder.
     */
    private static final class SourceIndex {
        private final IPath m_sourcePath;
        private final File m_file;
        final Map<String, Program> m_programs = new TreeMap<String, Program>();
        private final Set<String> m_names = new HashSet<String>();

        SourceIndex(IPath sourcePath, File file) {
            m_sourcePath = sourcePath;
            m_file = file;
        }

        /*
         * The folder shown for the programs: the folder holding the source folder (base, HFix, ...).
         */
        File getFolder() {
            // e.g. .../base/src is shown as .../base.
            IPath folder = "src".equalsIgnoreCase(m_sourcePath.lastSegment()) ? m_sourcePath.removeLastSegments(1) : m_sourcePath; //$NON-NLS-1$
            return folder.toFile();
        }

        boolean hasProgram(String name) {
            // Names are stored upper case.
            return m_names.contains(name);
        }

        /*
         * Reads the index file and scans the programs that are not in it or changed since;
         * writes the index file again if anything changed.
         */
        void update(IPath[] packages) {
            read();
            boolean changed = false;
            Set<String> found = new HashSet<String>();
            for (int i = 0; i < packages.length; i++) {
                // A missing package folder adds nothing to found, so its programs drop out of the
                // index below.
                File[] files = m_sourcePath.append(packages[i]).toFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (int j = 0; j < files.length; j++) {
                    String name = files[j].getName();
                    // Inner class files, whose names contain '$', are skipped.
                    if (!files[j].isFile() || !name.endsWith(".java") || name.indexOf('$') >= 0) { //$NON-NLS-1$
                        continue;
                    }
                    String path = packages[i].append(name).toString();
                    // Recorded before reading. A program that fails to read keeps its old entry
                    // and stamp, so it is scanned again next time.
                    found.add(path);
                    Program program = m_programs.get(path);
                    if (program == null || program.m_modified != files[j].lastModified()) {
                        try {
                            // The name is the file name minus ".java" (5 characters).
                            m_programs.put(path, new Program(name.substring(0, name.length() - 5), files[j].lastModified(),
                                    references(FileUtils.readFileToString(files[j], SOURCE_ENCODING))));
                            changed = true;
                        } catch (IOException e) {
                            LOGGER.error("Failed to read " + files[j], e);
                        }
                    }
                }
            }
            // Drops programs whose files are gone. Dropping any counts as a change.
            changed = m_programs.keySet().retainAll(found) || changed;
            for (Program program : m_programs.values()) {
                m_names.add(program.m_name.toUpperCase());
            }
            // The file is written only when something changed, so an unchanged folder leaves its
            // index untouched.
            if (changed) {
                write();
            }
        }

        private void read() {
            if (!m_file.isFile()) {
                return;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), ENCODING));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] fields = line.split("\t"); //$NON-NLS-1$
                    // Line format: path, name, time stamp, then NAME:flags fields, tab separated.
                    // The # header and short lines are skipped.
                    if (line.startsWith("#") || fields.length < 3) { //$NON-NLS-1$
                        continue;
                    }
                    Map<String, String> references = new LinkedHashMap<String, String>();
                    for (int i = 3; i < fields.length; i++) {
                        int colon = fields[i].indexOf(':');
                        // Reference fields without a name before the colon are ignored.
                        if (colon > 0) {
                            references.put(fields[i].substring(0, colon), fields[i].substring(colon + 1));
                        }
                    }
                    m_programs.put(fields[0], new Program(fields[1], Long.parseLong(fields[2]), references));
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to read the cross reference index " + m_file + "; it is built again", e);
                // An unreadable index is dropped whole. Every program is then scanned again and
                // the file rewritten.
                m_programs.clear();
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid cross reference index " + m_file + "; it is built again", e);
                m_programs.clear();
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        private void write() {
            Writer writer = null;
            try {
                m_file.getParentFile().mkdirs();
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_file), ENCODING));
                // The header starts with # so read skips it.
                writer.write("# MAK cross references of " + m_sourcePath.toOSString() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                for (Map.Entry<String, Program> entry : m_programs.entrySet()) {
                    Program program = entry.getValue();
                    writer.write(entry.getKey() + '\t' + program.m_name + '\t' + program.m_modified);
                    for (Map.Entry<String, String> reference : program.m_references.entrySet()) {
                        writer.write('\t' + reference.getKey() + ':' + reference.getValue());
                    }
                    writer.write('\n');
                }
            } catch (IOException e) {
                // On failure the in-memory index is still used. Only the next load has to rescan.
                LOGGER.error("Failed to write the cross reference index " + m_file, e);
            } finally {
                IOUtils.closeQuietly(writer);
            }
        }
    }
}
