/*
 * Parses OUT sources with OUTXmlBuilder and checks the Out interface model it builds. The first
 * test loads OUTITM01.java from the test resources and builds the Base tree. It then checks the
 * record formats, pages and each field's attributes through describe, and marshals and unmarshals
 * the tree with the JAXB context to show the model survives that round trip. The second test feeds
 * a source whose only field has no type; it parses, but buildXml returns null.
 */
package com.galtarel.mak.core.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.IndicatorType;
import com.galtarel.mak.fom.xml.OutDataType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.RecordFormatType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Builds the Out interface of an OUT source (OUTITM01.java: two databases, three record formats with fields of
 * every kind) and writes it through the JAXB context the core uses.
 */
public class OUTXmlBuilderTest {

	@Test
	public void buildsRecordFormatsPagesAndFields() throws Exception {
		// The Movex system is only asked for a release or a table definition, which this source does not need
		OUTXmlBuilder builder = new OUTXmlBuilder(null);
		// parse reports success as true; buildXml is called only after it and works on what parse
		// read.
		assertTrue(builder.parse(getClass().getResourceAsStream("OUTITM01.java")));
		Base base = builder.buildXml(new NullProgressMonitor());

		OutDataType outData = base.getOutDatas().getOutData();
		assertEquals("ITM01", outData.getName());
		assertEquals("15.1", outData.getRelease());
		List<?> formats = outData.getRecordFormats().getRecordFormat();
		assertEquals(3, formats.size());
		// The record formats come back in source order: the header, the line, then the total.
		RecordFormatType header = (RecordFormatType) formats.get(0);
		RecordFormatType line = (RecordFormatType) formats.get(1);
		RecordFormatType total = (RecordFormatType) formats.get(2);
		assertEquals("ITM0101 Header ITM01PF", header.getName() + " " + header.getRecordFormattype() + " " + header.getStreamName());
		assertEquals("ITM0102 Line", line.getName() + " " + line.getRecordFormattype());
		assertEquals("ITM0103 Header", total.getName() + " " + total.getRecordFormattype());
		// The header's first indicator is 50, the same number that controls WHLO's visibility
		// below.
		assertEquals("50", ((IndicatorType) header.getIndicators().getIndicator().get(0)).getName());

		// A page per header, holding the lines up to the next header
		List<?> pages = outData.getPages().getPage();
		// ITM0101 and ITM0103 are both of type Header, so there are two pages; the first holds
		// ITM0101 and the line ITM0102.
		assertEquals(2, pages.size());
		PageType first = (PageType) pages.get(0);
		assertEquals("ITM0101", first.getName());
		assertEquals(2, first.getPageRecordFormat().size());
		// The second record format of the first page is the line, placed on page ITM0101 in list
		// ITEMS as line ITEM of type Detail.
		PageRecordFormatType listLine = (PageRecordFormatType) first.getPageRecordFormat().get(1);
		assertEquals("ITM0102 ITM0101 ITEMS ITEM Detail", listLine.getName() + " " + listLine.getPage() + " "
			+ listLine.getListName() + " " + listLine.getLineName() + " " + listLine.getLineType());

		// Type, length and decimals from the variable, from length(..) or both
		assertEquals("WHNM Char 36 0  ", describe(header, 0));
		// WHLO has length 3, references MITBAL.MBWHLO, is shown on indicator 50 and hidden on
		// indicator 51.
		assertEquals("WHLO Char 3 0 MITBAL.MBWHLO 50/51", describe(header, 1));
		assertEquals("ITNO Char 15 0 MITMAS.MMITNO ", describe(line, 0));
		// STQT is Decimal 15 with 6 decimals and edit code L; it has no reference, so "L" is
		// followed only by the separator space.
		assertEquals("STQT Decimal 15 6 L ", describe(line, 1));
		assertEquals("STAT Char 1 0  ", describe(line, 2));
		// TOTQ differs from STQT in length (17) and edit code (J), although both have 6 decimals.
		assertEquals("TOTQ Decimal 17 6 J ", describe(total, 0));

		JAXBContext context = JAXBContext.newInstance("com.galtarel.mak.fom.xml", getClass().getClassLoader());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		context.createMarshaller().marshal(base, xml);
		// Reading the marshalled bytes back must give a tree with the same two pages.
		Base reread = (Base) context.createUnmarshaller().unmarshal(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals(2, reread.getOutDatas().getOutData().getPages().getPage().size());
	}

	/**
	 * Builds "name type length decimals", then the edit code and the reference joined without a
	 * space, then the indicators. An empty edit code and no reference leave two spaces, as in
	 * "WHNM Char 36 0  ".
	 */
	private static String describe(RecordFormatType format, int index) {
		FieldType field = (FieldType) format.getFields().getField().get(index);
		String reference = field.getReferenceFile() == null ? "" : field.getReferenceFile() + "." + field.getReferenceField();
		// The invisibility indicators are dereferenced and must be non-null; the "/" is added only
		// when they are non-empty, e.g. "50/51" but just "50" when there are none.
		String indicators = field.getVisibilityIndicators() + (field.getInvisibilityIndicators().length() > 0 ? "/" + field.getInvisibilityIndicators() : "");
		return field.getName() + " " + field.getDatatype() + " " + field.getLength() + " " + field.getDecimals() + " "
			+ field.getEditCode() + reference + " " + indicators;
	}

	@Test
	public void refusesAFieldWithoutType() {
		OUTXmlBuilder builder = new OUTXmlBuilder(null);
		// A minimal source: a VERSION constant and one method with an event whose only field gets
		// an edit code but no type or length.
		String source = "public class OUTBAD01 {\n static final String VERSION = \"15.1\";\n public void BAD0101() {\n  newEvent();\n  field(\"XXXX\").editCode(\"Z\");\n }\n}\n";
		assertTrue(builder.parse(new ByteArrayInputStream(source.getBytes())));
		// The missing type does not fail the parse; buildXml signals it by returning null instead
		// of throwing.
		assertNull(builder.buildXml(new NullProgressMonitor()));
	}
}
