/*
 * Round-trips an Out interface document through JAXB: it reads the OUTTST01.xml resource and
 * checks pages, record formats and fields. It then removes a page, changes the description and
 * adds a field, marshals to bytes, and reads those bytes again. This shows that the edits survive
 * a write and a read.
 */
package com.galtarel.mak.fom.xml;

import static org.junit.Assert.assertEquals;

import com.galtarel.mak.fom.xml.impl.FieldTypeImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Test;

/**
 * Reads an Out interface XML through the JAXB context the core uses, changes it, writes it back and reads it again.
 */
public class OutInterfaceBindingTest
{
    @Test
    public void unmarshalChangeMarshalAndReadAgain() throws Exception
    {
        // The context is built from the binding package name with this test's class loader, so it
        // finds the generated classes of that package.
        JAXBContext context = JAXBContext.newInstance("com.galtarel.mak.fom.xml", getClass().getClassLoader());
        Base base = (Base) context.createUnmarshaller().unmarshal(getClass().getResource("OUTTST01.xml"));

        OutDataType out = base.getOutDatas().getOutData();
        assertEquals("TST01", out.getName());
        List<PageType> pages = out.getPages().getPage();
        assertEquals(2, pages.size());
        assertEquals("TST01P2", pages.get(1).getName());
        // getPageRecordFormat returns an untyped list, so its entry is cast.
        assertEquals("Detail", ((PageRecordFormatType) pages.get(1).getPageRecordFormat().get(0)).getLineType());
        List<RecordFormatType> formats = out.getRecordFormats().getRecordFormat();
        assertEquals(2, formats.size());
        assertEquals(RecordFormatType.TYPE_LINE, formats.get(1).getRecordFormattype());
        List<FieldType> header = formats.get(0).getFields().getField();
        assertEquals(FieldType.TYPE_DECIMAL, header.get(0).getDatatype());
        // The length is a BigInteger, so it is compared with BigInteger.valueOf(3), not with an
        // int.
        assertEquals(BigInteger.valueOf(3), header.get(0).getLength());
        assertEquals(FieldType.TYPE_CHAR, header.get(1).getDatatype());
        // The char field has no decimals in the document, so the getter returns null.
        assertEquals(null, header.get(1).getDecimals());

        out.setDescription("Changed printout");
        // Removing through the live list drops the first page, so only TST01P2 is left to marshal.
        pages.remove(0);
        FieldType added = new FieldTypeImpl();
        added.setName("WHLO");
        added.setRecordFormat("TST0102");
        added.setDatatype(FieldType.TYPE_CHAR);
        added.setLength(BigInteger.valueOf(3));
        added.setEditCode("");
        // Appends to the live field list of the line record format, giving it two fields after the
        // round trip.
        formats.get(1).getFields().getField().add(added);

        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        marshaller.marshal(base, os);

        // Reads the marshalled bytes with a new unmarshaller from the same context.
        Base again = (Base) context.createUnmarshaller().unmarshal(new ByteArrayInputStream(os.toByteArray()));
        OutDataType outAgain = again.getOutDatas().getOutData();
        assertEquals("Changed printout", outAgain.getDescription());
        assertEquals(1, outAgain.getPages().getPage().size());
        assertEquals("TST01P2", ((PageType) outAgain.getPages().getPage().get(0)).getName());
        // The record formats come back as an untyped list, so the second entry is cast before its
        // fields are read.
        List<FieldType> lines = ((RecordFormatType) outAgain.getRecordFormats().getRecordFormat().get(1)).getFields().getField();
        assertEquals(2, lines.size());
        assertEquals("WHLO", lines.get(1).getName());
        // The first line field's decimals of 6 must survive the write and read unchanged.
        assertEquals(BigInteger.valueOf(6), lines.get(0).getDecimals());
    }
}
