package com.galtarel.mak.core.model.language.reader;

import java.util.HashMap;
import java.util.Map;

/**
 * The object that represents a single transaction in a message type language
 * resource. It includes fields, messages and information like if it is locked,
 * changed etc. But the intention of this object is to be a replacement for a
 * <code>LanguageRecord</code>, i.e. to extend a single record from a message
 * file, con-file or database resource or provide a <code>LanguageRecord</code>
 * with more functionality.
 * 
 * @see LanguageRecord
 */
public class LanguageModifiedRecord {

    private String m_id;

    private String m_languageCode;

    /**
     * This field is written only once; see setLevel.
     */
    private String m_level;

    // F (fields) information

    private String m_length1;

    /**
     * There are four field slots, each holding a length, a type and a decimal as strings.
     * constructAAMessage reads only slot 1.
     */
    private String m_type1;

    private String m_decimal1;

    private String m_length2;

    private String m_type2;

    private String m_decimal2;

    private String m_length3;

    private String m_type3;

    private String m_decimal3;

    private String m_length4;

    private String m_type4;

    private String m_decimal4;

    // The standard AA message
    private String m_message;

    // Lock information
    private int m_lock;

    /**
     * Null until setLockStatus is called, then never null, because a null user is stored as "".
     */
    private String m_userLock;

    // Internal state information.
    private boolean m_isDirty;

    /**
     * Deleted from the message type only. The record itself is still kept in memory.
     */
    private boolean m_deleted;

    /**
     * Marks a record moved up in the order by hand.
     */
    private boolean m_displayed;

    // All other messages than the standard AA message.
    private Map m_others;

    /**
     * Constructs a new empty <code>LanguageModifiedRecord</code>.
     */
    public LanguageModifiedRecord() {
        // All fields start as null, 0 or false. The other-messages map is created only on the
        // first put.
        this(null);
    }

    /**
     * Constructs a new <code>LanguageModifiedRecord</code> with transaction id
     * set.
     * 
     * @param id
     *            The id of this record.
     */
    public LanguageModifiedRecord(String id) {
        this(id, null);
    }

    /**
     * Constructs a new <code>LanguageModifiedRecord</code> with the
     * transaction and standard message set.
     * 
     * @param id
     *            The id of this record.
     * @param message
     *            The standard AA message of this record.
     */
    public LanguageModifiedRecord(String id, String message) {
        // Goes through the setters, so the id and message may both be null.
        setID(id);
        setMessage(message);
    }

    /**
     * Gets the decimal.
     * 
     * @return Returns a String
     */
    public final String getDecimal1() {
        return m_decimal1;
    }

    /**
     * Sets the decimal.
     * 
     * @param decimal
     *            The decimal to set
     */
    public final void setDecimal1(String decimal) {
        m_decimal1 = decimal;
    }

    /**
     * Gets the decimal2.
     * 
     * @return Returns a String
     */
    public final String getDecimal2() {
        return m_decimal2;
    }

    /**
     * Sets the decimal2.
     * 
     * @param decimal2
     *            The decimal2 to set
     */
    public final void setDecimal2(String decimal2) {
        m_decimal2 = decimal2;
    }

    /**
     * Gets the decimal3.
     * 
     * @return Returns a String
     */
    public final String getDecimal3() {
        return m_decimal3;
    }

    /**
     * Sets the decimal3.
     * 
     * @param decimal3
     *            The decimal3 to set
     */
    public final void setDecimal3(String decimal3) {
        m_decimal3 = decimal3;
    }

    /**
     * Gets the decimal4.
     * 
     * @return Returns a String
     */
    public final String getDecimal4() {
        return m_decimal4;
    }

    /**
     * Sets the decimal4.
     * 
     * @param decimal4
     *            The decimal4 to set
     */
    public final void setDecimal4(String decimal4) {
        m_decimal4 = decimal4;
    }

    /**
     * Gets the transaction id of this record.
     * 
     * @return Returns a String
     */
    public final String getID() {
        return m_id;
    }

    /**
     * Sets the transaction id for this record.
     * 
     * @param id
     *            The id to set
     */
    public final void setID(String id) {
        m_id = id;
    }

    /**
     * Gets the language.
     * 
     * @return Returns a String.
     */
    public final String getLanguageCode() {
        return m_languageCode;
    }

    /**
     * Sets the language.
     * 
     * @param languageCode
     *            The language to set.
     */
    public final void setLanguageCode(String languageCode) {
        m_languageCode = languageCode;
    }

    /**
     * Gets the length.
     * 
     * @return Returns a String.
     */
    public final String getLength1() {
        return m_length1;
    }

    /**
     * Sets the length.
     * 
     * @param length
     *            The length to set.
     */
    public final void setLength1(String length) {
        m_length1 = length;
    }

    /**
     * Gets the length.
     * 
     * @return Returns a String.
     */
    public final String getLength2() {
        return m_length2;
    }

    /**
     * Sets the length.
     * 
     * @param length2
     *            The length2 to set.
     */
    public final void setLength2(String length2) {
        m_length2 = length2;
    }

    /**
     * Gets the length.
     * 
     * @return Returns a String.
     */
    public final String getLength3() {
        return m_length3;
    }

    /**
     * Sets the length.
     * 
     * @param length3
     *            The length3 to set.
     */
    public final void setLength3(String length3) {
        m_length3 = length3;
    }

    /**
     * Gets the length.
     * 
     * @return Returns a String.
     */
    public final String getLength4() {
        return m_length4;
    }

    /**
     * Sets the length.
     * 
     * @param length4
     *            The length4 to set.
     */
    public final void setLength4(String length4) {
        m_length4 = length4;
    }

    /**
     * Gets the level transaction text.
     * 
     * @return Returns a String.
     */
    public final String getLevel() {
        return m_level;
    }

    /**
     * Sets the level transaction text. Only the first value set is kept.
     * 
     * @param level
     *            The level to set.
     */
    public final void setLevel(String level) {
        // The first non-null level stays. A call with null leaves the field open for a later
        // value, and a set level can't be replaced or cleared.
        if (m_level == null) {
            m_level = level;
        }
    }

    /**
     * Gets the standard 'AA' message.
     * 
     * @return Returns a String.
     */
    public final String getMessage() {
        return m_message;
    }

    /**
     * Sets the standard 'AA' message.
     * 
     * @param message
     *            The message to set.
     */
    public final void setMessage(String message) {
        m_message = message;
    }

    /**
     * Gets the type
     * 
     * @return Returns a String.
     */
    public final String getType1() {
        return m_type1;
    }

    /**
     * Sets the type.
     * 
     * @param type1
     *            The type to set.
     */
    public final void setType1(String type1) {
        m_type1 = type1;
    }

    /**
     * Gets the type
     * 
     * @return Returns a String.
     */
    public final String getType2() {
        return m_type2;
    }

    /**
     * Sets the type.
     * 
     * @param type2
     *            The type2 to set.
     */
    public final void setType2(String type2) {
        m_type2 = type2;
    }

    /**
     * Gets the type
     * 
     * @return Returns a String.
     */
    public final String getType3() {
        return m_type3;
    }

    /**
     * Sets the type.
     * 
     * @param type3
     *            The type3 to set.
     */
    public final void setType3(String type3) {
        m_type3 = type3;
    }

    /**
     * Gets the type
     * 
     * @return Returns a String.
     */
    public final String getType4() {
        return m_type4;
    }

    /**
     * Sets the type4.
     * 
     * @param type4
     *            The type4 to set.
     */
    public final void setType4(String type4) {
        m_type4 = type4;
    }

    /**
     * Sets other messages than the standard AA message.
     * 
     * @param language
     *            The suffix for the message.
     * @param message
     *            The message.
     */
    public final void setOtherMessages(String language, String message) {
        // The map is created on the first single put. Until then getOtherMessages() returns null.
        if (m_others == null) {
            m_others = new HashMap();
        }
        // A second message for the same suffix replaces the first.
        m_others.put(language, message);
    }

    /**
     * Sets all other messages than the standard AA message.
     * 
     * @param messages
     *            A map (<code>Map</code>) of Strings (suffix), Strings
     *            (message).
     */
    public final void setOtherMessages(Map messages) {
        // The given map is stored by reference, not copied, so later changes to it show up here.
        // It may be null.
        m_others = messages;
    }

    /**
     * Gets another message for a specific suffix.
     * 
     * @param languageCode
     *            The suffix for the message.
     * @return The message or <code>null</code> if it doesn't exists.
     */
    public final String getOtherMessages(String languageCode) {
        if (m_others != null) {
            // The map is raw, so this cast assumes every stored value is a String.
            return (String) m_others.get(languageCode);
        }
        return null;
    }

    /**
     * Gets the entire map with other messages.
     * 
     * @return Returns a Map of strings.
     */
    public final Map getOtherMessages() {
        return m_others;
    }

    /**
     * Gets the isDirty.
     * 
     * @return Returns a boolean.
     */
    public final boolean isDirty() {
        return m_isDirty;
    }

    /**
     * Sets the isDirty.
     * 
     * @param isDirty
     *            The isDirty to set.
     */
    public final void setDirty(boolean isDirty) {
        m_isDirty = isDirty;
    }

    /**
     * Gets the lock status of this record.
     * 
     * @return The lock status.
     */
    public final int getLockStatus() {
        return m_lock;
    }

    /**
     * Sets the lock status of this record.
     * 
     * @param lock
     *            The lock status.
     * @param user
     *            The user that has locked this.
     */
    public final void setLockStatus(int lock, String user) {
        // Lock status values are given meaning by the callers. This class only stores them.
        m_lock = lock;
        m_userLock = nvl(user, "");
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
    private String nvl(String ref, String value) {
        if (ref == null) {
            return value;
        }
        return ref;
    }

    /**
     * Gets the record's deleted state. Deleted means that it's removed from the
     * message type, not from a solution.
     * 
     * @return The deleted state of the record.
     */
    public final boolean isDeleted() {
        return m_deleted;
    }

    /**
     * Sets the record's deleted state. Deleted means that it's removed from the
     * message type, not from a solution.
     * 
     * @param deleted
     *            True if this is a deleted record, otherwise false.
     */
    public final void setDeleted(boolean deleted) {
        this.m_deleted = deleted;
    }

    /**
     * Gets the record's displayed state. Displayed means that is has been
     * manually moved "up" in the order.
     * 
     * @return The displayed state.
     */
    public final boolean isDisplayed() {
        return m_displayed;
    }

    /**
     * Sets the record's displayed state. Displayed means that is has been
     * manually moved "up" in the order.
     * 
     * @param displayed
     *            The displayed state.
     */
    public final void setDisplayed(boolean displayed) {
        this.m_displayed = displayed;
    }

    /**
     * Gets the user that has locked the object.
     * 
     * @return The user name.
     */
    public final String getUserLock() {
        return m_userLock;
    }

    /**
     * Copies the editable fields from the given record to this record.
     * 
     * @param record
     *            The source record.
     */
    public final void copyEditableOnly(LanguageModifiedRecord record) {
        // Copies the field slots and all messages. Id, language, level, lock, dirty, deleted and
        // displayed state are left unchanged.
        setLength1(record.getLength1());
        setType1(record.getType1());
        setDecimal1(record.getDecimal1());
        setLength2(record.getLength2());
        setType2(record.getType2());
        setDecimal2(record.getDecimal2());
        setLength3(record.getLength3());
        setType3(record.getType3());
        setDecimal3(record.getDecimal3());
        setLength4(record.getLength4());
        setType4(record.getType4());
        setDecimal4(record.getDecimal4());
        setMessage(record.getMessage());
        // The map is shared, not copied, so afterwards both records see the same other-messages
        // map.
        setOtherMessages(record.getOtherMessages());
    }

}
