package tools.generator.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the M3 table XML generator tools.generator.xml.MetaDataDef of the M3 jar generatorV12.jar
 * (built as lib/generatorV12.jar of the core bundle). Run as
 * <code>java -cp generatorV12.jar:&lt;M3 class path&gt; tools.generator.xml.MetaDataDef &lt;TABLE&gt; &lt;xml file&gt;</code>,
 * it loads the table definition class mvx.db.def.d&lt;TABLE&gt; from the M3 class path and writes the table XML
 * that MAK parses: a root element table (name, filedescription) with table.columns/column (name, fieldHeading,
 * editCode), each with type/decimal (maxLength, totalDigits, fractionDigits) or type/string (maxLength). The
 * definition class is read by reflection: TABLE, COLUMNS (name, type A or N, length, decimals) and, when present,
 * fileDescription. Exit code 1 when the table is unknown.
 */
public final class MetaDataDef {

	private MetaDataDef() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: MetaDataDef <TABLE> <xml file>");
			System.exit(2);
		}
		Class<?> def;
		try {
			def = Class.forName("mvx.db.def.d" + args[0]);
		} catch (ClassNotFoundException e) {
			System.err.println("No table definition mvx.db.def.d" + args[0] + " on the class path");
			System.exit(1);
			return;
		}
		String[][] columns = (String[][]) def.getField("COLUMNS").get(null);
		String description = "";
		try {
			description = (String) def.getField("fileDescription").get(null);
		} catch (NoSuchFieldException e) {
			// a table without a description
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<table name=\"").append(escape((String) def.getField("TABLE").get(null)))
			.append("\" filedescription=\"").append(escape(description)).append("\">\n <table.columns>\n");
		for (String[] column : columns) {
			xml.append("  <column name=\"").append(escape(column[0])).append("\" fieldHeading=\"\" editCode=\"\">\n   <type>");
			if ("N".equals(column[1])) {
				xml.append("<decimal maxLength=\"").append(column[2]).append("\" totalDigits=\"").append(column[2])
					.append("\" fractionDigits=\"").append(column[3]).append("\"/>");
			} else {
				xml.append("<string maxLength=\"").append(column[2]).append("\"/>");
			}
			xml.append("</type>\n  </column>\n");
		}
		xml.append(" </table.columns>\n</table>\n");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(args[1])), StandardCharsets.UTF_8)) {
			out.write(xml.toString());
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
