package com.galtarel.mak.core.model.language.reader;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * Contains constants related to the language resource and the language resource
 * model.
 */
public final class LanguageConstants {

    private static final Logger LOGGER = Logger.getLogger(LanguageConstants.class);

    // Message file prefixes

    /** COFTD language file prefix. */
    public static final String COFTD1 = "COFTD1";

    /** COFTD language file prefix. */
    public static final String COFTD2 = "COFTD2";

    /** COFTD language file prefix. */
    public static final String COFTD3 = "COFTD3";

    /** COFTD language file prefix. */
    public static final String COFTD4 = "COFTD4";

    /** COFTL language file prefix. */
    public static final String COFTL1 = "COFTL1";

    /** COFTL language file prefix. */
    public static final String COFTL2 = "COFTL2";

    /** COFTL language file prefix. */
    public static final String COFTL3 = "COFTL3";

    /** COFTL language file prefix. */
    public static final String COFTL4 = "COFTL4";

    /** COFTT language file prefix. */
    public static final String COFTT1 = "COFTT1";

    /** COFTT language file prefix. */
    public static final String COFTT2 = "COFTT2";

    /** COFTT language file prefix. */
    public static final String COFTT3 = "COFTT3";

    /** COFTT language file prefix. */
    public static final String COFTT4 = "COFTT4";

    /** COLANC language file prefix. */
    public static final String COLANC = "COLANC";

    /** COLEVL language file prefix. */
    public static final String COLEVL = "COLEVL";

    /** COMSG language file prefix. */
    public static final String COMSG = "COMSG";

    /** COMSID language file prefix. */
    public static final String COMSID = "COMSID";

    // Parameters of the language parsers

    /** A table row number. */
    public static final String ROW = "row";

    // Misc prefix and suffix constants

    /** "W" as prefix. */
    public static final String PREFIX_W = "W";

    /** "AA" as suffix. */
    public static final String SUFFIX_AA = "AA";

    /** "01" as suffix. */
    public static final String SUFFIX_01 = "01";

    /** "02" as suffix. */
    public static final String SUFFIX_02 = "02";

    /** "03" as suffix. */
    public static final String SUFFIX_03 = "03";

    /** "04" as suffix. */
    public static final String SUFFIX_04 = "04";

    /** "05" as suffix. */
    public static final String SUFFIX_05 = "05";

    /** "10" as suffix. */
    public static final String SUFFIX_10 = "10";

    /** "15" as suffix. */
    public static final String SUFFIX_15 = "15";

    /** "C0" as suffix. */
    public static final String SUFFIX_C0 = "C0";

    /** "C1" as suffix. */
    public static final String SUFFIX_C1 = "C1";

    /** "C2" as suffix. */
    public static final String SUFFIX_C2 = "C2";

    /** "99" as suffix. */
    public static final String SUFFIX_99 = "99";

    /** "CA" as suffix. */
    public static final String SUFFIX_CA = "CA";

    /** "CF" as suffix. */
    public static final String SUFFIX_CF = "CF";

    /** Represents a deleted record. */
    public static final String DELETED = "*****DELETED*****";

    /** The type field valid values. */
    public static final String[] COMBO_TYPES = { "CHAR", "DEC" };

    // CSYMMC (Con-file) value constants

    /** The root element name in CSYMMC. */
    public static final String CSYMMC = "CSYMMC";

    /** CSYMMC namespace value. */
    public static final String DELTA_NAMESPACE_DB = "http://www.galtarel.com/mvx/db/data/CSYMMC";

    /** XSI namespace value. */
    public static final String DELTA_NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** CSYMMC schema reference value. */
    public static final String DELTA_ATT_SCHEMA = "http://www.galtarel.com/mvx/db/data/CSYMMC ./schema/CSYMMC.xsd";

    /** CSYMMC version attribute value. */
    public static final String DELTA_ATT_VERSION = "1.09";

    /**
     * Private constructor since we have made a helper class of this where all
     * are static.
     */
    private LanguageConstants() {
    }

    /**
     * Checks wether a transaction id (message selector) is a reserved
     * transaction, i.e. starts with "W" and has one of the known suffixes.
     * 
     * @param id
     *            The transaction id to check.
     * @return true if the id is reserved.
     */
    public static boolean isIdReserved(String id) {
        // A null id is never reserved. Any other id must have at least 7 characters, since the
        // suffix is read from positions 5 and 6.
        if (id == null) {
            return false;
        }
        // Both parts are upper-cased before comparing. Example: "w1234c1" gives prefix "W" and
        // suffix "C1", which is in the list, so the id counts as reserved.
        String sPrefix = id.substring(0, 1).toUpperCase();
        String sSuffix = id.substring(5, 7).toUpperCase();
        if (sPrefix.equals(PREFIX_W) && getSuffixes().contains(sSuffix)) {
            return true;
        }
        return false;
    }

    /**
     * Gets all the possible suffixes.
     * 
     * @return A List of possible (String) suffixes.
     */
    public static List getSuffixes() {
        // A new list is built on every call, so getSuffixesCon and getSuffixesMsg can remove
        // entries without affecting each other or other callers.
        List vSuffixes = new Vector();

        vSuffixes.add(SUFFIX_AA);
        vSuffixes.add(SUFFIX_01);
        vSuffixes.add(SUFFIX_02);
        vSuffixes.add(SUFFIX_03);
        vSuffixes.add(SUFFIX_04);
        vSuffixes.add(SUFFIX_05);
        vSuffixes.add(SUFFIX_10);
        vSuffixes.add(SUFFIX_15);
        vSuffixes.add(SUFFIX_C0);
        vSuffixes.add(SUFFIX_C1);
        vSuffixes.add(SUFFIX_C2);
        vSuffixes.add(SUFFIX_CA);
        vSuffixes.add(SUFFIX_CF);
        vSuffixes.add(SUFFIX_99);

        return vSuffixes;
    }

    /**
     * Gets all the possible suffixes for a con-file. The ones that exists in
     * the message files, does not exist in con-files.
     * 
     * @return A List of possible (String) suffixes.
     */
    public static List getSuffixesCon() {
        // Dropping 01, 02 and 04 leaves AA, 03, 05, 10, 15, C0, C1, C2, CA, CF and 99.
        List vSuffixes = getSuffixes();

        vSuffixes.remove(SUFFIX_01);
        vSuffixes.remove(SUFFIX_02);
        vSuffixes.remove(SUFFIX_04);

        return vSuffixes;
    }

    /**
     * Gets all the possible suffixes for a message file. The ones that exists
     * in con-files, does not exist in message files.
     * 
     * @return A List of possible (String) suffixes.
     */
    public static List getSuffixesMsg() {
        // Dropping the con-only suffixes leaves AA, 01, 02, 03, 04, 05 and 99.
        List vSuffixes = getSuffixes();

        vSuffixes.remove(SUFFIX_10);
        vSuffixes.remove(SUFFIX_15);
        vSuffixes.remove(SUFFIX_C0);
        vSuffixes.remove(SUFFIX_C1);
        vSuffixes.remove(SUFFIX_C2);
        vSuffixes.remove(SUFFIX_CA);
        vSuffixes.remove(SUFFIX_CF);

        return vSuffixes;
    }

    /**
     * Gets the parent transaction id.
     * 
     * @param id
     *            The 'child' id.
     * @return The parent's id.
     */
    public static String getParentId(String id) {
        // The first five characters are kept and the two-character suffix becomes "AA". Example:
        // "W1234C1" gives "W1234AA". Ids that are not reserved, including null, are returned
        // unchanged.
        if (isIdReserved(id)) {
            return id.substring(0, 5).concat("AA");
        }
        return id;
    }

    /**
     * Checks wether the language file is a con-file or not based only on the
     * filename.
     * 
     * @param aFilename
     *            The filename to evaluate.
     * @return A bool depending on if the file is a con-file or not.
     */
    public static boolean isConFile(String aFilename) {
        // The filename must have at least 6 characters. Characters 3 to 5 are compared
        // case-sensitively with "CON".
        return aFilename.substring(3, 6).equals("CON");
    }

    /**
     * Create a message out of a language record to be used as AA message.
     * 
     * @param record
     *            The modified record to be used.
     * @return The ready-to-use message.
     */
    public static String constructAAMessage(LanguageModifiedRecord record) {
        StringBuffer sb = new StringBuffer();
        // The text is taken from the "AA" entry of the other-messages map, not from getMessage().
        // A missing entry starts the result empty.
        sb.append(LanguageConstants.nvl(record.getOtherMessages("AA"), ""));

        // The type part is added only when type 1 is non-empty. Example: AA "Item", type "CHAR",
        // length "10", decimal null gives "Item *CHAR 10 0".
        if (!"".equals(LanguageConstants.nvl(record.getType1(), ""))) {
            sb.append(" *");
            sb.append(record.getType1());

            // Length and decimals are written only when a length is set. An empty or null decimal
            // is written as "0".
            if (record.getLength1() != null) {
                sb.append(" ");
                sb.append(record.getLength1());
                sb.append(" ");
                sb.append(LanguageConstants.empty(record.getDecimal1(), "0"));
            }
        }

        return sb.toString();
    }

    /**
     * Check if the String reference is <i>null</i> and if so return the value
     * given.
     * 
     * @param ref
     *            The String to check.
     * @param value
     *            The value to return if <i>ref</i> is null.
     * @return If <i>ref </i> is null, return <i>value </i>. Otherwise return
     *         the <i>ref </i>.
     */
    public static String nvl(String ref, String value) {
        if (ref == null) {
            return value;
        }
        return ref;
    }

    /**
     * Check if the String reference is <i>empty</i> and if so return the value
     * given.
     * 
     * @param ref
     *            The String to check.
     * @param value
     *            The value to return if <i>ref</i> is empty.
     * @return If <i>ref </i> is null or empty, return <i>value </i>. Otherwise
     *         return the <i>ref </i>.
     */
    public static String empty(String ref, String value) {
        // Unlike nvl, an empty string also returns the fallback value.
        if (ref == null || "".equals(ref)) {
            return value;
        }
        return ref;
    }

    /**
     * Creates intermediate directories to this directory.
     * 
     * @param container
     *            The container to walk up from.
     * @throws CoreException
     *             if the containers can't be created.
     */
    public static void mkdirs(IContainer container) throws CoreException {
        // Only folders that are missing on disk are created. Projects and the workspace root end
        // the recursion.
        if (container.getType() == IContainer.FOLDER && !container.getLocation().toFile().exists()) {
            // Parents are created first, because a folder can't be created under a missing parent.
            mkdirs(container.getParent());
            try {
                ((IFolder) container).create(true, true, null);
            } catch (CoreException e) {
                // The error is logged and rethrown, so the caller still sees the failure.
                LOGGER.error("Can't create directory " + container.getName());
                throw e;
            }
        }
    }

    /**
     * Pads a string with spaces to a specified length.
     * 
     * @param string
     *            The string to pad.
     * @param length
     *            The length to pad to.
     * @return The padded string.
     */
    public static String pad(String string, int length) {
        // By default the value is left-aligned (spaces go after it) and an empty value is still
        // padded.
        return pad(string, length, false);
    }

    /**
     * Pads a string with spaces to a specified length.
     * 
     * @param string
     *            The string to pad.
     * @param length
     *            The length to pad to.
     * @param right
     *            True if it should be padded to the right.
     * @return The padded string.
     */
    public static String pad(String string, int length, boolean right) {
        return pad(string, length, right, true);
    }

    /**
     * Pads a string with spaces to a specified length.
     * 
     * @param string
     *            The string to pad.
     * @param length
     *            The length to pad to.
     * @param right
     *            True if it should be padded to the right.
     * @param ignoreEmpty
     *            True if it should continue even if the String is empty.
     * @return The padded string.
     */
    public static String pad(String string, int length, boolean right, boolean ignoreEmpty) {
        // Null is treated as an empty string.
        String value = LanguageConstants.nvl(string, "");

        // With ignoreEmpty false, an empty or null string stays empty instead of turning into all
        // spaces.
        if (!ignoreEmpty && "".equals(value)) {
            return "";
        }

        // A string already at or over the length is returned as is and never truncated.
        if (length - value.length() <= 0) {
            return value;
        }

        char[] buf = new char[length - value.length()];
        for (int j = 0; j < buf.length; j++) {
            buf[j] = ' ';
        }
        // Example: pad("AB", 5, true) gives "   AB", while pad("AB", 5) gives "AB   ".
        if (right) {
            return new String(buf) + value;
        }
        return value + new String(buf);
    }

}
