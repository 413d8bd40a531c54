package com.galtarel.mak.core.util.language;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class is used for keeping track of standard messages and formatting
 * them.
 */
public final class StdMsgFormat {

    /**
     * getTypes returns this array without copying, so a caller that writes to it changes it for
     * everyone.
     */
    private static final String[] TYPES = new String[] { "01", "02", "03", "04", "05" };
    private static final Map DEFAULT_MESSAGES = new HashMap();
    static {
        // "&1" is literal text for MessageFormat and is left as it is. Only {0} receives the AA.
        DEFAULT_MESSAGES.put("01", new MessageFormat("{0} &1 is invalid"));
        DEFAULT_MESSAGES.put("02", new MessageFormat("{0} must be entered"));
        DEFAULT_MESSAGES.put("03", new MessageFormat("{0} &1 does not exist"));
        DEFAULT_MESSAGES.put("04", new MessageFormat("{0} &1 already exists"));
        DEFAULT_MESSAGES.put("05", new MessageFormat("Confirm deletion of {0}"));
    }

    private Map m_messages;

    /**
     * Constructs a new instance of {@link StdMsgFormat}.
     */
    public StdMsgFormat() {
        m_messages = new HashMap();
    }

    /**
     * Performs a formatting of the standard message <code>aType</code>
     * inserting <code>anAA</code>.
     * 
     * @param aType type of standard message to format
     * @param anAA the AA to insert
     * @return the formatted message
     */
    public String format(String aType, String anAA) {
        // A pattern added to this instance overrides the default. A type with neither gives an
        // empty string.
        MessageFormat formatter = (MessageFormat) m_messages.get(aType);
        if (formatter == null) {
            formatter = (MessageFormat) DEFAULT_MESSAGES.get(aType);
        }
        if (formatter != null) {
            return formatter.format(new String[] { anAA });
        }
        return "";
    }

    /**
     * Adds a pattern for a standard message.
     * 
     * @param aMessageType type of message to add pattern for.
     * @param aPattern the pattern to add.
     */
    public void addPattern(String aMessageType, String aPattern) {
        // The pattern is parsed here, so an invalid one throws IllegalArgumentException now rather
        // than when formatting. Single quotes escape text in MessageFormat patterns.
        m_messages.put(aMessageType, new MessageFormat(aPattern));
    }

    /**
     * Stores the standard messages in <code>aProperties</code>. The key for
     * stored value is concatenated from the considered language code and a
     * string representing the standard message type, separated by a dot
     * (Example: value for message type "02" for English will be stored using the
     * key "ENG.02").
     * 
     * @param aProperties the properties to store in
     * @param aLangCode the language code used for the generated keys
     */
    public void store(Properties aProperties, String aLangCode) {
        // Stores only patterns added through addPattern, never the defaults.
        for (Iterator iter = m_messages.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            aProperties.setProperty(aLangCode + "." + entry.getKey(), ((MessageFormat) entry.getValue()).toPattern());
        }
    }

    /**
     * Get defined pattern for standard message type <code>aType</code>.
     * 
     * @param aType the type to get pattern for
     * @return the defined pattern or an empty string if no pattern for standard
     *         message type has been set
     */
    public String getPattern(String aType) {
        // Ignores the defaults. A type that has only a default gives "" here even though format
        // returns text for it.
        MessageFormat formatter = (MessageFormat) m_messages.get(aType);
        if (formatter != null) {
            return formatter.toPattern();
        } else {
            return "";
        }
    }

    /**
     * Get all supported standard message types.
     * 
     * @return all supported standard message types
     */
    public static String[] getTypes() {
        return TYPES;
    }

}
