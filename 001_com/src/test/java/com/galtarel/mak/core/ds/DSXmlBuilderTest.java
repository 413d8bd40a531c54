/*
 * Writes a small data structure source to a temporary file, has DSXmlBuilder parse it by path, and
 * reads the resulting DOM back. The root element's attributes are joined into one string, and
 * every Field element into another, so a single comparison checks both the content and the order.
 */
package com.galtarel.mak.core.ds;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the XML of a data structure source: the class, then one field per declaration in source order.
 */
public class DSXmlBuilderTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void buildsFieldsInSourceOrder() throws Exception {
		File source = m_folder.newFile("sCRS610DS.java");
		// The VERSION constant produces no Field element and shows up only as the root's Version
		// attribute; the five fields cover MvxString and four primitive types.
		FileUtils.writeStringToFile(source, "package mvx.app.ds;\n\npublic class sCRS610DS {\n"
			+ "    static final String VERSION = \"MAK_01\";\n"
			+ "    public MvxString CUNO = new MvxString(10);\n    public int CONO;\n    public char STAT;\n"
			+ "    public double CRLM;\n    public long SEQN;\n}\n");
		DSXmlBuilder builder = new DSXmlBuilder();
		builder.parse(new Path(source.getAbsolutePath()));

		Element root = builder.getXMLDocument().getDocumentElement();
		assertEquals("Root sCRS610DS DS MAK_01", root.getTagName() + " " + root.getAttribute("ClassName") + " "
			+ root.getAttribute("ClassType") + " " + root.getAttribute("Version"));
		NodeList fields = root.getElementsByTagName("Field");
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			// Each field gives "name type length", then ",decimals" only when that attribute
			// exists, then ';', so a missing or extra field shifts the whole string.
			found.append(field.getAttribute("name")).append(' ').append(field.getAttribute("type")).append(' ')
				.append(field.getAttribute("length"))
				.append(field.hasAttribute("decimals") ? "," + field.getAttribute("decimals") : "").append(';');
		}
		// Only MvxString takes its length from the source (10); the primitives have no size in the
		// source, so int gives 9, char 1, double 15 with 6 decimals and long 18, and only CRLM
		// carries decimals.
		assertEquals("CUNO MvxString 10;CONO int 9;STAT char 1;CRLM double 15,6;SEQN long 18;", found.toString());
	}
}
