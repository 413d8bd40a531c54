package com.galtarel.mak.core.ds;

import com.galtarel.mak.core.out.OUTXmlBuilder;
import com.galtarel.mak.fom.parser.tokens.Token;
import com.galtarel.mak.fom.parser.tokens.TokenDef;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML of a data structure (<code>mvx/app/ds/*.java</code>) from its Java source, read with the OUT
 * source lexer: <code>&lt;Root ClassFile= ClassName= ClassType="DS" Version=&gt;&lt;Fields&gt;&lt;Field name=
 * length= type= [decimals=]/&gt;...&lt;/Fields&gt;&lt;/Root&gt;</code>, one field per declaration of the class, in
 * source order, with the length (and decimals) of {@link OUTXmlBuilder.Source#getDigits(Token)}.
 */
public final class DSXmlBuilder {

    /** The Java types of the declaration tokens MVXSTRING_DEC, INT_DEC, DOUBLE_DEC, LONG_DEC and CHAR_DEC. */
    private static final String[] TYPES = {"MvxString", "int", "double", "long", "char"}; //$NON-NLS-1$

    /**
     * Null until a parse succeeds, and replaced by each later one.
     */
    private Document m_document;

    /**
     * Reads the data structure source.
     *
     * @param javaFile the path of the Java source
     * @throws MAKException if the source cannot be read or declares no class
     */
    public void parse(IPath javaFile) throws MAKException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(javaFile.toFile()), 4096);
            OUTXmlBuilder.Source source = new OUTXmlBuilder.Source(in);
            // The check comes before the document is created, so a failed parse leaves the
            // document of the previous successful one.
            if (!source.parse() || source.getClassName() == null) {
                throw new MAKException("Failed to parse the data structure " + javaFile.toOSString());
            }
            m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = m_document.createElement("Root"); //$NON-NLS-1$
            m_document.appendChild(root);
            root.setAttribute("ClassFile", javaFile.toString()); //$NON-NLS-1$
            root.setAttribute("ClassName", source.getClassName()); //$NON-NLS-1$
            root.setAttribute("ClassType", "DS"); //$NON-NLS-1$ //$NON-NLS-2$
            // A missing version is written as an empty attribute, so Version is always present.
            root.setAttribute("Version", source.getVersion() == null ? "" : source.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$

            Element fields = (Element) root.appendChild(m_document.createElement("Fields")); //$NON-NLS-1$
            // Fields keep the order of the declarations in the source.
            for (Token declaration : source.listDeclarations()) {
                fields.appendChild(createField(declaration));
            }
        } catch (IOException e) {
            throw new MAKException("Failed to read the data structure " + javaFile.toOSString(), e);
        } catch (ParserConfigurationException e) {
            throw new MAKException("Failed to create the XML of the data structure " + javaFile.toOSString(), e);
        } finally {
            // closeQuietly ignores null, which covers a file that could not be opened.
            IOUtils.closeQuietly(in);
        }
    }

    private Element createField(Token declaration) throws MAKException {
        Element field = m_document.createElement("Field"); //$NON-NLS-1$
        field.setAttribute("name", declaration.getValue()); //$NON-NLS-1$
        int[] digits = OUTXmlBuilder.Source.getDigits(declaration);
        field.setAttribute("length", String.valueOf(digits[0])); //$NON-NLS-1$
        // This relies on the five declaration token types being consecutive constants starting at
        // MVXSTRING_DEC, in the order of TYPES; any other type falls outside the array.
        field.setAttribute("type", TYPES[declaration.getType() - TokenDef.MVXSTRING_DEC]); //$NON-NLS-1$
        // Only double fields carry decimals; digits[1] is ignored for the others.
        if (declaration.getType() == TokenDef.DOUBLE_DEC) {
            field.setAttribute("decimals", String.valueOf(digits[1])); //$NON-NLS-1$
        }
        return field;
    }

    /**
     * @return the XML of the data structure read last, or null if none was read
     */
    public Document getXMLDocument() {
        return m_document;
    }
}
