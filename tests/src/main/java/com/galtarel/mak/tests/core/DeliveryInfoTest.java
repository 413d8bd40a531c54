package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.export.DeliveryInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class DeliveryInfoTest {

	/**
	 * N21: the delivery data of an SP (the entries its zip hands over as it writes them), marshalled, transformed
	 * by delivery-fo.xsl and rendered by FOP into a PDF.
	 */
	@Test
	public void rendersDeliveryPDF() throws Exception {
		DeliveryInfo info = new DeliveryInfo("Customer AB", "MAKTEST", "2026-12-11", "SP1420C", "First delivery");
		info.setSpName("SP1420C00012");
		info.setMvxVersion("1420");
		info.setContainsProgram(true);
		info.appendEntry(new Path("MVX/1420/SP1420C00012/mvx/app/pgm/MMS001.java"));
		info.appendEntry(new Path("actions/MAKTEST_USER.xml"));

		File pdf = info.getPDF();
		// Null means no PDF was rendered; the cause goes to mak.log.
		assertNotNull("no PDF rendered (see mak.log)", pdf);
		try {
			byte[] bytes = Files.readAllBytes(pdf.toPath());
			// More than 1000 bytes and a "%PDF" header show a rendered document, not an empty or
			// cut-off file.
			assertTrue(pdf + " is too short: " + bytes.length, bytes.length > 1000);
			assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
		} finally {
			// The file is deleted even when an assertion fails.
			pdf.delete();
		}
	}
}
