package com.galtarel.mak.core.out;

import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.fom.parser.SrcLexer;
import com.galtarel.mak.fom.parser.tokens.DataBaseToken;
import com.galtarel.mak.fom.parser.tokens.DecToken;
import com.galtarel.mak.fom.parser.tokens.IllegalChildException;
import com.galtarel.mak.fom.parser.tokens.Token;
import com.galtarel.mak.fom.parser.tokens.TokenDef;
import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.FieldHeadingsType;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.FieldsType;
import com.galtarel.mak.fom.xml.IndicatorType;
import com.galtarel.mak.fom.xml.IndicatorsType;
import com.galtarel.mak.fom.xml.ObjectFactory;
import com.galtarel.mak.fom.xml.OutDataType;
import com.galtarel.mak.fom.xml.OutDatasType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.ProgramHeadingsType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the Out interface XML model (<code>fom.xml.Base</code>) from the Java source of an OUT object, read with the
 * OUT source lexer of the fom bundle ({@link SrcLexer}):
 * <ul>
 * <li>the class gives the Out data name (the class name without "OUT"), its <code>VERSION</code> the release
 * (the version of the Movex system when the source has none);</li>
 * <li>each record format method gives a record format in source order, a <code>Header</code> when it starts a new
 * event (<code>newEvent()</code>), otherwise a <code>Line</code>, with its stream, indicators and fields;</li>
 * <li>each header starts a page of its name, holding the header and the lines that follow it up to the next
 * header, with their list, line name and line type;</li>
 * <li>a field takes its reference (database name and field), edit code and indicators from its options, its type,
 * length and decimals from <code>length(..)</code>, else from the declaration of the variable it prints, else from
 * the column it references, as the table XML generator of the Movex system describes it.</li>
 * </ul>
 */
public final class OUTXmlBuilder {

    /**
     * Log4j logger for build failures; every failure is logged here rather than thrown to the
     * caller.
     */
    private static final Logger LOGGER = Logger.getLogger(OUTXmlBuilder.class);

    private static final String HEADER = "Header"; //$NON-NLS-1$
    private static final String LINE = "Line"; //$NON-NLS-1$
    private static final String CHAR = "Char"; //$NON-NLS-1$
    private static final String DECIMAL = "Decimal"; //$NON-NLS-1$

    private final MovexSystem m_system;
    private final ObjectFactory m_factory = new ObjectFactory();
    private Source m_lexer;
    /**
     * Table XML documents by table name. The map is never cleared, so each table is generated once
     * for the life of this builder, across all buildXml calls.
     */
    private final Map<String, Document> m_tables = new HashMap<String, Document>();

    /**
     * The OUT source lexer, keeping the class and version tokens it returns (null when the source has none)
     * and the tokens of the declarations in source order.
     */
    public static final class Source extends SrcLexer {
        private Token m_class;
        private Token m_version;
        private final List<Token> m_declarations = new ArrayList<Token>();

        public Source(InputStream source) {
            super(source);
        }

        /**
         * Keeps tokens as they pass through. A later CLASS or VERSION token replaces an earlier
         * one. Declarations keep accumulating across calls, in the order they are returned.
         */
        @Override
        public Token next() throws IOException, IllegalChildException {
            Token token = super.next();
            if (token != null && token.getType() == TokenDef.CLASS) {
                m_class = token;
            } else if (token != null && token.getType() == TokenDef.VERSION) {
                m_version = token;
            } else if (token instanceof DecToken) {
                m_declarations.add(token);
            }
            return token;
        }

        /** @return the class name, or null if the source declares no class */
        public String getClassName() {
            return m_class == null ? null : m_class.getValue();
        }

        /** @return the version, or null if the source has none */
        public String getVersion() {
            return m_version == null ? null : m_version.getValue();
        }

        /** @return the declarations (<code>DecToken</code>s) in source order */
        public List<Token> listDeclarations() {
            return m_declarations;
        }

        /**
         * The length and decimals of a declared variable: a <code>MvxString</code> has the length it is created
         * with, a <code>char</code> 1; the numeric types have no length in the source and get the digits of their
         * Java type: <code>int</code> 9, <code>long</code> 18, <code>double</code> 15 with 6 decimals.
         *
         * @param declaration a declaration token
         * @return {length, decimals}
         * @throws MAKException for a <code>MvxString</code> not created with a length
         */
        public static int[] getDigits(Token declaration) throws MAKException {
            // Any declaration type not listed here is read as an MvxString and must carry a length
            // of at least 1.
            switch (declaration.getType()) {
                case TokenDef.INT_DEC:
                    return new int[] {9, 0};
                case TokenDef.LONG_DEC:
                    return new int[] {18, 0};
                case TokenDef.DOUBLE_DEC:
                    return new int[] {15, 6};
                case TokenDef.CHAR_DEC:
                    return new int[] {1, 0};
                default:
                    int length = ((DecToken) declaration).getLength();
                    if (length < 1) {
                        throw new MAKException("The MvxString " + declaration.getValue() + " is not created with a length");
                    }
                    return new int[] {length, 0};
            }
        }
    }

    public OUTXmlBuilder(MovexSystem system) {
        m_system = system;
    }

    /**
     * Reads an OUT source.
     *
     * @param source the Java source of the OUT object
     * @return true if the source was read, false if it cannot be (the reason is logged)
     */
    public boolean parse(InputStream source) {
        // A new parse always replaces the previous source. On failure the lexer is dropped, so
        // buildXml refuses to work instead of building from a partial read.
        m_lexer = new Source(source);
        if (m_lexer.parse() && m_lexer.getClassName() != null) {
            return true;
        }
        // The ": no class" suffix is added only when the class is missing. Otherwise the lexer
        // itself failed.
        LOGGER.error("Not a readable OUT source" + (m_lexer.getClassName() == null ? ": no class" : ""));
        m_lexer = null;
        return false;
    }

    /**
     * Builds the Out interface of the source read last.
     *
     * @param monitor the progress monitor
     * @return the Out interface, or null if no source was read or the model cannot be built (logged)
     */
    public Base buildXml(IProgressMonitor monitor) {
        if (m_lexer == null) {
            LOGGER.error("No OUT source has been read");
            return null;
        }
        // Sorting by source line makes record formats, and so pages, follow the order of the
        // source.
        List<Token> formats = new ArrayList<Token>(m_lexer.getFormats().values());
        Collections.sort(formats, new Comparator<Token>() {
            public int compare(Token t1, Token t2) {
                return t1.getLine() - t2.getLine();
            }
        });
        // One unit of work per record format, plus one for assembling the Base at the end.
        monitor.beginTask("Building the Out interface of " + m_lexer.getClassName(), formats.size() + 1);
        try {
            OutDataType outData = m_factory.createOutDataType();
            // The first "OUT" is removed after upper-casing. For example, "MyOutRep" becomes
            // "MYOUTREP" and then "MYREP".
            outData.setName(m_lexer.getClassName().toUpperCase().replaceFirst("OUT", "")); //$NON-NLS-1$
            outData.setRelease(m_lexer.getVersion() != null ? m_lexer.getVersion() : m_system.getVersion());
            RecordFormatsType recordFormats = m_factory.createRecordFormatsType();
            outData.setRecordFormats(recordFormats);
            PagesType pages = m_factory.createPagesType();
            outData.setPages(pages);

            // Stays null until the first Header. Lines before it go into the record formats but
            // into no page.
            PageType page = null;
            for (Token format : formats) {
                RecordFormatType recordFormat = createRecordFormat(format);
                recordFormats.getRecordFormat().add(recordFormat);
                if (HEADER.equals(recordFormat.getRecordFormattype())) {
                    page = m_factory.createPageType();
                    page.setName(recordFormat.getName());
                    pages.getPage().add(page);
                }
                if (page != null) {
                    // A Header is added to the page it has just opened, so it is always that
                    // page's first entry.
                    page.getPageRecordFormat().add(createPageRecordFormat(format, recordFormat, page));
                }
                monitor.worked(1);
            }

            OutDatasType outDatas = m_factory.createOutDatasType();
            outDatas.setOutData(outData);
            Base base = m_factory.createBase();
            base.setType("OUT"); //$NON-NLS-1$
            base.setOutDatas(outDatas);
            monitor.worked(1);
            return base;
        } catch (JAXBException e) {
            LOGGER.error("Failed to build the Out interface of " + m_lexer.getClassName(), e);
            return null;
        } catch (MAKException e) {
            LOGGER.error("Failed to build the Out interface of " + m_lexer.getClassName(), e);
            return null;
        } finally {
            monitor.done();
        }
    }

    private RecordFormatType createRecordFormat(Token format) throws JAXBException, MAKException {
        String name = format.getValue();
        RecordFormatType recordFormat = m_factory.createRecordFormatType();
        recordFormat.setName(name);
        // Only a format with a newEvent() child is a Header; every other format is a Line.
        recordFormat.setRecordFormattype(format.hasChildType(TokenDef.NEW_EVENT) ? HEADER : LINE);
        recordFormat.setStreamName(value(format.getChildType(TokenDef.STREAM)));

        FieldsType fields = m_factory.createFieldsType();
        fields.setRecordFormat(name);
        // getChildTypes returns untyped objects, so each one is cast to Token.
        for (Object field : format.getChildTypes(TokenDef.FIELD)) {
            fields.getField().add(createField((Token) field, name));
        }
        recordFormat.setFields(fields);

        IndicatorsType indicators = m_factory.createIndicatorsType();
        indicators.setRecordFormat(name);
        for (Object token : format.getChildTypes(TokenDef.INDICATOR)) {
            IndicatorType indicator = m_factory.createIndicatorType();
            indicator.setName(((Token) token).getValue());
            indicator.setRecordFormat(name);
            indicators.getIndicator().add(indicator);
        }
        recordFormat.setIndicators(indicators);

        // Field and program headings are left empty and only carry the record format name.
        FieldHeadingsType fieldHeadings = m_factory.createFieldHeadingsType();
        fieldHeadings.setRecordFormat(name);
        recordFormat.setFieldHeadings(fieldHeadings);
        ProgramHeadingsType programHeadings = m_factory.createProgramHeadingsType();
        programHeadings.setRecordFormat(name);
        recordFormat.setProgramHeadings(programHeadings);
        return recordFormat;
    }

    private FieldType createField(Token token, String recordFormat) throws JAXBException, MAKException {
        FieldType field = m_factory.createFieldType();
        field.setName(token.getValue());
        field.setRecordFormat(recordFormat);
        field.setEditCode(value(token.getChildType(TokenDef.EDIT_CODE)));
        // A missing indicator string becomes "". That leaves both visibility lists empty.
        setIndicators(field, value(token.getChildType(TokenDef.INDICATOR_STRING)));

        Token file = token.getChildType(TokenDef.REFERENCE_FILE);
        if (file != null) {
            // The reference file may be a name declared as a database in the source. In that case
            // its database name is used; otherwise the name is used as written. getColumnType
            // later reads this resolved name.
            DataBaseToken database = (DataBaseToken) m_lexer.getDatabases().get(file.getValue());
            field.setReferenceFile(database != null ? database.getDbName() : file.getValue());
            field.setReferenceField(value(token.getChildType(TokenDef.REFERENCE_FIELD)));
        }

        Token variable = token.getChildType(TokenDef.REFERENCE);
        Token declaration = variable == null ? null : (Token) m_lexer.getDeclarations().get(variable.getValue());
        Token length = token.getChildType(TokenDef.LENGTH);
        Token decimals = token.getChildType(TokenDef.DECIMALS);
        // The type source takes precedence in this order: an explicit length(..), then the
        // declaration of the printed variable, then the referenced column.
        boolean numeric;
        if (length != null) {
            // With an explicit length, the field is numeric if decimals are given or the printed
            // variable is int, long or double. Decimals default to 0.
            numeric = decimals != null || (declaration != null && isNumeric(declaration.getType()));
            field.setLength(new BigInteger(length.getValue()));
            field.setDecimals(new BigInteger(decimals != null ? decimals.getValue() : "0")); //$NON-NLS-1$
        } else if (declaration != null) {
            numeric = isNumeric(declaration.getType());
            int[] digits = Source.getDigits(declaration);
            field.setLength(BigInteger.valueOf(digits[0]));
            field.setDecimals(BigInteger.valueOf(digits[1]));
        } else if (file != null) {
            Element type = getColumnType(field.getReferenceFile(), field.getReferenceField());
            // Only a "decimal" type element makes the field numeric.
            numeric = "decimal".equals(type.getTagName()); //$NON-NLS-1$
            String maxLength = type.getAttribute("maxLength"); //$NON-NLS-1$
            // DOM returns "" for an absent attribute. Character columns give maxLength; otherwise
            // totalDigits is used.
            field.setLength(new BigInteger(maxLength.length() > 0 ? maxLength : type.getAttribute("totalDigits"))); //$NON-NLS-1$
            String fractionDigits = type.getAttribute("fractionDigits"); //$NON-NLS-1$
            // For example, decimal totalDigits="15" fractionDigits="2" gives length 15, decimals 2
            // and type Decimal. A string column always gets 0 decimals.
            field.setDecimals(new BigInteger(numeric && fractionDigits.length() > 0 ? fractionDigits : "0")); //$NON-NLS-1$
        } else {
            // A field with no way to derive its type fails the whole build. buildXml then returns
            // null.
            throw new MAKException("The field " + token.getValue() + " of " + recordFormat
                + " has no length, value or reference to take its type from");
        }
        field.setDatatype(numeric ? DECIMAL : CHAR);
        return field;
    }

    /*
     * The type element (string, decimal, ...) of a column of a table, as the table XML generator of the Movex
     * system describes it (table.columns/column[@name]/type/*). Each table is generated once per build.
     */
    private Element getColumnType(String table, String column) throws MAKException {
        Document tableXml = m_tables.get(table);
        if (tableXml == null) {
            File xmlFile = null;
            try {
                // The temporary file exists only as the generator's target. It is deleted in
                // finally, and the parsed Document stays in memory. A failed table is not cached,
                // so the next field referencing it tries again.
                xmlFile = File.createTempFile(table, ".xml"); //$NON-NLS-1$
                String classPath = new DatabaseInterfaceEntityContainer().generateClasspath(0, m_system.getClasspath());
                DatabaseInterfaceEntityContainer.generateTableXml(classPath, table, xmlFile);
                tableXml = XMLUtil.createDocumentFromFile(xmlFile);
                m_tables.put(table, tableXml);
            } catch (IOException e) {
                throw new MAKException("Failed to create a temporary file for the table XML of " + table, e);
            } catch (MAKUtilException e) {
                throw new MAKException("Failed to read the table XML of " + table, e);
            } finally {
                if (xmlFile != null) {
                    xmlFile.delete();
                }
            }
        }
        NodeList columns = tableXml.getElementsByTagName("column"); //$NON-NLS-1$
        for (int i = 0; i < columns.getLength(); i++) {
            Element element = (Element) columns.item(i);
            // Only column elements directly under table.columns count. Same-named columns
            // elsewhere in the document are ignored.
            if (column.equals(element.getAttribute("name")) && "table.columns".equals(element.getParentNode().getNodeName())) { //$NON-NLS-1$ //$NON-NLS-2$
                NodeList types = element.getElementsByTagName("type"); //$NON-NLS-1$
                // Takes the first element child of the first type element, skipping whitespace
                // text nodes.
                for (Node type = types.getLength() == 0 ? null : types.item(0).getFirstChild(); type != null; type = type.getNextSibling()) {
                    if (type.getNodeType() == Node.ELEMENT_NODE) {
                        return (Element) type;
                    }
                }
            }
        }
        // Also thrown when the column exists but its type element has no element child.
        throw new MAKException("The table " + table + " has no column " + column + " with a type");
    }

    private static boolean isNumeric(int declarationType) {
        return declarationType == TokenDef.INT_DEC || declarationType == TokenDef.LONG_DEC
            || declarationType == TokenDef.DOUBLE_DEC;
    }

    /*
     * An indicator string such as "60N61": the indicators without N show the field, those with N hide it.
     */
    private static void setIndicators(FieldType field, String indicators) {
        // For example, "60N61" gives visible "60" and invisible "61".
        StringBuffer visible = new StringBuffer();
        StringBuffer invisible = new StringBuffer();
        // The input splits before each N and after any two digits. Each N piece keeps exactly N
        // plus the digits before the next split; for example, "N6162" yields "N61". Other pieces
        // may be cut between digits, which does no harm because they are concatenated again.
        for (String indicator : indicators.toUpperCase().split("(?=N)|(?<=\\d\\d)")) { //$NON-NLS-1$
            if (indicator.startsWith("N")) { //$NON-NLS-1$
                invisible.append(indicator.substring(1));
            } else {
                visible.append(indicator);
            }
        }
        field.setVisibilityIndicators(visible.toString());
        field.setInvisibilityIndicators(invisible.toString());
    }

    private PageRecordFormatType createPageRecordFormat(Token format, RecordFormatType recordFormat, PageType page)
        throws JAXBException {
        PageRecordFormatType pageRecordFormat = m_factory.createPageRecordFormatType();
        pageRecordFormat.setName(recordFormat.getName());
        pageRecordFormat.setPage(page.getName());
        pageRecordFormat.setStreamName(recordFormat.getStreamName());
        Token schemaInfo = format.getChildType(TokenDef.SCHEMA_INFO);
        // Without schema info, the list name, line name and line type are all "".
        pageRecordFormat.setListName(schemaInfo == null ? "" : value(schemaInfo.getChildType(TokenDef.LIST_NAME))); //$NON-NLS-1$
        pageRecordFormat.setLineName(schemaInfo == null ? "" : value(schemaInfo.getChildType(TokenDef.LINE_NAME))); //$NON-NLS-1$
        pageRecordFormat.setLineType(schemaInfo == null ? "" : value(schemaInfo.getChildType(TokenDef.LINE_TYPE))); //$NON-NLS-1$
        return pageRecordFormat;
    }

    /**
     * Both a missing token and a token without a value become "".
     */
    private static String value(Token token) {
        return token == null || token.getValue() == null ? "" : token.getValue(); //$NON-NLS-1$
    }
}
