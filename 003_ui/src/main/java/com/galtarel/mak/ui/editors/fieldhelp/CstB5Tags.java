package com.galtarel.mak.ui.editors.fieldhelp;

/**
 * Constants for the XML tag names.
 */
public final class  CstB5Tags {

    /** Identifies the start of the field definition. */
    public static final String FIELDDEFINITION_TAG = "FieldDefinition";
    /** Identifies additional text. */
    public static final String ADDITIONALTEXT_TAG = "AdditionalText";
    /** Identifies the identity of a field help in its id. */
    public static final String FIELDHELPID_TAG = "FieldHelpID";
    /** Identifies the text of the heading. */
    public static final String HEADINGTEXT_TAG = "HeadingText";
    /** Marks the start of a text block within the field definition. */
    public static final String TEXTBLOCK_TAG = "TextBlock";
    /** Marks the start of a paragraph within the text block. */
    public static final String PARAGRAPH_TAG = "Paragraph";
    /** Identifies the start of the valid alternatives. */
    public static final String VALIDALTERNATIVES_TAG = "ValidAlternatives";
    /** Identifies the start of the text blocks (lists of valid alternatives). */
    public static final String TEXTBLOCKS_TAG = "TextBlocks";
    /** Marks the start of alternative blocks within the text block. */
    public static final String ALTERNATIVEBLOCK_TAG = "AlternativeBlock";
    /** Identifies the alternatives of the a text block. */
    public static final String ALTERNATIVES_TAG = "Alternatives";
    /** Marks an alternative of the list. */
    public static final String ALTERNATIVE_TAG = "Alternative";
    /** Identifies the value of the alternative value. */
    public static final String VALUE_TAG = "Value";
    /** Identifies the text of the entry description. */
    public static final String DESCRIPTION_TAG = "DescriptionText";
    /** Identifies an ordered list. */
    public static final String ORDEREDLIST_TAG = "OrderedList";
    /** Identifies an unordered list. */
    public static final String UNORDEREDLIST_TAG = "UnorderedList";
    /** Identifies an entry in a (un)ordered list. */
    public static final String LISTITEM_TAG = "ListItem";
    /** Identifies the heading id tag. */
    public static final String HEADINGID_TAG = "HeadingID";
    /** Identifies the heading tag in SIV. */
    public static final String HEADER_TAG = "header";
    /** Identifies the body tag in SV. */
    public static final String BODY_TAG = "body";
    /** Identifies the field help tag in SIV. */
    public static final String FIELDHELP_TAG = "FieldHelp";
    /** Identifies the field help tag. */
    public static final String FHID_TAG = "FHID";
    /** Identifies the table tag. */
    public static final String TABLE_BEGIN_TAG = "Table";
    /** Identifies the program references in F#-help. */
    public static final String PROGRAM_REFERENCES_TAG = "ProgramReferences";
    /** Identifies the a program reference in F#-help. */
    public static final String PROGRAM_REFERENCE_TAG = "ProgramReference";
    /** Identifies the program references in FH_standard help. */
    public static final String PGMREFS_TAG = "PgmRefs";
    /** Identifies the a program reference in FH_standard help. */
    public static final String PGMREF_TAG = "PgmRef";

}
